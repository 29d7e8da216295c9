/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, skip and mode commands to
 * AudioService as intents while reading its state over a bound connection. Loading and expansion
 * go through Audio461329_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist merged with the service's state.
 * AudioCacheService runs downloads, and its LOADED broadcast starts a CacheSyncTask that
 * reconciles cache records with files on disk and the current playback state. Services are bound
 * and receivers registered in onStart and released in onStop, so the service fields can be null at
 * many points in between. Context menus also pass tracks to SetRingtoneService after a
 * write-settings and storage-permission sequence, and fetch track metadata into a dialog.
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
import android.text.format.DateUtils;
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
 * The activity is the click listener for every control button and also the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with row positions that index the current playlist.
 */
public class Audio461329 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means the accent color has not been read yet; onCreate fills it once from AppUtils, and
	 * it is later passed to AppUtils.getAppName when share text falls back to naming the app.
	 */
	int appAccentColor = -1;

	// Integer values for dialogs resources IDs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * These IDs go to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * exactly these two values and send any other ID to the superclass.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Lower-cases the activity type and adds a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461329_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reports false to MivorioActivity for custom window color handling; the music controls here
	 * are tinted by applyThemeColors instead.
	 */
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

	// The Toolbar color
	private int toolbarColor;
	// The "highlight" color for text and accent elements on the page
	private int themeColor = -536870913;
	/**
	 * Both colors start at the same fixed ARGB value until applyThemeColors replaces them;
	 * themeColor tints active controls and text, accentColor the inactive shuffle and repeat
	 * states.
	 */
	private int accentColor = -536870913;

	// True if we have an active connection to the playback service.
	private boolean serviceBound = false;
	// True if we are in the process of binding to the playback service.
	private boolean serviceBinding = false;
	// The playback service, or null if not connected.
	private AudioService audioService;

	// True if we have an active connection to the cache service.
	private boolean cacheBound;
	// The connection to the cache service, or null if not set.
	private AudioCacheService audioCacheService;

	// Task that updates the cache states to match the current player state.
	private CacheSyncTask cacheSyncTask;

	// True if the context menu offers setting a track as the ringtone.
	private boolean ringtoneAllowed = false;
	// True if the context menu offers setting a track as the notification sound.
	private boolean notificationAllowed = false;
	// True if the context menu offers setting a track as the alarm sound.
	private boolean alarmAllowed = false;
	// True if the context menu offers sharing a track.
	private boolean shareAllowed = true;
	// True if the options menu shows a Share item.
	private boolean shareMenuEnabled = true;

	// The RecyclerView.
	protected RecyclerView recyclerView;

	// The RecyclerView.LayoutManager.
	protected LinearLayoutManager layoutManager;

	// The current playlist.
	private Playlist playlist;

	/**
	 * Looked up again on every refreshPlaybackUi and set to null in onStop, which is why the
	 * progress Runnable and the receivers test it for null before use.
	 */
	private SeekBar seekBar;

	/**
	 * These views are found lazily by the setXxxText helpers the first time they are needed.
	 * trackTitleView is also reset to null after each play request and in onStop, and
	 * refreshPlaybackUi treats a null view as a reason to replace the title with the service's
	 * now-playing text.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One static checker is shared by every instance of this screen; isParentReachable delegates
	 * to it with this activity and a fixed key string.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The parent class names come from a string-array resource, so the list can change without
	 * touching this class.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// The permission request pending until the user has answered.
	private int pendingRequestType = -1;
	/**
	 * pendingRequestType holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestValue the playlist row; both are -1 when nothing is pending. They carry the
	 * request across the settings screen and the permission prompt, and every exit path of that
	 * flow resets both to -1.
	 */
	private int pendingRequestValue = -1;
	private static boolean fallbackFlag = true;

	// The current playback mode.
	private PlayerType playerMode = PlayerType.STREAM;

	// The text shown as the track title.
	private String statusText;

	// A toast to send status messages.
	private Toast toast = null;

	// True while the activity is being recreated for a configuration change.
	private boolean retained;

	private MetadataLoader metadataLoader;

	// The service connections.
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs once bindService succeeds. It takes the service from the binder, syncs the
		// controls, then reconciles playlists: if the service already holds a non-empty playlist
		// that isSamePlaylist with ours, the activity adopts the service's instance so current
		// index and state agree; if the service holds none, it receives ours. Auto-play requests
		// queued before the connection are served last, because playTrackAt needs audioService.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// Get and save a reference to the service.
			Audio461329.this.audioService = (AudioService) binder.serviceReference.get();
			// Set a state flag for the connection.
			serviceBound = true;
			// Make the UI match the current playback state.
			refreshPlaybackUi();
			// Handle change when service was connected after playback was already
			// paused on notification.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				// Get a reference to the current service playlist, if any.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated the same as none, so the else branch hands
				// our playlist over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of this playlist.
						playlist = servicePlaylist;
						// startIndex is reset to 0 and the start-pending flag cleared each time
						// this class hands the service a playlist or a command; the same pair
						// appears in playTrackAt and the pause, stop and restart menu cases.
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If service has never played an album, it will have an empty or null
					// playlist, and this playlist should be considered a first-time play.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				}
				// autoPlayIndex comes from the launching intent's AutoPlayTrack extra and takes
				// priority over pendingAutoPlay; both are cleared after one use so a later
				// reconnect does not replay the track. Example: launched with AutoPlayTrack 4, the
				// first connection plays row 4 and sets the index back to -1.
				if (autoPlayIndex >= 0) {
					// If there was an auto-play request pending the service connection,
					// play that track.
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			// Icons are refreshed on every connection because getShuffleMode and getRepeatMode may
			// fall back to the service's values.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only serviceBound is cleared here; the audioService reference itself is set to null
			// in onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * selectCache runs before mergeAndDeleteCache, so the per-screen cache file is handled while
	 * the shared cache file is the selected one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the service, cast the IBinder and get saved reference.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Set a state flag for the connection.
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio461329_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			metadataLoader = null;
		}
	};

	/**
	 * Each receiver field is null while its receiver is unregistered; onStart creates and
	 * registers one only when the field is null, and onStop unregisters it and nulls the field, so
	 * the field is what keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	// receiver for the SetRingtoneService Finished state
	private SetRingtoneReceiver setRingtoneReceiver;

	// Receiver for the PlaylistManager
	private PlaylistManagerReceiver playlistManagerReceiver;

	// The local broadcast manager.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True when Playlist.isExpandable judges, from the track type and file arrays, that the list
	 * must be built through Audio461329_PlaylistManager; it decides whether onRestart reloads and
	 * onStop saves, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	/**
	 * -1 means no auto-play was requested by the launching intent.
	 */
	private int autoPlayIndex = -1;

	// Current visibility phase of the blinking track progress.
	private boolean blinkOn = false;

	// The Runnable used for blinking track progress when paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText has looked the label up. Each tick flips
			// visibility, so two ticks make one full blink; stopTimeBlink leaves the label
			// visible.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = ! blinkOn;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * metadata callbacks run their dialog work there.
	 */
	private final Handler handler = new Handler();

	// The Runnable used by the progress bar.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			// Handle seek bar.
			if (seekBar == null)
				return;
			// getCurrentPosition gives -1 when no position is known; the label then reads 0:00
			// instead of a formatted -1.
			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				String currentTxt = TimeFormatter.format(seekPosition);
				setCurrentTimeText(currentTxt);
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			// The one-second loop continues only while the service reports playing, so a pause or
			// stop ends it; refreshPlaybackUi starts it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Captured in onCreate from the default display; stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Vertical scroll of the track-info dialog; saved in onSaveInstanceState and reapplied by
	 * onPrepareDialog so a recreated dialog reopens at the same place.
	 */
	int trackInfoScrollY;

	/**
	 * The track-info strings are filled by applyTrackInfo or the non-live metadata callback, saved
	 * in the instance state and read by onPrepareDialog, where a null or empty value hides that
	 * section with its heading.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	// When the user asks for track info, this field is set to the
	// AudioItem for what we will be getting info. It is cleared when the
	// info is received.
	AudioItem pendingTrack;

	// The task that fetches the track info, saved so it can be cancelled.
	MetadataTask fetchTask;

	// Field used to track whether the stream status page has changed.
	volatile String lastFetchedHtml;

	/**
	 * Order matters: the control bar and RecyclerView are set up before any playlist code, because
	 * refreshAdapter and setTrackTitleText need those views. Saved state is restored next, then
	 * the playlist comes from one of three paths: wait for the manager if it is already loading or
	 * expanding, ask it to load the saved file if the list is expandable, or build it at once from
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver in onStart registers through this manager, so the broadcasts they receive
		// stay inside the app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461329_activity_title);

		// The control bar must be inflated before the buttons are looked up, because findViewById
		// cannot find play, pause and the rest until the stub is replaced. NO_ID lets the inflated
		// layout keep its own ID instead of taking the stub's.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are kept in fields because setPlayPauseVisible toggles them
		// often; the other buttons only need their click listener.
		if (playButton == null)  {
			playButton =(ImageButton)findViewById(R.id.play);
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
		ImageButton prevButton =(ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =(ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this view: several callbacks call recyclerView.getAdapter()
		// without checking recyclerView first.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read only while still -1, so the accent color is fetched once per instance.
		if (appAccentColor == -1) {
			appAccentColor = AppUtils.getAccentColor(this);
		}

		// Initialize track info saved state.
		boolean getInfo = false;
		// Keys read here mirror onSaveInstanceState; a missing key yields false, null or 0, which
		// matches a fresh start.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				getInfo = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio461329_PlaylistManager.getCurrentPlaylist();
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is reapplied only when one was saved, so a fresh start leaves the layout's
			// title until the service reports.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// The launch intent is read only on a fresh start, so a rotation does not trigger
		// auto-play again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// If the manager is already busy, this screen waits for its PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED broadcast instead of starting another request; the refresh spinner is
		// shown only while expanding.
		if (Audio461329_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is recomputed only on a fresh start; after recreation the saved value
			// is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio461329_track_types,
						R.array.Audio461329_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio461329_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio461329_track_types,
					R.array.Audio461329_track_files);
			// An expandable list is loaded from the saved file with a maximum age of one day,
			// DAY_IN_MILLIS being 86,400,000 ms. While a track-info dialog is showing or a fetch
			// is pending, 0 ms is passed instead.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || getInfo)
					maxAge = 0L;
				loadPlaylistAsync(maxAge);
			} else {
				// A non-expandable list is built synchronously from four parallel resource arrays
				// and shown at once; its playlistId is this class's fully qualified name, the same
				// id expandPlaylist sets.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.fileName = "Audio461329/playlist_29";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio461329_track_files,
						R.array.Audio461329_track_titles,
						R.array.Audio461329_track_descriptions,
						R.array.Audio461329_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// playlist is still null here, so both modes come from the saved preferences, or
				// failing those the service or the defaults.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Get the current display rotation.
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation  = display.getRotation();
		}

		// -1 tells applyThemeColors to read the color from the toolbar theme attribute instead of
		// using a given one.
		applyThemeColors(-1);
	}

	/**
	 * With -1 the control color is read from the toolbar_theme attribute; any other value is used
	 * as the theme color. accentColor starts equal to themeColor and, when the attribute exists,
	 * becomes a muted form of it. Play, pause, prev, next and the title and time texts get
	 * themeColor; shuffle and repeat get accentColor, their inactive tint.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			// get toolbar theme attr
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// When the attribute is missing, themeColor keeps its previous value, which on the
			// first call is the field's initial value.
			if (attr != 0) {
				themeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, attr));
			}
		} else {
			themeColor = toolbarColor;
		}
		accentColor = themeColor;
		int accentAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (accentAttr != 0) {
			accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, accentAttr), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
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
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(themeColor);
		}
	}

	/**
	 * Called by the base activity with a toolbar color and a text color; a -1 toolbar color leaves
	 * the control bar background as it was, and the text color goes to applyThemeColors, where -1
	 * again means read the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

	/**
	 * Reads the player-type preference, binds the playback service once, starts and binds the
	 * cache service, and registers the four local receivers. serviceBinding stops a second bind
	 * while the first is still pending.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent playbackIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null,
					this, AudioService.class);
			// The same player type 0 is sent by the play button and the cache-and-play intent.
			playbackIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE starts the service if it's not already running
			bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// LOADED triggers a CacheSyncTask; DOWNLOADED and DELETED only redraw the rows.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Register for AudioServiceReceiver actions.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for SetRingtoneReceiver actions.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for PlaylistManagerReceiver actions.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This usually runs before the connection exists, so the controls show the no-track state
		// until onServiceConnected refreshes them again.
		refreshPlaybackUi();
	}

	/**
	 * Coming back from the background, an expandable list is refreshed according to the manager's
	 * stored status: EXPANDED starts a new expansion, SAVED a load that accepts a file up to one
	 * day old, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio461329_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistAsync(DateUtils.DAY_IN_MILLIS);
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
	 * The first fully visible row and the playback state are written on every pause so
	 * restoreListIndex can scroll back to that row the next time the adapter is refreshed.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		retained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Teardown mirrors onStart: the playlist is saved unless the manager is already saving or
	 * expanding, the sync task is cancelled, both services are unbound and every receiver
	 * unregistered. seekBar and trackTitleView are nulled so they are looked up again after a
	 * restart, and the refresh spinner is collapsed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (! Audio461329_PlaylistManager.isSavingOrExpanding(this)) {
				// Save the current playlist.
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is needed even while a bind is still pending, because bindService has already
		// registered the connection.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// cacheBound is cleared so the next onStart binds the cache service again.
		unbindService(cacheConnection);
		cacheBound = false;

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

		trackTitleView = null;

		seekBar = null;

		collapseRefreshAction();
	}

	/**
	 * Cancels and forgets any running metadata fetch and the pending track, and stops the blink
	 * timer before the activity is torn down.
	 */
	@Override
	public void onDestroy() {

		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		pendingTrack = null;

		// Release the reference to the service object.
		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * retained marks that the instance is being kept across a configuration change; onPause resets
	 * it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// These fields exist to save the action bar state
	private boolean startProgressWhenReady;
	/**
	 * startProgressWhenReady records a refresh-spinner request made before the menu existed, and
	 * onCreateOptionsMenu replays it. needRefreshAction decides whether the menu keeps its refresh
	 * item, and refreshMenuItem is that item, or null once it has been removed.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Every key written here is read back in onCreate. The dialog's live scroll offset is stored
	 * only while the track-info dialog is showing; otherwise no offset is written and onCreate
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastFetchedHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks Audio461329_PlaylistManager to rebuild the list from the four resource arrays and save
	 * it to the JSON file afterwards. The record handed to the manager carries the file name, the
	 * current modes and this class's id, so the expanded list keeps them; the outcome arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio461329_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.fileName = "Audio461329/playlist_29";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();
		// PlaylistManager uses this playlist record to expand the files resource.
		Audio461329_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio461329_track_files);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio461329_track_titles);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio461329_track_descriptions);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio461329_track_types);
		// PlaylistManager stores the playlist in a file with this name.
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
				"Audio461329_playlist.json");
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// Set the menu item to show an active status.
		expandRefreshAction();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
	 * the saved row. With the service connected it also serves a one-shot auto-play, but only when
	 * the service is stopped, or paused on a different playlist, so a track already running from
	 * this list is not restarted. Example: service paused on this same playlist with autoPlayIndex
	 * 2: nothing plays, and the index is still cleared.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio461329));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayIndex >= 0) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayIndex);
					}
					// One-shot auto-play.
					autoPlayIndex = -1;
				} else if (pendingAutoPlay) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
				} else {
					// With no auto-play request the method returns here and leaves pendingAutoPlay
					// untouched.
					return;
				}
				pendingAutoPlay = false;
			}
		}
	}

	/*** ItemClickListener implementation ***/

	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row as current, then, if the adapter has an item there and the service is
	 * connected, hands the playlist to the service and starts it with the play action and the row
	 * index. Before the connection exists only the current index moves. If the service is not
	 * bound, the same intent is used to bind so onServiceConnected refreshes the controls;
	 * otherwise they refresh at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
			startService(intent);
			// A null view makes refreshPlaybackUi replace the title with the service's now-playing
			// text.
			trackTitleView = null;
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Resolution order: saved preference, then this playlist, then the service, then OFF.
	 * loadRepeatMode already falls back to OFF whenever preferences exist, so the later branches
	 * run only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// First choice is preference if available.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			// Next choice is playlist from presentation layer, if available.
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				// Next choice is playlist from service, if available.
				repeatMode = audioService.getRepeatMode();
			} else {
				// Last choice is default value.
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, ending at SEQUENTIAL; loadShuffleMode falls back to SEQUENTIAL
	 * whenever preferences exist.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// First choice is preference if available.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			// Next choice is playlist from presentation layer, if available.
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Next choice is playlist from service, if available.
				shuffleMode = audioService.getShuffleMode();
			} else {
				// Last choice is default value.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon and stores it under
	 * REPEAT_MODE for loadRepeatMode; a null or empty status string shows no toast, which is how
	 * the menu path calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusString) {
		// Set the audio service.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set the presentation layer playlist, if available.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the icon.
		updateRepeatIcon(repeatMode);

		// Update the preferences table.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Flash the status in a toast, if requested.
		if (statusString != null && statusString.length() > 0) {
			showStatusToast(statusString);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist, and also the service's playlist unless
	 * isIdenticalTo reports it matches the local one, so the same list is not shuffled a second
	 * time. The mode is stored under PLAYLIST_MODE for loadShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusString) {
		// Set the presentation layer playlist, if available,
		// with the latest shuffle mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the shuffle mode on the service's playlist, if available.
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (! servicePlaylist.isIdenticalTo(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the icon.
		updateShuffleIcon(shuffleMode);

		// Update the preferences table.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Flash the status in a toast, if requested.
		if (statusString != null && statusString.length() > 0) {
			showStatusToast(statusString);
		}
	}

	/**
	 * The modes live in a named preferences file, separate from the activity's own getPreferences
	 * file that saveListState writes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF. valueOf throws IllegalArgumentException for a string that is not a
	 * RepeatMode name, so only names written by setRepeatMode may be stored under this key.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playerStateString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(playerStateString);
		}
		return null;
	}

	/**
	 * A missing key gives SEQUENTIAL; as with repeat mode, the stored string must be a ShuffleMode
	 * name or valueOf throws.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playerStateString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(playerStateString);
		}
		return null;
	}

	/**
	 * Scrolls to the row stored by saveListState, or to row 0 when nothing was saved.
	 */
	private void restoreListIndex() {
		// Restore preferences
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings == null)
			return;
		int index = settings.getInt("listIndex", 0);
		if (layoutManager == null)
			return;
		layoutManager.scrollToPosition(index);
	}

	/**
	 * Stores the first completely visible row so the list reopens at the same place. Example: rows
	 * 3 to 9 fully visible gives 3; a row taller than the screen leaves none fully visible, giving
	 * NO_POSITION, which is stored as 0. The playlist's playback state and current index are
	 * written alongside.
	 */
	private void saveListState() {
		if (layoutManager == null)
			return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			// Nothing completely visible.
			index = 0;
		}
		// Save preferences
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				// Also save the current player status and track index.
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and a refresh requested before
	 * the menu existed starts its spinner now. Removing the item also nulls refreshMenuItem, so
	 * expandRefreshAction falls back to the remembered flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// If sharing is not allowed on this page, remove it from the menu.
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items matching the current modes every time the menu opens, so changes
	 * made with the indicator buttons show up; any shuffle mode other than SEQUENTIAL checks the
	 * shuffle-on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				}
				item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					default:
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle items leave consumed false, so after changing the mode they are also passed to
	 * the superclass; repeat items count as consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			// With a track loaded, the text is built from the service's now-playing text plus the
			// item's URL when shareable; otherwise from the playlist's current item; and if still
			// empty it names the app. Example: now-playing "Song" with a shareable URL gives the
			// listening_to text for Song, then a space and the URL.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String titleString = audioService.getNowPlayingText();
					if (titleString != null && titleString.length() > 0 && ! titleString.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, titleString);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildShareText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				consumed = true;
				break;
			// The list position is saved before expanding so refreshAdapter can scroll the rebuilt
			// list back to it.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			// Stop is sent as a start-service command with the service's stop action, and only
			// when the service is connected.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				consumed = true;
				break;
		}
		if (! consumed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * True when the service is connected and holds a playlist that isSamePlaylist with the one
	 * shown; control paths use it to choose between commanding the service and changing only the
	 * local list. A paused or stopped service holding this playlist also counts.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Each entry's group ID names the action and its item ID carries the row position, which
	 * onContextItemSelected reads back. Groups: 6 track info, 1 ringtone (only on a device with a
	 * phone), 2 notification, 3 alarm, 4 share, and for downloadable, non-live items 19 delete
	 * download, 13 cancel download, or 11 download-and-play plus 12 download.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (! playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			if (hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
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
		if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
			// Without a cache service the state is NONE, which leads to the two download entries.
			CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
			if (audioCacheService != null && audioCacheService.isCached(item.url)) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * The item ID is the row position, and -1 is passed to the superclass. Ringtone, notification
	 * and alarm first need write-settings access, then storage permission, and only then reach
	 * setAsRingtone; each gate keeps the group and row in the pending fields.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int menuGroup = item.getGroupId();
		switch (menuGroup) {
			case 1: // Ringtone
				if (! ringtoneAllowed) {
					return true;
				}
				if (! canWriteSettings()) {
					requestWriteSettings(1, index);
					break;
				}
				requestStoragePermission(1, index);
				break;
			case 2: // Notification
				if (! notificationAllowed) {
					return true;
				}
				if (! canWriteSettings()) {
					requestWriteSettings(2, index);
					break;
				}
				requestStoragePermission(2, index);
				break;
			case 3: // Alarm
				if (! alarmAllowed) {
					return true;
				}
				if (! canWriteSettings()) {
					requestWriteSettings(3, index);
					break;
				}
				requestStoragePermission(3, index);
				break;
			case 4: // Share
				if (! shareAllowed) {
					return true;
				}
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String shareText = buildShareText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppUtils.getAppName(this,
											appAccentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			case 6: // Track Info
				if (playlist == null) {
					return true;
				}
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null) {
					return true;
				}
				// onPrepareDialog reads pendingTrack to start the fetch, so it must be set before
				// showDialog.
				pendingTrack = audioItem;
				// Show a progress dialog while we fetch the actual info.
				showDialog(GETTING_TRACK_INFO_DIALOG);
				break;
			// Builds a PendingIntent that starts AudioService playing this row, carrying the
			// playlist id, the manager's action prefix, the title and a second PendingIntent that
			// reloads the playlist file. It is handed to the cache service with the download:
			// directly through enqueueDownload when bound, otherwise inside a DOWNLOAD intent as
			// AUTOPLAY_INTENT.
			case 11: // Cache and play
				if (playlist == null) {
					break;
				}
				AudioItem audioItem2 = playlist.getItem(index);
				if (audioItem2 == null) {
					break;
				}
				if (! audioItem2.isDownloadable()) {
					break;
				}
				if (audioItem2.streamType.isLive()) {
					break;
				}
				// Each PendingIntent gets a fresh request code from RequestCodes.next(), because
				// the request code is part of PendingIntent identity and a repeated one would
				// return an existing PendingIntent instead of a new one.
				int requestCode = RequestCodes.next();
				final Playlist currentPlaylist = playlist;
				final String trackTitle = audioItem2.title;
				Intent audioServiceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null,
						this, AudioService.class);
				audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
				audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
						Audio461329_PlaylistManager.getActionPrefix());
				if (trackTitle != null && !trackTitle.isEmpty()) {
					audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", trackTitle);
				}
				Intent loadIntent = Audio461329_PlaylistManager.createLoadIntent(this,
						"Audio461329_playlist.json");
				int loadRequestCode = RequestCodes.next();
				PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode,
						loadIntent, 0);
				audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
						pendingLoadIntent);
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
						audioServiceIntent, 0);
				if (pendingIntent != null) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem2.url, false, true, pendingIntent);
					} else {
						Intent i = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem2.url);
						i.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
						i.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(i);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
				break;
			case 12: // Download
				if (playlist == null) {
					break;
				}
				AudioItem cacheItem = playlist.getItem(index);
				if (cacheItem == null) {
					break;
				}
				if (! cacheItem.isDownloadable()) {
					break;
				}
				if (cacheItem.streamType.isLive()) {
					break;
				}
				if (audioCacheService != null) {
					// With the cache service bound the download is requested directly; otherwise a
					// DOWNLOAD intent with AUTOPLAY false starts the service to do it.
					audioCacheService.download(cacheItem.url);
				} else {
					Intent i = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", cacheItem.url);
					i.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
					startService(i);
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound service; this case has no intent fallback.
				if (playlist == null || audioCacheService == null) {
					break;
				}
				final AudioItem cacheItem2 = playlist.getItem(index);
				if (cacheItem2 == null) {
					break;
				}
				audioCacheService.cancelDownload(cacheItem2.url);
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14: // Play
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // Play
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track, so a menu opened on another row cannot pause or stop it.
			case 16: // Pause
				if (audioService == null || playlist == null) {
					break;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (! samePlaylist) {
					break;
				}
				if (! playlist.isCurrentIndex(index)) {
					break;
				}
				audioService.startIndex = 0;
				audioService.setStartPending(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				break;
			case 17: // Stop
				if (audioService == null || playlist == null) {
					break;
				}
				boolean samePlaylist2 = playlist.isSamePlaylist(audioService.getPlaylist());
				if (! samePlaylist2) {
					break;
				}
				if (! playlist.isCurrentIndex(index)) {
					break;
				}
				audioService.startIndex = 0;
				audioService.setStartPending(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				break;
			// Restart sets the stored progress for the row's URL to 0; if that row is the
			// service's current track, the service also seeks to 0. Rows are redrawn only when
			// something was reset.
			case 18: // Restart from the beginning
				if (audioService == null || playlist == null) {
					// No service exists or no playlist available.
					break;
				}
				boolean restarted = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(index), 0);
					}
					restarted = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUrl(index), 0);
					restarted = true;
				}
				if (restarted) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // Delete cached file
				if (playlist == null) {
					break;
				}
				final AudioItem deleteItem = playlist.getItem(index);
				if (deleteItem == null) {
					break;
				}
				// With the cache service bound the file is deleted directly; otherwise a DELETE
				// intent carrying the URL starts the service to do it.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(deleteItem.url);
				} else {
					Intent i = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", deleteItem.url);
					startService(i);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Second gate of the ringtone flow. With WRITE_EXTERNAL_STORAGE already granted it calls
	 * setAsRingtone at once and clears the pending fields. Otherwise it asks, after an explanation
	 * dialog when the system suggests one; the request code equals the request type, 1 to 3, which
	 * is how onRequestPermissionsResult knows the ringtone type. Declining or cancelling the
	 * explanation clears the pending fields.
	 */
	private void requestStoragePermission(int requestType, int sendToIndex) {
		pendingRequestType = requestType;
		pendingRequestValue = sendToIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user accepts.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio461329.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRequestValue = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
				// pendingRequestType value is saved and handled
				// by onRequestPermissionsResult().
			}
		} else {
			// Request types map to RingtoneManager types as 1 ringtone, 2 notification, 3 alarm;
			// any other value does nothing.
			switch (requestType) {
				case 1:
					// {@link RingtoneManager#TYPE_RINGTONE}
					setAsRingtone(sendToIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// {@link RingtoneManager#TYPE_NOTIFICATION}
					setAsRingtone(sendToIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// {@link RingtoneManager#TYPE_ALARM}
					setAsRingtone(sendToIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel; callers tell them apart by the button constant
	 * passed to onClick.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Codes 1 to 3 come from requestStoragePermission; the row to act on is read from
	 * pendingRequestValue, which is why that field must last until here. The pending fields are
	 * cleared for every code, granted or not, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// {@link RingtoneManager#TYPE_RINGTONE}
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// {@link RingtoneManager#TYPE_NOTIFICATION}
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// {@link RingtoneManager#TYPE_ALARM}
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	/**
	 * First gate of the ringtone flow. OK opens the system screen for this package's
	 * settings-write access with request code 50; onActivityResult checks access again and moves
	 * on to the storage gate. The pending fields carry the group and row across that screen.
	 */
	private void requestWriteSettings(int requestType, int sendToIndex) {
		pendingRequestType = requestType;
		pendingRequestValue = sendToIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Let the user grant the permission in the system settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				});
	}

	/**
	 * Below Build.VERSION_CODES.M this returns true without asking the system; from M on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Delivers a live-stream result. Fetch state is cleared at once, and the dialog swap is posted
	 * to the main-thread handler so removeDialog and showDialog run there whichever thread calls
	 * this.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final ShoutcastMetadata info) {
		fetchTask = null;
		pendingTrack = null;

		// No dialogs are open here, so it is safe to call
		// showDialog.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * With no metadata, or the instance returned by ShoutcastMetadata.empty(), the dialog shows
	 * only the item title and the stream section stays hidden. Otherwise the song title follows a
	 * blank line, and the stream section lists status, current and unique listeners, peak, maximum
	 * and bitrate on separate lines. Artist, album and year are always blanked, which hides those
	 * sections.
	 */
	private void applyTrackInfo(AudioItem item, ShoutcastMetadata info) {
		if (info == null || info == ShoutcastMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title
						+ lineSeparator
						+ lineSeparator
						+ info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder shoutcast = new StringBuilder();
			String onlineString;
			// Any nonzero status counts as online.
			if (info.status != 0) {
				onlineString = getString(R.string.metadata_status_online);
			} else {
				onlineString = getString(R.string.metadata_status_offline);
			}
			shoutcast.append(onlineString);
			shoutcast.append(lineSeparator);
			onlineString = getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners));
			shoutcast.append(onlineString);
			shoutcast.append(lineSeparator);
			onlineString = getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners));
			shoutcast.append(onlineString);
			shoutcast.append(lineSeparator);
			onlineString = getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners));
			shoutcast.append(onlineString);
			shoutcast.append(lineSeparator);
			onlineString = getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate));
			shoutcast.append(onlineString);
			trackInfoShoutcast = shoutcast.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Null is never new. Example: with lastFetchedHtml still null, any non-null URL counts as new,
	 * so the live-stream fetch runs.
	 */
	private boolean isNewHtml(String html) {
		// A new html field will contain a different value than the last one we
		// processed.
		if (html != null && !html.equals(lastFetchedHtml)) {
			return true;
		}
		return false;
	}

	// Handle the information dialog and confirmation dialogs.
	View trackInfoView;
	/**
	 * trackInfoView is the inflated dialog body that onPrepareDialog fills and onSaveInstanceState
	 * reads the scroll from; showingTrackInfo is set when the dialog is shown, cleared by OK or
	 * cancel, and saved so the content is refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Uses the managed-dialog API: a dialog is built once per ID and reused, and onPrepareDialog
	 * runs before each show. Cancelling the progress dialog while a fetch is running cancels the
	 * fetch and removes the dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog newDialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				newDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				final ProgressDialog progress = new ProgressDialog(this);
				newDialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (fetchTask != null) {
							fetchTask.cancel(true);
							fetchTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;

			default:
				newDialog = super.onCreateDialog(id);
		}
		return newDialog;
	}

	/**
	 * For the info dialog, the artist, album, year, stream and description sections each show with
	 * heading and divider only when their text is non-empty; a missing title shows a placeholder.
	 * For the progress dialog, preparing is what starts the fetch for pendingTrack, so every
	 * showDialog with that ID begins a new request.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Content is filled only while showingTrackInfo is set.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView
								.findViewById(R.id.title_text);
						if (tv != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								tv.setText(trackInfoTitle);
							} else {
								tv.setText(getString(R.string.track_has_no_title));
							}
						}
						View artistHeading = trackInfoView
								.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if(artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if(artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView
								.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if(albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if(albumLine != null) {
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
							if(yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if(yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading =
								trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if(shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if(shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
						View descriptionHeading =
								trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if(descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								// Scroll to last position when dialog is recreated.
								final ScrollView scrollView =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted because the ScrollView is not laid out
									// yet while the dialog is being prepared, and a scroll applied
									// now could be clamped to zero.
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
							if(descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
				final AudioItem item = pendingTrack;
				if (item != null) {
					// Live streams fetch station metadata from the item URL unless isNewHtml says
					// it matches lastFetchedHtml, in which case the dialog opens with only the
					// item title.
					if (item.streamType.isLive()) {
						String streamHtml = item.url;
						if (isNewHtml(streamHtml)) {
							MetadataTask.Listener stateCallback =
									new MetadataTask.Listener() {
								@Override
								public void onMetadataLoaded(ShoutcastMetadata info) {
									onTrackInfoLoaded(item, info);
								}
							};
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(stateCallback);
							fetchTask = task;
							task.execute(new String[]{streamHtml});
						} else {
							onTrackInfoLoaded(item, ShoutcastMetadata.empty());
						}
					} else {
						// Non-live items read tags with a task chosen by source; the callback
						// copies title, album, artist and year, clears the stream section and
						// swaps the dialogs on the main thread.
						MetadataTask.Listener stateCallback =
								new MetadataTask.Listener() {
									@Override
									public void onMetadataLoaded(final ShoutcastMetadata metadata) {
										fetchTask = null;
										pendingTrack = null;

										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public final void run() {
													removeDialog(GETTING_TRACK_INFO_DIALOG);
													trackInfoTitle = metadata.getTitle();
													trackInfoAlbum = metadata.getAlbum();
													trackInfoArtist = metadata.getArtist();
													trackInfoYear = metadata.getYear();
													trackInfoShoutcast = "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;
													showingTrackInfo = true;
													showDialog(TRACK_INFO_DIALOG);
												}
											});
										}
									}
						};
						// Asset paths are relative to the playlist's folder when it has one.
						// Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3". A missing asset ends the request and removes
						// the progress dialog.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(stateCallback);
							fetchTask = task;
							try {
								AssetFileDescriptor afd;
								String filename = item.url;
								String dirName = playlist != null ? playlist.folder : null;
								if (dirName == null || "".equals(dirName)) {
									afd = getAssets().openFd(filename);
								} else {
									afd = getAssets().openFd(dirName + "/" + filename);
								}
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								fetchTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
										}
									});
								}
							}
						} else {
							RemoteMetadataTask task = new RemoteMetadataTask(stateCallback);
							fetchTask = task;
							task.execute(new String[] {item.url});
						}
					}
				} else {
					// With no pending track there is nothing to fetch, so the progress dialog is
					// removed on a later main-thread pass rather than during its own preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. If access is now granted and a request is
	 * still pending, the flow continues to the storage gate; otherwise the pending request is
	 * dropped. Every result also goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingRequestValue != -1) {
						requestStoragePermission(pendingRequestType, pendingRequestValue);
					}
				} else {
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
				break;
			default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True for any phone type other than PHONE_TYPE_NONE; a missing TelephonyManager also counts
	 * as a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Last step of the ringtone flow: it needs mounted external storage, a playlist, a valid row,
	 * a non-live item and, for a ringtone, a phone, and shows a separate toast for each failed
	 * check. When all pass it starts SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsRingtone(int newRingtoneIndex, int ringtoneType) {
		if (Audio461329.isStorageMounted()) {
			if (playlist != null) {
				AudioItem newRingtone = null;
				if (playlist.isValidIndex(newRingtoneIndex)) {
					newRingtone = playlist.getItem(newRingtoneIndex);
				}
				if (newRingtone != null) {
					if (newRingtone.streamType.isLive()) {
						Toast.makeText(this,
								getString(
								R.string.unable_to_set_live_stream, getTypeLabel
										(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", newRingtone);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							// Hand off the ringtone setting to SetRingtoneService.
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel
									(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts; any other value throws, so
	 * callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
	}

	/**
	 * @return True if the external storage is mounted.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// This method builds the message to be sent when the user shares a
	// track title. In addition to the track's title, it may include
	// album, artist and year values if any are provided. It also
	// appends the track's URI for remote items.
	private String buildShareText(AudioItem item) {
		String message = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details are joined in album, artist, year order, comma-separated inside
				// parentheses. Example: title "Song", artist "Band", year "1999" and no album give
				// "Song (Band, 1999)"; with no details the message is just "Song".
				if (hasAlbum || hasArtist || hasYear) {
					message = itemTitle + " (";
					if (hasAlbum) {
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasArtist) {
						message += artist;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				} else {
					message = itemTitle;
				}
				if (item.isUrlShareable()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				message = item.url;
			}
		}
		// The message passes through the listening_to format in every case, including when it is
		// empty.
		String shareText = getString(R.string.listening_to, message);
		return shareText;
	}

	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next command the service when it holds this playlist; otherwise they only
	 * move the local current index and redraw. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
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

	////////////////////////////////////////////////////////////////////////////
	// Service broadcast receivers and connections
	////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Applies service broadcasts only while the service holds this screen's playlist.
		 * STATE_CHANGED maps each playback state to button, blink and progress updates and then
		 * redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and
		 * ERROR replace the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				// These actions only apply when the service is playing the
				// current playlist.
				return;
			}
			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				// valueOf throws on a null or unknown string, so the STATE extra must always hold
				// a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Playing:
						refreshPlaybackUi();
						setPlayPauseVisible(true);
						stopTimeBlink();
						break;
					case Paused:
						setPlayPauseVisible(false);
						startTimeBlink();
						break;
					case Stopped:
						resetProgress();
						setPlayPauseVisible(false);
						stopTimeBlink();
						// After a stop the title is cleared unless it already shows the no-track
						// text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitleText(title);
						}
						setPlayPauseVisible(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track label; non-empty text while the service is
				// stopped becomes empty unless the title already shows no-track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitleText(text);
			} else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	/**
	 * Forces the label visible after stopping, so a stop during the invisible phase does not leave
	 * the time hidden.
	 */
	private void stopTimeBlink() {
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
	 * cache is first checked against the files on disk by a CacheSyncTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new sync starts only when none is running, so repeated LOADED broadcasts do not
			// stack tasks; every broadcast, LOADED or not, redraws the rows.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio461329.this;
				cacheSyncTask.execute();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the current
		 * modes, merge the service state and rebuild the adapter; LOADED also saves the list, and
		 * EXPANDED collapses the spinner. NOT_LOADED falls back to expanding from resources, and
		 * an expansion error only collapses the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The match is tested against the list shown before the swap; a service with no
				// playlist also counts, so it receives the new list.
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						// Flag a match if the service is running this playlist
						// or has not yet been given any playlist.
						samePlaylist = true;
					}
				}
				// Modes are read before the swap so the new list takes the current preference
				// values in place of those it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio461329_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					savePlaylist();
					if (samePlaylist) {
						// audioService is non-null here, since samePlaylist starts false and is
						// set only inside the null check above.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Update the player view immediately, do not wait for service
					// message.
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startTimeBlink();
							}
						}
					}
				}
			} else if ("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						// Flag a match if the service is running this playlist
						// or has not yet been given any playlist.
						samePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio461329_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				collapseRefreshAction();
			} else if ("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * Runs in the background and reads the activity's playlist and services directly; onStop
	 * cancels it. For each URL the cache knows: a downloaded flag without its file is cleared; a
	 * DOWNLOADED state with a file sets the flag, without one resets to NONE; queued items restart
	 * when auto-download is on; playing or streaming marks on rows that are not the service's
	 * current track become STOPPED. The current track then takes the service's playing, streaming
	 * or paused state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the receiver before execute; every read of the playlist and both services goes
		 * through it.
		 */
		Audio461329 activity;

		@Override
		protected final Object doInBackground(Object[] parms) {
			Playlist currentPlaylist = activity.playlist;
			boolean listChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean servicePlaylistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item.
					AudioItem currentAudioItem = servicePlaylistMatches ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked on every row so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < size && (! isCancelled()); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String key = playlistItem.url;
							boolean isCurrent = playlistItem.isSameTrack(currentAudioItem);
							// Does cache manager know of this file?
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloaded) {
									if (! (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloadedFlag(key, false);
										listChanged = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCacheFilePresent(cacheItem
											.fileName)) {
										activity.audioCacheService.setDownloadedFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
									// Restart the queued download.
									if (playlistItem.isDownloadable()) {
										if (! playlistItem.streamType.isLive()) {
											activity.audioCacheService.download(playlistItem.url);
										}
									}
								} else if ((cacheItemState ==
										CacheItem.CacheState.PLAYING ||
										cacheItemState ==
												CacheItem.CacheState.STREAMING)
										&& (! servicePlaylistMatches || ! isCurrent)) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// Mark the current item with the service's playback state.
							if (servicePlaylistMatches && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								} else {
									// Service exists but is not playing or paused.
									continue;
								}
								listChanged = true;
							}
						}
					}
				} else {
					// Just check for download status changes
					int size = activity.playlist.size();
					for (int i = 0; i < size && (! isCancelled()); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String key = playlistItem.url;
							// Does cache manager know of this file?
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem1 = activity.audioCacheService.getItem(key);
								if (cacheItem1.downloaded) {
									if (storageAvailable && activity.isCacheFilePresent(cacheItem1.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloadedFlag(key, false);
								} else {
									if (cacheItem1.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCacheFilePresent(cacheItem1
											.fileName)) {
										activity.audioCacheService.setDownloadedFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.NONE);
									}
								}
								listChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// No cache service to check for updates.
			}
			return listChanged;
		}

		/**
		 * Runs on the main thread; rows are redrawn only when a cache record changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object arg1) {
			Boolean listChanged = (Boolean)arg1;
			if (! isCancelled()) {
				if (listChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							// Refresh the list view.
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showStatusToast(String message) {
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

	/**
	 * If the menu is not built yet, the request is remembered in startProgressWhenReady, which
	 * onCreateOptionsMenu honours and onSaveInstanceState keeps across recreation.
	 */
	private void expandRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Set flag used by onCreateOptionsMenu()
			startProgressWhenReady = true;
		}
	}

	/**
	 * The remembered request is cleared even when there is no menu item to collapse.
	 */
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the UI to match the service's most recent state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitleText(title);
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String currentTxt = TimeFormatter.format(seekPosition);
						setCurrentTimeText(currentTxt);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Set the total time.
					int duration = audioService.getDuration();
					if (duration != -1) {
						String totalTxt = TimeFormatter.format(duration);
						setTotalTimeText(totalTxt);
					} else {
						setTotalTimeText("0:00");
					}
					// Start the progress bar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Listen for changes so we can set a new position.
				seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public final void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Only user drags seek; setProgress calls from the progress loop
								// and the receivers also reach this listener and are ignored here.
								if (!fromUser)
									return;
								if (audioService == null)
									return;
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								String currentTxt = TimeFormatter.format(progress);
								setCurrentTimeText(currentTxt);
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The outcome arrives later through PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
	 */
	private void loadPlaylistAsync(long maxAgeMillis) {
		Intent plManagerIntent = new Intent("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.action.LOAD", null,
				this, Audio461329_PlaylistManager.class);
		// PlaylistManager will attempt to read this playlist file from
		// storage.
		plManagerIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461329_playlist.json");
		// Maximum age of playlist file in milliseconds.
		plManagerIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(plManagerIntent);
	}

	/**
	 * Called from onStop and after a load; the PLAYLIST_SAVED answer changes nothing on this
	 * screen.
	 */
	private void savePlaylist() {
		Intent plManagerIntent = new Intent("com.mivorio.dev704580.app868486.Audio461329.PlaylistManager.action.SAVE", null,
				this, Audio461329_PlaylistManager.class);
		// PlaylistManager will save to a file with this name.
		plManagerIntent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461329_playlist.json");
		// Set the playlist in the playlist manager so it can be saved.
		Audio461329_PlaylistManager.setCurrentPlaylist(playlist);
		startService(plManagerIntent);
	}

	/**
	 * Shows pause only while this playlist is playing; a service playing another playlist still
	 * leaves play visible here.
	 */
	private void setPlayPauseVisible(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		// Update visibility of play and pause buttons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the muted accent tint; SHUFFLE keeps the drawable
	 * and switches to the full theme tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
            }
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS uses the plain drawable, and its
	 * second setColorFilter replaces the first, leaving the theme tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * statusText is updated even when the view is missing, because refreshPlaybackUi and the
	 * receivers compare against it and it is saved in the instance state.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * seekBar may have been set to null by onStop, so it is looked up again before resetting.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Null or empty names count as absent, as does a disconnected cache service; otherwise the
	 * file is looked for inside the cache directory. Called from CacheSyncTask's background
	 * thread.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	// Hands a newly loaded playlist to the service, keeping the service's
	// current track selected when the service plays the same playlist.
	private void mergePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, the new list is handed over as it is. If the service
		// plays some other playlist, the method returns without touching the service. Otherwise
		// the new list takes the service's playback state, and when the service's list differs
		// from the shown one, its current track is located in the new list and made current there.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// The comparison is with the field playlist, which callers have just set to
				// newPlaylist, so the index lookup runs only when the service's list differs from
				// it.
				if (! servicePlaylist.isIdenticalTo(playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the new playlist's item at the service's stored index is not the item it
					// is playing, the item is looked up in the new playlist: first by item, then by
					// URI. Example: the service is on index 3, but its item now sits at 5 in the
					// new list, so indexOf yields 5. If neither lookup finds it, the index becomes -1.
					if (index == -1 || ! AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 fails isValidIndex, so the new list keeps its own current
					// index when the track is not found.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
}
