/*
 * Runs the screen that lists the audio tracks in a RecyclerView and drives playback through a
 * bound AudioService, while a started and bound AudioCacheService handles downloads. onCreate
 * either builds the playlist at once from resource arrays or, when Playlist.isExpandable says so,
 * asks the Audio461345_PlaylistManager service to load or expand it. That service replies with
 * local broadcasts, and PlaylistManagerReceiver then swaps the playlist field, hands it to the
 * audio service and redraws the rows. onStart binds both services and registers four receivers,
 * and onStop undoes each of them, so service and cache updates reach the screen only while it is
 * started. Shuffle and repeat modes are kept in shared preferences and copied into both the local
 * and the service playlist, and context-menu entries, told apart by group id, set sounds, show
 * track info, share, and start, cancel or delete downloads.
 */
package com.mivorio.dev704580.app868486;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev704580.app868486.AudioService.PlaybackState;
import com.mivorio.dev704580.app868486.CacheItem.CacheState;
import com.mivorio.dev704580.app868486.Playlist.AdvanceReason;
import com.mivorio.dev704580.app868486.Playlist.LoadMode;
import com.mivorio.dev704580.app868486.Playlist.PlaylistExpander;
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

/**
 * Listens for taps on its own control buttons and for row taps and row context menus from
 * PlaylistAdapter. One instance acts as all three listeners, so onClick, onItemClick and
 * onCreateItemContextMenu share the playlist and audioService fields with the lifecycle code.
 */
