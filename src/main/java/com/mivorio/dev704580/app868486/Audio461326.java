/*
 * Shows one playlist in a RecyclerView with transport controls and a seek bar, and drives playback
 * by sending start-service intents to a bound AudioService while reading position, state and
 * now-playing text back from it and from its local broadcasts. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio461326_PlaylistManager, which hands the
 * result over through its static current playlist and a broadcast. A bound AudioCacheService does
 * downloads, and PlaylistCacheTask checks its records against the files on disk. onStart binds
 * both services and registers every receiver, onStop undoes this, and onServiceConnected merges
 * the activity's playlist with the service's copy. A context menu opens a track-info lookup shown
 * through managed dialogs 3 and 2, sharing, downloads, and setting a track as ringtone,
 * notification or alarm behind the write-settings and storage permission steps.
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
 * This activity allows playing audio in the background. The playback is handled by a service.
 */
public class Audio461326 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;

	/**
	 * Object used to determine whether our parent activity is present.
	 */
	private static MivorioActivity.ParentChecker sActivityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Swatch color from onToolbarSwatchReady, kept only when the swatch is not -1, and used as the
	 * background of the music controls bar.
	 */
	private int toolbarSwatchColor;

	/**
	 * Text currently shown as the track title
	 */
	private String statusText;

	/**
	 * Runtime state objects for dealing with background service
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered: created and registered in onStart, unregistered and
	 * nulled in onStop, so the null check in onStart keeps a second onStart from registering it
	 * twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * True only between the cache connection's onServiceConnected and its disconnect or onStop;
	 * while the bind is still pending it stays false.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache service connects; download, cancel and delete actions send intents to
	 * AudioCacheService themselves while this is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Registered and nulled in onStart and onStop in the same way as audioReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts;
	 * registered in onStart and removed in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Taken once in onCreate; every receiver here registers through it, so they only get
	 * broadcasts sent within this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one cache check runs at a time: the cache receiver starts a new task only when this
	 * is null or finished, and onStop cancels it.
	 */
	private Audio461326.PlaylistCacheTask cacheTask;

	/**
	 * View inflated for dialog 2; onPrepareDialog fills its sections and onSaveInstanceState reads
	 * the scroll offset of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; saved in the instance state, reset to 0 for
	 * fresh info, and applied by a posted scrollTo after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * This and the next five fields hold the text of the track info sections; they survive
	 * recreation through the saved state, and a null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set from the context menu, read when dialog 3 is prepared,
	 * cleared when the lookup ends or is cancelled, and saved as "GettingTrackInfo" so a recreated
	 * activity can resume it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata lookup, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * URL compared by hasChangedHtml; a live stream whose URL equals it skips the network lookup.
	 * Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource arrays need expanding by the playlist manager; it decides whether
	 * onRestart reloads or re-expands and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start the first track once both the service and the playlist are ready; onCreate
	 * sets it false, and the connection callback and refreshPlaylistView clear it after acting on
	 * it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The playlist list; its adapter is created by refreshPlaylistView and redrawn after cache and
	 * playback changes.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A reference to the refresh menu item so we can show progress while
	 * the playlist is being expanded.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh progress should start as soon as the refresh
	 * menu item is available. Stored in the saved instance state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh menu item is shown. Stored in the saved instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open; the dialog's OK and cancel clear it, and in
	 * onCreate a true value makes the playlist load ignore the one-day cache age.
	 */
	boolean showingTrackInfo;

	/**
	 * Model data
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader pendingLoader;

	/**
	 * Looked up again by each refreshPlayerUi and nulled in onStop, so the progress runnable and
	 * position broadcasts do nothing while the activity is stopped.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from AppUtils.
	 */
	int accentColor = -1;

	/**
	 * -1 means no action is pending; otherwise this holds the context action (1 ringtone, 2
	 * notification, 3 alarm) and permissionItemId the playlist index, across the permission
	 * dialogs, the system permission request and the write-settings screen.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemId = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Toast used for custom notifications to allow replacing
	 */
	private Toast toast = null;

	/**
	 * Tint for the active controls; the initial value remains when applyToolbarColors gets -1 and
	 * the theme has no toolbar theme, and inactiveColor starts out equal to it.
	 */
	private int toolbarColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * bindRequested is set when bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind still pending is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags decide which set-as-sound and share entries the context menu offers, and each
	 * handler checks its flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Which visibility the next blinker run applies; flipped on each run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI thread
	 * and may show dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none, and it is reset after being played once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Binding to AudioService; on connect it merges playlists, refreshes the controls and runs any
	 * pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance is taken from the binder's serviceReference; the rest of the
			// callback relies on it being set first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The controls are refreshed only after audioService is set, because refreshPlayerUi
			// shows an idle player while it is null.
			refreshPlayerUi();
			shouldTraceSeekBar();

			// there was an in-progress track, mark it as paused
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				// The service is paused on this playlist, so the current-time label starts
				// blinking to mark the paused track.
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Both sides need a playlist before they can be reconciled; without one here, the
			// auto-play below also waits for refreshPlaylistView.
			if (playlist != null && audioService != null)
			{
				// A service playlist that is null or empty counts as no playlist and is replaced
				// with ours.
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0)
				{
					// The service's copy is authoritative if it holds the same playlist
					if (playlist.isSamePlaylist(pl))
					{
						// When the service holds the same playlist, its instance wins so the
						// activity, the service and the adapter share one object and one cursor.
						playlist = pl;
						audioService.startIndex = 0;
						// shouldTraceServiceState() returns false, so this clears the service's
						// start-pending flag.
						audioService.setStartPending(shouldTraceServiceState());
						shouldTraceServiceState();

						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null)
						{
							a.setPlaylist(pl);
						}
					}
				}
				else
				{
					// The service had no usable playlist, so it adopts the activity's list from
					// index 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(shouldTraceServiceState());
				}
				shouldTraceServiceState();

				// An explicit track index from the launching intent takes priority over
				// autoPlayPending; both are cleared so the track starts only once.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
			// back on the service when no preferences are available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding to the download cache; cacheBound and audioCacheService follow the connection state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before the older per-activity file is merged into
			// it and deleted, so the merge lands in the selected cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio461326_cache.dat");
			shouldTraceServiceState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// A disconnect also drops pendingLoader.
			cacheBound = false;
			pendingLoader = null;
			shouldTraceServiceState();
		}
	};

	// Object used to manage blinking of the current time
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each blinker run swaps the current-time label between visible and invisible, which
			// gives the blink; nothing happens until the label has been looked up.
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
	 * Polls the service for the playback position once a second while it plays and mirrors it in
	 * the seek bar and the current-time label.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int trackPos = audioService.getCurrentPosition();

					// A position of -1 means none is known, so the label shows "0:00" instead of a
					// formatted time.
					if (trackPos != -1)
					{
						seekBar.setProgress(trackPos);
						setCurrentTime(TimeFormatter.format(trackPos));
					}
					else
					{
						seekBar.setProgress(trackPos);
						setCurrentTime("0:00");
					}

					// The runnable posts itself again only while the service is playing, so
					// polling stops by itself on pause or stop and refreshPlayerUi or a Playing
					// broadcast starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio461326.this.progressRunnable, 1000L);
					}
					return;
				}
				shouldTraceSeekBar();
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent activity can be reached is decided by the shared ParentChecker with
		// the "material" argument.
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio461326_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Tints the player controls. A color of -1 takes the control color of the toolbar theme, and
	 * inactiveColor is a muted form of toolbarColor used for the shuffle and repeat indicators
	 * until updateShuffleIcon and updateRepeatIcon set their real state.
	 */
	private void applyToolbarColors(int color)
	{
		// -1 means no color was supplied, so take it from the toolbar theme
		if (color == -1)
		{
			// A theme id of 0 means the attribute is not set, and toolbarColor then keeps its
			// previous value.
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else
		{
			toolbarColor = color;
		}

		// inactiveColor falls back to toolbarColor when there is no toolbar theme to mute it with.
		inactiveColor = toolbarColor;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarThemeId), toolbarColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(toolbarColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(toolbarColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start out with the inactive tint.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(toolbarColor);
		}
	}

	/**
	 * Called with colors taken from the toolbar; a swatch of -1 leaves the controls background
	 * alone, and nonSwatchColor goes on to applyToolbarColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int nonSwatchColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// The controls are tinted even when there is no swatch color.
		applyToolbarColors(nonSwatchColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the screen, restores the saved state, then either starts a playlist load or builds
	 * the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The content view is set during super.onCreate, so the views looked up below exist from
		// here on.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio461326_activity_title);

		// Delay inflating music controls stub to setup proper resources
		final ViewStub sMusicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (sMusicControlsStub != null)
		{
			// The music controls stub is inflated here, before the buttons are looked up, because
			// they sit in the inflated layout.
			sMusicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own root id instead of giving it the stub's
			// id.
			sMusicControlsStub.setInflatedId(View.NO_ID);
			View inflated = sMusicControlsStub.inflate();
			if (inflated == null)
			{
				sMusicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
		// on every state change.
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

		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		// The recycler is set up before any playlist work below, since refreshPlaylistView does
		// nothing while it is null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent color is resolved once; AppUtils.getAppName uses it when building fallback
		// share text.
		if (accentColor == -1)
		{
			accentColor = AppUtils.getAccentColor(this);
		}

		// restoringTrackInfo is true when the track info dialog was open or a lookup was pending,
		// and then the playlist load below must not use the cached copy's age limit.
		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// Restoring state: the track info dialog flag, the lookup in progress, the dialog
			// texts, the title and the refresh menu state.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still running when the activity was recreated is resumed when
			// dialog 3 is prepared again.
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio461326_PlaylistManager.getCurrentPlaylist();
			}

			// The dialog texts are restored even when no dialog is open, so a dialog reshown by
			// the framework gets its content back.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last track title is shown again at once rather than waiting for the service.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// A spinner that was running before recreation restarts when the menu is built.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Auto-play comes only from the launching intent on a fresh start, not after a restore.
		Intent i = getIntent();
		if (i != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the playlist manager is not busy, this activity starts the work; otherwise it only
		// reflects the manager's progress.
		if (!Audio461326_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist comes from the manager as a JSON file and shows the refresh
			// action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461326_track_types, R.array.Audio461326_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A cached copy counts when younger than 86,400,000 ms (one day); with track info
				// showing or being restored the age is 0, so the load goes ahead without that age
				// limit.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built at once from the file, title, description and type
				// arrays and shown without the manager.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.fileName = "Audio461326/playlist_26";
				Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Audio461326_track_files, R.array.Audio461326_track_titles, R.array.Audio461326_track_descriptions, R.array.Audio461326_track_types);
				// The built playlist takes its modes from getShuffleMode and getRepeatMode and is
				// identified by this class's name.
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag is recomputed; after recreation it already came
			// from the saved state.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461326_track_types, R.array.Audio461326_track_files);
			}

			// While an expand is running a spinner is shown; its broadcast stops it later.
			if (Audio461326_PlaylistManager.isExpanding(this))
			{
				// show progress spinner
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read from the default display, and only when the window manager returns
		// one.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// The initial tint comes from the theme; onToolbarSwatchReady may replace it later.
		applyToolbarColors(-1);
	}

	/**
	 * Binds the playback service and the cache service and registers the broadcast receivers;
	 * onStop undoes each of these.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bindService while a connection is still pending, for
		// example after playTrack has already asked for one.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The bind intent carries the START action and a player type extra of 0.
			Intent service = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheBound)
		{
			// The cache service is started every time the screen starts and is not bound yet; the
			// same intent is then used for binding.
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Cache broadcasts for a loaded cache, a finished download and a deleted file all lead to
		// a list redraw.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Playback broadcasts: state, now-playing text, position, track change and error.
		if (audioReceiver == null)
		{
			final IntentFilter iFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}

		// Set-as-sound results come back from SetRingtoneService through this receiver.
		if (ringtoneReceiver == null)
		{
			IntentFilter rtFltr = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			rtFltr.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			rtFltr.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, rtFltr);
			}
		}

		// The playlist manager reports load, save, expand and error through these actions.
		if (playlistReceiver == null)
		{
			IntentFilter plFltr = new IntentFilter("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFltr.addAction("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFltr.addAction("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFltr.addAction("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFltr.addAction("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.ERROR");
			plFltr.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, plFltr);
			}
		}

		// audioService is only cleared in onDestroy, so before the new connection arrives this can
		// draw from the reference of the previous binding.
		refreshPlayerUi();
	}

	/**
	 * On return from the stopped state, an expandable playlist is expanded again if the manager
	 * holds an expanded one, or reloaded from its saved file with the one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onRestart();

			// Other manager states leave the current playlist as it is.
			PlaylistStatus ps = Audio461326_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}

			if (ps == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
	 * Saves the list scroll position and the playback state whenever the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		// Cleared here; only onRetainCustomNonConfigurationInstance sets it again.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Releases what onStart took: saves the playlist, cancels the cache check, unbinds both
	 * services and unregisters every receiver.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is written back only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio461326_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// A running cache check is cancelled since it reads fields of this activity.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The playback service is unbound whether the bind finished or is still pending, and both
		// flags are reset so the next onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		unbindService(cacheConnection);
		cacheBound = false;

		// Each receiver is nulled after unregistering so onStart registers a fresh one.
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling the title view and seek bar makes the next refreshPlayerUi look them up again
		// and stops the progress runnable from writing to them.
		titleView = null;
		seekBar = null;

		// The refresh spinner is collapsed; an expand still running stops its own spinner through
		// the broadcast when the screen is back.
		stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata lookup, stops the blinker and drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// The blinker is stopped so its runnable no longer touches the label.
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the lookup item, the dialog flag and texts, the spinner and refresh state and the
	 * title under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);

		// The pending lookup is saved only while one exists, so onCreate resumes it only then.
		if (pendingTrackItem != null)
			saveState.putParcelable("GettingTrackInfo", pendingTrackItem);

		saveState.putString("LastBad7Html", lastBadHtml);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);

		// The spinner and refresh flags survive recreation so the menu can restore them.
		saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		saveState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays, save it to
	 * Audio461326_playlist.json, and report through PLAYLIST_EXPANDED, after which the receiver
	 * takes the result.
	 */
	private void startPlaylistExpand()
	{
		// The intent targets the manager through the application context.
		Intent i = new Intent("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461326_PlaylistManager.class);

		// create a Playlist object to be filled in by the playlist manager
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		// The manager is seeded with an empty playlist carrying the file name, load mode, current
		// shuffle and repeat modes and this class's id, which the expand then fills in.
		pe.fileName = "Audio461326/playlist_26";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.playlistId = getClass().getName();
		Audio461326_PlaylistManager.setCurrentPlaylist(pe.build());

		// The manager is given resource ids rather than values, so it reads the arrays itself.
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461326_track_files);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461326_track_titles);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461326_track_descriptions);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461326_track_types);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461326_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager write the result, which is why the expanded
		// handler does not call savePlaylist.
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// The spinner starts now, or as soon as the refresh menu item exists.
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list, restores the scroll position and then runs any
	 * pending auto-play once the service is bound.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as its click and context-menu
		// listener; later calls swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461326));
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
			if (a != null)
			{
				a.setPlaylist(playlist);
			}
		}

		// The scroll position saved by saveListState is applied after every playlist change.
		restoreListPosition();

		// Auto-play needs both the playlist and the bound service; if either is missing it waits
		// for the connection callback.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				// Auto-play only starts when the service is stopped, or paused on a different
				// playlist, so a track paused in this playlist is not restarted; for example,
				// index 3 while the service is paused on this list plays nothing and the index is
				// still cleared.
				boolean isOurPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isOurPlayer))
				{
					// playTrack will adjust the playlist cursor
					// and start the service as needed
					playTrack(autoPlayTrackIndex);
				}
				// The requested index is cleared whether or not it was played, so it runs at most
				// once.
				autoPlayTrackIndex = -1;
			}
			else
			{
				// Without an index or a pending request there is nothing to start.
				if (!autoPlayPending)
				{
					return;
				}

				boolean isOurPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isOurPlayer))
				{
					playTrack(0);
				}
			}
			// Reached after either branch, so a pending request is consumed even when playback was
			// not started.
			autoPlayPending = false;
		}
	}

	/**
	 * Adapter click callback; a negative position such as RecyclerView.NO_POSITION is ignored.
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
	 * Starts a track: moves the playlist cursor, hands the playlist to the service and sends its
	 * play action with the track index, binding first when the service is not connected yet.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The cursor moves even when nothing is sent, so the list shows the chosen row.
			playlist.setCurrentIndex(position);
		}

		// The item is taken from the adapter; without an adapter, item or service no intent is
		// sent.
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = a != null ? (AudioItem) a.getItem(position) : null;
		if (ai != null && audioService != null)
		{
			// The service always gets the activity's playlist from index 0 before the play action,
			// so the index in the intent refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPending(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
			startService(i);

			// Nulling titleView makes refreshPlayerUi take the title from the service instead of
			// the stale one.
			titleView = null;

			// When not bound yet, the play intent is also used to bind, and the connection
			// callback refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	/**
	 * Mode preferences live in a file shared under one fixed name, apart from the activity's own
	 * preferences used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode everywhere it lives: the service, the visible playlist, the indicator
	 * and the saved preference, then shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null)
			{
				// The enum name is stored, and getSavedRepeatMode reads it back with valueOf.
				spe.putString("REPEAT_MODE", repeatMode.name());
				spe.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Applies a shuffle mode to the visible playlist and to the service's playlist, updates the
	 * indicator and saves the choice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// first consider the visible list
		if (playlist != null)
		{
			// Switching to sequential only changes the mode; the playlist is reshuffled only when
			// shuffle is switched on.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// then the playlist held by the service
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		// The service's playlist gets the same mode.
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			// A list that isIdenticalTo the visible one, which was shuffled just above, is not
			// shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.isIdenticalTo(playlist) : true))
			{
				p.shuffle();
			}
		}

		// The indicator and saved preference are updated even when neither playlist exists.
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null)
			{
				spe.putString("PLAYLIST_MODE", shuffleMode.name());
				spe.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The saved preference wins; because getSavedRepeatMode defaults to OFF whenever preferences
	 * are available, the playlist and service fallbacks only apply when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode rm = getSavedRepeatMode();
		if (rm == null)
		{
			// Fallback order is the activity's playlist, then the service, then OFF.
			rm = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}

		return rm;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the preference default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode sm = getSavedShuffleMode();
		if (sm == null)
		{
			sm = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return sm;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListState, or to the top when nothing
	 * was saved.
	 */
	private void restoreListPosition()
	{
		// getPreferences uses this activity's own preferences file, separate from getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * Records the first fully visible row, the playback state and the current track index in the
	 * activity's preferences.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is stored as 0.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor spe = prefs.edit();
				if (spe != null)
				{
					spe.putInt("listIndex", index);
					// Store the current player state so it can be restored more easily.
					if (playlist != null)
					{
						// The state and index are stored only when a playlist exists.
						spe.putString("playerState", playlist.playbackState.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}

					spe.commit();
				}
			}
		}
	}

	/**
	 * Builds the options menu; the share item is pinned to the toolbar when enabled, and the
	 * refresh item is kept only when the playlist is expandable.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so the spinner can expand it as an action view.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Without a refresh action the field is cleared, so startRefreshAnimation only records
			// the request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass builds the rest of the menu through its three-argument form.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem sm = menu.findItem(R.id.shuffle_mode);
		if (sm != null)
		{
			SubMenu subMenu = sm.getSubMenu();
			if (subMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		sm = menu.findItem(R.id.repeat_mode);
		if (sm != null)
		{
			SubMenu subMenu = sm.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode rm = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				// ONE_TRACK and ALL_TRACKS have their own entries; any other mode keeps the "off"
				// entry checked.
				switch (rm)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem menuItem = subMenu.findItem(resId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Only the cases that set itemUsed claim the event; the rest,
	 * including the shuffle entries, also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemUsed = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat entries act only when a playlist exists; otherwise nothing changes and the
			// superclass gets the item.
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					itemUsed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					itemUsed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					itemUsed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			// Refresh saves the list position first, then starts a new expand whose broadcast
			// replaces the playlist.
			case R.id.refresh:
			{
				itemUsed = true;
				saveListState();
				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			// This entry always answers with the no-current-track message.
			case R.id.goto_current_track:
			{
				itemUsed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			// Stop is sent as the service's own stop action so it updates its state and broadcasts
			// it.
			case R.id.stop:
			{
				itemUsed = true;

				// send a standard service intent to the service, it will adjust playback status
				// and handle state correctly
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;

			// Share text is built from what the service is playing, else from the current playlist
			// item, else from the app name.
			case R.id.share:
			{
				String shareText = "";
				// With a loaded track the text is the listening_to message for the now-playing
				// text, unless that is empty or equals the no-track string, followed by the item's
				// URL when it may be shared.
				if (audioService != null && audioService.isTrackLoaded())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isUrlShareable())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += ai.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a loaded track the playlist's current item is described instead.
					shareText = describeTrack(playlist.getCurrentItem());
				}

				// If both sources gave nothing, the share text names the app instead.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				itemUsed = true;
			}
			break;

			default:
				break;
		}

		// Unclaimed items go on to the superclass.
		return itemUsed || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and its playlist is the same playlist as the one shown,
	 * which is the condition for the controls to reflect and steer playback.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds a row's context menu. Each entry's group id names the action and its item id carries
	 * the row position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions and a missing playlist produce no menu.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		// group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
		AudioItem item = playlist.getItem(position);
		// The track info entry appears only when the item exists; otherwise the header falls back
		// to a generic title.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone needs both the flag and a device with telephony.
		if (ringtoneEnabled && isPhoneCapable())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareItemEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// A remote file gets the cache entries onContextItemSelected handles, by its state.
		if (item != null && item.isDownloadable() && !item.streamType.isLive())
		{
			// Without the cache service the state counts as NONE, so download entries are offered.
			CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
			// A cached file offers delete, a queued or downloading file offers cancel, and
			// anything else offers download-and-play and download.
			if (audioCacheService != null && audioCacheService.isCached(item.url))
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
			else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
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

	/**
	 * Dispatches context actions by group id, with the item id as the playlist position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Entries without an item id are not ours and go to the superclass.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 stores the item and shows the progress dialog; preparing dialog 3 starts the
		// lookup, and showTrackInfo then replaces it with dialog 2.
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					pendingTrackItem = track;

					showDialog(3);
				}
			}
			return true;
		}

		AudioItem ai;

		switch (groupId)
		{
			// Set-as-sound first needs the write-settings permission: when it is already granted
			// this goes straight to the storage step, otherwise the settings screen is shown first
			// and onActivityResult continues.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, itemId);
					}
					else
					{
						requestSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, itemId);
					}
					else
					{
						requestSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, itemId);
					}
					else
					{
						requestSettingsPermission(3, itemId);
					}
				}
				break;

			// Sharing a single row uses describeTrack, with the app name as fallback if that text
			// is empty.
			case 4:
				if (shareItemEnabled)
				{
					Intent i = null;
					if (playlist != null)
					{
						ai = playlist.getItem(itemId);
						if (ai != null)
						{
							String shareText = describeTrack(ai);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (i != null)
					{
						startActivity(i);
					}
				}
				break;

			// start download and play
			case 11:
				// Download-and-play builds a PendingIntent that plays this track once the download
				// finishes, carrying the playlist id, the manager's preferences name, the title,
				// and a PendingIntent that reloads Audio461326_playlist.json.
				if (playlist != null)
				{
					ai = playlist.getItem(itemId);
					if (ai != null && ai.isDownloadable() && !ai.streamType.isLive())
					{
						// Each PendingIntent here gets its own request code from
						// RequestCodes.next().
						int rc = RequestCodes.next();
						Playlist p = playlist;
						String name = ai.title;
						Intent si = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
						si.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", itemId);
						si.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
						if (p != null)
						{
							si.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", p.id);
						}
						// The manager's preferences name and the load intent let the service get
						// at the playlist even when this activity is gone.
						si.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461326_PlaylistManager.getPrefsName());
						if (name != null && !name.isEmpty())
						{
							si.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", name);
						}
						Intent pm = Audio461326_PlaylistManager.createLoadIntent(this, "Audio461326_playlist.json");
						si.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), pm, 0));
						// PendingIntent flags of 0 leave an existing matching PendingIntent as it
						// is.
						PendingIntent psi = PendingIntent.getService(this, rc, si, 0);

						if (psi != null)
						{
							if (audioCacheService != null)
							{
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
								// play intent.
								audioCacheService.enqueueDownload(ai.url, false, true, psi);
							}
							else
							{
								Intent ci = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								ci.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", ai.url);
								ci.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
								ci.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", psi);
								startService(ci);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// download
			case 12:
				// A plain download takes the same route but with AUTOPLAY false and no play
				// intent.
				if (playlist != null)
				{
					ai = playlist.getItem(itemId);
					if (ai != null && ai.isDownloadable() && !ai.streamType.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(ai.url);
						}
						else
						{
							Intent si = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							si.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", ai.url);
							si.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
							startService(si);
						}
					}
				}
				break;

			// cancel download
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					ai = playlist.getItem(itemId);
					if (ai != null)
					{
						audioCacheService.cancelDownload(ai.url);
					}
				}
				break;

			// play
			case 14:
			// Groups 14 and 15 both play the row.
			case 15:
			{
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			// pause
			case 16:
				// Pause and stop act only when the service plays this playlist and the row is its
				// current track.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			// stop
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// rewind to the start
			case 18:
				// Rewind on the playing track seeks the service to 0 and clears the stored
				// progress; on any other row only the stored progress is cleared, which needs the
				// cache service.
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						reset = true;
					}

					// The list is redrawn only when something was reset.
					if (reset)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
				}
				break;

			// delete downloaded file
			case 19:
				// Deleting goes through the bound cache service, or through a DELETE intent when
				// it is not bound.
				if (playlist != null)
				{
					ai = playlist.getItem(itemId);
					if (ai != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(ai.url);
						}
						else
						{
							Intent di = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							di.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", ai.url);
							startService(di);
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
	 * Second permission step for set-as-sound: records the pending action, asks for external
	 * storage write access if needed, and applies the sound at once when it is already granted.
	 */
	private void requestStoragePermission(int contextType, int itemId)
	{
		permissionRequestCode = contextType;
		permissionItemId = itemId;

		// When permission is missing, the action completes later in onRequestPermissionsResult,
		// with contextType reused as the request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog's OK asks for the permission; cancel or back clears the
				// pending action.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio461326.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionItemId = -1;
						}
					});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				contextType);
			// Returns with the pending action still stored for the permission result.
			return;
		}

		// Already granted: 1, 2 and 3 map to ringtone, notification and alarm, and the pending
		// action is cleared.
		switch (contextType)
		{
			case 1:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	/**
	 * Builds an OK/Cancel dialog. Both buttons call positiveListener, which tells them apart by
	 * its which argument, and dismissing with back or outside the dialog calls negativeListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener negativeListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(negativeListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the context actions passed by requestStoragePermission; the sound
	 * is set only when the first result is granted, and an empty array means the request was
	 * cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared whatever the outcome, including codes handed to the
		// superclass.
		permissionRequestCode = -1;
		permissionItemId = -1;
	}

	/**
	 * First permission step: stores the pending action and offers to open the system screen where
	 * the user can let this app change system settings.
	 */
	private void requestSettingsPermission(int requestCode, int itemId)
	{
		permissionRequestCode = requestCode;
		permissionItemId = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// launch settings dialog
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the screen for this app only.
							intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
							// Request code 50 is the one onActivityResult checks for.
							startActivityForResult(intent, 50);
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionItemId = -1;
				}
			});
	}

	/**
	 * Before Android M there is no runtime write-settings check, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// What the track info helpers Audio461326$17 and $18 call around filling the fields: the
	// finished lookup is cleared, and fresh info opens scrolled to the top, as showTrackInfo does.
	void stopBuffering()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void updateTrackInfoDialog()
	{
		// Fresh info starts at the top of the dialog.
		trackInfoScrollY = 0;
	}

	/**
	 * Turns fetched metadata into the dialog texts and swaps the progress dialog for the info
	 * dialog on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata si)
	{
		// The lookup is marked finished before the UI work is posted.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so the next lookup
					// creates a fresh one.
					removeDialog(3);

					// ShoutcastMetadata.empty() is compared by identity and stands for no stream data.
					if (si != null && si != ShoutcastMetadata.empty())
					{
						String nl = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after two line
						// separators, for example "Station", a blank line, then "Song".
						if (si.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + si.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A nonzero status reads as online; the listener counts, peak, maximum and
						// bitrate follow, one per line.
						trackInfoShoutcast = (si.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
							+ getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + nl
							+ getString(R.string.metadata_peak_listeners, si.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners, si.maxListeners) + nl
							+ getString(R.string.metadata_bitrate, si.bitrate);
					}
					else
					{
						// Without stream metadata only the item title is shown and the stream
						// section is hidden.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so their sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Dialog 2 is filled from these fields by onPrepareDialog.
					showDialog(2);

					hasChangedHtml(item.url);
				}
			});
		}
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; a null URL or one equal to
	 * lastBadHtml gives false, and a live stream then skips the lookup.
	 */
	private boolean hasChangedHtml(String urlString)
	{
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	/**
	 * Creates managed dialogs: 2 for the track info and 3 for the progress while it is fetched.
	 * The framework keeps each dialog until removeDialog, calling onPrepareDialog on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;

		switch (id)
		{
			// track info
			case 2:
				// The info view is inflated with no parent and kept in trackInfoView for
				// onPrepareDialog and the scroll save.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Closing with OK or by cancelling clears the showing flag so
							// recreation does not reopen it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			// progress while the track info is fetched
			case 3:
			{
				// An indeterminate progress dialog that the user can cancel.
				ProgressDialog progress = new ProgressDialog(this);
				dlg = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup and removes the dialog, so showDialog(3)
						// starts a new lookup next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}

		return dlg;
	}

	/**
	 * Fills dialog 2 from the stored fields, or for dialog 3 starts the lookup for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Nothing is filled unless the info is meant to be showing and the view exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						// A null or empty title shows the no-title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title.setText(trackInfoTitle);
						}
						else
						{
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView fieldText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section below follows one rule: a non-empty value shows its heading,
					// line and text; otherwise all three are hidden.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (fieldText != null)
						{
							fieldText.setText(trackInfoArtist);
							fieldText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (fieldText != null)
						{
							fieldText.setVisibility(View.GONE);
						}
					}

					// Album section, same rule.
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					fieldText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (fieldText != null)
						{
							fieldText.setText(trackInfoAlbum);
							fieldText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (fieldText != null)
						{
							fieldText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					fieldText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (fieldText != null)
						{
							fieldText.setText(trackInfoYear);
							fieldText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (fieldText != null)
						{
							fieldText.setVisibility(View.GONE);
						}
					}

					// Stream status section, same rule.
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					fieldText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (fieldText != null)
						{
							fieldText.setText(trackInfoShoutcast);
							fieldText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (fieldText != null)
						{
							fieldText.setVisibility(View.GONE);
						}
					}

					// Description section, same rule, and only a shown description restores the
					// scroll position.
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					fieldText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}

						if (fieldText != null)
						{
							fieldText.setText(trackInfoDescription);
							fieldText.setVisibility(View.VISIBLE);

							// restore the scroll position of the info dialog
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The scroll is posted so it runs after the dialog is laid out,
								// when the offset can be reached.
								sv.post(new Runnable()
								{
									@Override
									public final void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (fieldText != null)
						{
							fieldText.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Chooses how the pending item's info is fetched: stream metadata for live streams, an
			// asset lookup for bundled files, a remote lookup otherwise.
			case 3:
			{
				AudioItem ci = pendingTrackItem;
				if (ci != null)
				{
					String audioUrl = ci.url;

					if (ci.streamType.isLive())
					{
						// A live stream whose URL equals lastBadHtml gets empty metadata at once
						// instead of a network lookup.
						if (hasChangedHtml(audioUrl))
						{
							Audio461326$16 icl = new Audio461326$16(this, ci);

							ShoutcastMetadataTask sit = new ShoutcastMetadataTask(icl);
							// Each task is stored before it runs so the progress dialog and
							// onDestroy can cancel it.
							trackInfoTask = sit;
							sit.execute(new String[] {audioUrl});
						}
						else
						{
							// Passing ShoutcastMetadata.empty() makes showTrackInfo show only the
							// item's own fields.
							showTrackInfo(ci, ShoutcastMetadata.empty());
						}
					}
					else
					{
						Audio461326$17 icl = new Audio461326$17(this, ci);

						if (ci.isAsset())
						{
							AssetMetadataTask streamTask = new AssetMetadataTask(icl);
							trackInfoTask = streamTask;
							try
							{
								// Asset paths are resolved relative to the playlist folder when
								// one is set.
								String folder = playlist != null ? playlist.folder : null;
								// With no folder the URL is opened as an asset path as it stands;
								// otherwise the folder is prefixed, for example folder "music" and
								// URL "a.mp3" open "music/a.mp3".
								if (folder == null || "".equals(folder))
								{
									streamTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioUrl) });
								}
								else
								{
									streamTask.execute(new AssetFileDescriptor[] { getAssets().openFd(folder + "/" + audioUrl) });
								}
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();

								// When the asset cannot be opened the lookup is dropped before the
								// posted runnable runs.
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Audio461326$18(this, ci));
								}
							}
						}
						else
						{
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(icl);
							// Track the AsyncTask so we can cancel it
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] {audioUrl});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// With no pending item a runnable is posted on the handler.
						handler.post(new Audio461326$19(this));
					}
				}
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Returning from the write-settings screen, request code 50, continues to the storage step if
	 * the permission is now granted and an action is pending, and clears it otherwise.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionItemId != -1)
				{
					requestStoragePermission(permissionRequestCode, permissionItemId);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemId = -1;
			}
		}

		// Every result also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE does not.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks storage, playlist, index and stream type, then asks SetRingtoneService to set the
	 * item; the service reports back through the ringtone broadcasts.
	 */
	private void setAsSound(int itemId, int toneType)
	{
		Playlist pl = playlist;
		// External storage must be mounted before any other check.
		if (isExternalStorageMounted())
		{
			if (pl != null)
			{
				AudioItem ai = pl.isValidIndex(itemId) ? pl.getItem(itemId) : null;
				if (ai != null)
				{
					// A live stream has no file to set, so it is refused with a message naming the
					// sound type.
					if (ai.streamType.isLive())
					{
						String soundType = getSoundTypeName(toneType);
						String msg = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && toneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are set regardless.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", ai);
						// The playlist folder is sent along so the service can find the item's
						// file.
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", pl.folder);
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", toneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundType = getSoundTypeName(toneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the ringtone, notification and alarm constants to their display names; callers here
	 * pass only those three.
	 */
	private String getSoundTypeName(int type)
	{
		String soundType = null;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;

			default:
				// Any other type is rejected with an exception.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return soundType;
	}

	/**
	 * True only in the MEDIA_MOUNTED state, so read-only or absent storage counts as unavailable.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text. A titled item gets its album, artist and year in parentheses, then the
	 * URL when it may be shared; an untitled item uses its URL; the result goes into listening_to.
	 */
	private String describeTrack(AudioItem ai)
	{
		String shareText = "";
		if (ai != null)
		{
			String t = ai.title;
			if (t != null && t.length() > 0)
			{
				String al = ai.album;
				String ar = ai.artist;
				String yr = ai.year;
				boolean hasAl = al != null && al.length() > 0;
				boolean hasAr = ar != null && ar.length() > 0;
				boolean hasYr = yr != null && yr.length() > 0;
				// The parentheses are added only when at least one detail exists; for example
				// title "Song", album "LP" and year "1999" give "Song (LP, 1999)".
				if (hasAl || hasAr || hasYr)
				{
					String details = t + " (";
					if (hasAl)
					{
						details += al;
						if (hasAr)
						{
							details += ", " + ar;
						}
						if (hasYr)
						{
							details += ", " + yr;
						}
					}
					else if (hasAr)
					{
						details += ar;
						if (hasYr)
						{
							details += ", " + yr;
						}
					}
					else if (hasYr)
					{
						details += yr;
					}

					// With only artist and year this gives "Song (Artist, 1999)", and with only a
					// year "Song (1999)".
					t = details + ")";
				}

				if (ai.isUrlShareable())
				{
					shareText = (t.length() > 0 ? t + " " : t) + ai.url;
				}
				else
				{
					shareText = t;
				}
			}
			else
			{
				String f = ai.url;
				if (f != null && f.length() > 0)
				{
					shareText = ai.url;
				}
			}
		}

		// A null item or empty fields still produce the listening_to message with an empty
		// argument.
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Handles the control buttons. Play, pause and stop need the service to be connected; previous
	 * and next ask the service to move when it plays this playlist and otherwise move the list
	 * cursor themselves.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands the service this playlist and plays its current index, or 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// The service moves the track itself when it is playing this playlist; otherwise only
			// the highlighted row changes.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Moving locally counts as a manual advance.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between sequential and shuffle with a toast.
			Playlist.ShuffleMode shuffleModeSaved = getShuffleMode();
			switch (shuffleModeSaved)
			{
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;

				case SHUFFLE:
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			Playlist.RepeatMode repeatModeSaved = getRepeatMode();
			switch (repeatModeSaved)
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
	 * Expands the refresh item as a spinner, or remembers the request in startProgressWhenReady
	 * until onCreateOptionsMenu has created the item.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}

		startProgressWhenReady = true;
	}

	/**
	 * Collapses the spinner if the menu item exists and drops any remembered start request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the player bar from the service: seek bar range and position, times, title, play or
	 * pause button and the seek listener; shows an idle player when the service is not playing
	 * this playlist.
	 */
	private void refreshPlayerUi()
	{
		// The seek bar is looked up again on each call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// Idle state: disabled seek bar, zeroed times, the no-track title, the play button and no
		// blinking.
		if (audioService == null || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter a = recyclerView.getAdapter();
			if (a != null)
			{
				a.notifyDataSetChanged();
			}
			return;
		}

		// From here on the service is playing this playlist.
		seekBar.setEnabled(true);

		// While no track is loaded only the progress is reset; the times, title and polling are
		// left alone.
		if (!audioService.isTrackLoaded())
		{
			seekBar.setProgress(0);
		}
		else
		{
			seekBar.setMax(audioService.getDuration());

			// The title is refreshed from the service when the view was just reset, no title is
			// known, or the no-track text is showing.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Positions and duration of -1 display as "0:00".
			int t = audioService.getCurrentPosition();
			if (t != -1)
			{
				seekBar.setProgress(t);
				setCurrentTime(TimeFormatter.format(t));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1)
			{
				setTotalTime(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTime("0:00");
			}

			// Polling is started only while playing; progressRunnable then keeps going until
			// playback stops.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}

		// Only the user's own drags seek; if the service is on another playlist only the label
		// follows the thumb.
		SeekBar.OnSeekBarChangeListener osbcl = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
			{
				if (fromTouch && audioService != null)
				{
					if (isPlayingPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public final void onStopTrackingTouch(SeekBar bar)
			{
			}
		};

		seekBar.setOnSeekBarChangeListener(osbcl);

		// The button shown matches the service's state and is forced to play when the playlist
		// differs.
		setPlayPauseVisible(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load Audio461326_playlist.json if its cache is younger than maxCacheAge
	 * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxCacheAge)
	{
		Intent i = new Intent("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.action.LOAD", null, this, Audio461326_PlaylistManager.class);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461326_playlist.json");
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(i);
	}

	/**
	 * The intent carries only the file name, so the playlist to write is handed to the manager
	 * through setCurrentPlaylist before the SAVE action is sent.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.action.SAVE", null, this, Audio461326_PlaylistManager.class);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461326_playlist.json");
		Audio461326_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Shows exactly one of the play and pause buttons; the pause button appears only while the
	 * service is playing this playlist.
	 */
	private void setPlayPauseVisible(boolean isPlaying)
	{
		if (isPlaying && isPlayingPlaylist() == false)
		{
			isPlaying = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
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
			if (isPlaying)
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
	 * The sequential and default cases set the shuffle drawable with the inactive tint; SHUFFLE
	 * keeps the current drawable and uses the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and other modes show the repeat drawable with the inactive tint, ONE_TRACK the
	 * repeat-one drawable with the active tint, and ALL_TRACKS the repeat drawable with the active
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (repeatMode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One toast is created and reused, so a new message replaces the one on screen; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * This setter and the next two look up their view once and reuse it.
	 */
	private void setTotalTime(final String title)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(title);
		}
	}

	private void setCurrentTime(final String title)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(title);
		}
	}

	/**
	 * statusText is updated even when the view is missing, since it is saved and used to decide
	 * later title refreshes.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Stops the blinker and leaves the time label visible.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Carries the position of the playing track over from the service's playlist
	 * to the given playlist and hands that playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Only when the service is bound and a new playlist is given; otherwise nothing happens.
		if (audioService != null && newPlaylist != null)
		{
			// When the service has no playlist, the new one is handed over with no index matching.
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.verify();
				// When the service already holds the identical list as the activity, no index
				// matching is needed.
				if (!current.isIdenticalTo(playlist))
				{
					// A service playing a different playlist keeps it, and this method returns
					// without handing the new list over.
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's own index is used while the new list's item there is the item
					// being played. Otherwise the item is looked up in the new list, first as an
					// item and then by URI. For example, if the service sits at index 4 but the new
					// list holds the playing item at 2, the new list's cursor moves to 2.
					int ci = current.getCurrentIndex();
					// A current index of -1 is looked up again from the playing item.
					if (ci == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(ci), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							ci = newPlaylist.indexOf(nowPlaying);
							if (ci == -1)
							{
								ci = newPlaylist.indexOfUrl(nowPlaying.url);
							}
						}
						else
						{
							ci = -1;
						}
					}

					// An index that is still -1 or out of range leaves the new list's cursor where
					// it was.
					if (newPlaylist.isValidIndex(ci))
					{
						newPlaylist.setCurrentIndex(ci);
					}
				}
				// The new list takes over the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Constant flags; their results are not used by the callers.
	private static boolean shouldTraceUiRefresh()
	{
		return true;
	}

	private static boolean shouldTraceSeekBar()
	{
		return false;
	}

	private static boolean shouldTraceNowPlaying()
	{
		return true;
	}

	private static boolean shouldTraceServiceState()
	{
		return false;
	}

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

	/**
	 * Applies the playlist manager's results: adopts a loaded or expanded playlist, starts an
	 * expand when nothing was cached, and stops the spinner on an expand error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service should follow the new list is decided before the field is
				// replaced: it follows when it has no playlist or already plays the current one.
				boolean playerActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				// The manager publishes its result through its static current playlist.
				Playlist pl = Audio461326_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					// The new list keeps the current repeat and shuffle modes rather than those
					// stored with it.
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					// The service's playing position is carried over to the new list before the
					// view shows it.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager.
					savePlaylist();

					if (playerActive)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					shouldTraceUiRefresh();
					// The controls are redrawn, and a paused track in this playlist starts
					// blinking again.
					refreshPlayerUi();
					shouldTraceSeekBar();

					// there was an in-progress track, mark it as paused
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
					shouldTraceServiceState();
				}
			}
			else if ("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// trigger the expand playlist sequence since no
				// cache was available
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expanded results are adopted like loaded ones but not saved here, since the
				// expand intent asked the manager to save.
				boolean playerActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist pl = Audio461326_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playerActive)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldTraceServiceState();
				}

				// The expand has finished, so the spinner stops even when no playlist was
				// published.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev704580.app868486.Audio461326.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expand error has a visible effect here; save and load errors return at
				// once.
				String errorStatus = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// The status string must name a PlaylistStatus constant, otherwise valueOf
					// throws.
					PlaylistStatus stat = PlaylistStatus.valueOf(errorStatus);
					switch (stat)
					{
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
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
	 * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
	 * cache is first checked against the files on disk by a PlaylistCacheTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			shouldTraceServiceState();
			// A loaded cache starts a disk check only when no check is running, and every cache
			// broadcast redraws the rows.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
					{
				// The task reads playlist and services through owner, so owner is set before
				// execute.
				cacheTask = new PlaylistCacheTask();
				cacheTask.owner = Audio461326.this;
				cacheTask.execute();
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
	 * Reflects playback broadcasts in the controls, but only while the service is playing this
	 * playlist; all others are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must name an AudioService.PlaybackState constant.
				String value = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(value))
				{
					// Preparing shows the new title, the pause button and a zeroed position.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						setPlayPauseVisible(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
					}
					break;

					// Stopped resets the position, shows the play button, stops blinking and
					// blanks the title unless it already reads no-track.
					case Stopped:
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

						setPlayPauseVisible(false);

						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					// Playing runs a full redraw, which also restarts the progress polling.
					case Playing:
					{
						shouldTraceUiRefresh();
						refreshPlayerUi();
						setPlayPauseVisible(true);
						stopBlink();
					}
					break;

					// Paused shows the play button and blinks the current time.
					case Paused:
					{
						setPlayPauseVisible(false);

						if (blinker != null)
						{
							blinker.start();
						}
					}
					break;

					default:
						break;
				}

				// Every state change redraws the rows.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are applied only while the seek bar exists, that is between
				// refreshPlayerUi and onStop.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				shouldTraceSeekBar();
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				shouldTraceNowPlaying();

				// A missing or empty text shows no-track; with the service stopped and a title
				// still showing, the title is blanked instead.
				String s = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0)
				{
					s = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					s = "";
				}

				setTrackTitle(s);
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action))
			{
				// Error messages are shown in place of the title.
				String error = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Background check that brings the cache records of the playlist's items in line with the
	 * files on disk and the service's playing state, then redraws the list if anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Set by the caller before execute; the background work reads this activity's playlist and
		 * services through it.
		 */
		Audio461326 owner;

		/**
		 * Brings the cache status of every playlist item up to date.
		 *
		 * Returns true if the list needs to be refreshed
		 */
		@Override
		protected final Boolean doInBackground(String... params)
		{
			boolean needsRefresh = false;
			// Without a playlist or bound cache service there is nothing to check and false is
			// returned.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// With caching disabled no file counts as existing, so every downloaded flag found
				// is cleared.
				boolean useCache = CacheSettings.isCachingEnabled();
				// With auto-download on, queued items are started during the check.
				boolean flipToQueued = CacheSettings.isAutoDownloadEnabled();

				// With the playback service bound the check also updates the playing item's state;
				// the loop further down checks files only.
				if (owner.audioService != null)
				{
					boolean isOurPlayer = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist isOurPlayer is false, which alone
					// keeps the current-track updates below from running.
					AudioItem ci = isOurPlayer ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int maxPos = owner.playlist.size();
					for (int ii = 0; ii < maxPos; ++ii)
					{
						// Cancellation is checked before each item, so onStop ends the loop early.
						if (isCancelled())
							break;

						AudioItem item = owner.playlist.getItem(ii);
						if (item != null)
						{
							String audioFile = item.url;
							// Tells whether this row is the service's current item.
							boolean isCurrentTrack = item.isSameTrack(ci);
							// check if we need to update the download status to reflect reality
							if (owner.audioCacheService.hasItem(audioFile))
							{
								// Records exist only for items the cache knows; the rest are left
								// alone.
								CacheItem cacheItem = owner.audioCacheService.getItem(audioFile);
								if (cacheItem.downloaded)
								{
									// see if the file has been deleted
									boolean exists = useCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
									// A downloaded flag whose file is gone is cleared.
									if (!exists)
									{
										owner.audioCacheService.setDownloadedFlag(audioFile, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// see if the file has been deleted
									boolean exists = useCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
									// A DOWNLOADED state without the flag gets the flag when the
									// file exists, or is reset to NONE when it does not.
									if (exists)
									{
										owner.audioCacheService.setDownloadedFlag(audioFile, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
								// The state read before the updates above decides the next step.
								CacheItem.CacheState cs = cacheItem.state;
								if (flipToQueued && cs == CacheItem.CacheState.QUEUED)
								{
									// Queued items are downloaded only if they are downloadable
									// and not live streams.
									if (item.isDownloadable() && !item.streamType.isLive())
									{
										owner.audioCacheService.download(item.url);
									}
								}
								else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) && (!isOurPlayer || !isCurrentTrack))
								{
									// A PLAYING or STREAMING state left on a row that is not
									// playing is reset to STOPPED.
									owner.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STOPPED);
									needsRefresh = true;
								}
							}

							// The row being played gets STREAMING or PLAYING while playing, or
							// PAUSED while paused.
							if (isOurPlayer && isCurrentTrack)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.PLAYING);
									}
									needsRefresh = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// we don't have the audio service so don't consider
					// what's playing
					int maxPos = owner.playlist.size();
					// Without the playback service only the file checks run.
					for (int ii = 0; ii < maxPos; ++ii)
					{
						if (isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(ii);
						if (item != null)
						{
							String audioFile = item.url;
							// check if we need to update the download status to reflect reality
							if (owner.audioCacheService.hasItem(audioFile))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(audioFile);
								if (cacheItem.downloaded)
								{
									// see if the file has been deleted
									boolean exists = useCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
									if (!exists)
									{
										owner.audioCacheService.setDownloadedFlag(audioFile, false);
										needsRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// see if the file has been deleted
									boolean exists = useCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
									if (exists)
									{
										owner.audioCacheService.setDownloadedFlag(audioFile, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}

			// True when any record changed and the list needs redrawing.
			return needsRefresh;
		}

		/**
		 * Runs on the UI thread with the result from doInBackground()
		 */
		@Override
		protected final void onPostExecute(Boolean needsRefresh)
		{
			// The redraw is skipped after cancellation, when nothing changed, or when the recycler
			// is gone.
			if (!isCancelled() && needsRefresh && owner.recyclerView != null)
			{
				RecyclerView.Adapter a = owner.recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
