/*
 * Drives a music-player screen that lists a playlist in a RecyclerView and controls playback
 * through a bound AudioService, plus an AudioCacheService that is both started and bound for track
 * downloads. The playlist is either built at once from string-array resources or, when those
 * resources are expandable, loaded or expanded by Audio459786_PlaylistManager, which answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist for the adapter and the
 * service. onStart binds the services and registers four local receivers and onStop undoes them,
 * so broadcast handling happens between those calls. Shuffle and repeat modes live in shared
 * preferences and are mirrored into both the activity's and the service's playlist. Context-menu
 * actions set tracks as system sounds after permission steps, share text, fetch track metadata in
 * background tasks shown through managed dialogs 2 and 3, and manage cached downloads.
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

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long-presses in
 * onCreateItemContextMenu below.
 */
public class Audio459786 extends MivorioActivity
		implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;

	/**
	 * One checker shared by all instances of this activity, consulted by isParentReachable with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Parent class names are read from the activity_000_classes string array on each call.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459786_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int toolbarColor;	// Background color of the music controls.
	/**
	 * -1 means not read yet; onCreate fills it from AppUtils.getAccentColor, and it is passed to
	 * AppUtils.getAppName when share text falls back to the app name.
	 */
	int appAccentColor = -1;

	/**
	 * Last text given to setTrackTitle, kept even while the title view is missing and saved in the
	 * instance state so a recreated screen shows the same title.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-sound request
	 * waiting on a permission; both are -1 when nothing is pending, and each end of the permission
	 * flow resets them to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * audioCacheService is set only by the cache connection callback; until then the context-menu
	 * download and delete actions fall back to sending intents to AudioCacheService.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private MetadataLoader cacheListener;
	private CacheSyncTask cacheSyncTask;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * URL of the last live stream whose metadata request failed; onPrepareDialog compares against
	 * it so reopening that stream shows empty info at once instead of fetching again. It is
	 * written by the failure callback and saved in the instance state.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoScrollY hold what the track-info dialog shows; they are
	 * saved and restored across recreation so dialog 2 can be rebuilt with the same content and
	 * scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is saved in the bundle
	 * so the fetch restarts after recreation, and onCreate treats it as a reason to load the
	 * playlist with max age 0.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it.
	 */
	MetadataTask trackInfoTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Cached title view; onStop and playTrack set it to null so setTrackTitle looks it up again,
	 * and while it is null updatePlayerControls rewrites the title from the service.
	 */
	private TextView titleView;
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	private Toast toast = null;

	/**
	 * True when the resource track list has to be expanded by the playlist manager rather than
	 * built in place; it decides whether onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; it is set together with playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
	 * can start it once the item is found; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Cleared in onCreate; when set, setupPlaylistAdapter and the service connection play track 0.
	 */
	private boolean autoPlayFirst;

	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and cleared in onStop; serviceBound only
	 * after onServiceConnected. onStart checks both so it does not bind again while a bind is
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the set-sound and share entries of the item context menu and are checked
	 * again when an entry is chosen.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	private boolean configChanging;

	/**
	 * Toggled by each run of progressBlinker so the current-time text alternates between visible
	 * and invisible.
	 */
	private boolean progressVisible = false;

	private MenuItem refreshMenuItem;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * the metadata error paths post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1; it is consumed once, by whichever of
	 * setupPlaylistAdapter or onServiceConnected first has both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Wires up the controls and the list, restores the saved dialog and playlist flags, reads the
	 * launch extras, then builds or requests the playlist. Services are bound in onStart, not
	 * here, so any auto-play waits for the service connection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio459786_activity_title);

		// setInflatedId(NO_ID) keeps the inflated layout root's own id; if inflation yields
		// nothing the stub is hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not cached yet; updatePlayButtons uses the same lazy
		// lookup.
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

		ImageButton button;

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
		// full relayout on each data change.
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (appAccentColor == -1) {
			appAccentColor = AppUtils.getAccentColor(this);
		}

		// True when a track-info dialog was showing or being fetched before recreation; the
		// playlist is then loaded with max age 0 instead of 86400000.
		boolean showingInfoRead = false;
		if (savedInstanceState != null) {
			showingInfoRead = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfoRead;
			// Keys read here must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingInfoRead = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio459786_PlaylistManager.getCurrentPlaylist();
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1,
		// so the requested track is not played a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Load the playlist.
		if (!Audio459786_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether the playlist from resources is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio459786_track_types, R.array.Audio459786_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The manager decides from the file's age and MAX_AGE_MILLISECS whether the saved
				// JSON is used; if not, it broadcasts PLAYLIST_NOT_LOADED and the receiver expands
				// from resources.
				loadPlaylist(!showingTrackInfo && !showingInfoRead ? 86400000L : 0L);
			}
			else {
				// Create a playlist from resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audio459786/playlist_12";
				expander = expander.fromResources(this, R.array.Audio459786_track_files, R.array.Audio459786_track_titles, R.array.Audio459786_track_descriptions, R.array.Audio459786_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				setupPlaylistAdapter();
			}
		}
		else {
			// After recreation the expandable flags come from the bundle; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio459786_track_types, R.array.Audio459786_track_files);
			}

			// With no menu yet, startRefreshAnimation only records the request for
			// onCreateOptionsMenu.
			if (Audio459786_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);	// -1 selects the default color of the theme.
	}

	/**
	 * Yields "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Given the toolbar color, or -1 for the theme's default, colors the player controls.
	private void applyThemeColors(int themeColor) {
		// With -1 and no styled toolbar theme, this.themeColor keeps the value it already had.
		if (themeColor == -1) {
			// Use the default color of the styled toolbar.
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {	// This is a styled activity.
				Context theme = ThemeUtils.createThemedContext(this, attr);
				this.themeColor = ThemeUtils.getControlColor(theme);
			}
		}
		else {
			this.themeColor = themeColor;
		}
		// accentColor starts equal to themeColor and, in a styled activity, becomes a muted
		// version of it; the shuffle and repeat indicators use the muted color when their mode is
		// off.
		this.accentColor = this.themeColor;

		int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {	// This is a styled activity.
			Context theme = ThemeUtils.createThemedContext(this, attr);
			this.accentColor = ThemeUtils.getMutedColor(theme, this.themeColor);
		}

		ImageView icon;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.themeColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.themeColor);
		}

		ImageView button;
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.themeColor);
		}
	}

	/**
	 * Swatch -1 leaves the controls background unchanged; the second color always goes to
	 * applyThemeColors, where -1 again means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	/**
	 * Binds the audio service, starts and binds the cache service and registers the receivers,
	 * each step guarded so a second onStart without an onStop does not repeat it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed without starting it; playTrack later
			// uses startService, which keeps the service running after this screen unbinds.
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!audioCacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			// Started as well as bound, so the cache service is not torn down by the unbind in
			// onStop.
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			// All receivers are registered with LocalBroadcastManager, so they receive only
			// broadcasts sent within this app's process.
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter(
					"com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneServiceIntentFilter = new IntentFilter(
					"com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			setRingtoneServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneServiceIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter managerServiceIntentFilter = new IntentFilter(
					"com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerServiceIntentFilter.addAction("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.ERROR");
			managerServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						managerServiceIntentFilter);
			}
		}

		// Runs before the service connects; with no service the controls show the idle no-track
		// state, and onServiceConnected refreshes them again.
		updatePlayerControls();
	}

	/**
	 * On return from the background an expandable playlist is refreshed from the manager's stored
	 * status: EXPANDED triggers a new expansion, SAVED a load of the saved file with max age
	 * 86400000, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio459786_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
	 * Stores the list scroll position and the playback index each time the screen loses focus;
	 * restorePlaylistScroll reads the same listIndex key.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases every binding and receiver that onStart set up.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio459786_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		// The sync task holds the activity, so it is cancelled here; its onPostExecute then skips
		// the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called for a completed or a requested bind. serviceBinding is cleared
		// with it so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService(audioCacheServiceConnection);
		audioCacheBound = false;
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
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

		// View references are dropped so they are looked up afresh after the next onStart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels a running metadata fetch, clears the pending track and the service reference, and
	 * stops the progress blinker before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while info is showing; otherwise it
	 * is not written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the playlist manager to expand the resource track arrays. A playlist built from only
	 * the file name, modes and id is set as the manager's current playlist before the EXPAND
	 * intent, which carries the resource ids of the track arrays, the JSON file name and
	 * SAVE_AFTER_EXPANDING. The reply arrives in PlaylistManagerReceiver, and the refresh
	 * animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459786_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileName = "Audio459786/playlist_12";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Playlist playlist = expander.build();
		Audio459786_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459786_track_files);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459786_track_titles);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459786_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459786_track_types);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459786_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches the current playlist to the list, reusing an existing adapter, restores the saved
	 * scroll position, then decides whether to auto-play. Nothing is auto-played while the
	 * playlist or the service is missing, so autoPlayTrack stays pending for onServiceConnected.
	 */
	private void setupPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio459786));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restorePlaylistScroll();

		int startIndex = 0;
		if (playlist != null && audioService != null) {
			// A pending track plays only when the service is stopped, or paused on another
			// playlist; either way autoPlayTrack is cleared. Example: launched with AutoPlayTrack
			// 3 while the service is paused on this playlist, nothing starts and autoPlayTrack
			// becomes -1.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!autoPlayFirst) {
				// No pending track and autoPlayFirst unset: return without touching autoPlayFirst.
				return;
			}
			else {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(startIndex);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Negative indexes are ignored; any other index is played through playTrack.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);
		getEventName(); getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track current in the activity's playlist, then hands the whole playlist to the
	 * service and starts it with its play action and the index. Nothing is sent when the adapter
	 * has no item at that index or the service is not connected yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Get the audio item at the given index location.
		PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (track == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces setTrackTitle to look the view up again and lets updatePlayerControls rewrite
			// the title.
			titleView = null;	// Looked up again when the title is next set.

			// If the bind was dropped, it is made again with the same play intent; otherwise the
			// controls are refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Modes are kept in a named preferences file that any activity opening the same name shares,
	 * unlike getPreferences used for the scroll position, which belongs to this activity alone.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the indicator, and
	 * persists it with commit, which writes before returning, so getRepeatMode reads the new value
	 * straight away. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Switching to SHUFFLE reshuffles the activity's playlist, and the service's as well unless
	 * isIdenticalTo reports it identical to the activity's just-shuffled one. Persisted and
	 * toasted as in setRepeatMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null ? true : !servicePlaylist.isIdenticalTo(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Order: saved preference, then playlist, then service, then OFF. loadSavedRepeatMode returns
	 * OFF when nothing is saved and null only when getPrefs is null, so the fallbacks apply only
	 * in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
	 * setRepeatMode writes only enum names.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row saved by savePlaylistState, or row 0 when none was
	 * saved.
	 */
	private void restorePlaylistScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(index);
			}
		}
	}

	private void savePlaylistState() {
		if (playlistLayoutManager != null) {
			int currentFirstVisibleItem = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, returned when no row is fully visible, is stored as row 0.
			if (currentFirstVisibleItem == RecyclerView.NO_POSITION) {
				currentFirstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentFirstVisibleItem);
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
	 * The share item is pinned to the action bar while showShareMenu holds and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set; refreshMenuItem is captured
	 * here for the animation helpers, and a request recorded earlier by startRefreshAnimation is
	 * replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem item;
			item = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the current modes each time the menu opens, so changes
	 * made with the indicator buttons show up; any shuffle mode other than SEQUENTIAL checks the
	 * "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parent;
		SubMenu subMenu;
		int resId;
		parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			subMenu = parent.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			subMenu = parent.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave handled false, so the base class also sees them; repeat entries count
	 * as handled only when a playlist is loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				handled = true;
				getEventName(); getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// Prefers the service's now-playing text plus the track URL when shareable, then the
			// activity playlist's current item, then the app name. Example: now playing "Song A"
			// on a shareable item with URL u gives the listening_to text for "Song A", a space,
			// then u.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrlShareable()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildListeningText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String bodyText = message;
				intent.putExtra(Intent.EXTRA_TEXT, bodyText);
				startActivity(intent);

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * False when the service or the playlist is missing; otherwise isSamePlaylist decides whether
	 * the service's list matches this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the track index, which
	 * onContextItemSelected decodes. An invalid index leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (canSetRingtone && hasPhoneService()) {
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
		// A remote file gets the cache entries onContextItemSelected handles, by its state.
		if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
			// Without a bound cache service the state defaults to NONE and the cached check is
			// skipped, so the two download entries are offered.
			CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
			if (audioCacheService != null && audioCacheService.isCached(item.url)) {
				menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
			} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * An item id of -1 carries no track index and goes to the base class. Groups 1 to 3 set
	 * sounds: without write-settings access the user is first sent to the system settings screen
	 * and onActivityResult resumes the request. Every handled group returns true, even when its
	 * checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;

		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case 1: // Set ringtone.
				if (!canSetRingtone) {
					break;
				}
				if (canWriteSettings()) {
					setSoundWithPermission(1, index);
				}
				else {
					requestWriteSettingsThenSet(1, index);
				}
				break;

			case 2: // Set notification sound.
				if (!canSetNotificationSound) {
					break;
				}
				// Check if the app has permission to write to Settings.System.
				if (canWriteSettings()) {
					setSoundWithPermission(2, index);
				}
				else {
					requestWriteSettingsThenSet(2, index);
				}
				break;

			case 3: // Set alarm sound.
				if (!canSetAlarmSound) {
					break;
				}
				if (canWriteSettings()) {
					setSoundWithPermission(3, index);
				}
				else {
					requestWriteSettingsThenSet(3, index);
				}
				break;

			case 4: // Share.
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String message = buildListeningText(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							String bodyText = message;
							intent.putExtra(Intent.EXTRA_TEXT, bodyText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:	// Track Info.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingTrack = item;
						showDialog(3);
					}
				}
				break;

			// Queues a download that starts playback when done: the cache service gets a
			// PendingIntent for a PLAY intent to AudioService carrying the track index, playlist
			// id, manager prefix, title, and a second PendingIntent that reloads the playlist
			// JSON.
			case 11: {
				// Cache a track and start playing it as soon as it has downloaded.
				if (playlist != null) {
					AudioItem cacheThis = playlist.getItem(index);
					if (cacheThis != null) {
						if (cacheThis.isDownloadable() && !cacheThis.streamType.isLive()) {
							// Each PendingIntent gets a fresh code from RequestCodes.next(), so it
							// does not match and reuse an earlier one with the same intent.
							int pendingIntentId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = cacheThis.title;
							Intent audioServiceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
							audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
							audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459786_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
							}
							Intent loadIntent = Audio459786_PlaylistManager.createLoadIntent(this, "Audio459786_playlist.json");
							audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent cachePendingIntent = PendingIntent.getService(this, pendingIntentId, audioServiceIntent, 0);
							if (cachePendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(cacheThis.url, false, true, cachePendingIntent);
								}
								else {
									// With no bound cache service the same request is sent as a
									// DOWNLOAD intent with AUTOPLAY true and the autoplay
									// PendingIntent.
									Intent enqueueIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									enqueueIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", cacheThis.url);
									enqueueIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
									enqueueIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", cachePendingIntent);
									startService(enqueueIntent);
								}
								getEventName(); getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}

			// Plain download without autoplay, through the bound service or a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12:
				// Download an audio track to the cache.
				if (playlist != null) {
					AudioItem cacheThis = playlist.getItem(index);
					if (cacheThis != null) {
						if (cacheThis.isDownloadable() && !cacheThis.streamType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheThis.url);
							}
							else {
								Intent enqueueIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								enqueueIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", cacheThis.url);
								enqueueIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
								startService(enqueueIntent);
							}
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13:
				// Cancel the download of an audio track.
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
				}
				break;

			case 14:
				playTrack(index);
				getEventName(); getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(index);
				getEventName(); getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause if this track is playing.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				// Stop the service if this track is playing.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// Rewinding the playing track also seeks the service to 0; for any other track only
			// the cached progress is reset, and the rows are redrawn when either happened.
			case 18: {
				// Set progress to 0.
				boolean playingThisPlaylist = false;
				if (audioService != null && playlist != null) {
					playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						audioService.seekTo(0);
						handled = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(index), 0);
						}
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(index), 0);
							handled = true;
						}
					}
					if (handled) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
				// Delete file.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.url);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item.url);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Records the request, then sets the sound directly if storage write permission is held.
	 * Otherwise it shows a rationale dialog when the platform asks for one, or requests the
	 * permission with the sound type as request code, so onRequestPermissionsResult maps codes 1,
	 * 2 and 3 back to the RingtoneManager types.
	 */
	private void setSoundWithPermission(int type, int index) {
		permissionRequestCode = type;
		permissionTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// Permission has already been granted.
			switch (type) {
				case 1:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared at once on the direct path, since no permission callback will follow.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
			return;
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Explain why the permission is needed and offer to continue.
			showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the recorded permissionRequestCode as request code, the
									// same value as type.
									ActivityCompat.requestPermissions(Audio459786.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
		}
		else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing by back or an outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The request code is the sound type passed to requestPermissions; a denial or an empty result
	 * only clears the pending state, which is cleared in every case afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the ringtone.
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the notification sound.
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so set the alarm sound.
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult checks canWriteSettings again and, if granted, continues through
	 * setSoundWithPermission, which may still ask for storage permission.
	 */
	private void requestWriteSettingsThenSet(int type, int index) {
		permissionRequestCode = type;
		permissionTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission to write settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});

	}

	/**
	 * Before API 23 write-settings access comes with the install, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}

	/**
	 * Replaces progress dialog 3 with info dialog 2 for a live stream; the dialog work is posted
	 * to handler so it runs on the main thread. Artist, album and year are cleared because stream
	 * metadata does not fill them.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata streamInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio459786.this.removeDialog(3);
					// Compared by reference, so only the instance returned by ShoutcastMetadata.empty()
					// takes this branch. Any other result is shown as server details.
					if (streamInfo == null || streamInfo == ShoutcastMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLineString = System.getProperty("line.separator");
						// A non-empty song title follows after a blank line: for title "Radio" and
						// song "S" the dialog title is "Radio", two line separators, then "S".
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLineString + newLineString + streamInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Example: status 1 with 5 current and 3 unique listeners gives the online
						// text, the current-listeners text with 5 and 3, then peak, max and
						// bitrate lines, each joined by the line separator; status 0 gives the
						// offline text.
						trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLineString
								+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLineString
								+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLineString
								+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLineString
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio459786.this.showDialog(2);
					isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * False for a null URL, so a stream with no URL takes the shortcut in onPrepareDialog just
	 * like the remembered failing one.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs: 2 is the track-info view, 3 an indeterminate progress dialog for the fetch.
	 * Dialog 2 is not removed in this class, so its view is built on creation and refilled by
	 * onPrepareDialog each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case 2:	// Show track info dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackDialog = new AlertDialog.Builder(this);
				AlertDialog.Builder titledTrackDialog = trackDialog
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(	new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
						);
				result = titledTrackDialog.create();
				break;

			case 3:	// Show cancellable progress dialog.
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Only a running task is cancelled and the dialog removed, so the next
				// showDialog(3) builds a fresh dialog and starts a fresh fetch.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							Audio459786.this.removeDialog(3);
						}
					}
				});
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields on every show, hiding each heading, rule and
	 * text trio whose value is empty. Dialog 3 starts the fetch here, since onPrepareDialog runs
	 * on each show, including when the dialog is rebuilt after recreation with a saved
	 * pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:	// Show track info dialog.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText;
					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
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
							// Posted so the saved offset is applied after the description text has
							// been laid out.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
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
				break;

			case 3:	// Start getting track info.
				if (pendingTrack != null) {
					final AudioItem item = pendingTrack;

					// Live streams fetch server metadata; a failed URL is remembered in
					// lastBadHtml so reopening the same stream skips the request.
					if (item.streamType.isLive()) {
						if (!isDifferentFromLastBad(item.url)) {
							// Immediately show the error info that was noted earlier.
							showTrackInfo(item, ShoutcastMetadata.empty());
						} else {
							MetadataTask.Listener listener = new MetadataTask.Listener() {
								@Override
								public void onMetadataLoaded(ShoutcastMetadata result) {
									trackInfoTask = null;
									Audio459786.this
											.showTrackInfo(item, result);
									pendingTrack = null;
								}

								@Override
								public void onMetadataFailed(String url, int code) {
									ShoutcastMetadata result = ShoutcastMetadata.empty();
									Audio459786.this.showTrackInfo(item, result);
									if (result != null) {
										lastBadHtml = item.url;
									}
									pendingTrack = null;
								}
							};
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
					else {
						// Start receiving track info in the background.
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastMetadata result) {
								trackInfoTask = null;
								pendingTrack = null;
								Audio459786.this.removeDialog(3);
								trackInfoTitle = result.getTitle();
								trackInfoArtist = result.getArtist();
								trackInfoAlbum = result.getAlbum();
								trackInfoYear = result.getYear();
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								Audio459786.this.showDialog(2);
							}
						};

						// Assets are opened from the app's assets, under the playlist folder when
						// one is set: folder f and url a.mp3 give the path f/a.mp3.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							AssetFileDescriptor afd = null;
							try {
								String assetFilename = item.url;
								String path = playlist != null ? playlist.folder : null;
								if (path != null && !"".equals(path)) {
									assetFilename = path + "/" + assetFilename;
								}
								afd = getAssets().openFd(assetFilename);
								task.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Audio459786.this.removeDialog(3);
											showToast(getString(R.string.metadata_not_available));
										}
									});
								}
							}
						}
						else {
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							trackInfoTask = task;

							task.execute(item.url);
						}
					}
				}
				else {
					// With no pending track the progress dialog is removed and a toast shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio459786.this.removeDialog(3);
								showToast(getString(R.string.metadata_not_available));
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Handles the return from the system screen that grants permission to write settings,
	 * which is needed to set a track as a ringtone, notification or alarm sound.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Code 50 is the write-settings screen opened by requestWriteSettingsThenSet; the
				// result code is ignored and access is checked again instead.
				if (canWriteSettings()) {
					// Permission was granted, so perform the requested operation.
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE means no phone
	 * radio and blocks ringtones in setTrackAsSound.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasService = true;	// Assume yes unless proven otherwise.
		if (telephony != null) {
			hasService = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasService;
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and a non-live track, each
	 * failure reported by a toast; SetRingtoneService then receives the item, the playlist folder
	 * and the RingtoneManager type. Ringtones also require phone service.
	 */
	private void setTrackAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.streamType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names only the three RingtoneManager types used here; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return result;
	}

	/**
	 * Checks if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Builds the "listening to" text for a track: its title with any artist, album and year, and its URL if it is shown.
	private String buildListeningText(AudioItem item) {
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
				// Example: title T with artist A, no album and year Y gives "T (A, Y)"; with only
				// album B it gives "T (B)"; with no details it stays "T".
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
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// A shareable URL u follows after a space, giving "T (A, Y) u"; a missing title
				// leaves only the URL, and the result is always wrapped in the listening_to text,
				// even when empty.
				text = item.isUrlShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Play resends the whole playlist to the service with its current index, so playing after
	 * stepping with prev or next starts at the selected row.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

				startService(intent);
				getEventName(); getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id== R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this playlist, prev and next go to the service; otherwise
			// they only move the local current index and redraw the rows.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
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
			}
		}
	}

	/**
	 * Expands the refresh action view or, before onCreateOptionsMenu has captured the item, sets
	 * startProgressWhenReady so the menu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service when it plays this playlist,
	 * and resets them to the idle no-track state otherwise. seekBar is looked up on every call
	 * because onStop clears it; a position or duration of -1 is shown as 0:00.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The title is overwritten only when there is no cached view, no status yet or the
				// placeholder, so an error message set by the receiver stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				position = audioService.getDuration();
				if (position != -1) {
					setTotalTime(TimeFormatter.format(position));
				}
				else {
					setTotalTime("0:00");
				}
				// Starts the one-second progress loop; progressUpdater reposts itself only while
				// the service is playing.
				if (audioService.isPlaying()) {
					// Make sure we are updating the progress bar.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// The listener is replaced on each call; only user drags seek, and only while this
			// playlist is playing, though the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});
			updatePlayButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();

			// Update the recycler view to remove any stale playing state from the last playlist.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the JSON file with maxAgeMillis as MAX_AGE_MILLISECS; the answer is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.action.LOAD", null, this, Audio459786_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459786_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist reaches the manager through its static current playlist rather than the intent,
	 * so it is set before the SAVE intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.action.SAVE", null, this, Audio459786_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459786_playlist.json");
		Audio459786_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * When both buttons exist, exactly one is visible: pause only when playing is true and the
	 * service plays this playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable in the full theme color; the other cases reset the
	 * shuffle icon in the muted accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the plain icon in the muted accent color; ONE_TRACK and ALL_TRACKS
	 * end up in the full theme color, with the repeat-one icon for ONE_TRACK.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reuses one Toast, so quick mode changes replace the visible text rather than queueing new
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Resets the seek bar and the current time to the start.
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track where it is the same playlist.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// A service list identical to the activity's current one is replaced without index
				// work; a list with another identity is left playing and the method returns.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						int currentIndex = servicePlaylist.getCurrentIndex();
						// The service's own index is trusted only if the new list's item there is
						// the item being played. Otherwise the position is searched for in the new
						// list.
						if (currentIndex == -1 || !AudioItem.areSameTrack(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								// Example: the service plays item X, which was at index 4, but the
								// reloaded list has X at index 6: index 4 fails areSameTrack,
								// indexOf finds 6 and the new list's current index becomes 6. If
								// neither indexOf nor indexOfUrl finds X, the index is left as
								// loaded.
								currentIndex = loadedPlaylist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
								}
							}
							else {
								currentIndex = -1;
							}
						}
						if (loadedPlaylist.isValidIndex(currentIndex)) {
							loadedPlaylist.setCurrentIndex(currentIndex);
						}
					}
					else {
						return;
					}
				}
				// Playback state is copied in both the identical and the same-playlist cases
				// before the service takes the new list.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Walks the activity's playlist in the background and reconciles the cache service's records
	 * with the files on disk and with the player state, returning true when anything changed so
	 * onPostExecute redraws the rows. activity must be set before execute, as
	 * AudioCacheServiceReceiver does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio459786 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			AudioItem currentItem;
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item. The status updates at the end also require
					// isPlayingThisPlaylist.
					currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							String audioUrl = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								if (cacheItem.downloaded) {
									// A record flagged downloaded keeps the flag only if caching
									// is enabled and its file exists; otherwise the flag is
									// cleared.
									boolean shouldUndownload = true;
									if (cachingEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filepath = activity.audioCacheService.getFilePath(audioUrl);
											File localFile = new File(filepath);
											if (localFile.exists()) {
												shouldUndownload = false;
											}
										}
									}
									if (shouldUndownload) {
										activity.audioCacheService.setDownloadedFlag(audioUrl, false);
										changed = true;
									}
								}
								else {
									CacheItem.CacheState cacheState = cacheItem.state;
									// A record not flagged downloaded but in state DOWNLOADED gets
									// the flag back when its file exists, or is reset to NONE.
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean shouldDownload = false;
										if (cachingEnabled && activity.audioCacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String filepath = activity.audioCacheService.getFilePath(audioUrl);
												File localFile = new File(filepath);
												if (localFile.exists()) {
													shouldDownload = true;
												}
											}
										}
										if (shouldDownload) {
											activity.audioCacheService.setDownloadedFlag(audioUrl, true);
										}
										else {
											activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED downloadable non-live item is
								// handed to download again; a PLAYING or STREAMING record for any
								// track other than the current one becomes STOPPED.
								if (downloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									boolean queueForDownload = item.isDownloadable() && !item.streamType.isLive();
									if (queueForDownload) {
										activity.audioCacheService.download(item.url);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!(isPlayingThisPlaylist && isCurrentItem)) {
										activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record then follows the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, unchanged when stopped.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {	// Without a player there is no current item, so only the download statuses are set.
					int playlistSize = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							String audioUrl = item.url;
							if (activity.audioCacheService.hasItem(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								if (cacheItem.downloaded) {
									boolean shouldUndownload = true;
									if (cachingEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String filepath = activity.audioCacheService.getFilePath(audioUrl);
											File localFile = new File(filepath);
											if (localFile.exists()) {
												shouldUndownload = false;
											}
										}
									}
									if (shouldUndownload) {
										activity.audioCacheService.setDownloadedFlag(audioUrl, false);
										changed = true;
									}
								}
								else {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean shouldDownload = false;
										if (cachingEnabled && activity.audioCacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String filepath = activity.audioCacheService.getFilePath(audioUrl);
												File localFile = new File(filepath);
												if (localFile.exists()) {
													shouldDownload = true;
												}
											}
										}
										if (shouldDownload) {
											activity.audioCacheService.setDownloadedFlag(audioUrl, true);
										}
										else {
											activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		/**
		 * Skips the redraw when cancelled, as onStop does, or when nothing changed.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result.booleanValue() && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * On connect, takes the service from the binder's reference, refreshes the controls, and
	 * reconciles playlists: an empty service list receives the activity's playlist, while a
	 * service list with the same identity replaces the activity's so the rows show the service's
	 * state. A pending autoPlayTrack or autoPlayFirst is then played.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;	// Take on the properties of the playable playlist.
					int startIndex = 0;
					audioService.startIndex = startIndex;
					audioService.setStartPending(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}

				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service selects audio_cache.dat and then calls mergeAndDeleteCache with
	 * Audio459786_cache.dat, in that order.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio459786_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			cacheListener = null;
		}

	};

	/**
	 * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
	 * cache is first checked against the files on disk by a CacheSyncTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new sync starts only if none exists or the last one finished, so LOADED broadcasts
			// during a sync do not start a second one; the rows are redrawn for every broadcast.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio459786.this;
				cacheSyncTask.execute();
			}
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED maps the
	 * service state onto buttons, blinking and progress; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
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
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerControls();
						updatePlayButtons(true);
						if (progressBlinker != null) {
							progressBlinker.stop();
						}
						if (currentTimeView != null) {
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (progressBlinker != null) {
							progressBlinker.stop();
						}
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						startTitleBlink();
						// On stop the title is cleared, unless it is already the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				}
				else {
					// Text arriving after a stop is blanked when the title is not the placeholder,
					// matching the Stopped case above.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
				}
				setTrackTitle(message);
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if (("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action))) {
			}
		}

	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, reapply the
	 * saved modes, sync it to the service and rebuild the adapter; a loaded list is also saved
	 * back to file. PLAYLIST_NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service has no list or one sharing the old playlist's identity;
				// false when there is no service.
				boolean currentPlaylistIsPlaying = (audioService == null ? false : (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio459786_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIndicators();
					savePlaylistToFile();
					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerControls();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.stop();
						}
					}

				}
			}
			else if ("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist from resources instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylistIsPlaying = (audioService == null ? false : (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio459786_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateModeIndicators();
					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev704580.app868486.Audio459786.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the screen, by stopping the refresh animation; a
				// missing status is ignored.
				String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_LOADING:
							return;
						case ERROR_SAVING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Each of these setters caches its view on first use and skips the update while the view is
	 * missing.
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * The text is stored in statusText even when the view is missing, so it can be saved and shown
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible; the blinker is stopped
	 * in onDestroy and when playback starts or pauses.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (progressVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Starts blinking the current-time text only once currentTimeView has been looked up, and
	 * shows it at once.
	 */
	private void startTitleBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Runnable progressUpdater = new Runnable() {	// Advances the seek bar and the current time text.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Repeat every second while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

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

}
