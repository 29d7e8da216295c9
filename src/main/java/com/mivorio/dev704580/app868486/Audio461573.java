/*
 * Shows one playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound and started AudioCacheService handles downloads. The playlist comes either straight from
 * resource arrays or from the playlist manager service, which answers load, expand and save
 * requests with local broadcasts. PlaylistManagerReceiver hands each delivered list to the audio
 * service, and AudioServiceReceiver mirrors the service's state, position and status text in the
 * controls. The playlist, audioService and audioCacheService fields are shared by all of these
 * paths. onStart binds both services and registers every receiver, and onStop undoes each of those
 * steps. Context menus lead to downloads, sharing, track-info dialogs and a two-step permission
 * flow for setting ringtones.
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
 * The activity is its own click, item-click and context-menu listener; refreshPlaylistView passes
 * this three times to the PlaylistAdapter constructor.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class Audio461573 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/*
		Inner classes
	 */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the bound service is playing this activity's
			// playlist, so playback of another list never moves these controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that matches no
				// PlaybackState constant, and NullPointerException when the state extra is
				// missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// Preparing shows the service's now-playing text, asks for the pause button,
					// stops blinking and rewinds the seek bar and time label to 0:00.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime(ZERO_TIME);
						break;

					case Stopped:
						// On Stopped the controls return to zero and the play button is shown
						// again.
						resetProgress();
						setPlayPauseVisible(false);
						stopBlink();

						// Set stationName/songTitle to blank
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Only a real title is blanked; the no_track placeholder is left on
							// screen.
							setStatusText("");
						}
						break;

					case Playing:
						// updatePlayerState reloads the duration and position from the service and
						// starts the once-a-second progress loop.
						updatePlayerState();
						setPlayPauseVisible(true);
						stopBlink();
						break;

					case Paused:
						// On Paused the play button comes back, and the current time label blinks
						// until playback resumes or stops.
						setPlayPauseVisible(false);
						startBlink();
						break;

					default:
						break;
				}

				// All rows are rebound after every state change so that the list reflects the
				// service's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes straight into the seek bar. updatePlayerState set the
					// bar's maximum from getDuration(), so both values use the same units.
					int seekPos = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				// A missing or empty text is replaced with the no_track placeholder. The next
				// branch blanks a new text when the service is already stopped and a real title is
				// shown.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
					// Playback has stopped, so the finished text is not shown any more
					nowPlaying = "";
				}
				setStatusText(nowPlaying);
			}
			else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast reaches this branch; TRACK_CHANGED is registered but
				// matches no branch, so it changes nothing. A null message leaves the status line
				// as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Receives the cache service's LOADED, DOWNLOADED and DELETED broadcasts. Every one of them
	// rebinds the list rows, and LOADED also starts a reconciliation pass over the cache states.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A new sync task starts only when none exists or the last one has FINISHED, so two
			// passes never run over the same cache at once.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
			{
				// A new instance is needed because an AsyncTask can execute only once. owner must
				// be set before execute(), because doInBackground reads the activity's fields
				// through it.
				cacheSyncTask = new PlaylistCacheSyncTask();
				cacheSyncTask.owner = Audio461573.this;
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

	// Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests that this
	// activity sends.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Because && binds tighter than ||, sync becomes false when there is no service,
				// or when the service holds a non-null playlist that isSamePlaylist says differs
				// from the current one. The check runs against the old list, before the field is
				// replaced.
				boolean sync = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sync = false;
				}

				// Save current repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the field is replaced. getRepeatMode and
				// getShuffleMode prefer the stored preferences and fall back to the current
				// playlist's modes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist
				Playlist newPlaylist = Audio461573_PlaylistManager.getCurrentPlaylist();
				// When the manager has no current playlist, nothing on screen or in the service
				// changes.
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Restore repeat and shuffle settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist may already hand the new list to the service; the sync
					// branch below sets it again and resets startIndex.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					// Now save the playlist for future use
					requestPlaylistSave();

					// Synchronize playlist and player
					if (sync) {
						// audioService cannot be null here, because sync is false whenever the
						// service is missing.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerState();
					// updatePlayerState never starts blinking, so a service that is already paused
					// needs startBlink called here.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the .m3u
				expandPlaylist();
			}
			else if ("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same flow as PLAYLIST_LOADED, except that no save is requested here
				// (expandPlaylist asked the manager to save after expanding) and the player
				// controls are not refreshed.
				boolean sync = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sync = false;
				}

				// Save current repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist
				Playlist newPlaylist = Audio461573_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Restore repeat and shuffle settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					// Synchronize playlist and player
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner started by expandPlaylist ends here even when the manager
				// returned no playlist.
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts arrive here; PLAYLIST_SAVED matches no branch. Of the
				// statuses, only ERROR_EXPANDING has a visible effect: it ends the refresh
				// spinner. valueOf throws if the status name is unknown.
				String statusString = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	// Registered and unregistered together with the other receivers in onStart and onStop.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// No feedback is shown for these broadcasts
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private static boolean defaultEnabled = true;

	/*
		Members
	 */

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	// -1 means the accent colour has not been read yet; onCreate fills it in from AppUtils, and
	// share texts use it when they fall back to the app name.
	int accentColor = -1;
	// The pending media type (1 ringtone, 2 notification, 3 alarm) and the list position are kept
	// across permission dialogs and screens. Both are set together, and both return to -1 when the
	// flow ends or is declined.
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionAction = -1;
	// Replaced in onStart with the value read from PodcastPreferences.
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	// Last non-(-1) background passed to onToolbarSwatchReady, which also paints the music
	// controls with it.
	private int toolbarSwatchColor;
	// primaryColor tints active controls and tintColor tints idle shuffle and repeat indicators.
	// applyToolbarColors recomputes both.
	private int primaryColor = -536870913;
	private int tintColor = -536870913;
	// serviceBinding is true from the bindService call until the connection arrives, and
	// serviceBound after that. onStart checks both so it never binds twice, and onStop unbinds
	// when either is set.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// These flags are false by default. While a flag is false, its context menu entry is not added
	// and its handler does nothing.
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	// shareEnabled gates the share entry in the context menu; shareMenuEnabled decides whether the
	// toolbar share action is kept or removed.
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/*
		Overrides
	 */

	@Override
	protected String getActivityTitleForAnalytics()
	{
			return getString(R.string.Audio461573_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
			return "Audio";
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static, so every instance of this activity uses the same checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
			setContentView(R.layout.audio_main);
	}

	/*
		Lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers all receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		/*
			Initialize activity
		 */

		int titleId = R.string.Audio461573_activity_title;
			setToolbarTitle(titleId);

		// Add the music controls
		ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicViewStub != null) {
			musicViewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id its own root already has.
			musicViewStub.setInflatedId(-1);
			View inflatedView = musicViewStub.inflate();
			if (inflatedView == null) {
				musicViewStub.setVisibility(View.GONE);
			}
		}

		/*
			Music controls
		 */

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

		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		/*
			Track list
		 */

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only read when still -1, so a value that is already set is not replaced.
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean hasTrackInfo = false;
		// The restored fields rebuild the track-info dialog, the status line and the refresh
		// spinner state after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track-info request means onPrepareDialog will start a metadata task again
			// and needs the current playlist for asset paths.
			if (pendingTrackItem != null) {
				hasTrackInfo = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio461573_PlaylistManager.getCurrentPlaylist();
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
				setStatusText(statusText);
			}
			// startProgressWhenReady records that a spinner was requested before the menu existed;
			// onCreateOptionsMenu acts on it.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only on a fresh launch, so a rotation does not replay the auto-play request from the
		// launching intent.
		if (intent != null && savedInstanceState == null) {
			// -1 means no track is requested. The index is used once, by refreshPlaylistView or by
			// playerConnection, whichever finds both a playlist and a service.
			autoPlayIndex = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}
		needsPlaylistRefresh = false;
		// While the manager is already loading or expanding, no new request is sent; the result
		// arrives later as a broadcast.
		if (Audio461573_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On recreation, expandability and the refresh-action flag come from the saved
				// state, so they are only computed on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461573_track_types,
					R.array.Audio461573_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio461573_PlaylistManager.isExpanding(this)) {
				// Re-display the refresh action while the playlist is still expanding
				showRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461573_track_types,
				R.array.Audio461573_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit goes to the manager as its max-age extra. It is 0 while a
				// track-info request is pending or shown; otherwise it is 86400000 ms, which is 24
				// hours.
				requestPlaylistLoad(hasTrackInfo || showingTrackInfo ? 0L : 86400000L);
			}
			else {
				// A non-expandable list is built here, synchronously, from the resource arrays,
				// with no round trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audio461573/playlist_47";
				expander = expander.fromResources(this,
					R.array.Audio461573_track_files,
					R.array.Audio461573_track_titles,
					R.array.Audio461573_track_descriptions,
					R.array.Audio461573_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*
			Ad management
		 */

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		/*
			Other initialization
		 */

		Display primaryDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The starting rotation is recorded in lastDisplayRotation.
		if (primaryDisplay != null) {
			lastDisplayRotation = primaryDisplay.getRotation();
		}

		// Passing -1 takes the control colour from the toolbar theme before any swatch is known.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// -1 takes the colour from the toolbar theme
	private void applyToolbarColors(int primary)
	{
		if (primary == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
			}
		}
		else {
			primaryColor = primary;
		}

		// tintColor equals primaryColor unless the toolbar_theme attribute resolves, in which case
		// it is a muted form of it. When primary is -1 and no theme resolves, primaryColor keeps
		// its previous value.
		tintColor = primaryColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
		}

		// Play, pause, prev, next and both time labels use primaryColor; the shuffle and repeat
		// indicators start with the muted tintColor.
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int background, int textColor)
	{
		// A background of -1 leaves the controls' background as it was, but the text colour below
		// is still applied.
		if (background != -1) {
			toolbarSwatchColor = background;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// A textColor of -1 makes applyToolbarColors fall back to the toolbar theme's control
		// colour.
		applyToolbarColors(textColor);
	}

	private static String buildEventName()
	{
		// Always returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start, so a preference changed while the screen was stopped takes effect
		// here.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService, so a second onStart before the connection
			// arrives does not bind again.
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for audio service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		// Listen for SetRingtone broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Listen for PlaylistManager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// onStop does not clear audioService (only onDestroy does), so on a restart this reads the
		// previous service object until playerConnection connects again; on the first start it
		// takes the no-track branch.
		updatePlayerState();

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheServiceBound)
		{
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			// Started before binding: a started service keeps running after unbindService in
			// onStop.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If this playlist can get refreshed, do so every time we return to the activity
		if (playlistExpandable) {
			AdManager.onRestart();

			PlaylistStatus playlistStatus = Audio461573_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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

		// Stores the list scroll position and the playlist's state and current index in this
		// activity's preferences.
		savePlaybackState();

		// Cleared again after onRetainCustomNonConfigurationInstance set it.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// No save is requested while the manager is already saving or expanding; an expansion
		// saves by itself because of its SAVE_AFTER_EXPANDING extra.
		if (playlistExpandable && !Audio461573_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}

		// The sync task reads this activity's fields, so it is cancelled here; its loops check
		// isCancelled() between items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding also covers a bind whose connection has not arrived yet, so that bind is
		// released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Both views are dropped here; setStatusText and updatePlayerState look them up again when
		// needed.
		titleView = null;
		seekBar = null;

		hideRefreshAction();

		// Only the binding is released. The cache service keeps running because onStart also
		// started it.
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
	}

	@Override
	public void onDestroy()
	{
		// The running metadata task is cancelled and the pending item cleared, so no result is
		// delivered for a request that was in flight.
		if (currentTrackInfoTask != null) {
			currentTrackInfoTask.cancel(true);
			currentTrackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		// Stopping the blink timer ends the Runnable that toggles currentTimeView.
		blinkController.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only when one exists; onCreate reads it back and loads the
		// playlist so the request can run again.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the track-info dialog is showing; otherwise the
		// last stored value is written as it is.
		if (showingTrackInfo && trackInfoView != null) {
			View svView = trackInfoView.findViewById(R.id.scrollview);
			if (svView != null) {
				trackInfoScrollY = svView.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
		Implementation
	 */

	private void expandPlaylist()
	{
		// Registers a new playlist, built without fromResources, as the manager's current list,
		// then starts the manager's EXPAND action with the four resource array ids, the JSON file
		// name and a request to save afterwards. The result comes back as PLAYLIST_EXPANDED or
		// ERROR.
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461573_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.fileName = "Audio461573/playlist_47";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
		Playlist expandingPlaylist = playlistExpander.build();
		Audio461573_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461573_track_files);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461573_track_titles);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461573_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461573_track_types);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461573_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	private void refreshPlaylistView()
	{
		// Returns early before onCreate has found the RecyclerView.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap in the new playlist.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio461573);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the first fully visible index saved by savePlaybackState, or to 0 when
		// nothing was saved.
		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		// Auto-play starts only if the service is stopped, or paused on another playlist; a pause
		// on this same list is left for the user to resume. The index is cleared either way, so
		// the request runs at most once.
		if (autoPlayIndex >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayIndex);
			}
			autoPlayIndex = -1;
		}
		else {
			if (!needsPlaylistRefresh) {
				// Not waiting to play
				return;
			}

			// Same rule as auto-play, but always starting with the first track.
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		}
		needsPlaylistRefresh = false;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; RecyclerView.NO_POSITION is -1.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index)
	{
		if (playlist != null) {
			// The current index is set first, so the playlist sent to the service already points
			// at the chosen track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent when the adapter has no item at that index or no service is attached.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPending(false);
			// The service's play action is sent with the track index; the service carries out the
			// actual start.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping titleView makes setStatusText look the label up again.
			titleView = null;
			// When the connection was lost, the player is bound again and the update waits for
			// onServiceConnected, which calls updatePlayerState.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerState();
		}
	}

	// Keeps the cache service's item states in line with the files on disk and the player
	final class PlaylistCacheSyncTask extends AsyncTask
	{

		/**
		 * The activity whose playlist and services are read on the background thread. It must be
		 * set before execute().
		 */
		Audio461573 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean itemsChanged = false;
			// Without a playlist or a bound cache service, the task does nothing and reports no
			// change.
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean restartPendingDownloads = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, the comparison runs against
					// AudioItem.empty(), so no item here counts as current.
					AudioItem currentAudioItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					itemsChanged = false;
					// The loop stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.url;
						boolean currentItem = audioItem.isSameTrack(currentAudioItem);
						// If there's a cache item for this uri
						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
									owner.audioCacheService.setDownloadedFlag(uri, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setDownloadedFlag(uri, true);
								}
								else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, a QUEUED item is downloaded again if it is
							// downloadable and not a live stream.
							if (restartPendingDownloads
									&& cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
									owner.audioCacheService.download(audioItem.url);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !currentItem)) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								itemsChanged = true;
							}
						}
						// Sync the current item's state with the audio service
						if (samePlaylist && currentItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								itemsChanged = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								itemsChanged = true;
							}
						}
					}
				}
				else {
					// No player; flag cache items whose files are missing
					int count = owner.playlist.size();
					itemsChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.url;
						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
									owner.audioCacheService.setDownloadedFlag(uri, false);
									itemsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
									owner.audioCacheService.setDownloadedFlag(uri, true);
								}
								else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			// The result is autoboxed to Boolean; onPostExecute rebinds the rows only when it is
			// true.
			return itemsChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean itemsChanged = (Boolean) result;
			// A cancelled task, an unchanged cache or a missing list skips the rebind.
			if (isCancelled() || !itemsChanged
					|| owner.recyclerView == null) {
				return;
			}

			RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	private SharedPreferences getAudioPreferences()
	{
		// A preferences file of its own, separate from the activity-private one used for the list
		// position; it holds the repeat and shuffle modes.
		return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode is applied to the service, the playlist, the indicator and the stored
		// preferences in that order; commit() writes synchronously. Menu callers pass a null
		// message, so no toast is shown for them.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// This activity's list is reshuffled each time SHUFFLE is chosen, even if it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no activity list, or when
				// isIdenticalTo reports that it differs from this one.
				boolean replacePlaylist = playlist != null ? !audioPlaylist.isIdenticalTo(playlist) : true;
				if (replacePlaylist) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Stored preferences win. The fallbacks to the playlist, then the service, then OFF apply
		// only when getAudioPreferences returns null.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode, with SEQUENTIAL as the last default.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			// Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
			// RepeatMode constant.
			Playlist.RepeatMode repeatMode =
					Playlist.RepeatMode.valueOf(
							settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
					);
			return repeatMode;
		}
		else {
			return null;
		}
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			// Defaults to SEQUENTIAL when nothing is stored; valueOf throws on an unknown stored
			// name.
			Playlist.ShuffleMode shuffleMode =
					Playlist.ShuffleMode.valueOf(
							settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
					);
			return shuffleMode;
		}
		else {
			return null;
		}
	}

	private void restoreListPosition()
	{
		// Uses the activity-private preferences written by savePlaybackState.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int savedIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible; 0 is stored instead, so restoreListPosition
			// scrolls to the top.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					// The playback state and current index are written only when a playlist
					// exists.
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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

		// The refresh item is kept only for expandable playlists. A spinner that was requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the shuffle mode options
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem newItem = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newItem = submenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					newItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (newItem != null) {
					newItem.setChecked(true);
				}
			}
		}

		// Update the repeat mode options
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// An unmatched repeat mode leaves the off entry checked.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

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

	// Null before the menu exists or after the refresh item is removed; showRefreshAction then
	// defers through startProgressWhenReady.
	private MenuItem refreshMenuItem;

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position and playlist state are saved before expansion replaces the
				// list.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:
				// handled stays false for the shuffle entries, so super.onOptionsItemSelected runs
				// as well.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				// Repeat entries take effect only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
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

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				String nowPlaying = "";
				// With a loaded track, the text is listening_to around the title, plus a space and
				// the url when it is shareable; a title equal to the no_track placeholder is left
				// out. Without one, the playlist's selected item goes through buildShareText, and
				// an empty result falls back to the app name.
				if (audioService != null && audioService.isTrackLoaded()) {
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0
							&& !songTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, songTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.url;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Use currently selected track
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlaying = buildShareText(audioItem);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				// The stop action goes to the service, which does the stopping; without a service
				// the item is still reported as handled.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and isSamePlaylist matches its list against this
		// activity's list.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group ids identify the action and the item id carries the list position: 6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel
		// download, 19 delete download.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Add track info item
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry needs a device with telephony, as reported by hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}

		// A remote file gets the cache entries onContextItemSelected handles, by its state.
		AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
		// Download entries are added only for downloadable items that are not live streams.
		if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive())
		{
			// Without a bound cache service the state counts as NONE, so both download entries are
			// offered.
			CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
			// A cached file offers only deletion, and a queued or running download offers only
			// cancellation.
			if (audioCacheService != null && audioCacheService.isCached(cacheEntry.url))
			{
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
			else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
			{
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			else
			{
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no list position, so the item goes to the superclass.
		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}

		int position = item.getItemId();
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a sound first needs WRITE_SETTINGS (canWriteSettings), then the
					// storage permission, then setAsRingtone. The group id, 1 to 3, also serves as
					// the permission request code.
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					}
					else {
						requestSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					}
					else {
						requestSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					}
					else {
						requestSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					// Missing playlist or item errors are shown as toasts, and nothing is started
					// for them.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String extraText = buildShareText(audioItem);
							if (extraText.length() == 0) {
								extraText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11:
				// Download the item and play it once it is cached
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.streamType.isLive()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// PendingIntents that differ only in their extras would otherwise match
						// and replace one another.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
								Audio461573_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
						}
						// A PendingIntent for the manager's load of the saved JSON playlist
						// travels inside the play intent.
						Intent loadIntent = Audio461573_PlaylistManager.createLoadIntent(this,
								"Audio461573_playlist.json");
						playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent =
								PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the DOWNLOAD
							// action is sent with the url and the auto-play intent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same as the previous case, but the download does not start playback afterwards.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.streamType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			case 14: {
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 15: {
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {
				// The service is paused only when the chosen row is its current item on this
				// playlist.
				if (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case 17: {
				// Same check as pause; any other row leaves playback running.
				if (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			case 18: {
				// Reset the playback progress of the item
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					boolean playIsActive =
							playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position);
					// For the track being played, the service seeks to 0 and the cached progress
					// is cleared; for any other row only the cached progress is cleared.
					if (playIsActive) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						progressReset = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
							progressReset = true;
						}
					}
					// Rows are rebound only when some progress was actually reset.
					if (progressReset) {
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Without a bound cache service, deletion is sent as a DELETE action with
						// the url.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored first, because the progress dialog's onPrepareDialog
						// reads pendingTrackItem to start the metadata task.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every matched group reports the item as handled, including groups whose enabled flag was
		// off.
		return true;
	}

	private void requestRingtonePermission(int mediaType, int position)
	{
		// Both fields are set first so that the dialog, onRequestPermissionsResult and
		// onActivityResult know which sound type and which row to finish with.
		pendingPermissionRequestCode = mediaType;
		pendingPermissionAction = position;
		boolean hasStorage = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) == PackageManager.PERMISSION_GRANTED;
		if (!hasStorage) {
			// The media type doubles as the request code, so onRequestPermissionsResult can map 1,
			// 2 and 3 back to a sound type.
			int requestCode = mediaType;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the platform asks for a rationale, a dialog explains it first; declining or
				// cancelling it clears the pending request.
				showPermissionDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio461573.this,
												new String[]
														{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequestCode
										);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequestCode = -1;
										pendingPermissionAction = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequestCode = -1;
								pendingPermissionAction = -1;
							}
						}
				);
			}
			else {
				// No explanation needed - just request permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);
			}
		} else {
			// We have permission; set the ringtone
			switch (mediaType) {
				// The permission is already held, so the sound is set straight away and the
				// pending request cleared.
				case 1:
				{
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case 2:
				{
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 3:
				{
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;

				default:
					break;
			}
			pendingPermissionRequestCode = -1;
			pendingPermissionAction = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by which.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
			{
				// A grant sets the stored row as that type of sound; a denial or an empty result
				// does nothing more.
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request ends here whatever the outcome, including for codes passed to the
		// superclass.
		pendingPermissionRequestCode = -1;
		pendingPermissionAction = -1;
	}

	private void requestSettingsPermission(int requestCode, int position)
	{
		// The user is sent to the system write-settings screen for this package. onActivityResult,
		// under REQUEST_SETUP_PERMISSION, continues the flow.
		pendingPermissionRequestCode = requestCode;
		pendingPermissionAction = position;

		showPermissionDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
							startActivityForResult(intent, REQUEST_SETUP_PERMISSION);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequestCode = -1;
							pendingPermissionAction = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequestCode = -1;
					pendingPermissionAction = -1;
				}
			}
		);
	}

	// Request code for the write-settings screen, matched in onActivityResult.
	final static int REQUEST_SETUP_PERMISSION = 50;

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
		boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
		return canWrite;
	}

	// The track-info dialog's contents. They are saved and restored with the instance state so the
	// dialog can be rebuilt after recreation.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;

	private void onTrackInfoReady(final AudioItem audioItem, final ShoutcastMetadata streamInfo)
	{
		// Both are cleared first, so a later cancel or onDestroy finds no task to stop.
		currentTrackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The dialog work is posted through handler, which was created with the activity on
			// the UI thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, the info filled in, the scroll reset to the
					// top and the info dialog shown.
					removeDialog(3);
					fillTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewMetadata(audioItem.url);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, ShoutcastMetadata streamInfo)
	{
		// empty() is compared by reference. With metadata, a song title is appended below the
		// track title after a blank line, for example "Live", blank line, "Tune". The stream
		// summary lists status, listeners, peak, maximum and bitrate on separate lines.
		if (streamInfo != null && streamInfo != ShoutcastMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = getString(
				streamInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners,
					streamInfo.currentListeners, streamInfo.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners,
					streamInfo.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners,
					streamInfo.maxListeners) + newline
					+ getString(R.string.metadata_bitrate,
					streamInfo.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always empty here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private boolean hasNewMetadata(String htmlSrcUrl)
	{
		// True when the url is non-null and differs from lastBadHtml.
		return htmlSrcUrl != null
				&& !htmlSrcUrl.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case 2:
				// trackInfoView is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both closing the dialog with OK and cancelling it mark it as no
								// longer shown, so it is not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3: // The progress dialog
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling stops the running task and removes the dialog, so the next
				// showDialog(3) builds it again; with no task running, the cancel leaves
				// everything as it is.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (currentTrackInfoTask != null) {
							currentTrackInfoTask.cancel(true);
							currentTrackInfoTask = null;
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView tv;

		if (id == 2) { // The track info dialog
			// Each section is shown only when its text is non-empty. Otherwise its heading,
			// divider and text are hidden; a missing title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new description has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Start the shoutcast metadata task or the track info task
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// A live stream gets a Shoutcast metadata task if its url differs from
				// lastBadHtml; otherwise the dialog opens at once with empty metadata.
				if (audioItem.streamType.isLive()) {
					if (hasNewMetadata(audioItem.url)) {
						MetadataTask.Listener streamListener = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastMetadata streamInfo) {
								onTrackInfoReady(audioItem, streamInfo);
							}
						};
						ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamListener);
						currentTrackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.url});
						return;
					}
					onTrackInfoReady(audioItem, ShoutcastMetadata.empty());
					return;
				}
				MetadataTask.Listener listener = new MetadataTask.Listener() {
					@Override
					public void onMetadataLoaded(ShoutcastMetadata streamInfo) {
						onTrackInfoReady(audioItem, streamInfo);
					}
				};
				// An asset is opened as a file descriptor and a remote item is fetched by url.
				// Both report back through onTrackInfoReady.
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					currentTrackInfoTask = assetTask;
					try {
						String fileName = audioItem.url;
						String folder = playlist != null ? playlist.folder : null;
						// The path is relative to the playlist folder: folder "music" and url
						// "a.mp3" give "music/a.mp3"; a null or empty folder leaves just "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();

						currentTrackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(3);
									trackInfoTitle = audioItem.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
				currentTrackInfoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.url});
				return;
			}
			// Failed to get audioItem, so remove the spinner dialog
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case REQUEST_SETUP_PERMISSION:
				// Back from the write-settings screen: if permission is now granted and a request
				// is pending, the flow goes on to the storage permission step; otherwise the
				// request is dropped.
				if (canWriteSettings()) {
					if (pendingPermissionRequestCode != -1 && pendingPermissionAction != -1) {
						requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionAction);
					}
				}
				else {
					pendingPermissionRequestCode = -1;
					pendingPermissionAction = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; a phone type of PHONE_TYPE_NONE
		// counts as having none.
		return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsRingtone(int index, int type)
	{
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, then telephony (needed only for the ringtone type). Each failure shows its own
		// toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index)
						? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.streamType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getMediaTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// The service saves the file and reports the result via a broadcast
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							// Not supported on a device without telephony
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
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
			// External storage not mounted, so display an error message
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getMediaTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getMediaTypeName(int type)
	{
		// Accepts only the three RingtoneManager types used by the menu flow; any other value
		// throws IllegalArgumentException.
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

	private static boolean isExternalStorageMounted()
	{
		// True only when the external storage state is MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String buildShareText(AudioItem audioItem)
	{
		// Title followed by the non-empty artist, album and year in parentheses
		String extraText = "";
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
		// space and the url if it is shareable. With no title, the url is used alone. Every result
		// is wrapped in listening_to.
		if (audioItem != null) {
			String elementText;
			elementText = audioItem.title;
			if (elementText != null && elementText.length() > 0) {
				String title = elementText;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isUrlShareable()) {
					extraText = (title.length() > 0 ? title + " " : title) + audioItem.url;
				}
				else {
					extraText = title;
				}
			}
			else {
				elementText = audioItem.url;
				if (elementText != null && elementText.length() > 0) {
					extraText = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, extraText);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			// Play sends the playlist's current index, or 0 when there is no playlist; without a
			// service the tap does nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int index = playlist == null ? 0 : playlist.getCurrentIndex();
				intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this list, prev and next go to the service. Otherwise only
			// the local selection moves and the rows are redrawn.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else {
				// Have the playlist display the previous track if possible
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else {
				// Have the playlist display the next track if possible
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Store shuffle state
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycle through off -> one -> all -> off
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

				default:
					break;
			}
		}
	}

	private void showRefreshAction()
	{
		// With the menu ready, the refresh item's action view is expanded at once; otherwise
		// onCreateOptionsMenu expands it when the menu is built.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// The menu is not ready yet; show the action once it is
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred request is cleared too, so a menu built later does not show the spinner.
		startProgressWhenReady = false;
	}

	private void updatePlayerState()
	{
		// The seek bar is looked up on every call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service plays this list, the bar takes its range, position and total from
			// the service. Otherwise every control returns to the no-track state.
			if (audioService != null
					&& isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// Don't replace an existing title
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime(ZERO_TIME);
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime(ZERO_TIME);
					}

					// Start the UI update loop
					if (audioService.isPlaying()) {
						// Starts the once-a-second refresh; progressUpdater keeps reposting itself
						// while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// setProgress calls from broadcasts also fire this callback, so fromUser
						// keeps those updates from seeking the player.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime(ZERO_TIME);
				setTotalTime(ZERO_TIME);
				setStatusText(getString(R.string.no_track));

				stopBlink();

				// Update the play indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops when the service or the seek bar is gone (onStop sets the bar to null) or
			// playback is no longer running. The seek bar clamps a -1 position to 0.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime(ZERO_TIME);
					}

					// Keep reposting while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void requestPlaylistLoad(long maxAgeMilliSeconds)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an
		// expansion.
		Intent intent = new Intent(
				"com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.action.LOAD", null, this, Audio461573_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461573_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}

	private PlaylistCacheSyncTask cacheSyncTask;

	private void requestPlaylistSave()
	{
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461573.PlaylistManager.action.SAVE", null,
				this, Audio461573_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461573_playlist.json");
		// The SAVE intent carries only the file name, so the playlist is handed to the manager
		// before the service starts.
		Audio461573_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlayPauseVisible(boolean playing)
	{
		// The pause button shows only when playing is true and the service is on this playlist;
		// playing with another list still shows play.
		boolean isCurrentPlaylist = playing;
		if (isCurrentPlaylist) {
			isCurrentPlaylist = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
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
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// SHUFFLE keeps the current drawable and tints it with the active colour.
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS keeps the plain drawable
				// in the active colour.
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(colorPrimary);
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick taps change its text instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime(ZERO_TIME);
	}

	// The last text given to setStatusText. Several paths compare it with the no_track
	// placeholder, and it is saved across recreation.
	String statusText;

	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	// Blinks the current time while playback is paused
	private void startBlink()
	{
		// While paused, blinkController toggles the current time label.
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlink()
	{
		// The label is forced visible when blinking stops, so it never stays hidden; when the
		// label has not been found yet, nothing is stopped.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// The name is resolved inside the cache service's directory; a null or empty name counts
		// as missing.
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track and playback state when the tracks match
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. A service with no list receives the new
		// one directly.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.verify();
				// Callers assign the field before calling, so playlist and newPlaylist are the
				// same object here. An identical list skips the index matching.
				if (!currentPlaylist.isIdenticalTo(playlist)) {
					// A different playlist is not handed over, so the service keeps playing its
					// own list.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own current index is reused only while the new list's
					// item at that index is equivalent to the service's current item. Otherwise the
					// current item is looked up in the new list by item, then by uri, and -1 means
					// not found.
					int matchingIndex = currentPlaylist.getCurrentIndex();
					if (matchingIndex == -1
							|| !AudioItem.areSameTrack(newPlaylist.getItem(matchingIndex), audioService.getCurrentItem())) {
						// Look the service's current item up in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							matchingIndex = newPlaylist.indexOf(audioItem);
							if (matchingIndex == -1) {
								matchingIndex = newPlaylist.indexOfUrl(audioItem.url);
							}
						}
						else {
							matchingIndex = -1;
						}
					}
					// An index that was not found leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(matchingIndex)) {
						newPlaylist.setCurrentIndex(matchingIndex);
					}
				}
				// The service's playback state is copied, so saving and drawing the new list show
				// the real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	MetadataTask currentTrackInfoTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	// The url compared by hasNewMetadata; it is saved and restored with the instance state.
	volatile String lastBadHtml;
	// Each tick flips titleVisible and shows or hides the current time label to match.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});
	private View trackInfoView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private MetadataLoader pendingRequest;
	private final Handler handler = new Handler();
	private AudioCacheService audioCacheService;
	private boolean startProgressWhenReady;
	private boolean cacheServiceBound;

	// Set to false in onCreate. When true, the first track plays once the playlist and the service
	// are both available.
	private boolean needsPlaylistRefresh;

	private boolean playlistExpandable;

	private boolean needRefreshAction;

	private boolean retainingInstance;

	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// Rotation of the default display when onCreate ran.
	private int lastDisplayRotation = -1;
	private int autoPlayIndex = -1;
	private static final String ZERO_TIME = "0:00";
	private boolean titleVisible = false;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object is taken from the binder's serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlayerState();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// When the service is on this playlist, its copy is adopted, so both share one object
			// and keep the service's index and state. A non-empty service list from another
			// playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Playing our playlist; adopt the service's copy
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				}

				// A pending auto-play request wins over the first-track refresh, and both flags
				// are cleared, so each request runs once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					needsPlaylistRefresh = false;
				}
				else if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The shared cache file is selected, then entries from this screen's own cache file
			// are merged into it and that file is deleted.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio461573_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// The cache binding is marked gone and any pending metadata request is dropped.
			pendingRequest = null;
		}
	};
}
