/*
 * Drives a screen that lists audio tracks and controls their playback, their download and their
 * use as phone sounds. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio461327_PlaylistManager, whose
 * results come back as local broadcasts. Playback runs in AudioService and downloads in
 * AudioCacheService: onStart binds both and registers the receivers, onStop unbinds and
 * unregisters them, and the connection callback reconciles the playlists before any pending
 * autoplay starts. Service broadcasts update the seek bar, times, title and play/pause buttons,
 * but only while the service is playing this screen's playlist.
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
 * Receives row clicks and context-menu creation from PlaylistAdapter through the two listener
 * interfaces, which refreshPlaylistView wires up by passing this activity to the adapter; the
 * player buttons reach onClick through the listeners set in onCreate.
 */
public class Audio461327 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean flag = true;
	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it about the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshButton runs before the options menu has created refreshItem;
	 * onCreateOptionsMenu then expands the refresh action late. Kept across recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it from
	 * playlistExpandable, since only a manager-built playlist can be expanded again.
	 */
	private boolean needRefreshAction;
	/**
	 * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist, so afterwards index and mode changes land in one
	 * shared object.
	 */
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable accepts the track type and file arrays; such a playlist goes
	 * through the playlist manager service (load, expand, save) instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True while the track info dialog (id 2) is open; its OK and cancel listeners clear it. It is
	 * saved, and when restored as true onCreate reloads the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are the sections of dialog 2; onPrepareDialog shows each one only when
	 * it is non-empty, and all of them are saved in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while the progress dialog (id 3) shows; non-null means
	 * a fetch has not finished, which onCreate treats as gettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
	 * cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Compared against a live stream's URL by isNewTrackHtml; a match skips the stream metadata
	 * fetch. Kept across recreation.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, read in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog; reset to 0 whenever new track info is filled in.
	 */
	int trackInfoScrollY;

	/**
	 * Both service fields come from the binders in audioConnection and cacheConnection and stay
	 * null until the connection completes, so every use here checks them first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private MetadataLoader cacheObserver;
	/**
	 * Together with serviceBinding, keeps onStart and playTrack from binding the audio service a
	 * second time while a bind is outstanding.
	 */
	private boolean serviceBound;
	/**
	 * Set when the activity hands out a non-configuration instance and cleared again in each
	 * onPause.
	 */
	private boolean retainingInstance;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast;
	/**
	 * Last text given to setTrackTitle. Kept even while no title view exists, saved across
	 * recreation, and compared with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;
	/**
	 * Feature switches fixed in the constructor; they decide which entries onCreateItemContextMenu
	 * adds and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Control tints set in applyThemeColor: primary for the main buttons and texts, secondary (the
	 * theme's muted form of primary) for the shuffle and repeat indicators while those modes are
	 * off.
	 */
	private int primaryColor;
	private int secondaryColor;
	private int swatchColor;
	private boolean blinkState;
	private BlinkTimer blinker;
	private final Handler handler = new Handler();

	/**
	 * A ringtone, notification or alarm request (types 1, 2, 3) and its row, held across the
	 * asynchronous write-settings and storage permission steps; -1 in both means nothing is
	 * pending.
	 */
	private int pendingPermissionType;
	private int pendingTrackIndex;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * -1 means not yet resolved; onCreate looks the accent color up once, and the share fallback
	 * text passes it to AppUtils.getAppName.
	 */
	private int accentColor = -1;

	/**
	 * Sets defaults before onCreate runs; playerType is replaced from PodcastPreferences on each
	 * onStart.
	 */
	public Audio461327() {
		accentColor = -1;
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		primaryColor = -536870913;
		secondaryColor = -536870913;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareMenuEnabled = true;
		blinkState = false;

		// Toggles the current time label while playback is paused
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// A tick before the time label has been found does nothing. The flag is flipped
				// after it is used, so starting from false the first tick hides the label, the
				// second shows it, and so on.
				if (currentTimeView != null) {
					if (blinkState) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkState = !blinkState;
				}
			}
		});
	}

	/**
	 * Delegates to the shared checker, passing this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461327_activity_title);
	}

	/**
	 * Supplies the audio_main layout when the base class asks for the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, restores the saved state, then either asks the manager for
	 * the playlist, builds it directly, or waits for a manager operation already running; the
	 * services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because onStart registers all four receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio461327_activity_title);
		// The player controls live in a ViewStub and must be inflated before the button lookups
		// below can find them; if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the ID given in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Button fields are looked up only while still null, and each listener is set only when
		// its view exists in the layout.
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

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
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

		// The list view is not null-checked: the layout must contain R.id.recycler, because
		// playTrack, refreshPlayerUi and the receivers use it directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		// Becomes true when the saved state shows a metadata fetch had not finished; the playlist
		// request below then uses a zero max age.
		boolean gettingTrackInfo = false;
		// The keys read here are the ones onSaveInstanceState writes; a missing boolean reads as
		// false and a missing string as null.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio461327_PlaylistManager.getCurrentPlaylist();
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

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not repeat
		// the autoplay. AutoPlayTrack defaults to -1, meaning none.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playPending = false;
		// With the manager idle, an expandable playlist is requested from it (the reply arrives in
		// PlaylistManagerReceiver) and any other playlist is built right here.
		if (!Audio461327_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio461327_track_types,
					R.array.Audio461327_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds (24 × 60 × 60 × 1000), sent as the manager's
				// MAX_AGE_MILLISECS; it drops to zero while track info is shown or pending.
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			} else {
				// Builds the playlist synchronously from the four resource arrays, with the saved
				// shuffle and repeat modes and this class name as playlist id, then shows it at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audio461327/playlist_27";
				expander = expander.fromResources(this, R.array.Audio461327_track_files,
						R.array.Audio461327_track_titles, R.array.Audio461327_track_descriptions,
						R.array.Audio461327_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy: a fresh start still works out whether the refresh
			// action applies, while a recreated activity keeps the restored flags; the playlist
			// itself arrives later by broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio461327_track_types,
						R.array.Audio461327_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh progress, deferred through
			// startProgressPending when the menu does not exist yet.
			if (Audio461327_PlaylistManager.isExpanding(this)) {
				this.showRefreshButton();
			}
		}

		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing -1 makes applyThemeColor derive the colors from the toolbar theme.
		this.applyThemeColor(-1);
	}

	/**
	 * Sets primaryColor from themeColor, or with -1 from the toolbar theme's control color,
	 * derives secondaryColor as the theme's muted form of it, and tints every control. With -1 and
	 * no toolbar theme primaryColor keeps its previous value, and with no theme secondaryColor
	 * equals primaryColor.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeRes));
			}
		} else {
			primaryColor = themeColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
		}

		// Each control is looked up anew and skipped when absent, so the method can run whether or
		// not the controls are inflated.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat get the secondary tint here; updateShuffleIcon and updateRepeatIcon
		// switch them to primary when their mode is on.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Colors the controls' background with the toolbar swatch when one is given (-1 means none)
	 * and re-tints the controls with the title color; a title color of -1 falls back to the theme
	 * inside applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColor(titleColor);
	}

	/**
	 * Builds the analytics event key from the lower-cased activity type, giving "audio_event".
	 */
	private static String getEventKey() {
		String activityName = "Audio";
		String keyName = activityName.toLowerCase();
		String eventKey = keyName + "_event";
		return eventKey;
	}

	/**
	 * Binds both services and registers the four local receivers, each step guarded so a repeated
	 * start does not do it twice; onStop unbinds and unregisters them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so a second onStart, or a playTrack call before
		// onServiceConnected, does not bind again.
		if ((!this.serviceBound) && (!this.serviceBinding)) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, keeping registrations one to one.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Create AudioServiceReceiver for AudioService
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		// Create SetRingtoneReceiver for SetRingtoneService
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Create PlaylistManagerReceiver for Audio461327_PlaylistManager
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Before the service connects audioService is null and this shows the idle state;
		// onServiceConnected calls it again once the service is there.
		refreshPlayerUi();
	}

	/**
	 * Only a manager-built playlist is refreshed on restart: an EXPANDED status triggers a new
	 * expansion, SAVED reloads with a one-day max age, and any other status leaves things as they
	 * are.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus playlistStatus = Audio461327_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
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
	 * Saves the list scroll position and track state each time the screen goes to the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Loads the ad into the same layout onCreate used when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Reverses onStart: saves a manager-built playlist, cancels the cache sync, unbinds both
	 * services, unregisters every receiver and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio461327_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled; its loop checks isCancelled per item and
		// onPostExecute skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still outstanding, and both flags are cleared so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// cacheBound is cleared so the next onStart binds the cache service again.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so refreshPlayerUi and setTrackTitle look them up again
		// after the next start; hiding the refresh progress also clears startProgressPending.
		titleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * Cancels any metadata fetch, stops the blink timer and drops the service reference before the
	 * base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is stored only while the info dialog
	 * is showing and its view exists; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only an unfinished fetch stores its item, so a restored non-null trackInfoItem means the
		// fetch had not completed.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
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
	 * Asks the playlist manager to expand the track arrays into a full playlist and save it to
	 * Audio461327_playlist.json, then shows refresh progress until PLAYLIST_EXPANDED or an ERROR
	 * broadcast with ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio461327_PlaylistManager.class);
		// Before the request, the manager's current playlist is set to one built without the track
		// arrays, carrying only the file name, the modes and this class name as id.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.fileName = "Audio461327/playlist_27";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.playlistId = this.getClass().getName();
		Audio461327_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio461327_track_files);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio461327_track_titles);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio461327_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio461327_track_types);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461327_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshButton();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its playlist
	 * later, restores the scroll position, and starts any pending autoplay once both playlist and
	 * service exist.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		PlaylistAdapter adapter;
		if (this.recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio461327);
			this.recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if (this.playlist != null) {
			// Without a service nothing starts here; autoPlayIndex and playPending stay set and
			// onServiceConnected handles them.
			if (this.audioService != null) {
				boolean needsTrackChange;
				if (this.autoPlayIndex >= 0) {
					needsTrackChange = !playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||: play when the service is stopped, or when it is
					// paused on a different playlist. Example: paused on this same playlist,
					// nothing starts, yet autoPlayIndex is still cleared below.
					if (audioService.isStopped() || audioService.isPaused() && needsTrackChange) {
						playTrack(this.autoPlayIndex);
					}

					this.autoPlayIndex = -1;
				} else {
					// With no autoplay index, only a pending play request starts track 0.
					if (!this.playPending) {
						return;
					}

					needsTrackChange = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && needsTrackChange) {
						playTrack(0);
					}
				}

				this.playPending = false;
			}
		}
	}

	/**
	 * Plays the tapped row; a negative index from the adapter is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		getEventKey();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Selects index in the playlist and, when the adapter has an item there and the service is
	 * connected, hands the playlist to the service and sends it the play action with TRACK_INDEX;
	 * without a service nothing is sent.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// recyclerView must already be set by onCreate, since it is not null-checked here.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);

		if ((item != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			audioService.setStartPending(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// If the service is not bound, the play intent itself is used to bind, and the UI
			// refresh waits for onServiceConnected.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlayerUi();
			}

		}
	}

	/**
	 * Holds the repeat and shuffle modes under REPEAT_MODE and PLAYLIST_MODE; the list position
	 * lives separately, in getPreferences.
	 */
	private SharedPreferences getAppPrefs() {
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and persists the enum
	 * name synchronously with commit. A non-empty text is shown as a toast: the indicator button
	 * passes one, the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			this.showToast(text);
		}

	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, shuffling when it
	 * is turned on, then updates the icon, persists the enum name and toasts a non-empty text.
	 * Switching to SEQUENTIAL only sets the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}

		// A service holding the same list object was already shuffled above, and isIdenticalTo
		// keeps it from being shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = true;
				if (this.playlist != null) {
					needsShuffle = !playlist.isIdenticalTo(this.playlist);
				}

				if (needsShuffle) {
					playlist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((text != null) && (text.length() > 0)) {
			this.showToast(text);
		}

	}

	/**
	 * Prefers the persisted mode. getSavedRepeatMode turns a missing key into OFF, so the
	 * playlist, service and OFF fallbacks below are reached only when getAppPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
		if (savedRepeatMode == null) {
			if (this.playlist != null) {
				savedRepeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return savedRepeatMode;
	}

	/**
	 * Same order as getRepeatMode: persisted value, then playlist, then service, then SEQUENTIAL;
	 * a missing key already yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = this.getSavedShuffleMode();
		if (savedShuffleMode == null) {
			if (this.playlist != null) {
				savedShuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			} else {
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return savedShuffleMode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for a stored string that is not a constant
	 * name; setRepeatMode stores name(), which matches.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(repeatMode);
		}

		return savedMode;
	}

	/**
	 * Reads PLAYLIST_MODE, which setShuffleMode writes in the same name() form.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = this.getAppPrefs();
		if (prefs != null) {
			String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}

		return savedMode;
	}

	/**
	 * Scrolls to the index saveListPosition stored in this activity's own preferences, or to the
	 * top (0) when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index, in
	 * the activity's own preferences.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, as with an empty list; 0
			// is stored instead so restoreListPosition gets a valid index.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						int currentTrack = this.playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Inflates the menu, keeps or removes the share and refresh items according to the flags, and
	 * remembers refreshItem so showRefreshButton and hideRefreshButton can act on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		MenuItem shareMenuItem;
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed (startProgressPending) is shown now that
			// refreshItem is known.
			if (startProgressPending) {
				this.showRefreshButton();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the current modes each time the menu opens; a repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		MenuItem childItem;
		if (menuItem != null) {
			SubMenu shuffleSubMenu = menuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int r;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					r = R.id.shuffle_mode_off;
				} else {
					r = R.id.shuffle_mode_on;
				}

				childItem = shuffleSubMenu.findItem(r);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatSubMenu = menuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int r = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						r = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						r = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				childItem = repeatSubMenu.findItem(r);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the menu actions; anything not marked handled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so restoreListPosition can return
				// to it when the expanded playlist is shown.
				saveListPosition();
				this.expandPlaylist();
				getEventKey();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat choices need a playlist; without one they count as unhandled.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share text comes from the service's loaded track (now-playing text plus a
				// shareable URL), else the playlist's current item, else the app name. Example:
				// title "Song" and shareable URL u give the listening_to text for "Song", a space,
				// then u.
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						String playingText = getString(R.string.listening_to, title);
						shareText = playingText;
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlShareable()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				// Stop is sent as an intent to the service, and only while it is connected.
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}

				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	/**
	 * True only when the service is connected and its playlist is this screen's playlist per
	 * isSamePlaylist; service broadcasts, the seek bar and the previous/next buttons act on the
	 * service only in that case.
	 */
	private boolean isPlayingPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for a valid row. Each entry uses its action code as group id and
	 * the row position as item id, so onContextItemSelected can recover both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;
		if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
			audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item; without one the header
				// falls back to a generic title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as reported by hasTelephony.
			if ((this.ringtoneEnabled) && (this.hasTelephony())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// A remote file gets the cache entries onContextItemSelected handles, by its state.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
				// Without a cache service the state counts as NONE, which leads to the two
				// download entries. Example: a queued file not yet cached shows only cancel, a
				// cached one only delete.
				CacheItem.CacheState state = cacheService != null ? cacheService.getItem(audioItem.url).state : CacheItem.CacheState.NONE;
				if (cacheService != null && cacheService.isCached(audioItem.url)) {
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

	/**
	 * Dispatches on the entry's group id and uses its item id as row position; an item id of -1
	 * and unknown groups go to the base class, and every listed group returns true even when its
	 * preconditions fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		AudioItem audioItem;
		boolean cancel = false;

		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Group 18 resets a track's saved progress; for the service's current track it
				// also seeks to 0. Rows are redrawn whenever anything was reset.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.startIndex = 0;
							this.audioService.setStartPending(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUrl(position), 0);
							}

							cancel = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUrl(position), 0);
							cancel = true;
						}

						if (cancel) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the downloaded file through the bound cache service or, when unbound, by
				// a DELETE intent to it.
				case 19:
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							Intent intent;
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.url);
							} else {
								intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
								this.startService(intent);
							}
						}
					}
					break;
				// Stop and pause (17, 16) act only on the row the service is currently playing
				// from this playlist.
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Both groups play the row like a tap.
				case 15:
					playTrack(position);
					getEventKey();
					this.getActivityTitleForAnalytics();
					break;
				case 14:
					playTrack(position);
					getEventKey();
					this.getActivityTitleForAnalytics();
					break;
				// Cancelling a queued or running download goes through deleteCachedFile on the
				// bound service; with no service nothing happens.
				case 13:
					if (this.playlist != null && this.cacheService != null) {
						audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							this.cacheService.deleteCachedFile(audioItem.url);
						}
					}
					break;
				// Download only: AUTOPLAY false, through the bound service or a DOWNLOAD intent.
				case 12:
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				// Download and play: a PendingIntent for AudioService's PLAY action carries the
				// track index, playlist id, manager prefix, title and a nested PendingIntent that
				// loads Audio461327_playlist.json; the download is queued with it, through the
				// bound service or a DOWNLOAD intent with AUTOPLAY true.
				case 11:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
							// Each PendingIntent takes its own RequestCodes.next() value, so the
							// play and load intents stay distinct.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String name = selectedItem.title;
							Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
									Audio461327_PlaylistManager.getPrefix());
							if (name != null && !name.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE",
										name);
							}

							Intent playlistLoadIntent = Audio461327_PlaylistManager.createLoadIntent(this, "Audio461327_playlist.json");
							playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
							PendingIntent pendingResult = PendingIntent.getService(this, requestCode, playIntent, 0);
							// A null PendingIntent means no download is queued, only an error
							// toast.
							if (pendingResult != null) {
								if (this.cacheService != null) {
									this.cacheService.enqueueDownload(selectedItem.url, false, true, pendingResult);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", selectedItem.url);
									downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingResult);
									this.startService(downloadIntent);
								}

								getEventKey();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				// Track info: remembers the item and shows the progress dialog; onPrepareDialog
				// for id 3 starts the fetch.
				case 6:
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							this.trackInfoItem = audioItem;
							this.showDialog(3);
						}
					}
					break;
				// Share builds the row's text with buildShareText and sends it as plain text; a
				// missing playlist or item only toasts.
				case 4:
					if (this.shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String shareText = buildShareText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppUtils.getAppName(this, accentColor));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				// Alarm, notification and ringtone (3, 2, 1) first need the write-settings grant,
				// then storage permission; the type code travels through both steps.
				case 3:
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.ensureStoragePermission(3, position);
						} else {
							this.requestWriteSettings(3, position);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.ensureStoragePermission(2, position);
						} else {
							this.requestWriteSettings(2, position);
						}
					}
					break;
				case 1:
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.ensureStoragePermission(1, position);
						} else {
							this.requestWriteSettings(1, position);
						}
					}
					break;
			}

			return true;
		}
	}

	/**
	 * Stores the request first, since the dialog and permission callbacks read it later. With
	 * storage permission granted it sets the sound at once and clears the request; otherwise it
	 * asks, showing an explanation dialog first when the platform says one is due.
	 */
	private void ensureStoragePermission(int permissionType, int trackItem) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = trackItem;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			switch (permissionType) {
				case 1:
					this.setAsSound(trackItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsSound(trackItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsSound(trackItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			this.pendingPermissionType = -1;
			this.pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								// Every other button clears the pending request.
								case DialogInterface.BUTTON_POSITIVE:
									// The type (1 to 3) is the request code, so
									// onRequestPermissionsResult can tell which sound to set.
									ActivityCompat.requestPermissions(Audio461327.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											Audio461327.this.pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio461327.this.pendingPermissionType = -1;
									Audio461327.this.pendingTrackIndex = -1;
									break;
							}

						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio461327.this.pendingPermissionType = -1;
							Audio461327.this.pendingTrackIndex = -1;
						}
					});
		} else {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					permissionType);
		}

	}

	/**
	 * One listener handles both buttons and tells them apart by its which argument; closing the
	 * dialog any other way goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the sound types from ensureStoragePermission; an empty or denied
	 * result sets nothing, and the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, then on OK opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult continues from; any other answer clears the request.
	 */
	private void requestWriteSettings(int type, int trackItemPosition) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackItemPosition;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
						Audio461327.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio461327.this.pendingPermissionType = -1;
						Audio461327.this.pendingTrackIndex = -1;
						break;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio461327.this.pendingPermissionType = -1;
				Audio461327.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android M there is no runtime grant, so the answer is true; from M on it is
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}

			return result;
		} else {
			return true;
		}
	}

	/**
	 * Fills the dialog fields for a live stream and shows dialog 2. Clearing infoTask and
	 * trackInfoItem marks the fetch finished, and the work is posted to handler, created with the
	 * activity, so the dialogs change on that thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata streamInfo) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public final void run() {
					removeDialog(3);
					String lineSeparator2;
					StringBuilder builder;
					// The empty value is compared by reference. With metadata the song title
					// follows the item title after a blank line, e.g. "Radio" and "Song" give
					// "Radio", two separators, "Song".
					if ((streamInfo != null) && (streamInfo != ShoutcastMetadata.empty())) {
						lineSeparator2 = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator2 + lineSeparator2 + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						builder = new StringBuilder();
						// A non-zero status reads as online; the listener counts and bitrate
						// follow, one per line.
						builder.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(lineSeparator2);
						builder.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
						builder.append(lineSeparator2);
						builder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
						builder.append(lineSeparator2);
						builder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
						builder.append(lineSeparator2);
						builder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Streams have no artist, album or year, so those sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.url);
				}
			});
		}

	}

	/**
	 * True for a non-null URL other than lastBadHtml; while lastBadHtml is null every non-null URL
	 * counts as new.
	 */
	private boolean isNewTrackHtml(String html) {
		return (html != null && !html.equals(this.lastBadHtml));
	}

	/**
	 * Creates the managed dialogs: 2 shows track info, 3 is an indeterminate progress dialog shown
	 * while metadata loads.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept for onPrepareDialog, which fills it, and for
				// onSaveInstanceState, which reads its scroll offset.
				this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				// Both ways of closing clear showingTrackInfo, so a later save does not record the
				// dialog as open.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio461327.this.showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio461327.this.showingTrackInfo = false;
					}
				};
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next showDialog(3)
				// builds it again and onPrepareDialog starts a fresh fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio461327.this.infoTask != null) {
							Audio461327.this.infoTask.cancel(true);
							Audio461327.this.infoTask = null;
							Audio461327.this.trackInfoItem = null;
							Audio461327.this.removeDialog(3);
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

	/**
	 * For dialog 2, copies the stored strings into the view; for dialog 3, starts the metadata
	 * fetch for trackInfoItem, so a fetch begins each time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Every section below follows one rule: its heading, divider line and text are visible
			// only when its string is non-empty, otherwise all three are GONE.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						String defaultTitle = getString(R.string.track_has_no_title);
						titleText.setText(defaultTitle);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollviews = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollviews != null) {
							// Restore the scroll position once the layout is done
							scrollviews.post(new Runnable() {
								@Override
								public final void run() {
									scrollviews.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams use ShoutcastMetadataTask, unless their URL equals lastBadHtml, in
				// which case the item's own info is shown without a fetch.
				if (item.streamType.isLive()) {
					if (isNewTrackHtml(item.url)) {
						MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastMetadata streamInfo) {
								Audio461327.this.showTrackInfo(item, streamInfo);
							}
						};
						ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(callback);
						this.infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.url});
					} else {
						this.showTrackInfo(item, ShoutcastMetadata.empty());
					}
					return;
				}

				// For files, metadata fills title, artist, album and year; an empty title falls
				// back to the item's title, and null metadata leaves only that title.
				MetadataTask.Listener metadataCallback = new MetadataTask.Listener() {
					@Override
					public void onMetadataLoaded(final ShoutcastMetadata metadata) {
						infoTask = null;
						trackInfoItem = null;
						handler.post(new Runnable() {
							@SuppressWarnings("deprecation")
							@Override
							public final void run() {
								removeDialog(3);
								if (metadata != null) {
									String title = metadata.getTitle();
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = metadata.getArtist();
									trackInfoAlbum = metadata.getAlbum();
									trackInfoYear = metadata.getYear();
								} else {
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}

								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};
				// Assets are opened inside the playlist's folder when one is set: folder "music"
				// and URL "a.mp3" open "music/a.mp3"; with no folder the URL is used as is.
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
					this.infoTask = assetTask;
					try {
						String uri = item.url;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						// An asset that cannot be opened still gets its basic info shown, through
						// showTrackInfo with empty stream data.
						e.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio461327.this.showTrackInfo(item, ShoutcastMetadata.empty());
								}
							});
						}
					}
					return;
				}

				// Any other item is fetched from its URL by RemoteMetadataTask.
				RemoteMetadataTask task = new RemoteMetadataTask(metadataCallback);
				this.infoTask = task;
				task.execute(new String[]{item.url});
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@SuppressWarnings("deprecation")
					@Override
					public final void run() {
						Audio461327.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Request 50 returns from the write-settings screen: if the grant now exists the pending
	 * request moves on to the storage permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
					this.ensureStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports false only when a TelephonyManager exists and gives PHONE_TYPE_NONE; a missing
	 * manager counts as telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
		boolean result;
		if (manager != null) {
			int r = manager.getPhoneType();
			if (r != TelephonyManager.PHONE_TYPE_NONE) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Checks in order mounted external storage, a playlist, an item at index, a non-live stream,
	 * and a phone radio for ringtones, toasting on each failure. On success SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(index)) {
					audioItem = this.playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.streamType.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!this.hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value, 3 included,
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
		}

		return name;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only media does not.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Formats an item as "title (artist, album, year)" using the parts present, adds the URL when
	 * shareable, falls back to the bare URL without a title, and wraps the result in listening_to.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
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
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}

					title = text + ")";
				}

				if (item.isUrlShareable()) {
					shareText = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					shareText = title;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					shareText = item.url;
				}
			}
		}

		// The wrapping happens even for a null item, with an empty string as argument.
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
	 * next move only the local selection unless the service is playing this playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;

			if (id == R.id.play) {
				if (this.audioService != null) {
					// The service takes this screen's playlist and starts at its current index, or
					// at 0 with no playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int index = 0;
					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if ((this.audioService != null)) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if ((this.audioService != null)) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				if (!isPlayingPlaylist()) {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.next) {
				if (!isPlayingPlaylist()) {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// each new mode.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
	 * Expands the refresh item's action view when the menu exists; otherwise marks the request so
	 * onCreateOptionsMenu expands it later.
	 */
	private void showRefreshButton() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressPending = false;
		} else {
			this.startProgressPending = true;
		}

	}

	/**
	 * Collapses the action view if present and always clears the deferred request.
	 */
	private void hideRefreshButton() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.startProgressPending = false;
	}

	/**
	 * Redraws the player controls from the service. While it plays this playlist the seek bar is
	 * enabled and filled from position and duration; otherwise everything resets to the idle state
	 * with the no_track title.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService != null) && (this.isPlayingPlaylist())) {
				this.seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// status is known, or the placeholder is showing, so a title set by a
					// broadcast is kept.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					// -1 means the service has no position yet; the bar and label show zero.
					if (position != -1) {
						this.seekBar.setProgress(position);
						String t = TimeFormatter.format(position);
						this.setCurrentTime(t);
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}

					// progressUpdater reschedules itself each second for as long as the service
					// keeps playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service still plays this
						// playlist; the time label follows the thumb in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				boolean playing = this.audioService.isPlaying();
				this.setPlayButtonVisible(playing);
				return;
			}

			// Idle state: the service is missing or plays another playlist.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.setPlayButtonVisible(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(getString(R.string.no_track));

			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Asks the manager to load Audio461327_playlist.json with the given max age; the answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long timeInterval) {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.action.LOAD", null,
				this, Audio461327_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461327_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", timeInterval);
		this.startService(intent);
	}

	/**
	 * The playlist is handed to the manager's static slot before the SAVE request starts, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.action.SAVE", null,
				this, Audio461327_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461327_playlist.json");
		Audio461327_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Shows pause instead of play only when playing is true and the service is playing this
	 * playlist. Example: playback of another screen's playlist still shows play here.
	 */
	private void setPlayButtonVisible(boolean playing) {
		boolean shouldHidePlayButton = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if ((shouldHidePlayButton)) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if ((shouldHidePlayButton)) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * SHUFFLE tints the indicator with the primary color; any other mode restores the shuffle
	 * drawable with the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the primary
	 * tint, OFF and any other mode with the secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * One Toast is created lazily and reused for each message, its text replaced before every
	 * show.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}

	}

	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the placeholder
	 * checks stay current.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}

	}

	/**
	 * Makes the label visible again after stopping, since the timer may have left it hidden; does
	 * nothing until the label has been found.
	 */
	private void stopBlinking() {
		if ((this.blinker != null) && (this.currentTimeView != null)) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * True when a file of that name exists in the cache service's directory; a missing service or
	 * an empty name gives false.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Zeros the bar and the current time label, looking the bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	// Hands the given playlist to the service, keeping the service's current track if it is in it
	private void syncServicePlaylist(Playlist playlist) {
		// Nothing happens without a service or a playlist; a service with no playlist simply
		// receives this one.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// When the service's list is the very object this screen held, no index work is
				// needed. Otherwise a different playlist leaves the service untouched, and the
				// same playlist in a new instance gets the service's current track located in it.
				if (!servicePlaylist.isIdenticalTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The service's own index is trusted only while the new list's item there is
					// the item the service reports as current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(playlist.getItem(index), this.audioService.getCurrentItem())) {
						// The track is searched by item, then by URL. Example: index 4 of the new
						// list holds another track, the current one sits at 5, indexOf returns 5;
						// a result of -1 leaves the index as it was.
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The playback state is copied over so the new list reports what the service is
				// doing.
				playlist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Analytics type, the same word getEventKey lower-cases.
	 */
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
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
	 * refreshPlaylistView and onServiceConnected first has both playlist and service plays it and
	 * resets it.
	 */
	private int autoPlayIndex = -1;
	/**
	 * When true, track 0 starts once playlist and service are both available; onCreate clears it.
	 */
	private boolean playPending;
	private PlayerType playerType;
	/**
	 * Connection to AudioService: on connect it stores the service, redraws the controls, and
	 * reconciles the playlists before any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			Audio461327.this.refreshPlayerUi();
			// A paused service brings back the blinking time label.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist onServicePlaylist = audioService.getPlaylist();
					// If the service already holds this same playlist with items, the screen
					// adopts the service's instance so later changes affect one shared object; an
					// empty or missing service playlist is replaced by this screen's.
					if (onServicePlaylist != null && onServicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(onServicePlaylist)) {
							playlist = onServicePlaylist;
							audioService.startIndex = 0;
							audioService.setStartPending(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(onServicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setStartPending(false);
					}

					// Autoplay needs both service and playlist, which is why it is handled here as
					// well as in refreshPlaylistView.
					if (autoPlayIndex >= 0) {
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						playPending = false;
					} else if (playPending) {
						playTrack(0);
						playPending = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName service) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};
	private boolean serviceBinding;
	/**
	 * On connect, selects audio_cache.dat and passes this activity's Audio461327_cache.dat to
	 * mergeAndDeleteCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName service, IBinder binder) {
			Audio461327.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio461327.this.cacheBound = true;
			Audio461327.this.cacheService.selectCache("audio_cache.dat");
			Audio461327.this.cacheService.mergeAndDeleteCache("Audio461327_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName service) {
			Audio461327.this.cacheBound = false;
			Audio461327.this.cacheObserver = null;
		}
	};
	// Updates the seek bar and current time every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The loop ends by itself once isPlaying is false, and refreshPlayerUi restarts it; an
			// unknown position (-1) labels the time 0:00.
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
						seekBar.postDelayed(Audio461327.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private boolean cacheBound;
	/**
	 * Only one sync runs at a time: the cache receiver starts a new one only when this is null or
	 * finished, and onStop cancels it.
	 */
	private Audio461327.CacheSyncTask cacheTask;

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk
	 * and, with a connected service, with what it is playing. It returns whether any record
	 * changed, and onPostExecute then redraws the rows unless cancelled. activity must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio461327 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// changed unboxes the Boolean that doInBackground returns.
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// isCancelled is checked per item, so the cancel in onStop ends the pass
					// early.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A record marked downloaded loses the flag when storage is
								// unavailable or its file is gone; a DOWNLOADED state without the
								// flag gets the flag when the file exists and is reset to NONE
								// when not.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.cacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setDownloadedFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live items are
								// started; a PLAYING or STREAMING record that is not the service's
								// current track becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
										this.activity.cacheService.download(audioItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other service state leaves
							// it untouched.
							if (isCurrentPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run: a downloaded record with a
					// usable file is skipped, otherwise its flag is cleared, and a DOWNLOADED
					// state gets the flag or NONE.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									this.activity.cacheService.setDownloadedFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setDownloadedFlag(uri, true);
									} else {
										this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}

			return changed;
		}
	}

	/**
	 * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
	 * cache is first checked against the files on disk by a CacheSyncTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only LOADED starts a sync pass, and only when no earlier pass is still running;
			// every action redraws the rows right away.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio461327.this;
				cacheTask.execute();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Updates the controls from AudioService broadcasts, ignoring all of them while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
					intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant name; valueOf throws
					// otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// Playing redraws everything, which also restarts progressUpdater;
						// Preparing shows the new title and zero progress; Paused shows play and
						// blinks the time; Stopped zeros the bar and blanks a real title.
						case Playing:
							refreshPlayerUi();
							setPlayButtonVisible(true);
							stopBlinking();
							break;
						case Preparing:
							if (audioService != null) {
								Audio461327.this.setTrackTitle(audioService.getNowPlayingText());
							}

							setPlayButtonVisible(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Paused:
							setPlayButtonVisible(false);
							startBlinking();
							break;
						case Stopped:
							resetSeekBar();
							setPlayButtonVisible(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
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
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					// An empty text shows the no_track placeholder; a real text is blanked while
					// the service is stopped and a real title is already shown.
					String titleName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
					if (titleName != null && titleName.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							titleName = "";
						}
					} else {
						titleName = getString(R.string.no_track);
					}

					setTrackTitle(titleName);
				} else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
					if ("com.mivorio.dev704580.app868486.broadcast.ERROR"
							.equals(action)) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}

		}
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
	 * Installs playlists the manager has loaded or expanded, and reacts to its failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service exists and holds
				// either no playlist or the one shown. Example: a service on this list gives true;
				// a service on another list, or no service, gives false.
				boolean keepPlayback = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio461327.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio461327.this.getShuffleMode();
				Playlist loadedPlaylist = Audio461327_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The saved modes override the loaded ones, and the service's current track is
					// located in the new list before it is shown.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Audio461327.this.syncServicePlaylist(playlist);
					Audio461327.this.refreshPlaylistView();
					Audio461327.this.updateShuffleIcon(Audio461327.this.getShuffleMode());
					Audio461327.this.updateRepeatIcon(Audio461327.this.getRepeatMode());
					// The loaded list is written back through the manager at once.
					savePlaylist();
					// Only a service that was free or on this playlist is switched to the new
					// instance.
					if (keepPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					Audio461327.this.refreshPlayerUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio461327.this.startBlinking();
					}
				}
			} else {
				// No usable saved list: expand from the resource arrays instead.
				if ("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else {
					// Same install steps as LOADED but without the save, since the expand request
					// already set SAVE_AFTER_EXPANDING; the refresh progress ends here.
					if ("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action)) {
						boolean keepPlayback = !(audioService == null
								|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						Playlist expandedPlaylist = Audio461327_PlaylistManager.getCurrentPlaylist();
						if (expandedPlaylist != null) {
							playlist = expandedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							syncServicePlaylist(playlist);
							refreshPlaylistView();
							updateShuffleIcon(getShuffleMode());
							updateRepeatIcon(getRepeatMode());
							if (keepPlayback) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}

						hideRefreshButton();
					} else {
						if (!"com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
							if ("com.mivorio.dev704580.app868486.Audio461327.PlaylistManager.broadcast.ERROR".equals(action)) {
								// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING
								// ends the refresh progress, and load or save errors are not
								// shown.
								String statusName = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
								if (statusName != null) {
									PlaylistStatus status = PlaylistStatus.valueOf(statusName);
									switch (status) {
										case ERROR_LOADING:
											break;
										case ERROR_SAVING:
											break;
										case ERROR_EXPANDING:
											hideRefreshButton();
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
			}

		}
	}
}
