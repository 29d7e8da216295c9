/*
 * Shows one playlist of audio tracks in a RecyclerView above a player bar. Playback goes through a
 * bound AudioService, downloads through an AudioCacheService that is both started and bound, and
 * loading, expanding and saving the list through intents to Audio461320_PlaylistManager. Replies
 * come back as local broadcasts handled by the inner receivers, which onStart registers and onStop
 * unregisters along with the service bindings. The playlist field is the shared state: the service
 * connection and the manager receiver may replace it with the service's or the manager's instance,
 * and then bring the adapter, the bar and the service in line with it. Row context menus add
 * sharing, ringtone setting behind a write-settings then storage permission chain, cache actions,
 * and a track-info dialog filled by asynchronous metadata tasks whose state is carried across
 * recreation in the saved-state bundle.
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
 * The activity is itself the click listener for the player bar buttons and the adapter's listener
 * for row clicks and row context menus; refreshPlaylistView hands this activity to the
 * PlaylistAdapter constructor three times.
 */
public class Audio461320 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	/**
	 * Returns whatever the static checker reports for this activity under the key "material". The
	 * field is static, so one ParentChecker instance serves every Audio461320 instance.
	 */
	@Override protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    /**
     * Reads the name list from the activity_000_classes array resource on every call; nothing is
     * cached here.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The analytics type is the fixed string "Audio"; eventPrefix lowercases the same word to
     * build "audio_event".
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461320_activity_title);
    }
    @Override protected boolean isToolbarEnabled() {
        return true;
    }
    @Override protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected void onUserLeaveHint() {

    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // context menu group ids
    private static final int IDM_CONTEXT_SET_RINGTONE       = 1;
    /**
     * Each context menu entry uses one of these values as its group id and the track's index as
     * its item id, so onContextItemSelected switches on the group and reads the track from
     * getItemId. The values 1, 2 and 3 also serve as permission request codes:
     * requestStoragePermissionThenSet passes them to the system, and onRequestPermissionsResult
     * maps them back to a ringtone type.
     */
    private static final int IDM_CONTEXT_SET_NOTIFICATION   = 2;
    private static final int IDM_CONTEXT_SET_ALARM          = 3;
    private static final int IDM_CONTEXT_SHARE              = 4;
    private static final int IDM_CONTEXT_DOWNLOAD           = 11;
    private static final int IDM_CONTEXT_CACHE              = 12;
    private static final int IDM_CONTEXT_UNCACHE            = 13;
    private static final int IDM_CONTEXT_PLAY_CACHED        = 14;
    private static final int IDM_CONTEXT_PLAY_STREAMING     = 15;
    private static final int IDM_CONTEXT_PAUSE              = 16;
    private static final int IDM_CONTEXT_STOP               = 17;
    private static final int IDM_CONTEXT_RESTART            = 18;
    private static final int IDM_CONTEXT_DELETE             = 19;
    private static final int IDM_CONTEXT_BETTER_INFO        = 6;

    private static boolean initialized = true;

    /**
     * Each pause stores the list's scroll position, playback state and current index in the
     * activity's private preferences, so restoreListIndex can scroll back when the list is shown
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // onRetainCustomNonConfigurationInstance sets this flag; each pause clears it again.
        this.retainingInstance = false;
    }

    /**
     * Reloads the ad into contentAdLayout after the base class's delayed-load step. The view is
     * cast to LinearLayout, so the layout must declare it as one.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View contentAdView = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, (LinearLayout) contentAdView);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, lookup and menu state that onCreate reads back from the same keys. Fields
     * that are null are stored as null and come back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A non-null pendingItem means a metadata lookup for the info dialog is still running.
        // onCreate restores it and, because of it, also fetches the manager's current playlist
        // again, since an asset lookup needs the playlist folder.
        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY key is written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // These three flags let a recreated activity know whether the refresh menu item should
        // exist and whether its spinner must start as soon as the menu is built.
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Every key written by onSaveInstanceState is read back in onCreate, which runs earlier than
     * this method; this override only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Supplies the audio_main layout through the base class's no-argument hook. onCreate then
     * looks up the views this layout declares.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * These colours keep their initial values until applyToolbarTheme runs at the end of onCreate,
     * and again whenever a toolbar swatch arrives.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    /**
     * Set only by onToolbarSwatchReady; it is also the player bar's background colour.
     */
    private int toolbarSwatchColor;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * A primary of -1 means no swatch colour, so the player bar keeps its background; any other
     * value paints the bar. The text colour is passed on unchanged, and applyToolbarTheme treats
     * -1 there as "read the colour from the theme".
     */
    @Override protected void onToolbarSwatchReady(int primary, int text) {
        if (primary != -1)
        {
            this.toolbarSwatchColor = primary;
            LinearLayout llPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (llPlayer != null)
            {
                llPlayer.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarTheme(text);
    }

    /**
     * Builds the player bar and list, restores the saved dialog, lookup and menu state, and then
     * gets a playlist in one of three ways: load the manager's file, build it directly from
     * resources, or wait for a manager that is already busy. The order matters, because the
     * restored dialog flags choose the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers every receiver through
        // it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461320_activity_title);

        boolean restoredShowingTrackInfo = false;
        // The player bar is a ViewStub that is inflated here. If the stub is missing from the
        // layout, inflation is skipped and the button lookups below find nothing.
        ViewStub vsPlayer = (ViewStub) findViewById(R.id.music_controls);
        if (vsPlayer != null)
        {
            // With View.NO_ID the inflated root keeps whatever id the music_controls layout
            // gives it. onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
            vsPlayer.setLayoutResource(R.layout.music_controls);
            vsPlayer.setInflatedId(View.NO_ID);
            if (vsPlayer.inflate() == null)
            {
                vsPlayer.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayButtons swaps their
        // visibility on each state change; the other buttons only need their click listener.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view must exist: it is used without a null check here and in several
        // handlers. A fixed size tells RecyclerView that changes to the adapter's contents do not
        // change its own dimensions.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent colour as not yet loaded. It is read once from the app theme and
        // later passed to AppUtils.getAppName for the share fallback text.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // showingTrackInfo and pendingItem are restored before the playlist decision below,
        // because either of them changes the playlist load to a maximum age of 0.
        if (savedInstanceState != null)
        {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending metadata lookup counts as showing track info when the load age is chosen
            // below.
            if (this.pendingItem != null)
            {
                restoredShowingTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                this.playlist = Audio461320_PlaylistManager.getCurrentPlaylist();
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // statusText is non-null only if a title had been set before saving; restoring it also
            // puts the text back into the title view.
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start. After recreation the extra is still in
        // getIntent, and skipping it keeps a rotation from starting the track again. -1 means no
        // track was requested.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // When the playlist manager is idle, this activity decides how to get its list. When the
        // manager is loading or expanding, the list arrives later through PlaylistManagerReceiver.
        if (!Audio461320_PlaylistManager.isLoadingOrExpanding(this))
        {
            // A list counts as expandable when the track types and files resources say so. Only an
            // expandable list goes through the manager's JSON file and gets the refresh menu item.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461320_track_types, R.array.Audio461320_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms, one day, in the normal case.
                // It is 0 when the info dialog was showing or a lookup was pending, whether read
                // from the saved state or from the current field.
                loadPlaylist(!this.showingTrackInfo && !restoredShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, with no trip through the manager. The file name, load
                // mode, modes and class-name id match what expandPlaylist builds.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.fileName = "Audio461320/playlist_21";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio461320_track_files,
                        R.array.Audio461320_track_titles,
                        R.array.Audio461320_track_descriptions,
                        R.array.Audio461320_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.playlistId = this.getClass().getName();
                this.playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept. On a fresh start they are recomputed
            // from resources, and the refresh item is wanted exactly when the list is expandable.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461320_track_types, R.array.Audio461320_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If an expansion is running, the spinner is requested now. The options menu may not
            // exist yet, in which case startRefreshAnimation only records startProgressWhenReady
            // for onCreateOptionsMenu.
            if (Audio461320_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        View contentAdView = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, (LinearLayout) contentAdView);

        // The display rotation is stored once per creation; lastRotation stays -1 if no display is
        // returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) this.lastRotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme, since no
        // swatch has arrived yet.
        applyToolbarTheme(-1);
    }

    /**
     * Works out a main colour and a muted accent, then tints the bar's controls with them. The
     * main colour comes from the argument, or from the toolbar theme when the argument is -1. If
     * the theme defines no toolbar theme, the main colour keeps its previous value.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        // -1 means: take the text colour from the toolbar theme
        if (toolbarTextColor == -1) {
            int textThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (textThemeId != 0) {
                this.toolbarThemeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, textThemeId));
            }
        } else {
            this.toolbarThemeColor = toolbarTextColor;
        }

        // The accent starts equal to the main colour and is replaced by a muted version only when
        // a toolbar theme is defined. Without one, both colours match and the on and off states of
        // the mode indicators look the same.
        this.toolbarAccentColor = this.toolbarThemeColor;
        int textThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            this.toolbarAccentColor = ThemeUtils.getMutedColor(
                    ThemeUtils.createThemedContext(this, textThemeId), this.toolbarThemeColor);
        }

        // Play, pause, previous, next and both time labels get the main colour. Shuffle and repeat
        // get the muted accent, which updateShuffleIndicator and updateRepeatIndicator later swap
        // for the main colour when a mode is on.
        ImageView ibProgress = (ImageView) findViewById(R.id.play);
        if (ibProgress != null) {
            ibProgress.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ibProgress = (ImageView) findViewById(R.id.pause);
        if (ibProgress != null) {
            ibProgress.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvText = (TextView) findViewById(R.id.track_title);
        if (tvText != null) {
            tvText.setTextColor(this.toolbarThemeColor);
        }
        tvText = (TextView) findViewById(R.id.time_current);
        if (tvText != null) {
            tvText.setTextColor(this.toolbarThemeColor);
        }
        ibProgress = (ImageView) findViewById(R.id.prev);
        if (ibProgress != null) {
            ibProgress.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ibProgress = (ImageView) findViewById(R.id.next);
        if (ibProgress != null) {
            ibProgress.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ibProgress = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ibProgress != null) {
            ibProgress.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ibProgress = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibProgress != null) {
            ibProgress.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        tvText = (TextView) findViewById(R.id.time_total);
        if (tvText != null) {
            tvText.setTextColor(this.toolbarThemeColor);
        }
    }

    /**
     * lastRotation holds the rotation read in onCreate. autoPlayFirst asks onServiceConnected or
     * refreshPlaylistView to start track 0, and whichever path uses it clears it.
     */
    private int lastRotation = -1;
    private boolean autoPlayFirst;

    /**
     * Binds both services, registers the four local receivers, then draws the bar. onStop reverses
     * each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        // bindingRequested blocks a second bindService while the first connection is still
        // pending. onStop clears both flags together, so the next start binds again.
        if (!this.audioServiceBound && !this.bindingRequested)
        {
            this.bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so each start/stop pair registers and removes every receiver once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // The cache service's loaded, downloaded and deleted events arrive here as local
            // broadcasts, so the rows can be redrawn and, after a load, the cache can be synced.
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (this.audioServiceReceiver == null)
        {
            // These five actions carry AudioService's playback state, now-playing text, position,
            // track changes and errors. AudioServiceReceiver ignores all of them unless the
            // service is playing this activity's list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistManagerReceiver == null)
        {
            // The manager's load, not-loaded, save, expand and error replies for this list.
            // PlaylistManagerReceiver swaps in the new list after a load or an expansion.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // This runs before the audio service connects, so the bar first shows the disabled
        // no_track state; onServiceConnected calls updateControls again once the service is there.
        updateControls();
    }

    /**
     * On return to this screen, an expandable list is refreshed according to the manager's stored
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list lives in the manager's file, so a list built from resources
        // needs no work on restart.
        if (this.playlistExpandable)
        {
            AdManager.onRestart();

            // The stored status decides the path: EXPANDED starts another expansion, SAVED reloads
            // the file with a one-day maximum age, and any other status leaves the list as it is.
            PlaylistStatus playlistStatus = Audio461320_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L); // 1 day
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
    public void onStop() {
        super.onStop();

        // The list is written back to the JSON file on each stop, unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Audio461320_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task reads this activity's fields from a worker thread. Cancelling it here ends
        // its loops at the next isCancelled check and keeps it from redrawing the rows.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding is skipped when no bind was issued, because unbindService throws for a
        // connection that was never bound.
        if (this.audioServiceBound || this.bindingRequested)
        {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingRequested = false;
        }

        // No check is needed here: onStart binds the cache service whenever cacheServiceBound is
        // false, and this line sets it false, so each start is matched by one unbind. The service
        // keeps running after the unbind because it was also started.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so that setTrackTitle and updateControls
        // look them up again next time. Blinking stops, and the time label is left visible when it
        // was found.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
        if (this.blinkTimer != null) this.blinkTimer.stop();
    }

    /**
     * A running metadata lookup is cancelled before the base teardown. The service reference is
     * dropped here, since the binding itself already ended in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service only when it is
     * bound. Previous and next move the service when it is playing this list, and otherwise move
     * only the local list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int viewID = v.getId();
        if (viewID == R.id.play)
        {
            // Play gives the whole list to the service and starts it at the list's current index,
            // or at 0 when there is no list; startIndex on the service is reset to 0 first.
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (viewID == R.id.pause)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewID == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewID == R.id.prev)
        {
            // When the service is playing this list, it moves to the previous track itself.
            // Otherwise only the local index moves, and the rows are redrawn to show the new
            // current row without starting playback. Next works the same way.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.indicator_shuffle)
        {
            // toggle - PlaylistOrder has only two states:
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat)
        {
            // toggle - RepeatMode has three states:
            Playlist.RepeatMode curRepeatMode = getRepeatMode();
            // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF, with a toast naming the new mode.
            switch (curRepeatMode)
            {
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

    /**
     * The list this screen shows. onServiceConnected and syncServicePlaylist may replace it with
     * the service's instance or hand it to the service; after that, the activity and the service
     * hold one Playlist object and share its current index.
     */
    private Playlist playlist;

    private boolean retainingInstance;
    /**
     * -1 until onCreate loads the theme's accent colour.
     */
    int accentColor = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The permission flow keeps the menu group id and the track index here while the system
     * dialogs are open. Each path that ends the flow resets both to -1.
     */
    private int pendingRequestCode = -1; // for onRequestPermissionsResult
    private int pendingTrackIndex = -1; // for onRequestPermissionsResult
    /**
     * The track to play once both the list and the service are ready, taken from the AutoPlayTrack
     * extra. -1 means none, and it is reset to -1 after use.
     */
    private int autoPlayTrackIndex = -1;
    private MetadataLoader taskHolder;
    private PlayerType streamType = PlayerType.STREAM;
    private boolean playlistExpandable;
    /**
     * showToast reuses one Toast, so a new message replaces the one on screen instead of waiting
     * behind it.
     */
    private Toast toast = null;

    /**
     * Positions below 0 are ignored; RecyclerView reports NO_POSITION, -1, for a row that is no
     * longer bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        eventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry carries the row index as its item id, so
     * onContextItemSelected knows which track it applies to. An index outside the list gives an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(itemIndex)) return;

        // An existing item gives its title as the header and adds the info entry; a null item gets
        // the generic header and no info entry.
        final AudioItem item = this.playlist.getItem(itemIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(IDM_CONTEXT_BETTER_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone, notification and alarm flags start false and the share flag starts true,
        // so by default only the info, share and cache entries appear. A ringtone entry also needs
        // a phone radio.
        if (this.ringtoneMenuEnabled && hasPhoneRadio())
        {
            menu.add(IDM_CONTEXT_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationMenuEnabled)
        {
            menu.add(IDM_CONTEXT_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmMenuEnabled)
        {
            menu.add(IDM_CONTEXT_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled)
        {
            menu.add(IDM_CONTEXT_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
            // Without a bound cache service, the state counts as NONE, so both download entries
            // are offered.
            CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
            // A file that is already cached offers delete, a queued or downloading one offers
            // cancel, and any other state offers download-and-play and plain download.
            if (audioCacheService != null && audioCacheService.isCached(item.url)) {
                menu.add(IDM_CONTEXT_DELETE, itemIndex, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(IDM_CONTEXT_UNCACHE, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(IDM_CONTEXT_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(IDM_CONTEXT_CACHE, itemIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Dispatches a row menu choice by its group id, with the row index taken from the item id. The
     * ringtone group ids are reused as the permission request codes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        // Every entry that onCreateItemContextMenu adds uses a track index as its item id; -1
        // means the item comes from elsewhere and goes to the base class.
        if (itemIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case IDM_CONTEXT_SET_RINGTONE:
            {
                // A disabled action only breaks out of the switch, so the method still returns
                // true for it.
                if (!this.ringtoneMenuEnabled) break;

                // Without write-settings access, the user is first sent to the system settings
                // screen, and onActivityResult then continues with the storage step. The storage
                // step ends in setRingtone with type 1, 2 or 4.
                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(IDM_CONTEXT_SET_RINGTONE, itemIndex);
                } else {
                    requestWriteSettingsThenSet(IDM_CONTEXT_SET_RINGTONE, itemIndex);
                }
                break;
            }
            case IDM_CONTEXT_SET_NOTIFICATION:
            {
                if (!this.notificationMenuEnabled) break;

                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(IDM_CONTEXT_SET_NOTIFICATION, itemIndex);
                } else {
                    requestWriteSettingsThenSet(IDM_CONTEXT_SET_NOTIFICATION, itemIndex);
                }
                break;
            }
            case IDM_CONTEXT_SET_ALARM:
            {
                if (!this.alarmMenuEnabled) break;

                if (canWriteSettings()) {
                    requestStoragePermissionThenSet(IDM_CONTEXT_SET_ALARM, itemIndex);
                } else {
                    requestWriteSettingsThenSet(IDM_CONTEXT_SET_ALARM, itemIndex);
                }
                break;
            }
            case IDM_CONTEXT_SHARE:
            {
                if (!this.shareMenuEnabled) break;

                // Sharing uses the chosen row's text from buildNowPlayingText. If that text is
                // empty, the listening_to text with the app name is used instead.
                String nowPlayingText = "";
                Intent intent = null;

                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
                break;
            }
            // Download-and-play gives the cache service a PendingIntent that plays the track once
            // the download finishes. That play intent carries the track index, the playlist id,
            // the manager's action prefix, the title, and a second PendingIntent that reloads the
            // saved list.
            case IDM_CONTEXT_DOWNLOAD:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.streamType.isLive())
                    {
                        // create an intent to play the track when the download completes
                        final int pendingRequestKey = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461320_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", trackTitle);
                        }
                        // The load intent is wrapped in its own PendingIntent inside the play
                        // intent, so the list can be reloaded from Audio461320_playlist.json, the
                        // file that savePlaylist writes.
                        Intent playlistLoadIntent = Audio461320_PlaylistManager.createLoadIntent(
                                this, "Audio461320_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        playlistLoadIntent,
                                        0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                pendingRequestKey,
                                playIntent,
                                0);

                        if (pendingIntent != null)
                        {
                            // use PendingIntent to play the track after it's been downloaded
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(
                                        audioItem.url,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }
                            eventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case IDM_CONTEXT_CACHE:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.streamType.isLive())
                    {
                        // A plain download builds no PendingIntent; when the service is not bound,
                        // the DOWNLOAD intent carries AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case IDM_CONTEXT_UNCACHE:
            {
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case IDM_CONTEXT_PLAY_CACHED:
            {
                // The cached and streaming play entries both make the same playTrack call.
                playTrack(itemIndex);
                eventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case IDM_CONTEXT_PLAY_STREAMING:
            {
                playTrack(itemIndex);
                eventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case IDM_CONTEXT_PAUSE:
            {
                // Pause and stop act only when this row is the current track of the list the
                // service holds. startIndex and the pending-start flag are cleared first.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemIndex))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPending(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case IDM_CONTEXT_STOP:
            {
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemIndex))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setStartPending(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case IDM_CONTEXT_RESTART:
            {
                // For the service's current track, restart seeks to 0 and resets the cached
                // progress. For any other row, only the cached progress is reset, which needs a
                // bound cache service. The rows are redrawn only when one of these happened.
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setStartPending(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(
                                    this.playlist.getUrl(itemIndex), 0
                            );
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case IDM_CONTEXT_DELETE:
            {
                // Delete removes the cached file through the bound service, or through a DELETE
                // intent when it is not bound. AudioCacheServiceReceiver listens for the DELETED
                // broadcast and redraws the rows.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case IDM_CONTEXT_BETTER_INFO:
            {
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingItem to choose and start the metadata lookup.
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemIndex);
                    if (item2 != null) {
                        this.pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Handled groups return true even when a disabled flag made them do nothing, so the base
        // class does not see them.
        return true;
    }

    /**
     * The last step before setRingtone. It records the group and the index, then makes sure
     * WRITE_EXTERNAL_STORAGE is granted, asking for it if needed.
     */
    private void requestStoragePermissionThenSet(final int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        // Without the permission, the request code is the menu group id, 1, 2 or 3, which
        // onRequestPermissionsResult maps to a ringtone type. A rationale dialog comes first when
        // the system says one should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461320.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio461320.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio461320.this.pendingRequestCode = -1;
                                Audio461320.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio461320.this.pendingRequestCode = -1;
                        Audio461320.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission already granted
            switch (requestCode) {
                // With the permission already held, the sound is set at once: group 1 becomes type
                // 1, group 2 type 2 and group 3 type 4.
                case IDM_CONTEXT_SET_RINGTONE: {
                    setRingtone(itemIndex, 1);
                    break;
                }
                case IDM_CONTEXT_SET_NOTIFICATION: {
                    setRingtone(itemIndex, 2);
                    break;
                }
                case IDM_CONTEXT_SET_ALARM: {
                    setRingtone(itemIndex, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Only grantResults[0] is checked, because exactly one permission is requested. An empty
     * array, which Android delivers when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case IDM_CONTEXT_SET_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case IDM_CONTEXT_SET_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case IDM_CONTEXT_SET_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is reset after every result, including codes handed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * 50 keeps the settings-screen result apart from the group ids 1 to 3, which double as
     * permission request codes.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Records the group and index, then offers to open the system screen where this app can be
     * allowed to modify system settings. The reply arrives in onActivityResult with
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the system screen opens on
                        // this app's own setting.
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));

                        Audio461320.this.startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio461320.this.pendingRequestCode = -1;
                        Audio461320.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio461320.this.pendingRequestCode = -1;
                Audio461320.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The result code is not used; write access is tested again with canWriteSettings. On success,
     * the stored group and index continue into the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
            {
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
            }
        }
        // The base class is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime grant for writing settings, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneRadio() {
        // check if the device has a phone radio
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so only a device that reports
        // PHONE_TYPE_NONE loses the ringtone entry.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setRingtone(int itemIndex, int type) {
        // External storage must be mounted before anything else is checked. Then the list, the
        // index and the item are checked in turn, and each failure shows its own toast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(itemIndex)) {
                audioItem = this.playlist.getItem(itemIndex);
            }
            if (audioItem != null) {
                // Live streams are refused for all three types. A device without a phone radio is
                // refused only for type 1, since notification and alarm sounds do not check for
                // the radio.
                if (audioItem.streamType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder and the type; its
                    // RINGTONE_SET and ERROR broadcasts are what SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the 1, 2 and 4 types to display names. Any other value throws, and the callers shown
     * here pass only these three.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds share text from an item's fields. With title "Song", artist "Ann" and album "Live",
     * details are joined after the title as "Song (Ann, Live)"; with album and year but no artist
     * they start at the album. No details leave the bare title.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A shareable URL is appended after a space, so "Song (Ann, Live)" with URL u
                // becomes "Song (Ann, Live) u". The result is then placed into the listening_to
                // format.
                text = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // Without a title, the URL alone is used. With neither, the format receives an
                // empty string.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse the refresh
     * item's action view. It is null when the menu does not exist yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, which happens for
        // expandable lists. A spinner that was requested before the menu existed is started here
        // through startProgressWhenReady.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item that matches the current shuffle and repeat modes each time the menu
     * opens, so the submenus follow changes made with the bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the off item, and any other mode checks the on item.
                Playlist.ShuffleMode order = getShuffleMode();
                int idm_shuffle = order == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(idm_shuffle);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat submenu defaults to the off item; ONE_TRACK and ALL_TRACKS check
                // their own items.
                int idm_repeat = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        idm_repeat = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idm_repeat = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(idm_repeat);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set when a spinner is requested before refreshMenuItem exists. It is saved across recreation
     * and used by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the refresh menu item should exist, which onCreate ties to an expandable list.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. The dialog's OK and cancel listeners clear it, and
     * onCreate reads the saved value when it chooses the playlist load age.
     */
    boolean showingTrackInfo;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all of the possible menu actions.
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
            {
                // The scroll position is saved before the expansion, so refreshPlaylistView can
                // scroll back to it when the expanded list arrives.
                saveListState();
                expandPlaylist();

                itemHandled = true;

                eventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
            {
                // This screen has no jump to the current track; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                itemHandled = true;

                break;
            }
            case R.id.shuffle_mode_off:
            {
                // The shuffle entries leave itemHandled false, so the base class is still called
                // with the same item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat entries need a loaded list; without one they are passed on to the
                // base class.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.share:
            {
                // menu item to share what is playing
                String nowPlayingText = "";
                Intent intent = null;

                // With a track loaded in the service, the service's now-playing text is shared,
                // plus the track URL when it can be shared. Otherwise the current row of the local
                // list is described.
                if (this.audioService != null && this.audioService.isTrackLoaded())
                {
                    String trackText = this.audioService.getNowPlayingText();
                    // The service's no_track text is not shared as a title.
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUrlShareable())
                    {
                        if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + currentTrack.url;
                    }
                } else {
                    // A local list with no current row, index -1, shares nothing of its own and
                    // falls through to the app-name text.
                    if (this.playlist != null) {
                        int playlistIndex = this.playlist.getCurrentIndex();
                        if (playlistIndex != -1) {
                            nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                        }
                    }
                }

                // The app name is the last fallback, so a share is always started.
                if (nowPlayingText.length() == 0) {
                    String trackText = AppUtils.getAppName(this, accentColor);
                    nowPlayingText = getString(R.string.listening_to, trackText);
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

                if (intent != null)
                {
                    startActivity(intent);
                }

                itemHandled = true;
                break;
            }
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                itemHandled = true;
                break;
            }
        }

        // Look for any unhandled menu actions in the activity's container classes.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The bound cache service, or null while unbound. Most cache actions fall back to starting the
     * service with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Views kept after their first lookup. onStop clears the title view and the seek bar.
     */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, and it is
     * saved in the instance state.
     */
    private String statusText;
    private int toolbarSwatchColorUnused;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags decide which context menu entries and toolbar items appear; only sharing is on
     * by default.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on each blink tick; it starts false.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips
            // the flag. Starting from false, the first tick hides the current-time label.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * The running cache sync, if any. AudioCacheServiceReceiver starts a new one only when this is
     * null or finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which saveListState and restoreListIndex use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local list, the indicator and
     * the preference. The toast appears only for a non-empty message, so the menu entries, which
     * pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(newRepeatMode);
        }
        if (this.playlist != null) this.playlist.repeatMode = newRepeatMode;
        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", newRepeatMode.name());
                // commit blocks until the preference file is written.
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, shuffling each when the
     * mode is SHUFFLE. The service's list is not shuffled a second time when isIdenticalTo reports
     * it as the local list, which was just shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        Playlist playlist = this.audioService != null ?
                this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.isIdenticalTo(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The preference comes first. Because loadRepeatMode returns OFF for a missing key, the list,
     * service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;

        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant.
        String enumName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(enumName);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;

        // A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        String enumName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(enumName);
    }

    /**
     * Scrolls to the first visible row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;

        int firstVisibleItem = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) this.layoutManager.scrollToPosition(firstVisibleItem);
    }

    /**
     * Saves the first completely visible row, writing 0 when no row is fully visible (-1), along
     * with the list's playback state and current index. Without a layout manager, nothing is
     * written.
     */
    private void saveListState() {
        int firstVisibleItem = 0;
        if (this.layoutManager != null)
        {
            firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefEditor = prefs.edit();
        if (prefEditor == null) return;

        prefEditor.putInt("listIndex", firstVisibleItem);
        if (this.playlist != null) {
            prefEditor.putString("playerState", this.playlist.playbackState.name());
            prefEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        prefEditor.commit();
    }

	/**
	 * Connects the activity to AudioService, then reconciles the two lists, applies any requested
	 * auto-play, and redraws the bar and the mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Audio461320.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio461320.this.audioServiceBound = true;
			updateControls();
			// If the service is paused on this list, the time label starts blinking to show the
			// pause.
			if (Audio461320.this.audioService != null && isPlayingThisPlaylist() &&
					Audio461320.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// When the service already holds a non-empty list for the same playlist, the activity
			// adopts the service's instance and gives it to the adapter. When the service's list
			// is empty or missing, the activity's list is handed over. A non-empty list for
			// another playlist is left alone.
			if (Audio461320.this.playlist != null && Audio461320.this.audioService != null) {
				Playlist servicePlaylist = Audio461320.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio461320.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio461320.this.playlist = servicePlaylist;
						Audio461320.this.audioService.startIndex = 0;
						Audio461320.this.audioService.setStartPending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					Audio461320.this.audioService.setPlaylist(Audio461320.this.playlist);
					Audio461320.this.audioService.startIndex = 0;
					Audio461320.this.audioService.setStartPending(false);
				}
				// A requested auto-play track takes priority over autoPlayFirst, and both are
				// cleared after use, so a reconnection does not play again.
				if (Audio461320.this.autoPlayTrackIndex >= 0) {
					Audio461320.this.playTrack(Audio461320.this.autoPlayTrackIndex);
					Audio461320.this.autoPlayTrackIndex = -1;
					Audio461320.this.autoPlayFirst = false;
				} else if (Audio461320.this.autoPlayFirst) {
					Audio461320.this.playTrack(0);
					Audio461320.this.autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio461320.this.audioServiceBound = false;
		}

	};

    /**
     * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
     * cache is first checked against the files on disk by a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A LOADED event starts a new sync task only when none is running. A finished AsyncTask
         * cannot be executed again, so each run uses a new instance.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio461320.this;
                cacheSyncTask.execute();
            }
            // Every cache broadcast redraws the rows at once, even while a sync task started here
            // is still running.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Updates the player bar from AudioService broadcasts, but only while the service is playing
	 * this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
				String stateReceived = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateReceived)) {
	    			case Preparing:
	    				// Preparing shows the service's now-playing text, the pause button and a
	    				// zeroed position.
	    				if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
	    				updatePlayButtons(true); // show pause button
	    				stopBlinking();
	    				if (seekBar != null) seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	    				break;
	    			case Stopped:
	    				// Stopped zeroes the position, shows the play button, and clears the title
	    				// unless it already shows the no_track text.
	    				resetProgress();
	    				updatePlayButtons(false); // show play button
	    				stopBlinking();
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    				{
	    					setTrackTitle("");
	    				}
	    				break;
	    			// Playing rebuilds the whole bar through updateControls, which also schedules
	    			// the progress updater.
	    			case Playing:
	    				updateControls();
	    				updatePlayButtons(true); // show pause button
	    				stopBlinking();
	    				break;
	    			// Paused shows the play button and makes the time label blink.
	    			case Paused:
	    				updatePlayButtons(false); // show play button
	    				startBlinking();
	    				break;
	    			default:
	    				break;
				}
				// The rows are redrawn after every state change, so the current row's state
				// matches.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. New text that arrives while the service
				// is stopped and a real title is shown clears the title instead.
				String textReceived = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");

				if (textReceived == null || textReceived.length() == 0)
				{
					textReceived = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					// playback is stopped: clear the title instead of showing the new text
					textReceived = "";
				}
	    		setTrackTitle(textReceived);
			} else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String errorMsg = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (errorMsg != null) setTrackTitle(errorMsg);
			}
		}

	}

    /**
     * Fills the info dialog (2) from the trackInfo fields, or starts the metadata lookup behind
     * the progress dialog (3).
     */
    @Override
    protected void onPrepareDialog(int idd, Dialog dialog) {
        super.onPrepareDialog(idd, dialog);

        switch (idd)
        {
            case 2:
            {
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists. The
                // title falls back to track_has_no_title. Artist, album, year, Shoutcast and
                // description each show or hide their heading, divider and text together,
                // depending on whether the text is empty.
                if (!this.showingTrackInfo) break;
                if (this.trackInfoView == null) break;

                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine    = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine    != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine    != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine    = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine    != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine    != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine    = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine    != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine    != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine    = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine    != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine    != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine    = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine    != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only when there is a description to
                        // show.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // restore the scroll position once layout has happened
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio461320.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine    != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
                break;
            }
            // Picks the lookup for the pending item. Each branch either stores its task in
            // pendingTask or shows the info dialog directly.
            case 3:
            {
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    // Live streams query Shoutcast metadata unless this URL is the one whose
                    // lookup came back empty last time; in that case the dialog opens at once with
                    // empty metadata.
                    if (item.streamType.isLive())
                    {
                        if (isNewHtml(item.url))
                        {
                            ShoutcastMetadataListener taskListener = new ShoutcastMetadataListener(item);
                            ShoutcastMetadataTask downloader = new ShoutcastMetadataTask(taskListener);
                            this.pendingTask = downloader;
                            downloader.execute(new String[]{item.url});
                            return;
                        }
                        // this address failed before: show what is known without querying again
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }
                    FileMetadataListener taskListener = new FileMetadataListener(item);
                    // Bundled assets are opened by path relative to the playlist folder: folder
                    // "tracks" and URL "a.mp3" give "tracks/a.mp3", and an empty or missing folder
                    // uses the URL alone.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
                        this.pendingTask = assetTask;
                        try {
                            String itemFile = item.url;
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            String playlistPlus = playlistFolder != null && !"".equals(playlistFolder) ?
                                    playlistFolder + "/" + itemFile : itemFile;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(playlistPlus)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                            return;
                        }
                    }
                    // Other files are read by URL. Every branch stores its task in pendingTask, so
                    // cancelling dialog 3 can stop it.
                    RemoteMetadataTask fileTask = new RemoteMetadataTask(taskListener);
                    this.pendingTask = fileTask;
                    fileTask.execute(new String[]{item.url});
                    return;
                }
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed in a posted runnable, after this preparation has returned.
                if (this.handler != null) this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
                break;
            }
        }
    }

    /**
     * Creates dialog 2, the track info, and dialog 3, an indeterminate progress dialog shown
     * during a lookup; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int idd) {
        switch (idd)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, which
                                // onSaveInstanceState saves and onCreate uses when it chooses the
                                // load age.
                                Audio461320.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio461320.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets the item, and
                // removes the dialog so it is built again next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio461320.this.pendingTask != null) {
                            Audio461320.this.pendingTask.cancel(true);
                            Audio461320.this.pendingTask = null;
                            Audio461320.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }
        return super.onCreateDialog(idd);
    }

    /**
     * These two describe the lookup behind dialog 3, and every path that ends or cancels it clears
     * both.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    private View trackInfoView;
    /**
     * The info dialog's contents, set by fillTrackInfo or FileMetadataListener and saved in the
     * instance state so the dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * The URL of the last live stream whose lookup returned the empty result. volatile makes a
     * write from a listener visible to isNewHtml on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Receives a live stream's lookup result. The empty result is recognised by reference, and in
     * every case showTrackInfo replaces the progress dialog with the info dialog.
     */
    final class ShoutcastMetadataListener implements MetadataTask.Listener {
        private final AudioItem item;

        ShoutcastMetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(ShoutcastMetadata result) {
            // An empty result means the lookup failed. The address is remembered so onPrepareDialog
            // skips it next time, and the dialog still opens with an empty result.
            if (result == ShoutcastMetadata.empty()) {
                // remember the failing address so it isn't queried again
                Audio461320.this.lastBadHtml = this.item.url;
                result = ShoutcastMetadata.empty();
            }
            showTrackInfo(this.item, result);
        }
    }

    /**
     * Receives a file's or asset's metadata, clears the pending lookup, and on the handler thread
     * replaces the progress dialog with a filled info dialog.
     */
    final class FileMetadataListener implements MetadataTask.Listener {
        private final AudioItem item;

        FileMetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(final ShoutcastMetadata metadata) {
            Audio461320.this.pendingTask = null;
            Audio461320.this.pendingItem = null;

            if (Audio461320.this.handler != null) Audio461320.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // An empty metadata title falls back to the item title. The Shoutcast section
                    // is emptied, the description comes from the item, and the dialog opens
                    // scrolled to the top.
                    Audio461320.this.trackInfoTitle = metadata.getTitle().length() > 0 ? metadata.getTitle() : item.title;
                    Audio461320.this.trackInfoAlbum = metadata.getAlbum();
                    Audio461320.this.trackInfoArtist = metadata.getArtist();
                    Audio461320.this.trackInfoYear = metadata.getYear();
                    Audio461320.this.trackInfoShoutcast = "";
                    Audio461320.this.trackInfoDescription = item.description;
                    Audio461320.this.trackInfoScrollY = 0;

                    Audio461320.this.showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Clears the pending lookup at once. Then, on the handler thread, it removes the progress
     * dialog, fills the fields, resets the scroll to the top and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result)
    {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.handler != null) this.handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                fillTrackInfo(item, result);
                Audio461320.this.trackInfoScrollY = 0;
                Audio461320.this.showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.url);
            }
        });
    }

    private void fillTrackInfo(AudioItem item, ShoutcastMetadata result) {
        // The result is compared by reference with ShoutcastMetadata.empty(), and the empty case shows
        // only the item title. Example: item title "Radio" and song "News" give "Radio", two line
        // separators, then "News".
        if (result != null && result != ShoutcastMetadata.empty())
        {
            // The platform line separator splits the Shoutcast lines.
            String linesep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + linesep + linesep + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // status 0 reads as offline and any other value as online. The lines after it give
            // current and unique listeners, peak, maximum and bitrate, one per line.
            this.trackInfoShoutcast =
                    getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + linesep +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + linesep +
                            getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + linesep +
                            getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + linesep +
                            getString(R.string.metadata_bitrate,
                                    result.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // These sections are emptied for live items, so onPrepareDialog hides them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False for null and for the URL whose lookup last came back empty; true for any other URL.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(Audio461320.this.lastBadHtml);
    }

    /**
     * Makes the row current in the local list and asks the service to play it. Nothing is played
     * without an adapter item or a service, though the local index has already moved by then.
     */
    private void playTrack(int itemIndex) {
        if (this.playlist != null) this.playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(itemIndex) : null;

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setStartPending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);

            this.trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // updateControls is left to onServiceConnected.
            if (!this.audioServiceBound)
            {
                bindingRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * True only when a service is bound, a list is loaded, and isSamePlaylist matches the
     * service's list with this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Creates the adapter the first time, or gives the current list to the existing one, then
     * restores the scroll position and applies any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio461320));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.playlist);
        }

        restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // a list already playing or paused here is not restarted. The requested index is
                // cleared either way.
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayFirst) {
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns before reaching the autoPlayFirst
                // reset, which is already false.
                return;
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * True only for a non-empty name whose file exists in the cache directory of a bound cache
     * service.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Zeroes the seek bar, looking it up if it is not cached, and sets the time label to 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    // hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When isIdenticalTo reports the service's list as the activity's own list, no
                // index mapping is needed. A service list for a different playlist stays in place,
                // and nothing is handed over.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is used only if the new list holds the item the
                    // service reports as current there. Otherwise that item is looked up in the new
                    // list, first as an item and then by uri. The index stays -1 when neither
                    // lookup finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Without a service list, the new list is simply handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

    /**
     * Applies the manager's replies: a loaded or expanded list replaces the local one, a missing
     * list triggers an expansion, and expansion results and errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field changes. It is true when the service has no
                // list or holds the same playlist as the old local list, and only then is the
                // service pointed at the new list below.
                boolean playlistAtIndexIsLoaded = Audio461320.this.audioService != null &&
                        (Audio461320.this.audioService.getPlaylist() == null ||
                                Audio461320.this.audioService.getPlaylist().isSamePlaylist(Audio461320.this.playlist));

                // The current preference modes are applied to the incoming list, replacing
                // whatever modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461320_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio461320.this.playlist = newPlaylist;
                    Audio461320.this.playlist.repeatMode = repeatMode;
                    Audio461320.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio461320.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is saved straight back to the manager's file.
                    savePlaylist();
                    if (playlistAtIndexIsLoaded) {
                        Audio461320.this.audioService.setPlaylist(Audio461320.this.playlist);
                        Audio461320.this.audioService.startIndex = 0;
                    }
                    updateControls();
                    if (Audio461320.this.audioService != null && isPlayingThisPlaylist()
                            && Audio461320.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no list to load, a new expansion from resources starts,
                // which also shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistAtIndexIsLoaded = Audio461320.this.audioService != null &&
                        (Audio461320.this.audioService.getPlaylist() == null ||
                                Audio461320.this.audioService.getPlaylist().isSamePlaylist(Audio461320.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio461320_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio461320.this.playlist = newPlaylist;
                    Audio461320.this.playlist.repeatMode = repeatMode;
                    Audio461320.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio461320.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playlistAtIndexIsLoaded) {
                        Audio461320.this.audioService.setPlaylist(Audio461320.this.playlist);
                        Audio461320.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion reply, even if the manager returned no
                // list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name. Only an
                    // expansion error changes anything here, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461320_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.fileName = "Audio461320/playlist_21";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        // The manager receives a list built like the one in onCreate but without the resource
        // arrays. The array ids, the file name and the save-after-expanding flag go as extras.
        Audio461320_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461320_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461320_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461320_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461320_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461320_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Audio461320_playlist.json, passing maxAgeMillis as the maximum age.
     * PlaylistManagerReceiver handles both the loaded and the not-loaded reply.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.action.LOAD", null, this, Audio461320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461320_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is given to the manager through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461320.PlaylistManager.action.SAVE", null, this, Audio461320_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461320_playlist.json");

        Audio461320_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Looks the label up only when it is not cached, keeps it once found, and does nothing when it
     * is missing.
     */
    private void setCurrentTimeText(String timeText) {
        TextView timeCurrent = this.timeCurrentView;
        if (timeCurrent == null) {
            timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrent != null) this.timeCurrentView = timeCurrent;
        if (timeCurrent != null) timeCurrent.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        TextView timeTotalView = this.timeTotalView;
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) this.timeTotalView = timeTotalView;
        if (timeTotalView != null) timeTotalView.setText(timeText);
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState and the
     * receivers still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;

        TextView trackTitleView = this.trackTitleView;
        if (trackTitleView == null) trackTitleView =
                (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            this.trackTitleView = trackTitleView;
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Empty and null messages are ignored. The shared Toast is created once and its text is
     * replaced on each call.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
        {
            return;
        }

        if (toast == null) {
            toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * OFF shows the repeat icon in the muted accent, ONE_TRACK the repeat-one icon in the main
     * colour, and ALL_TRACKS the repeat icon in the main colour, so off and all differ only in
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the muted accent. SHUFFLE keeps the
     * current drawable and only changes it to the main colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (order)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service is playing this list; in
     * every other case the play button shows.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean isPlaying = false;
        if (playing)
        {
            isPlaying = isPlayingThisPlaylist();
        }

        ImageButton playButton = this.playButton;
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) this.playButton = playButton;
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) this.pauseButton = pauseButton;
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise the request is stored in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and drops any stored request in either case.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

	/**
	 * True from bindService until onStop, so onStart and playTrack do not bind twice.
	 */
	private boolean bindingRequested = false;

	/**
	 * Redraws the whole player bar from the service. Nothing happens when the layout has no seek
	 * bar. When the service is not playing this list, the bar is reset.
	 */
	private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
        {
            return;
        }

        if (this.audioService != null && isPlayingThisPlaylist())
        {
            this.seekBar.setEnabled(true);

            // A loaded track sets the seek bar's range to its duration. The title is refreshed
            // only when no view is cached, no text is set, or the text is no_track, so a text set
            // by the receiver is kept.
            if (this.audioService.isTrackLoaded())
            {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getCurrentPosition();
                // -1 from the service means no position and is shown as 0:00; a total time of -1
                // is treated the same way.
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = this.audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                // While playing, progressUpdater is posted to run after 1000 ms, and it keeps
                // reposting itself.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags seek, and only while the
            // service is playing this list; the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio461320.this.audioService != null) {
                        if (isPlayingThisPlaylist())
                        {
                            Audio461320.this.audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Button Visibility
            boolean playing = this.audioService.isPlaying();
            updatePlayButtons(playing);
        } else {
            // Without the service, or when it is playing another list, the bar is reset to a
            // disabled, zeroed no_track state and the rows are redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops only when the time label has been found, and then leaves it visible.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

	private SeekBar seekBar;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and time label, then reposts itself every 1000 ms while the service
	 * reports playing. A -1 position is passed to the seek bar, which clamps progress into its
	 * range, and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null || seekBar == null) return;

			int seek = audioService.getCurrentPosition();
			if (seek != -1) {
				seekBar.setProgress(seek);
				String timeString = TimeFormatter.format(seek);
				setCurrentTimeText(timeString);
			} else {
				seekBar.setProgress(seek);
				setCurrentTimeText("0:00");
			}

			// keep updating while playing
			if (audioService.isPlaying()) seekBar.postDelayed(Audio461320.this.progressUpdater, 1000);
		}

	};

    /**
     * Stores the bound cache service, then selects the shared audio_cache.dat before calling
     * mergeAndDeleteCache with Audio461320_cache.dat, so that call runs with the shared file
     * already selected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio461320.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio461320.this.cacheServiceBound = true;
            Audio461320.this.audioCacheService.selectCache("audio_cache.dat");
            Audio461320.this.audioCacheService.mergeAndDeleteCache("Audio461320_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service clears the bound flag and taskHolder; audioCacheService keeps its
            // last value.
            Audio461320.this.cacheServiceBound = false;
            Audio461320.this.taskHolder = null;
        }

    };
    private AudioService audioService;
    private boolean cacheServiceBound;
    private boolean audioServiceBound = false;

    /**
     * Reconciles cache entries with the files on disk, and with the play state when a playback
     * service is bound, on a worker thread. It returns whether anything changed, and onPostExecute
     * redraws the rows when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio461320 activity;

        @Override protected void onCancelled() {

        }

        @Override protected Object doInBackground(Object[] objects) {
            // The task reads the activity's playlist and services directly from the worker thread.
            // The loops stop early once the task is cancelled.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a playback service, both file state and play state are reconciled; without
                // one, only file state is.
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, currentTrack is AudioItem.empty().
                    // isCurrentTrack is used only together with playingThisPlaylist, so no row is
                    // treated as current.
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

                            // make sure that the cache entries match the file system
                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                // A downloaded flag whose file is missing, or set while caching is
                                // disabled, is cleared. A DOWNLOADED state without the flag sets
                                // the flag when the file exists, and resets the state to NONE
                                // otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // process download queue and clear stale playing states
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded and
                                // are not live start downloading. PLAYING or STREAMING left on any
                                // row that is not the service's current one becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (playingThisPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its cache state and does not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run: an entry that matches
                    // the disk is skipped, and every corrected entry counts as a change.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.url;
                            if (activity.audioCacheService.hasItem(fileName))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * The rows are redrawn only when the task was not cancelled, something changed, and the
         * recycler view exists.
         */
        @Override protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