public class Audio461345 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 marks the accent colour as not fetched yet. onCreate fetches it only while it is still
	 * -1, and the share paths pass it to AppUtils.getAppName when no track text is available.
	 */
	int accentColor = -1;

	/**
	 * The ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission dialog or on
	 * the system write-settings screen. -1 means nothing is pending, and every end of a permission
	 * flow resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist row that the pending ringtone request applies to. It is set and cleared
	 * together with pendingRequestCode, and onActivityResult retries only when both are set.
	 */
	private int pendingPosition = -1;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs, so a preference changed elsewhere
	 * is picked up when the screen becomes visible again.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private android.widget.SeekBar seekBar;
	private android.widget.TextView currentTimeView;
	private android.widget.TextView totalTimeView;
	private android.widget.TextView trackTitleView;
	private MetadataLoader cacheConnector;

	/**
	 * The last text handed to setTrackTitle. It is kept even when the title view is missing, saved
	 * across recreation, and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * Restored from saved state and compared with a stream's url by isNewStatusText. A match makes
	 * the track-info flow skip the Shoutcast fetch and show empty stream info instead.
	 */
	volatile String lastHtml;

	private Toast toast = null;

	/**
	 * Background colour of the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady whenever that swatch is not white.
	 */
	private int toolbarColor;
	/**
	 * Tint for the primary controls and the active shuffle or repeat icon. The literal is only a
	 * starting value until applyToolbarColor replaces it.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Muted tint for the shuffle and repeat icons while those modes are off. applyToolbarColor
	 * derives it from themeColor.
	 */
	private int secondaryColor = 0xdfffffff;

	/**
	 * Set only while needRefreshAction keeps the refresh entry in the menu. startRefreshSpinner
	 * and stopRefreshSpinner expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner start that was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it, and the flag is saved across recreation.
	 */
	private boolean startProgressPending;

	private AudioService audioService;

	/**
	 * True from onServiceConnected until onStop or a disconnect. Together with serviceBinding it
	 * stops onStart from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so a bind still in progress is unbound in
	 * onStop even though serviceBound is not yet set.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
	 * comes from the manager service rather than straight from resources.
	 */
	private boolean needRefreshAction;
	private CacheSyncTask cacheSyncTask;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Whether the playlist is loaded and expanded by Audio461345_PlaylistManager. When true,
	 * onRestart reads the manager's status and onStop saves the list.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks for track 0 to play once both the playlist and the service are ready.
	 * refreshPlaylistView or onServiceConnected consumes it, whichever sees both first.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set when the activity is being recreated for a configuration change. The next onPause clears
	 * it again.
	 */
	private boolean retainingConfig;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * One static helper shared by every instance. It answers isParentReachable for the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker navHelper =
			new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461345_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen in a fixed order: the controls and the list first, then state restored
	 * from the bundle, then the playlist source chosen. The source choice reads showingTrackInfo
	 * and playlistExpandable, which the restore step has just set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461345_activity_title);

		// The controls layout is inflated into the stub at runtime. When no stub exists, the
		// lookups below simply find no buttons, and each listener is then skipped by its null
		// check.
		android.view.ViewStub controlsView =
				(android.view.ViewStub) findViewById(R.id.music_controls);
		if (null != controlsView) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady looks the controls up by R.id.music_controls.
			controlsView.setInflatedId(View.NO_ID);
			android.view.View inflatedLayout = controlsView.inflate();
			if (null == inflatedLayout) {
				controlsView.setVisibility(android.view.View.GONE);
			}
		}
		// The buttons are fetched only when the fields are still null, because
		// updatePlayPauseButtons fills the same fields lazily and may already have run.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleIndicator) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton loopIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != loopIndicator) {
			loopIndicator.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that changes to the rows do not change the list's own
		// size, so notifyDataSetChanged can skip a full relayout of the list.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean restoreDialog = false;

		// Restores the track-info dialog state. restoreDialog becomes true if either the info
		// dialog was showing or a metadata fetch was still running, and that choice changes the
		// maxAge used for loading below.
		if (null != savedInstanceState) {
			// Restore view state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreDialog = showingTrackInfo;

			lastHtml = savedInstanceState.getString("LastBad7Html");

			// The track whose info was being fetched. When dialog 3 is shown again,
			// onPrepareDialog sees this field and starts the fetch over.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingTrack) {
				restoreDialog = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio461345_PlaylistManager.getCurrentPlaylist();
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start. A recreated activity therefore does not play the
		// auto-play track a second time.
		if (null != intent && null == savedInstanceState) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-start of track 0 is turned off here. autoPlayTrack from the intent is the only way
		// this screen starts playback without a tap.
		startPlaybackPending = false;

		// When the manager service is idle, this screen decides how the playlist is built. When it
		// is busy, the screen waits for the broadcast that the running job will send.
		if (!Audio461345_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio461345_track_types,
					R.array.Audio461345_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 × 60 × 60 × 1000, one day. That value is sent as
				// MAX_AGE_MILLISECS for a normal start, and 0 is sent when a track-info dialog is
				// being restored.
				loadPlaylist(!showingTrackInfo && !restoreDialog ? 86400000L : 0L);
			} else {
				createInternalPlaylist();
			}
		} else {
			// The expandable flags are computed only on a fresh start. After recreation the values
			// restored from the bundle are kept.
			if (null == savedInstanceState) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio461345_track_types,
						R.array.Audio461345_track_files);
			}

			// Show progress while the playlist manager is still working
			if (Audio461345_PlaylistManager.isExpanding(this)) startRefreshSpinner();
		}

		// Set volume control stream to music, so we don't change ringer volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation at creation time is stored in displayRotation. When the display
		// lookup returns null, the field keeps -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// Color.WHITE is the cue for applyToolbarColor to take the tint from the toolbar theme
		// instead of from a swatch.
		applyToolbarColor(Color.WHITE);

	}

	/**
	 * Computes themeColor and secondaryColor and tints every control with them. White means "use
	 * the toolbar theme's control colour", and any other colour is used as given. Play, pause,
	 * prev, next, the title and both times get themeColor, while shuffle and repeat get the muted
	 * secondaryColor. updateShuffleIndicator and updateRepeatIndicator later re-tint those two
	 * icons by mode.
	 */
	private void applyToolbarColor (int swatchColor) {
		if (Color.WHITE == swatchColor) {
			int themeResId = ThemeUtils.getAttributeResourceId(Audio461345.this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(Audio461345.this, themeResId));
			}
		} else {
			themeColor = swatchColor;
		}

		// secondaryColor starts as themeColor and stays so when the theme attribute cannot be
		// resolved, because getAttributeResourceId then returns 0.
		secondaryColor = themeColor;
		int themeResId = ThemeUtils.getAttributeResourceId(Audio461345.this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(Audio461345.this, themeResId), themeColor);
		}

		android.widget.ImageView playImage = (android.widget.ImageView)
				findViewById(R.id.play);
		if (null != playImage) {
			playImage.setColorFilter(themeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.ImageView pauseImage = (android.widget.ImageView)
				findViewById(R.id.pause);
		if (null != pauseImage) {
			pauseImage.setColorFilter(themeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.TextView statusTextView = (android.widget.TextView)
				findViewById(R.id.track_title);
		if (null != statusTextView) {
			statusTextView.setTextColor(themeColor);
		}
		android.widget.TextView currentTimeTextView = (android.widget.TextView)
				findViewById(R.id.time_current);
		if (null != currentTimeTextView) {
			currentTimeTextView.setTextColor(themeColor);
		}
		android.widget.ImageView prevImage = (android.widget.ImageView)
				findViewById(R.id.prev);
		if (null != prevImage) {
			prevImage.setColorFilter(themeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.ImageView nextImage = (android.widget.ImageView)
				findViewById(R.id.next);
		if (null != nextImage) {
			nextImage.setColorFilter(themeColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.ImageView shuffleImage = (android.widget.ImageView)
				findViewById(R.id.indicator_shuffle);
		if (null != shuffleImage) {
			shuffleImage.setColorFilter(secondaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.ImageView repeatImage = (android.widget.ImageView)
				findViewById(R.id.indicator_repeat);
		if (null != repeatImage) {
			repeatImage.setColorFilter(secondaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
		}
		android.widget.TextView totalTimeTextView = (android.widget.TextView)
				findViewById(R.id.time_total);
		if (null != totalTimeTextView) {
			totalTimeTextView.setTextColor(themeColor);
		}
	}

	/**
	 * A white swatch leaves the controls background unchanged. The title text colour, not the
	 * swatch, is then passed on, so a white title colour also falls back to the theme tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		if (Color.WHITE != swatchColor) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != controlsLayout) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleTextColor);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Binds to the audio and cache services and registers the four local receivers. Each receiver
	 * field is null-checked and filled here and unregistered and nulled in onStop, so the two
	 * methods must stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(Audio461345.this);

		// The bind intent carries PLAYER_TYPE 0. playServiceConnection finishes the bind by
		// setting serviceBound and syncing the playlist.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to AudioService
			Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START",
					null, Audio461345.this, AudioService.class);
			intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheBound) {
			// The cache intent is both started and bound, so the service keeps running after this
			// screen unbinds in onStop.
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Listens for the cache being loaded and for files being downloaded or deleted, so the
		// rows can show each item's cache state.
		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (null == ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (null == playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Draws the seek bar and buttons at once. A service bound earlier in the activity's life
		// may already be playing.
		refreshPlaybackUi();
	}

	/**
	 * Coming back from the stopped state, the manager may have finished work while this screen was
	 * gone. An EXPANDED status starts expandPlaylist again, and a SAVED status reloads the list
	 * with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Check if playlist has been expanded from background process
		if (playlistExpandable) {
			AdManager.onRestart();

			// readStatus returns the manager's stored status rather than a broadcast, because the
			// receivers were unregistered while the screen was stopped.
			PlaylistStatus status = Audio461345_PlaylistManager.readStatus(Audio461345.this);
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

	/**
	 * Saves the scroll position and current track on every pause. restoreListScroll then scrolls
	 * back to the saved row when the list is shown again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist to disk
		if (playlistExpandable && !Audio461345_PlaylistManager.isSavingOrExpanding(this)) {
			// The list is saved only when the manager is not already saving or expanding, so two
			// writes of the same file never overlap.
			savePlaylist();
		}

		// A running cache sync is cancelled because its receivers and service bindings are about
		// to go away.
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whether the bind finished or is still in progress. The two flags are cleared so
		// the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The cache service was started as well as bound, so unbinding here does not stop its
		// downloads.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The title view and seek bar are cleared so they are fetched again later.
		// refreshPlaybackUi treats a null title view as a reason to rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears startProgressPending, so a stale spinner
		// request is not replayed.
		stopRefreshSpinner();
	}

	/**
	 * Cancels the metadata fetch and stops the blink timer before the activity goes away. The
	 * audio service reference is dropped last.
	 */
	@Override
	public void onDestroy() {
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks a recreation for a configuration change. The superclass still supplies the retained
	 * object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog state, the status text and the playlist flags so onCreate can
	 * restore them. The scroll offset is read from the dialog only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save view state
		if (null != pendingTrack) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", this.lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The row to play once the playlist and the service are both ready. -1 means none, and it is
	 * cleared after one attempt whether or not the track played.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Puts an empty playlist with the current modes and id into the manager's shared slot, then
	 * asks the manager to expand the resource arrays into it. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio461345_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.fileName = "Audio461345/playlist_40";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = Audio461345.this.getClass().getName();
		Audio461345_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461345_track_files);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461345_track_titles);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461345_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461345_track_types);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461345_playlist.json");
		// SAVE_AFTER_EXPANDING lets the manager write the json file itself, which is why the
		// EXPANDED branch of the receiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Builds the playlist at once from the four resource arrays, with no service round trip. This
	 * path is taken only when the list is not expandable.
	 */
	private void createInternalPlaylist() {
		// Create a playlist based upon resources
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.fileName = "Audio461345/playlist_40";
		expander = expander
				.fromResources(this, R.array.Audio461345_track_files,
						R.array.Audio461345_track_titles,
						R.array.Audio461345_track_descriptions,
						R.array.Audio461345_track_types);
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = Audio461345.this.getClass().getName();
		playlist = expander.build();
		refreshPlaylistView();
	}

	/**
	 * Attaches the adapter the first time and only swaps its playlist after that, then scrolls to
	 * the saved row. After that it tries any pending auto-play. A track starts only if the service
	 * is stopped, or paused on a different playlist, so audio that is already playing is never cut
	 * off.
	 */
	private void refreshPlaylistView() {
		if (null == recyclerView) return;

		if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio461345));
		} else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (null == playlist) return;
		if (null == audioService) return;

		// For example, with autoPlayTrack 3 while the service is playing another list, the service
		// is neither stopped nor paused, so nothing plays. autoPlayTrack still becomes -1.
		if (autoPlayTrack >= 0) {
			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (startPlaybackPending) {
			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingPlaylist)) {
				playTrack(0);
			}
		} else return;

		// Reached only after one of the two pending requests has been tried, so both kinds of
		// request are spent once.
		startPlaybackPending = false;
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's index first, so the rows and the service agree on the current track. It
	 * then hands the playlist to the service and starts the play action with TRACK_INDEX. Without
	 * an adapter item or a service reference it returns after moving the index.
	 */
	private void playTrack (int trackIndex) {

		if (null != playlist) {
			// Select the track in the playlist
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (null != adapter) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (null == item) return;
		if (null == audioService) return;

		// The startIndex and startPending resets go along with each hand-over of a playlist to the
		// service in this class.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setStartPending(false);

		// Send to service to begin/resume
		Intent playIntent = new Intent(audioService.getPlayAction(),
				null, Audio461345.this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", trackIndex);

		startService(playIntent);
		// Clearing the title view makes refreshPlaybackUi fetch it again and rewrite the title
		// from the service's now-playing text.
		trackTitleView = null;

		// If the service reference is set but the connection dropped, binding again with the play
		// intent restores serviceBound through playServiceConnection.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, playServiceConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
	 * own preferences that store the scroll state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist and the icon, then stores it with
	 * commit, which writes synchronously. A null or empty toastText shows no toast, which is how
	 * the menu paths set the mode without one.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (null != audioService) audioService.setRepeatMode(repeatMode);
		if (null != playlist) playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences =
				getAudioPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on both the local and the service playlist, shuffling each when SHUFFLE is
	 * chosen. The service copy is not shuffled again when isIdenticalTo reports it matches the
	 * local playlist, which was shuffled just above.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePl = null;
		if (null != audioService) servicePl = audioService.getPlaylist();
		if (null != servicePl) {
			servicePl.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (null == playlist
						|| !servicePl.isIdenticalTo(playlist)) {
					servicePl.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences =
				getAudioPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored preference wins. getSavedRepeatMode falls back to OFF when nothing is stored, so
	 * the playlist and service are asked only when it returns null, which happens only if
	 * getAudioPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences =
				getAudioPreferences();
		if (null != preferences) {
			String repeatPref = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatPref);
		}
		return repeatMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences =
				getAudioPreferences();
		if (null != preferences) {
			String shufflePref = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shufflePref);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row index that saveListState stored in the activity's preferences, or to row
	 * 0 when none is stored.
	 */
	private void restoreListScroll() {
		int listIndex = 0;

		// Check for saved state
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			listIndex = preferences.getInt("listIndex", 0);

			if (null != layoutManager) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Save the list view position, so back navigation works better
	 */
	private void saveListState() {

		// The first fully visible row is stored. NO_POSITION, as on an empty list, is stored as 0
		// so restoreListScroll never receives -1.
		int listIndex = 0;

		if (null != layoutManager) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Check for saved state
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putInt("listIndex", listIndex);

					// The playlist's state name and current index are stored next to the scroll
					// row.
					if (null != playlist) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Connects the bound audio service to this screen. It redraws the controls, adopts the
	 * service's playlist when it is the same list so the screen shows the service's order and
	 * index, or pushes the local list when the service has none. Finally it runs any pending
	 * auto-play.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// The service may already be paused on this screen's list, so the current-time blink
			// starts at once rather than waiting for a STATE_CHANGED broadcast.
			if (null != audioService && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == PlaybackState.Paused) {
				// Current audio is paused
				if (null != blinkTimer) blinkTimer.start();
			}

			if (playlist != null && null != audioService) {
				Playlist servicePl = audioService.getPlaylist();
				// When the service holds a different non-empty playlist, neither branch hands it a
				// list, so that other playlist keeps playing untouched.
				if (null != servicePl && servicePl.size() != 0) {
					// There's already content in the playlist
					if (playlist.isSamePlaylist(servicePl)) {
						playlist = servicePl;
						audioService.startIndex = 0;
						audioService.setStartPending(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePl);
						}
					}
				} else {
					// Sync playlist to service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				}

				// Auto-play here goes through playTrack directly, unlike refreshPlaylistView,
				// which first checks whether the service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());


		}

		// Only the flag is cleared. The audioService reference stays until onDestroy, and
		// playTrack uses the cleared flag to bind again.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * After connecting, the cache service is pointed at the shared cache file, and this screen's
	 * own cache file is merged into it and removed.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio461345_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnector = null;
		}
	};

	/**
	 * Shows the share action in the action bar when sharing is on. The refresh item is kept only
	 * for expandable playlists, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (null != shareMenu) {
				// Always show the share action in the action bar
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenu) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					int resId = R.drawable.ic_share_black_24dp;
					shareMenu.setIcon(resId);
				}
			}
		} else {
			// Remove share button
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem must be set before startRefreshSpinner runs, or the request would be
		// stored as pending again.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the modes from getShuffleMode and
	 * getRepeatMode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleMenuItem) {
			android.view.SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (null != submenu) {
				ShuffleMode mode = getShuffleMode();
				int itemId = (mode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = submenu.findItem(itemId);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem loopMenuItem = menu.findItem(R.id.repeat_mode);
		if (null != loopMenuItem) {
			android.view.SubMenu submenu = loopMenuItem.getSubMenu();
			if (null != submenu) {
				RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = submenu.findItem(itemId);
				if (null != menuItem) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the action-bar and overflow items. Cases that leave result false, such as the two
	 * shuffle entries, are also passed on to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		switch (menuItem.getItemId()) {
			// Handle action items
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// The three repeat entries do nothing while there is no playlist, and the menu event
			// then goes to the superclass.
			case R.id.repeat_mode_off: {
				if (null != playlist) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (null != playlist) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (null != playlist) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				result = true;
				break;
			// Saves the scroll position, then expands the resource arrays again through the
			// manager service. The new list arrives as PLAYLIST_EXPANDED.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// Builds share text from the service's now-playing text plus the item url when
			// isUrlShareable allows it. Otherwise it uses getStatusLabel for the local current
			// item, and as a last resort listening_to with the app name.
			case R.id.share:
				String text = "";
				if (null != audioService && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (null != title && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem) {
						if (currentItem.isUrlShareable()) {
							if (text.length() > 0) text = text + " ";
							text = text + currentItem.url;
						}
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					// getStatusLabel already wraps its result in listening_to, so this text is
					// never empty.
					text = getStatusLabel(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String appName = AppUtils.getAppName(this, accentColor);
					text = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * True only when both references exist and the service holds the same playlist as this screen.
	 * Most controls use this test to decide whether to talk to the service or only to the local
	 * list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (null != audioService
				&& null != playlist
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Fills a row's context menu. The group id chooses the action and the item id carries the row
	 * position, which onContextItemSelected reads back through getItemId. Groups: 6 info, 1–3
	 * sound types, 4 share, 11 download and play, 12 download, 13 cancel, 19 delete.
	 */
	@Override
	public final void onCreateItemContextMenu(android.view.ContextMenu contextMenu, int position) {

		// Positions outside the playlist get no menu at all.
		if (null == playlist) return;
		if (!playlist.isValidIndex(position)) return;

		AudioItem item = null;
		item = playlist.getItem(position);

		if (null != item) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio. hasPhone returns true when no
		// TelephonyManager is available.
		if (ringtoneEnabled && hasPhone()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// A remote file gets the cache entries onContextItemSelected handles, by its state.
		if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
			// Without a bound cache service the state counts as NONE, so the row offers both
			// download entries.
			CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
			if (audioCacheService != null && audioCacheService.isCached(item.url)) {
				contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}

	}

	// item.getItemId contains position
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist position set in onCreateItemContextMenu. -1 means the
		// item did not come from that menu.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// Groups 1–3 share one pattern. If the app may already write system settings, only the
			// storage permission is checked next; otherwise the user is sent to the write-settings
			// screen first.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						setRingtoneRequestWithPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						setRingtoneRequestWithPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						setRingtoneRequestWithPermission(3, position);
					}
				}
				break;
			// Opens the progress dialog 3. Its onPrepareDialog starts the metadata fetch for
			// pendingTrack.
			case 6:
				if (null != playlist) {
					AudioItem pendingItem = playlist.getItem(position);
					if (null != pendingItem) {
						pendingTrack = pendingItem;
						showDialog(3);
					}
				}
				break;
			case 4: // share item
				if (shareEnabled) {
					Intent shareIntent = null;
					if (null != playlist) {
						AudioItem currentItem = playlist.getItem(position);
						if (null != currentItem) {
							String text = getStatusLabel(currentItem);
							if (text.length() == 0) {
								String appName = AppUtils.getAppName(this, accentColor);
								text = getString(R.string.listening_to, appName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio461345.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio461345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != shareIntent) {
						startActivity(shareIntent);
					}
				}
				break;
			// The download finishes by firing a PendingIntent that plays this row. Its extras
			// carry the row index, the playlist id and a second PendingIntent that reloads the
			// playlist file first.
			case 11:
				// Download, then play when cached

				if (null != playlist) {
					AudioItem currentItem = playlist.getItem(position);
					if (null != currentItem) {

						if (currentItem.isDownloadable()) {

							if (!currentItem.streamType.isLive()) {

								// Select an item to play when cached
								int pendingIntentRequestCode = RequestCodes.next();

								// Create a pending intent for when cache is done
                                String title = currentItem.title;
								// Each PendingIntent takes its own code from RequestCodes.next().
								// PendingIntents whose request codes and intents match are treated
								// as the same by the platform, so a repeated code could replace an
								// earlier one.
								Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY",
										null, Audio461345.this, AudioService.class);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                                if (null != playlist) {
                                    intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461345_PlaylistManager.getPrefix());
                                if (null != title && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio461345_PlaylistManager.createLoadIntent(this, "Audio461345_playlist.json");
                                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                        android.app.PendingIntent
                                                .getService(this, RequestCodes.next(), loadIntent,
                                                        0));
                                // With the cache service bound, the download is enqueued directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY extras is sent, and
                                // starting the service delivers it.
                                PendingIntent pendingIntent = PendingIntent.getService(
										Audio461345.this, pendingIntentRequestCode, intent, 0);
								if (null != pendingIntent) {
									if (null != audioCacheService) {
										audioCacheService.enqueueDownload(currentItem.url,
												false, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", currentItem.url);
										downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(Audio461345.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}

							}
						}
					}
				}

				break;
			// Same as group 11 but without the play intent, so the file is only cached.
			case 12:
				// Download without playing

				if (null != playlist) {
					AudioItem currentItem = playlist.getItem(position);
					if (null != currentItem) {

						if (currentItem.isDownloadable()) {

							if (!currentItem.streamType.isLive()) {

								if (null != audioCacheService) {
									audioCacheService.download(currentItem.url);
								} else {
									// Send to service for queuing and handling
									Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", currentItem.url);
									downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service, and there is no intent-based fallback as
			// there is for download and delete.
			case 13:
				if (null != playlist
						&& null != audioCacheService) {
					AudioItem currentItem = playlist.getItem(position);
					if (null != currentItem) {
						audioCacheService.cancelDownload(currentItem.url);
					}
				}
				break;
			// Groups 14 and 15 both play the row through playTrack.
			case 14: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			// Pause and stop act only when the row is the current one of the list the service is
			// playing. Otherwise the menu event is consumed with no effect.
			case 16:
				// Pause
				if (null != audioService && null != playlist) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						startService(new Intent(audioService.getPauseAction(),
								null, Audio461345.this, audioService.getClass()));
					}
				}
				break;
			case 17:
				// Stop
				if (null != audioService && null != playlist) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						startService(new Intent(audioService.getStopAction(),
								null, Audio461345.this, audioService.getClass()));
					}
				}
				break;
			// Restarts from 0: a current row is seeked to 0 in the service, and in both cases the
			// stored cache progress for the url is reset to 0. Rows are redrawn only if something
			// changed.
			case 18: {
				if (null != audioService && null != playlist) {
					boolean needRefresh = false;
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
						// Currently playing, restart track
						audioService.startIndex = 0;
						audioService.setStartPending(false);

						audioService.seekTo(0);

						needRefresh = true;

						if (null != audioCacheService) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
					} else {
						if (null != audioCacheService) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
							needRefresh = true;
						}
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, directly through the bound service or by a DELETE intent
			// that starts it.
			case 19:
				// Delete cached item
				if (null != playlist) {
					AudioItem cachedItem = playlist.getItem(position);
					if (null != cachedItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteCachedFile(cachedItem.url);
						} else {
							// Send to service to delete remotely
							Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", cachedItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports the event as consumed, even when its checks failed and
		// nothing was done.
		return true;
	}

	/**
	 * The request code given to requestPermissions is the sound type itself (1, 2 or 3), which is
	 * how onRequestPermissionsResult maps the answer back. When the permission is already granted,
	 * the sound is set at once and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int type, int position) {
		pendingRequestCode = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED) {

			// When the platform says a rationale should be shown, a confirm dialog asks first. OK
			// sends the real request, and Cancel or back clears the pending values.
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								switch (which) {
									case android.content.DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									case android.content.DialogInterface.BUTTON_POSITIVE:
										android.support.v4.app.ActivityCompat.requestPermissions(Audio461345.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(android.content.DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});

			} else {
				android.support.v4.app.ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// pendingPosition was set from position just above, so it names the row that was
			// tapped.
			switch (type) {
				case 1:
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String text,
								   android.content.DialogInterface.OnClickListener listener,
								   android.content.DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(Audio461345.this);
		AlertDialog dialog = builder.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Codes 1–3 come from setRingtoneWithPermission. A denied or empty result sets nothing. The
	 * pending values are cleared on every path, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode,
											String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Other request codes handled by super
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Sends the user to the system write-settings screen with request code 50. onActivityResult
	 * picks the flow up again, using the stored type and row.
	 */
	private void setRingtoneRequestWithPermission(int type, int position) {
		pendingRequestCode = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						switch (which) {
							case android.content.DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case android.content.DialogInterface.BUTTON_POSITIVE:
								// Show system change_settings UI for this activity
								Intent writeIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeIntent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
								startActivityForResult(writeIntent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(android.content.DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Contents of track-info dialog 2. loadTrackInfo or the local metadata callback fills them,
	 * onPrepareDialog renders them, and they are saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Created on the thread that builds the activity, so posted work runs on that thread's looper.
	 * Metadata callbacks use it to change dialogs.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Turns stream metadata into dialog text and swaps the progress dialog for the info dialog.
	 * The task and pendingTrack are cleared first, so that showing dialog 3 again does not start a
	 * fresh fetch.
	 */
	private void loadTrackInfo(final AudioItem track, final ShoutcastMetadata info) {
		trackInfoTask = null;
		pendingTrack = null;

		if (null != uiHandler) uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);

				// ShoutcastMetadata.empty() is compared by reference, so only that exact sentinel
				// counts as "no stream info".
				if (null != info && info != ShoutcastMetadata.empty()) {
					String lineSep = System.getProperty("line.separator");
					// For example, track "Radio" with song "Tune" gives "Radio", two line
					// separators, then "Tune". Without a song title only the track title is used.
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = track.title + lineSep + lineSep + info.getSongTitle();
					} else {
						trackInfoTitle = track.title;
					}
					String statusText = "";
					// A non-zero status counts as online; zero counts as offline.
					statusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					// Five lines: the online or offline status, current and unique listeners, peak
					// listeners, maximum listeners and bitrate, each from its format string.
					trackInfoShoutcast = statusText + lineSep
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = track.title;
					trackInfoShoutcast = "";
				}
				// Streams have no artist, album or year, so those sections are emptied and
				// onPrepareDialog hides them.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(2);

				isNewStatusText(track.url);
			}
		});
	}

	AudioItem pendingTrack;

	/**
	 * True when the url differs from lastHtml. A null url gives false, so the live branch of
	 * onPrepareDialog shows empty stream info instead of fetching.
	 */
	private boolean isNewStatusText(String newHtml) {
		if (null != newHtml) {
			return (!newHtml.equals(this.lastHtml));
		}
		return false;
	}

	/**
	 * The running metadata fetch. It is kept so the progress dialog's cancel, and onDestroy, can
	 * cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Whether dialog 2 is on screen. OK and cancel clear it, so a dismissed dialog is not restored
	 * after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Creates dialog 2, the track-info view, and dialog 3, the indeterminate progress shown while
	 * metadata loads. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});

				dialog = trackInfoBuilder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the track, so a later
				// show of dialog 3 does not resume it.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Refreshes a dialog each time it is shown. For dialog 2 it fills and hides sections; for
	 * dialog 3 it starts the metadata fetch that fits the track type, so showing dialog 3 is what
	 * triggers the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Update status text
			if (!showingTrackInfo || null == trackInfoView) return;

			// A missing or empty title shows the track_has_no_title text instead.
			TextView headerText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (null != headerText) {
				if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
					headerText.setText(trackInfoTitle);
				} else {
					headerText.setText(getString(R.string.track_has_no_title));
				}
			}

			// Artist info
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Artist, album, year, stream info and description each follow the same rule: heading,
			// divider and text are shown only when the value is non-empty, and all three are
			// hidden otherwise.
			if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
				if (null != artistHeading) artistHeading.setVisibility(View.VISIBLE);
				if (null != artistLine) artistLine.setVisibility(View.VISIBLE);
				if (null != artistText) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != artistHeading) artistHeading.setVisibility(View.GONE);
				if (null != artistLine) artistLine.setVisibility(View.GONE);
				if (null != artistText) artistText.setVisibility(View.GONE);
			}

			// Album info
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
				if (null != albumHeading) albumHeading.setVisibility(View.VISIBLE);
				if (null != albumLine) albumLine.setVisibility(View.VISIBLE);
				if (null != albumText) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != albumHeading) albumHeading.setVisibility(View.GONE);
				if (null != albumLine) albumLine.setVisibility(View.GONE);
				if (null != albumText) albumText.setVisibility(View.GONE);
			}

			// Year info
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (null != trackInfoYear && trackInfoYear.length() > 0) {
				if (null != yearHeading) yearHeading.setVisibility(View.VISIBLE);
				if (null != yearLine) yearLine.setVisibility(View.VISIBLE);
				if (null != yearText) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != yearHeading) yearHeading.setVisibility(View.GONE);
				if (null != yearLine) yearLine.setVisibility(View.GONE);
				if (null != yearText) yearText.setVisibility(View.GONE);
			}

			// Shoutcast info
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
				if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.VISIBLE);
				if (null != shoutcastLine) shoutcastLine.setVisibility(View.VISIBLE);
				if (null != shoutcastText) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.GONE);
				if (null != shoutcastLine) shoutcastLine.setVisibility(View.GONE);
				if (null != shoutcastText) shoutcastText.setVisibility(View.GONE);
			}

			// Description info
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
				if (null != descriptionHeading) descriptionHeading.setVisibility(View.VISIBLE);
				if (null != descriptionLine) descriptionLine.setVisibility(View.VISIBLE);
				if (null != descriptionText) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// The scroll is posted so it runs after the dialog has laid out its text.
						// Scrolling before layout would have no height to move through.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (null != descriptionHeading) descriptionHeading.setVisibility(View.GONE);
				if (null != descriptionLine) descriptionLine.setVisibility(View.GONE);
				if (null != descriptionText) descriptionText.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			// Update status
			if (null == pendingTrack) {
				// With no track to fetch, the progress dialog is removed by a posted task, so the
				// removal runs after this prepare call returns.
				if (null != uiHandler) uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
				return;
			}

			// Live streams get Shoutcast server stats. Other tracks get tag metadata from the
			// bundled asset or from the remote file.
			if (pendingTrack.streamType.isLive()) {
				// Internet broadcast, get HTML status
				final AudioItem streamItem = pendingTrack;
				if (isNewStatusText(streamItem.url)) {
					MetadataTask.Listener callback =
							new MetadataTask.Listener() {
								public void onAlbumArtLoaded(String fileName, Bitmap albumArt) {
								}

								@Override
								public void onMetadataLoaded(ShoutcastMetadata metadata) {
									loadTrackInfo(streamItem, metadata);
								}

								public void onAudioLoaded(String fileUrl, ShoutcastMetadata metadata) {
								}
							};

					// The listener calls loadTrackInfo with the loaded metadata. loadTrackInfo
					// clears trackInfoTask, and the progress dialog stays up until then.
					ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);

					trackInfoTask = task;

					task.execute(streamItem.url);
				} else {
					loadTrackInfo(streamItem, ShoutcastMetadata.empty());
				}
			} else {
				// Local media, get audio metadata
				final AudioItem streamItem = pendingTrack;

				// Non-empty metadata fills the tag fields and opens dialog 2 directly. An empty
				// result falls back to loadTrackInfo with empty stream info.
				MetadataTask.Listener callback =
						new MetadataTask.Listener() {
							public void onAlbumArtLoaded(String fileName, Bitmap albumArt) {
							}

							public void onStreamInfoLoaded(String fileUrl, ShoutcastMetadata metadata) {
								// Track is not live stream
							}

							@Override
							public void onMetadataLoaded(ShoutcastMetadata metadata) {
								removeDialog(3);

								// An empty tag title falls back to the playlist item's title.
								if (metadata != ShoutcastMetadata.empty()) {
									trackInfoTitle = metadata.getTitle();
									if (null == trackInfoTitle
											|| trackInfoTitle.isEmpty()) {
										trackInfoTitle = streamItem.title;
									}
									trackInfoArtist = metadata.getArtist();
									trackInfoAlbum = metadata.getAlbum();
									trackInfoYear = metadata.getYear();
									trackInfoShoutcast = "";
									trackInfoDescription = streamItem.description;

									showingTrackInfo = true;
									showDialog(2);
								} else {
									loadTrackInfo(streamItem, ShoutcastMetadata.empty());
								}
							}
						};

				if (streamItem.isAsset()) {

					AssetMetadataTask task = new AssetMetadataTask(callback);
					trackInfoTask = task;
					try {
						// Open the bundled asset
						String fileName = streamItem.url;
						// For example, folder "music" and url "a.mp3" open "music/a.mp3". A null
						// or empty folder opens "a.mp3" as it is.
						String folder = playlist != null ? playlist.folder : null;
						String path;
						if (null != folder && !"".equals(folder)) {
							path = folder + "/" + fileName;
						} else {
							path = fileName;
						}

						task.execute(getAssets().openFd(path));
					} catch (java.io.IOException e) {
						e.printStackTrace();

						// An asset that cannot be opened clears the fetch state and removes the
						// progress dialog, so no info dialog is shown.
						trackInfoTask = null;
						pendingTrack = null;

						if (null != uiHandler) uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				} else {
					// Remote files are passed to RemoteMetadataTask by url.
					RemoteMetadataTask task = new RemoteMetadataTask(callback);
					trackInfoTask = task;
					task.execute(pendingTrack.url);
				}
			}
		}

	}

	/**
	 * Request 50 is the return from the write-settings screen. If writing is now allowed, the
	 * stored request is retried, which still checks the storage permission; otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device with no TelephonyManager counts as having a phone. Otherwise it is a phone unless
	 * the phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {
		final TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (null == mgr) return true;

		return (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
	 * valid, that the item is not a live stream, and that a ringtone has a phone. It then hands
	 * the item, the folder and the type to SetRingtoneService. Each failure shows its own toast.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem currentItem = null;
				if (playlist.isValidIndex(position)) {
					currentItem = playlist.getItem(position);
				}
				if (null != currentItem) {
					if (currentItem.streamType.isLive()) {
						Toast.makeText(Audio461345.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio461345.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", currentItem);
						ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(Audio461345.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio461345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio461345.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}

	private static boolean isExternalStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED
				.equals(android.os.Environment.getExternalStorageState());
	}

	/**
	 * For example, title "Song", album "A", artist "B" and no info give "Song (A, B)". The uri is
	 * appended when isUrlShareable is true, and the result is wrapped in listening_to. With no
	 * title the uri is used; a null item wraps "".
	 */
	private String getStatusLabel(AudioItem item) {
		String status = "";
		if (null != item) {
			String path = item.url;

			String className = item.title;
			if (null != className && className.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.year;
				boolean hasAlbum = (null != album && album.length() > 0);
				boolean hasArtist = (null != artist && artist.length() > 0);
				boolean hasShoutcast = (null != shoutcast && shoutcast.length() > 0);
				status = className;
				// The bracket lists album, artist and year in that order, each comma-separated.
				// For example, only year "1999" gives "Song (1999)", and artist "B" with year
				// "1999" gives "Song (B, 1999)".
				if (hasAlbum || hasArtist || hasShoutcast) {
					status = status + " (";
					if (hasAlbum) {
						status = status + album;
						if (hasArtist) {
							status = status + ", " + artist;
						}
						if (hasShoutcast) {
							status = status + ", " + shoutcast;
						}
					} else if (hasArtist) {
						status = status + artist;
						if (hasShoutcast) {
							status = status + ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						status = status + shoutcast;
					}
					status = status + ")";
				}
				if (item.isUrlShareable()) {
					if (status.length() > 0) {
						status = status + " ";
					}
					status = status + item.url;
				}
			} else if (null != path && path.length() > 0) {
				status = item.url;
			}
		}

		status = getString(R.string.listening_to, status);
		return status;
	}

	/**
	 * Routes the control buttons. Prev and next go to the service when it is playing this list,
	 * and otherwise only move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(android.view.View v) {
		if (null == v) return;

		switch (v.getId()) {
			case R.id.play: {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, Audio461345.this, audioService.getClass());
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(),
							null, Audio461345.this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(),
							null, Audio461345.this, audioService.getClass()));
				}
				break;
			}
			// When the service plays another list, prev changes only which row is marked current,
			// and nothing is played.
			case R.id.prev: {
				if (isPlayingCurrentPlaylist()) {
					// Playing current playlist
					startService(new Intent(audioService.getPrevAction(),
							null, Audio461345.this, audioService.getClass()));
				} else if (null != playlist) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio461345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, Audio461345.this, audioService.getClass()));
				} else if (null != playlist) {
					playlist.next(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio461345.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle:
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat: {
				switch (getRepeatMode()) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request in startProgressPending for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}
	/**
	 * The pending flag is cleared even without a menu item, so a finished job does not start the
	 * spinner later.
	 */
	private void stopRefreshSpinner() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
	 * cache is first checked against the files on disk by a CacheSyncTask.
	 */
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new sync starts only when none exists or the last one has finished, so repeated
			// LOADED broadcasts do not run overlapping syncs.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheSyncTask == null || cacheSyncTask.getStatus() == android.os.AsyncTask.Status.FINISHED)) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio461345.this;
				cacheSyncTask.execute();
			}
			// Every cache broadcast redraws the rows, including DOWNLOADED and DELETED, which
			// start no sync.
			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart and unregistered and nulled in onStop.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Applies the audio service's broadcasts to the controls: state changes, position ticks,
	 * now-playing text and errors. TRACK_CHANGED is received but changes nothing.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this screen's are ignored entirely, so the
			// controls only show this list's playback.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
				// Update playback state
				String val = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				// valueOf throws if STATE is missing or is not a PlaybackState name.
				PlaybackState playbackState = PlaybackState.valueOf(val);
				switch (playbackState) {
					case Stopped:
						if (null == seekBar) {
							seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// On stop the title is blanked, unless it already shows the no_track text,
						// which is left as it is.
						if (null != statusText
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// refreshPlaybackUi resets the seek bar's max and schedules
						// progressUpdater, which keeps the time moving once a second.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused makes the current time blink. Every other state calls stopBlink,
					// which stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (null != blinkTimer) blinkTimer.start();
						break;
				}

				// Rows are redrawn after every state change, so each row can show the current
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only when the seek bar was found earlier, for example by
				// refreshPlaybackUi.
				if (null != seekBar) {
					int progress = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. A real text received while the service
				// is stopped becomes "" unless the title already reads no_track.
				if (null == title || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (null != audioService) {
						PlaybackState plbState = audioService.getPlaybackState();
						if (plbState == PlaybackState.Stopped) {
							if (null != statusText) {
								if (!statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (null != msg) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager service's results. LOADED and EXPANDED replace the playlist, keep the
	 * chosen modes and sync the service. NOT_LOADED falls back to expanding the resource arrays.
	 * ERROR stops the spinner only for an expand failure.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playFromService = false;

			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				playFromService = false;
				if (null != audioService) {
					Playlist servicePl = audioService.getPlaylist();
					// Compared with the old playlist, before the field is replaced. It tells
					// whether the service had no list or was on this screen's list, and only then
					// is the new list pushed as the one to play.
					playFromService = (null == servicePl || servicePl.isSamePlaylist(playlist));
				}

				// Keep the current shuffle and repeat modes
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the result through a static slot, not in the broadcast. A
				// null slot leaves the screen unchanged.
				Playlist loadedPlaylist = Audio461345_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back through the manager, now with the current
					// shuffle and repeat modes.
					savePlaylist();

					// Hands the list to the service a second time after syncPlaylistToService.
					// This also covers the case where the service held no playlist before.
					if (playFromService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (null != audioService && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						// Current audio is paused
						if (null != blinkTimer) blinkTimer.start();
					}
				}

			} else if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved file leads to rebuilding the list from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playFromService = false;
				if (null != audioService) {
					Playlist servicePl = audioService.getPlaylist();
					playFromService = (null == servicePl || servicePl.isSamePlaylist(playlist));
				}

				// Keep the current shuffle and repeat modes
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio461345_PlaylistManager.getCurrentPlaylist();
				if (null != expandedPlaylist) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playFromService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops on EXPANDED even when the slot held no playlist.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS names a PlaylistStatus constant. valueOf throws on any other name.
				String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a fresh playlist to the audio service without losing its place in the current track.
	 * It also copies the service's playback state into the new list. If the service holds a
	 * different playlist, it returns before touching anything.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (null == audioService || null == newPlaylist) return;

		// With no service playlist, the new list is handed over with its own index and state.
		Playlist servicePl = audioService.getPlaylist();
		if (null != servicePl) {
			Playlist.verify();
			if (!servicePl.isIdenticalTo(playlist)) {
				// For example, the service is on index 4, but the new list has that track at index
				// 6. The check fails, indexOf finds 6, and newPlaylist's index becomes 6. If the
				// object is not found, the url is matched instead.
				if (!servicePl.isSamePlaylist(newPlaylist)) return;

				// Find the current track in the new playlist
				int currentIndex = servicePl.getCurrentIndex();
				// The service's stored index is trusted only while newPlaylist's item there is the
				// item the service reports as current. Otherwise the index is searched for again.
				// When the service has no current item the index stays -1, and isValidIndex then
				// leaves newPlaylist's own index untouched.
				if (currentIndex == -1
						|| !AudioItem.areSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					// The current item is looked up again instead of reusing the item from the
					// check above.
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUrl(currentItem.url);
						}
					} else {
						currentIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}

			// The new list takes the service's playback state, such as Playing or Paused, so the
			// rows reflect it.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Redraws the seek bar, times, title and play or pause button from the service when it is
	 * playing this list. Otherwise it resets them to zero and no_track. Without a seek bar in the
	 * layout it does nothing.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is fetched on every call because onStop sets the field to null.
		seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
		if (null == seekBar) return;

		if (null != audioService && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded()) {
				// The bar's range is the track duration, so positions from the service and the
				// user's drag share one unit.
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view had to be fetched again, when there is
				// no text yet, or when it shows no_track, so error messages set by the receiver
				// are kept.
				if (null == trackTitleView
						|| null == statusText
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// -1 means no position is known, and the time shows "0:00".
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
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

				// The progress ticks start only while playing. progressUpdater reschedules itself
				// and stops once playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the old one on each call. It seeks only for user drags, and
			// only when this list is the one playing.
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
					// Notify the player if playing, or track new position
					if (!fromUser || audioService == null) return;

					// When the list is not playing, dragging still updates the shown time, though
					// no seek is sent.
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
					// Nothing happens
				}
				@Override
				public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
					// Nothing happens
				}
			});

			// The pause button shows only while the service reports playing.
			updatePlayPauseButtons(audioService.isPlaying());

		} else {
			// Also stops the blink and redraws the rows, so no row still looks current after
			// playback left this list.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved json file. maxAgeMillis is passed through, and the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.LOAD",
				null, this, Audio461345_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461345_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Puts this screen's playlist in the manager's static slot before sending SAVE, because the
	 * manager reads the list to write from there. PLAYLIST_SAVED is received but changes nothing.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461345.PlaylistManager.action.SAVE",
				null, this, Audio461345_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461345_playlist.json");
		Audio461345_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks the cache entries for this playlist's urls against files on disk and against what the
	 * audio service is playing. It runs off the main thread and redraws the rows afterwards if any
	 * entry changed. The receiver starts it, and onStop cancels it.
	 */
	final class CacheSyncTask extends android.os.AsyncTask<Void, Void, Boolean> {
		/**
		 * Set before execute. The background loop reads the playlist and both service references
		 * through it.
		 */
		Audio461345 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			// Becomes true when an entry is changed, and decides whether onPostExecute redraws the
			// rows.
			boolean cacheUpdated = false;
			int totalCount;
			if (null != activity.playlist
					&& null != activity.audioCacheService) {

				// With disk caching off, no file check can succeed, so every downloaded entry is
				// reset below.
				boolean cacheToDisk = CacheSettings.isCachingEnabled();
				boolean clearPending = CacheSettings.isAutoDownloadEnabled();

				// With the audio service bound, playback states are reconciled too. Without it
				// only the files are checked.
				if (null != activity.audioService) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// AudioItem.empty() stands in when the service plays another list, so no row
					// counts as the current track.
					if (isPlayingPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					// The loop checks isCancelled on each pass, so cancelling from onStop ends it
					// before the next item.
					totalCount = activity.playlist.size();
					for (int i = 0; i < totalCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String fileName = item.url;
							// Compares each row with the service's current item, in order to mark
							// that row as playing, streaming or paused.
							boolean isPlayingCurrent = item.isSameTrack(currentItem);

							boolean hasCache = activity.audioCacheService.hasItem(fileName);
							if (hasCache) {
								CacheItem localCacheItem =
										activity.audioCacheService.getItem(fileName);
								CacheState localCacheState = localCacheItem.state;
								// Entries flagged as downloaded whose file is gone lose the flag,
								// so the row no longer offers the cached copy.
								if (localCacheItem.downloaded) {
									// Cache Listen mode
									boolean cacheExists = false;
									if (cacheToDisk
											&& null != activity.audioCacheService
											&& null != localCacheItem.fileName
											&& localCacheItem.fileName.length() > 0) {
										java.io.File file = new java.io.File(activity.audioCacheService.getCacheDirectory(), localCacheItem.fileName);
										if (null != file && file.exists()) {
											cacheExists = true;
										}
									}

									if (!cacheExists) {
										activity.audioCacheService.setDownloadedFlag(fileName, false);
										cacheUpdated = true;
									}
								} else if (localCacheState == CacheState.DOWNLOADED) {
									// Ensure cache exists
									boolean cacheExists = false;
									if (cacheToDisk
											&& null != activity.audioCacheService
											&& null != localCacheItem.fileName
											&& localCacheItem.fileName.length() > 0) {
										java.io.File file = new java.io.File(activity.audioCacheService.getCacheDirectory(), localCacheItem.fileName);
										if (null != file && file.exists()) {
											cacheExists = true;
										}
									}
									// An entry in the DOWNLOADED state gets the flag when its file
									// exists. Otherwise it drops to NONE and can be downloaded
									// again.
									if (cacheExists) {
										activity.audioCacheService.setDownloadedFlag(fileName, true);
									} else {
										// Set to none state
										activity.audioCacheService.setItemStatus(fileName, CacheState.NONE);
									}
									cacheUpdated = true;
								}

								// Reads localCacheItem.state again after the updates above, before
								// the queue and playback checks.
								localCacheState = localCacheItem.state;
								// When auto-download is on, queued entries for downloadable,
								// non-live items are started now.
								if (clearPending && localCacheState == CacheState.QUEUED) {
									// Download queued item
									if (item.isDownloadable()) {
										if (!item.streamType.isLive()) {
											activity.audioCacheService.download(item.url);
										}
									}
								} else if (localCacheState == CacheState.PLAYING
										|| localCacheState == CacheState.STREAMING) {
									// Sync state to service
									if (!isPlayingPlaylist || !isPlayingCurrent) {
										// An entry left as PLAYING or STREAMING while it is not
										// the service's current track is set to STOPPED.
										activity.audioCacheService.setItemStatus(fileName, CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}

							// Refresh state to service state
							if (isPlayingPlaylist &&  isPlayingCurrent) {
								// Currently playing
								if (activity.audioService.isPlaying()) {
									// The current row takes its state from the service: STREAMING
									// or PLAYING while playing, and PAUSED while paused. Other
									// service states leave the entry as it is.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fileName, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheState.PLAYING);
									}

									cacheUpdated = true;

								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fileName, CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only the downloaded flag and the DOWNLOADED state are
					// checked against files.
					totalCount = activity.playlist.size();
					for (int i = 0; i < totalCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String fileName = item.url;
							boolean hasCache = activity.audioCacheService.hasItem(fileName);
							if (hasCache) {
								CacheItem localCacheItem =
										activity.audioCacheService.getItem(fileName);
								if (localCacheItem.downloaded) {
									// Cache Listen mode
									boolean cacheExists = false;
									if (cacheToDisk
											&& null != activity.audioCacheService
											&& null != localCacheItem.fileName
											&& localCacheItem.fileName.length() > 0) {
										java.io.File file = new java.io.File(activity.audioCacheService.getCacheDirectory(), localCacheItem.fileName);
										if (null != file && file.exists()) {
											cacheExists = true;
										}
									}
									// A flagged entry whose file exists needs no change, and
									// continue skips marking the cache as updated.
									if (!cacheExists) {
										activity.audioCacheService.setDownloadedFlag(fileName, false);
									} else {
										continue;
									}
								} else if (CacheState.DOWNLOADED == localCacheItem.state) {
									// Ensure cache exists
									boolean cacheExists = false;
									if (cacheToDisk
											&& null != activity.audioCacheService
											&& null != localCacheItem.fileName
											&& localCacheItem.fileName.length() > 0) {
										java.io.File file = new java.io.File(activity.audioCacheService.getCacheDirectory(), localCacheItem.fileName);
										if (null != file && file.exists()) {
											cacheExists = true;
										}
									}
									if (cacheExists) {
										activity.audioCacheService.setDownloadedFlag(fileName, true);
									} else {
										// Set to none state
										activity.audioCacheService.setItemStatus(fileName, CacheState.NONE);
									}
								} else {
									// Entries in other states are skipped, so only changed entries
									// set cacheUpdated.
									continue;
								}
								cacheUpdated = true;
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService service = activity.audioCacheService;
			}
			return cacheUpdated;
		}

		/**
		 * A cancelled task redraws nothing, so a sync cut short in onStop touches no views.
		 */
		@Override
		protected void onPostExecute(Boolean cacheUpdated) {
			if (isCancelled()) return;

			if (null != cacheUpdated && cacheUpdated) {
				if (null != activity.recyclerView) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Runs once a second while the service plays, copying the position to the seek bar and the
	 * time. It stops rescheduling once playback stops or the seek bar field is null after onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (null != audioService) {
				if (null != seekBar) {
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					// Checked after drawing, so the last position is shown before the loop ends.
					if (!audioService.isPlaying()) {
						return;
					}

					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Shows pause only when playing and the service holds this list. Otherwise play is shown, so
	 * the two buttons are never visible together.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPause = (isPlaying && isPlayingCurrentPlaylist());
		if (null == playButton) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showingPause) {
				playButton.setVisibility(android.view.View.GONE);
			} else {
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (showingPause) {
				pauseButton.setVisibility(android.view.View.VISIBLE);
			} else {
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	/**
	 * Tints the shuffle icon: themeColor when shuffle is on, secondaryColor when it is off or
	 * unknown.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		android.widget.ImageButton shuffleIndicator = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleIndicator) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Picks the repeat icon and tint. ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain
	 * icon in themeColor, and OFF the plain icon in secondaryColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		android.widget.ImageView loopIndicator = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
		if (null != loopIndicator) {
			switch (repeatMode) {
				case OFF: {
					loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					loopIndicator.setColorFilter(themeColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
					loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					loopIndicator.setColorFilter(themeColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default: {
					loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reuses one Toast and changes only its text, so fast taps on shuffle or repeat update a
	 * single toast. Empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(Audio461345.this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both time setters fetch their view lazily and do nothing when the layout has no such view.
	 */
	private void setTotalTime(String time) {
		if (null == totalTimeView) {
			totalTimeView = (android.widget.TextView)findViewById(R.id.time_total);
		}

		if (null != totalTimeView) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (null == currentTimeView) {
			currentTimeView = (android.widget.TextView)findViewById(R.id.time_current);
		}

		if (null != currentTimeView) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Stores the text before touching the view, so saved state and the no_track checks see it even
	 * when the view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);
		}

		if (null != trackTitleView) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible while paused. It works
	 * only after setCurrentTime has fetched that view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			android.widget.TextView timeView = currentTimeView;
			if (null != timeView) {
				if (blinkVisible) {
					timeView.setVisibility(android.view.View.VISIBLE);
				} else {
					timeView.setVisibility(android.view.View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Stops the blinking and leaves the current time visible
	private void stopBlink() {
		if (null != blinkTimer
				&& null != currentTimeView) {
			blinkTimer.stop();
			currentTimeView.setVisibility(android.view.View.VISIBLE);
		}
	}

	/**
	 * The visibility the next blink tick applies. It is flipped after each tick.
	 */
	private boolean blinkVisible = false;
}
