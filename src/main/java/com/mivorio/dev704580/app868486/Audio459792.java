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

import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into onItemClick and onCreateItemContextMenu with the row index, and this
 * index is the same position used by playlist.getItem and by the TRACK_INDEX extra sent to the
 * audio service.
 */
public class Audio459792 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * The JSON file name that every load, save and expand request passes to the manager, including
	 * the reload intent nested inside the download-and-play PendingIntent.
	 */
	private static final String FILENAME = "Audio459792_playlist.json";
	/**
	 * 86,400,000 ms is 24 hours. onCreate passes this limit to loadPlaylist unless track info is
	 * showing or being fetched, in which case it passes 0, and onRestart passes it when the
	 * manager reports SAVED.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Codes 1 to 3 serve three purposes: they are the context menu group ids, the value kept in
	 * pendingRingtoneType, and the permission request code that onRequestPermissionsResult maps
	 * back to a RingtoneManager type.
	 */
	private static final int SETTINGS_SET_RINGTONE_REQUEST = 1;
	private static final int SETTINGS_SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SETTINGS_SET_ALARM_REQUEST = 3;
	/**
	 * The request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone request when this code returns.
	 */
	private static final int SETTINGS_WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Ids for the managed dialogs that showDialog and removeDialog pass to onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return sharedState.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459792_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils, and the share fallback passes it
	 * when it asks for the app name.
	 */
	int accentColor = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu can
	 * start the progress view later. It is also kept across recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean shareAllowed = true;
	//change the following setting here to show or hide the Share menu item.
	private boolean shareMenuShown = true;
	/**
	 * These three flags gate both the ringtone, notification and alarm entries added to the
	 * context menu and the handling of groups 1 to 3 in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * -1 means no auto-play. It is read from the launch intent only on a fresh start and cleared
	 * by whichever of refreshPlaylistAdapter or onServiceConnected first finds both a playlist and
	 * a service.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * When set and no explicit index is pending, the first track (index 0) is auto-played by the
	 * same two code paths.
	 */
	private boolean pendingAutoPlay;
	/**
	 * The cache-state check started on each LOADED cache broadcast; onStop cancels it so that it
	 * stops touching this activity.
	 */
	private CacheStateTask cacheTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on each tick of titleBlinker, so the current time alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created on the main thread, so the metadata listeners use it to move UI work off the task's
	 * callback thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	/**
	 * Works together with bindingInProgress: onStart binds only when both are false, and onStop
	 * unbinds when either one is true.
	 */
	private boolean audioServiceBound = false;
	/**
	 * The metadata fetch in flight for the track info dialog; it is cancelled when the progress
	 * dialog is cancelled and in onDestroy.
	 */
	MetadataTask infoTask;
	/**
	 * -1 means nothing is pending. These values hold the ringtone type and row across the
	 * permission dialogs and the trip to the system settings screen, and every end of that flow
	 * resets them to -1.
	 */
	private int pendingRingtoneType = -1, pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private MetadataLoader pendingInfoTask;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance during a configuration change and reset
	 * to false in the next onPause.
	 */
	private boolean configChanging;

	/**
	 * Builds the views, restores the saved fields, and then gets a playlist in one of three ways:
	 * it asks the manager to load the saved file when the list is expandable, it builds the list
	 * directly from the resource arrays otherwise, or it only sets flags while the manager is
	 * already busy and lets the PlaylistManagerReceiver deliver the result after onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean busyWithTrackInfo = false;
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio459792_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps its own id from the music_controls
			// layout. onToolbarSwatchReady later looks it up as a LinearLayout by
			// R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The button fields are still null on first creation; they are cached here and reused by
		// updatePlayPauseButtons to toggle which of the two buttons is visible.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		//initialize the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows never change the RecyclerView's own size, which lets it skip a relayout when the
		// adapter is refreshed.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance, because the field starts at -1 and is never reset.
		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		if (savedInstanceState != null) {
			// busyWithTrackInfo starts from the open-dialog flag and is also set when a fetch was
			// in progress, so that either case lowers the playlist age limit below.
			busyWithTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = busyWithTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A non-null item means the GET_TRACK_INFO_DIALOG fetch was cut short by the
			// recreation; restoring the dialog starts it again.
			if (gettingTrackInfo != null) {
				busyWithTrackInfo = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio459792_PlaylistManager.getCurrentPlaylist();
			}
			trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Restores the status line at once, so it does not flash the default text before the
			// service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		// The extras are read only on a fresh start. After a rotation autoPlayTrackIndex stays -1,
		// so the launch track is not started a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		pendingAutoPlay = false;

		// While the manager is already loading, a second request is not sent; its broadcast will
		// bring the list.
		if (!Audio459792_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio459792_track_types,
					R.array.Audio459792_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				//check the age of the saved playlist. If it's still current,
				//just load it. If it's expired, expand it first, which has
				//the side-effect of loading it.
				long maxAge = (!showingTrackInfo && !busyWithTrackInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L;
				// For example, an ordinary launch passes 86,400,000, while a rotation with the
				// track info dialog open passes 0.
				loadPlaylist(maxAge);
			} else {
				//build the playlist directly from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The file name, load mode, modes and id here match those used by expandPlaylist,
				// so both ways of building the list give a playlist with the same id, namely the
				// class name.
				expander.fileName = "Audio459792/playlist_17";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
										R.array.Audio459792_track_files,
										R.array.Audio459792_track_titles,
										R.array.Audio459792_track_descriptions,
										R.array.Audio459792_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start needs to recompute expandability; after recreation the flags were
			// already read from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio459792_track_types,
						R.array.Audio459792_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion gets its progress indicator back, which PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status later hides.
			if (Audio459792_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyColors to take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a real color.
		applyColors(-1);
	}

	/**
	 * A swatch of -1 means none was found, so the controls keep their background and only the text
	 * and icon colors are reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			swatchColor = swatch;
			//Apply the swatch color to the music controls background.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}
		applyColors(color);
	}

	private int swatchColor;
	/**
	 * The starting value for both colors; it stays in use only when the toolbar theme attribute
	 * does not resolve and no color has been passed in.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Works out the active color (the passed color, or the toolbar theme's control color when -1
	 * is passed) and a muted inactive color derived from it. It paints the play, pause, previous,
	 * next, title and time views in the active color and the shuffle and repeat indicators in the
	 * inactive one. updateShuffleIcon and updateRepeatIcon later repaint those two indicators
	 * according to their mode.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int key = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (key != 0) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, key));
			}
		} else {
			activeColor = color;
		}

		// If the theme attribute does not resolve, the inactive color stays equal to the active
		// one, so shuffle and repeat look the same whether on or off.
		inactiveColor = activeColor;
		int key = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (key != 0) {
			inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, key), activeColor);
		}

		ImageView iv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	/**
	 * Returns the lowercase event type name for analytics, e.g. "audio_event".
	 *
	 * @return the event name
	 */
	private static String getEventName() {
		String name = "Audio";
		String eventType = name.toLowerCase() + "_event";
		return eventType;
	}

	/**
	 * Binds the audio service with player type 0, and both starts and binds the cache service. It
	 * then registers each of the four receivers only when its field is null; onStop clears those
	 * fields, so each start registers each receiver once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindingInProgress stops a second bind from being issued while the first one is still
		// waiting for onServiceConnected.
		if (!audioServiceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheBound) {
			// Starting the service as well as binding it keeps it running after onStop unbinds.
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// On the first start audioService is still null, so this shows the disabled seek bar and
		// the no-track title; onServiceConnected calls it again once the service is bound.
		updatePlayback();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist has a saved file and manager status to check; a list built
		// from resources needs nothing on restart.
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio459792_PlaylistManager.readStatus(this);
			// An EXPANDED status starts a new expansion and skips the load request.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				//Reload the playlist, but only if expired.
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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

	private int lastRotation = -1;

	@Override
	public void onPause() {
		super.onPause();
		// Saving here rather than in onStop keeps the scroll row and playback state even when the
		// activity is paused and not stopped.
		saveListState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only while the manager is idle, so this save does not overlap a
		// load or expansion still writing the current playlist slot.
		if (playlistExpandable && !Audio459792_PlaylistManager.isWorking(this))
			savePlaylist();
		// The task keeps a parent reference and posts adapter changes, so it is stopped together
		// with the screen.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindingInProgress counts as bound here, because a bind call that has not connected yet
		// still needs its matching unbind.
		if (audioServiceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingInProgress = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;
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

		// Clearing these cached views makes later code look them up again; a null trackTitleView
		// also lets updatePlayback replace the title with the service's now-playing text.
		trackTitleView = null;
		seekBar = null;
		// Collapses the progress view, and clears startProgressWhenReady so a later menu creation
		// does not start it again.
		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Cancels the metadata fetch so that its listener does not try to show a dialog for a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		// Stops the blink runnable, which would otherwise keep changing timeCurrentView after
		// destruction.
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destruction as a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys under which onSaveInstanceState writes the track info and refresh state that
	 * onCreate reads back.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Non-null only while a track info fetch is pending. It is parcelled into the bundle so that a
	 * rotation resumes the fetch for the same item.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The URL that isNewStatus compares against: a live item whose URL equals this value shows
	 * empty metadata instead of starting a new status fetch. It is volatile because it is read and
	 * written across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment showTrackInfo posts the dialog until the OK button or a cancel clears
	 * it. onSaveInstanceState uses it to decide whether to record the scroll position.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated by onCreateDialog for TRACK_INFO_DIALOG, and later read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The texts shown by the track info dialog; they are kept in fields and in the bundle so the
	 * dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Mirrors whatever setTrackTitle last showed, even if the view was missing at the time, so the
	 * status line can be restored and compared with the no-track text.
	 */
	private String statusText;

	/**
	 * Saves the track info and refresh flags that onCreate restores. The scroll offset is written
	 * only while the dialog is showing, so in all other cases onCreate reads it back as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The ScrollView is looked up inside the inflated dialog view, because it is not part of
		// the activity's content.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Installs a playlist header with the shared file name, modes and id in the manager's static
	 * slot, then sends the four resource array ids so the manager can build the tracks and save
	 * the result. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and
	 * showRefreshItem shows progress until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio459792_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.fileName = "Audio459792/playlist_17";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio459792_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459792_track_files);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459792_track_titles);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459792_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459792_track_types);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", FILENAME);
		// With this extra set, the manager also writes the expanded list to FILENAME, so the next
		// load can use it while it is within the age limit.
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, so the RecyclerView
	 * keeps its adapter. It then scrolls to the saved row and performs any pending auto-play once.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		// Both the activity and the playlist are passed to the adapter, and the activity is passed
		// three times because it is the context and both listeners.
		if (recyclerView.getAdapter() == null) {
			//The RecyclerView adapter hasn't been created yet, so create a new one.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459792));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Runs after every list swap, so a refresh or load returns the user to the row saved by
		// saveListState.
		restoreListPosition();

		//auto-play if the flag is set
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist; a service already playing is not interrupted. The index and flag are
			// cleared either way, so auto-play is tried at most once.
			if (autoPlayTrackIndex >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
					playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Negative indexes, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row as current in the local playlist first, so the adapter can highlight it. A
	 * play intent is sent only when the adapter has an item at that index and the service is
	 * bound; the service receives the playlist and is told to start at the given index.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null) {
			//ensure a playlist exists
			audioService.setPlaylist(playlist);
			// startIndex 0 and a cleared start-pending flag are applied wherever the playlist is
			// handed to the service, so the explicit TRACK_INDEX extra decides which track plays.
			audioService.startIndex = 0;
			audioService.setStartPending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces updatePlayback to look the title view up again and to replace its text with
			// the new track's now-playing text.
			trackTitleView = null;
			// If the connection was lost, binding again lets onServiceConnected refresh the UI;
			// otherwise the UI is refreshed at once.
			if (!audioServiceBound) {
				bindingInProgress = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else
				updatePlayback();
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, and stores it. commit
	 * writes synchronously, so getRepeatMode sees the new value at once. A null or empty toast
	 * text, as sent by the menu, shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, and reshuffles them
	 * only when shuffle is turned on. The service's list is not shuffled again when isIdenticalTo
	 * reports that it matches the local list that was just shuffled.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !svcPlaylist.isIdenticalTo(playlist))
					svcPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * getSavedRepeatMode returns OFF by default whenever preferences exist, so the stored value
	 * wins and the fallback to the playlist, then the service, then OFF applies only when the
	 * preferences object is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Mirrors getRepeatMode: the stored mode wins, and SEQUENTIAL is the default both in
	 * preferences and at the end of the fallback chain.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private RepeatMode getSavedRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not the name of a
		// RepeatMode constant.
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		return mode;
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		// The same rule as for repeat: the stored text must be the name of a ShuffleMode constant,
		// or valueOf throws.
		if (prefs != null)
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		return mode;
	}

	/**
	 * Reads the row saved by saveListState from this activity's own preferences, defaulting to the
	 * top row, 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, the playback state and the current track, and commits
	 * them synchronously during onPause. For example, if no row is fully visible the layout
	 * manager returns NO_POSITION (-1), and 0 is stored instead.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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

		// With shareMenuShown true, the share entry always appears as a toolbar action with its
		// own icon; otherwise it is removed from the menu.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				//show the share item as an action
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. If showRefreshItem ran before
		// the menu existed, startProgressWhenReady replays it on the newly found item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio entries that match the current modes. For example, repeat mode ONE_TRACK
	 * checks repeat_mode_single, and any mode other than ALL_TRACKS or ONE_TRACK falls back to
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//configure the menu according to the current state
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleMode();
				int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				handled = true;
				String listeningTo = "";
				//If the audio service has a track, build a string from the now playing text and the track's link.
				if (audioService != null && audioService.isTrackLoaded()) {
					// Text equal to the no-track placeholder counts as empty, so the user never
					// shares "listening to" the placeholder.
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, text);

					AudioItem track = audioService.getCurrentItem();
					// The URL is appended only when the item says it is shareable, separated by a
					// space when there is already text.
					if (track != null && track.isUrlShareable()) {
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += track.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With no loaded track in the service, the local playlist's current row is
					// shared instead.
					AudioItem track = playlist.getCurrentItem();
					listeningTo = buildShareText(track);
				}
				// If neither source produced text, the share names the app itself.
				if (listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// This entry always shows the no-current-track toast, whatever is playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The visible row is saved before the list is replaced, so restoreListPosition can
			// scroll back to it when PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				//Save the current list position.
				saveListState();
				//expand the playlist
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound, a local playlist exists, and the service's playlist is
	 * reported to be the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry encodes its action as the group id and the row as the item id, which is how
	 * onContextItemSelected reads them back: 6 is track info, 1 to 3 are the sounds, 4 is share,
	 * 11 and 12 download, 13 cancels and 19 deletes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			//check item for the selected index and decide what context options are allowed.
			AudioItem item = playlist.getItem(index);
			// An item that cannot be read still gets a header and the other permitted entries, but
			// not the track info entry.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is also limited to devices that isPhoneDevice accepts, matching
			// the check made again in setAsSound.
			if (ringtoneAllowed && isPhoneDevice())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			// A remote file gets the cache entries onContextItemSelected handles, by its state.
			if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
				// Without a bound cache service the state counts as NONE, so the entries offered
				// are download-and-play and download.
				CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
				// A cached file offers delete; a queued or running download offers cancel;
				// anything else offers the two download entries.
				if (audioCacheService != null && audioCacheService.isCached(item.url)) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Reads the row from the item id and the action from the group id set in
	 * onCreateItemContextMenu. An id of -1 means no row and goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 11:
				//play track now and cache it
				if (playlist != null) {
					// Group 11 acts only on a downloadable, non-live item; any other item falls
					// through with no message.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (!audioItem.streamType.isLive()) {
								//Get an appropriate sequential request code. Must use a unique request code
								//when creating a pending intent; otherwise the extras in the second intent
								//are ignored.
								int key = RequestCodes.next();
								String uri = audioItem.url;
								Playlist p = playlist;
								String title = audioItem.title;
								// The play intent carries enough for the service to play the row
								// later without this screen: the index, player type 0, the
								// playlist id, the manager's action prefix, the title, and a
								// PendingIntent that reloads FILENAME.
								Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
								if (p != null)
									playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", p.id);
								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio459792_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
								// The reload PendingIntent gets its own request code from
								// RequestCodes.next, separate from the play intent's code.
								Intent loadIntent = Audio459792_PlaylistManager.createLoadIntent(this, FILENAME);
								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
													PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, key, playIntent, 0);
								if (playPendingIntent != null) {
									// When bound, the cache service gets the play PendingIntent
									// directly; otherwise the same request goes as a DOWNLOAD
									// intent with autoplay set, which also starts the service.
									if (audioCacheService != null)
										audioCacheService.enqueueDownload(uri, false, true, playPendingIntent);
									else {
										//If the service isn't bound then start the service with action download with autoplay.
										intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", uri);
										intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Group 18 resets progress. When the row is the service's current track, playback
			// seeks to 0 as well as clearing the cached progress; for any other row only the
			// cached progress is set to 0, and the rows are redrawn only if something changed.
			case 18:
				//reset progress. Update the adapter.
				boolean changed = false;
				if (audioService != null && playlist != null) {
					// A row counts as playing only if the service holds this playlist and that row
					// is the playlist's current index.
					boolean isPlayingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlayingSelectedTrack = isPlayingSelectedTrack && playlist.isCurrentIndex(index);
					if (isPlayingSelectedTrack) {
						//reset and refresh progress bar
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(index), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(index), 0);
						changed = true;
					}
				}
				if (changed) {
					//update adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Only stores the item and opens the progress dialog; onPrepareDialog
						// picks the item up and starts the matching metadata task.
						gettingTrackInfo = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 17: {
				//stop playing selected track
				if (audioService != null && playlist != null) {
					// Stop, like pause below, acts only when the selected row is the service's
					// current track, so it cannot stop a different track.
					boolean isPlayingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlayingSelectedTrack = isPlayingSelectedTrack && playlist.isCurrentIndex(index);
					if (isPlayingSelectedTrack) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						//send the stop command to the audio service
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 16: {
				//pause playing selected track
				if (audioService != null && playlist != null) {
					boolean isPlayingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlayingSelectedTrack = isPlayingSelectedTrack && playlist.isCurrentIndex(index);
					if (isPlayingSelectedTrack) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						//send the pause command to the audio service
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					//remove item from queue if possible
					AudioItem audioItem = playlist.getItem(index);
					// Cancelling is passed to the cache service, and an item not in its queue is
					// left to that service.
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.url);
				}
				break;
			}
			case 12: {
				//enqueue for caching
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.streamType.isLive()) {
							// Bound service first; otherwise a DOWNLOAD intent with autoplay false
							// starts the service and queues the file.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.url);
							else {
								//If the service isn't bound then start the service with action download.
								intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case 19: {
				//remove file from storage folder if possible.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deleting also has two routes: a direct call when bound, or a DELETE
						// intent that starts the cache service.
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.url);
						else {
							//If the service isn't bound then start the service with action delete.
							intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			}
			// Write-settings access is checked first. With it, the flow moves on to the storage
			// permission; without it, the user is sent to the system settings screen and
			// onActivityResult continues the flow.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings())
						requestStoragePermission(SETTINGS_SET_RINGTONE_REQUEST, index);
					else
						requestWriteSettings(SETTINGS_SET_RINGTONE_REQUEST, index);
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						requestStoragePermission(SETTINGS_SET_NOTIFICATION_SOUND_REQUEST, index);
					else
						requestWriteSettings(SETTINGS_SET_NOTIFICATION_SOUND_REQUEST, index);
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						requestStoragePermission(SETTINGS_SET_ALARM_REQUEST, index);
					else
						requestWriteSettings(SETTINGS_SET_ALARM_REQUEST, index);
				}
				break;
			case 4:
				if (shareAllowed) {
					String listeningTo = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							listeningTo = buildShareText(audioItem);
							// The app-name fallback applies when buildShareText returns empty
							// text.
							if (listeningTo.length() == 0)
								listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					// intent stays null when the row or the playlist is missing, so only the error
					// toast appears.
					if (intent != null)
						startActivity(intent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the type and row before asking, because the answer arrives later in
	 * onRequestPermissionsResult. The type doubles as the request code, so code 2, for example,
	 * ends up as setAsSound(row, TYPE_NOTIFICATION).
	 */
	private void requestStoragePermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			//Permission has not been granted. Request it from the user.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the request goes out only after the user presses OK;
				// the negative button, any other button and a cancel all clear the pending values.
				showPermissionDialog(getString(R.string.file_save_permission_request),
										 new DialogInterface.OnClickListener() {
											 @Override
											 public void onClick(DialogInterface dialog, int which) {
												 switch (which) {
													 case DialogInterface.BUTTON_NEGATIVE:
														 pendingRingtoneType = -1;
														 pendingTrackIndex = -1;
														 break;
													 case DialogInterface.BUTTON_POSITIVE:
														 ActivityCompat.requestPermissions(Audio459792.this,
																								 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																								 pendingRingtoneType);
														 break;
													 default:
														 pendingRingtoneType = -1;
														 pendingTrackIndex = -1;
														 break;
												 }
											 }
										 },
										 new DialogInterface.OnCancelListener() {
											 @Override
											 public void onCancel(DialogInterface dialog) {
												 pendingRingtoneType = -1;
												 pendingTrackIndex = -1;
											 }
										 });
			} else {
				// No need to show a permission rationale. Request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission was granted.
			switch (type) {
				// With the permission already granted, the sound is set at once and the pending
				// values are cleared right after.
				case SETTINGS_SET_RINGTONE_REQUEST:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SETTINGS_SET_NOTIFICATION_SOUND_REQUEST:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SETTINGS_SET_ALARM_REQUEST:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// An empty grantResults array means the request was cancelled, and a denial likewise
		// leaves the sound unchanged.
		switch (requestCode) {
			case SETTINGS_SET_RINGTONE_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SETTINGS_SET_NOTIFICATION_SOUND_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SETTINGS_SET_ALARM_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending values are cleared after every result, including request codes passed on to
		// the superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks before leaving for the system screen. OK opens the write-settings page for this package
	 * with request code 50; the other paths clear the pending type and row.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		//Ask the user to grant the write settings permission.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
								 new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick(DialogInterface dialog, int which) {
										 switch (which) {
											 case DialogInterface.BUTTON_NEGATIVE:
												 pendingRingtoneType = -1;
												 pendingTrackIndex = -1;
												 break;
											 case DialogInterface.BUTTON_POSITIVE:
												 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												 intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
												 startActivityForResult(intent, SETTINGS_WRITE_SETTINGS_REQUEST);
												 break;
											 default:
												 pendingRingtoneType = -1;
												 pendingTrackIndex = -1;
												 break;
										 }
									 }
								 },
								 new DialogInterface.OnCancelListener() {
									 @Override
									 public void onCancel(DialogInterface dialog) {
										 pendingRingtoneType = -1;
										 pendingTrackIndex = -1;
									 }
								 });
	}

	/**
	 * Before API 23 (M) there is no runtime check for writing settings, so the result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Can be called from a metadata task's callback, so the fetch state is cleared right away and
	 * all dialog work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem gettingTrackInfo, final ShoutcastMetadata info) {
		infoTask = null;
		this.gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					// An empty or missing ShoutcastMetadata shows only the title and the description.
					// With a song, the title is "Station" followed by two line separators and then
					// "Song".
					if (info != null && info != ShoutcastMetadata.empty()) {
						// The stats block and the title use the platform line separator between
						// their lines.
						String crlf = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = gettingTrackInfo.title + crlf + crlf + info.getSongTitle();
						else
							trackInfoTitle = gettingTrackInfo.title;
						// A nonzero status shows as online. The listener counts, peak, maximum and
						// bitrate follow, each on its own line.
						String text = getString((info.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						text += crlf;
						text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						text += crlf;
						text += getString(R.string.metadata_peak_listeners, info.peakListeners);
						text += crlf;
						text += getString(R.string.metadata_max_listeners, info.maxListeners);
						text += crlf;
						text += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = text;
					} else {
						trackInfoTitle = gettingTrackInfo.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for any track shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = gettingTrackInfo.description;
					// A fresh dialog starts scrolled to the top; only a restored dialog uses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewStatus(gettingTrackInfo.url);
				}
			});
		}
	}

	/**
	 * A null URL never counts as new, and a URL equal to lastBadHtml does not either.
	 */
	private boolean isNewStatus(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Both closing paths clear showingTrackInfo, so a later
										// recreation does not reopen the dialog.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							   @Override
							   public void onCancel(DialogInterface dialog) {
								   showingTrackInfo = false;
							   }
						})
						.create();
				break;
			// An indeterminate spinner shown while the metadata task runs; cancelling it stops the
			// task.
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
													   @Override
													   public void onCancel(DialogInterface dialog) {
														   if (infoTask != null) {
															   infoTask.cancel(true);
															   infoTask = null;
															   gettingTrackInfo = null;
															   // The dialog is removed rather than dismissed, so
															   // the next request builds it again and
															   // onPrepareDialog starts a new fetch.
															   removeDialog(GET_TRACK_INFO_DIALOG);
														   }
													   }
												   }
				);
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
		// Runs on every showDialog and again when the managed dialogs are restored after
		// recreation; this is what refills the info view and restarts a pending fetch.
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Each section below (artist, album, year, stream stats and description) shows its
				// heading, separator line and text only when its string is non-empty, and hides
				// all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the view has been
								// laid out with the new text, and restores the offset saved with
								// the state.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GET_TRACK_INFO_DIALOG: {
				// The item is captured in a final local, because the listeners run later and
				// gettingTrackInfo may have been cleared by then.
				final AudioItem requestedItem = gettingTrackInfo;
				if (requestedItem != null) {
					// Metadata is chosen by kind: live items read the stream status, asset items
					// read the file from the APK's assets, and other items are read from their
					// URL.
					if (requestedItem.streamType.isLive()) {
						//Live streams get their info from the stream status.
						if (isNewStatus(requestedItem.url)) {
							// The status listener hands the result to showTrackInfo, which does
							// its own posting to the main thread.
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
								public void onMetadataLoaded(ShoutcastMetadata info) {
									showTrackInfo(requestedItem, info);
								}
							});
							infoTask = task;
							task.execute(requestedItem.url);
						} else {
							// A URL equal to lastBadHtml skips the network and shows only the
							// title and the description.
							showTrackInfo(requestedItem, ShoutcastMetadata.empty());
						}
					} else {
						// Shared by the asset and remote tasks. A null result shows the no-info
						// toast instead of the dialog, and either way the progress dialog is
						// removed on the main thread.
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							public void onMetadataLoaded(final ShoutcastMetadata info) {
								infoTask = null;
								Audio459792.this.gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GET_TRACK_INFO_DIALOG);
											if (info == null) {
												String text = getString(R.string.no_track_info_available);
												Toast.makeText(Audio459792.this, text, Toast.LENGTH_LONG).show();
											} else
												showTrackInfo(requestedItem, info);
										}
									});
								}
							}
						};
						if (requestedItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							infoTask = task;
							//The audio file is in the assets.
							try {
								String assetName = requestedItem.url;
								// For example, a playlist folder "audio" and a track URL "a.mp3"
								// open "audio/a.mp3"; with a null or empty folder the URL is used
								// as the asset name on its own.
								String assetsPath = playlist != null ? playlist.folder : null;
								if (assetsPath != null && !"".equals(assetsPath))
									assetName = assetsPath + "/" + assetName;
								AssetFileDescriptor fd = getAssets().openFd(assetName);
								task.execute(fd);
							} catch (IOException e) {
								// An asset that cannot be opened ends the request the same way as
								// a null result: the state is cleared, the dialog removed, and the
								// no-info toast shown.
								e.printStackTrace();
								infoTask = null;
								this.gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GET_TRACK_INFO_DIALOG);
											String text = getString(R.string.no_track_info_available);
											Toast.makeText(Audio459792.this, text, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Any item that is neither live nor an asset is fetched through its
							// URL by the remote task.
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							infoTask = task;
							task.execute(requestedItem.url);
						}
					}
				} else {
					// With no pending item, such as a dialog restored after the fetch had
					// finished, the spinner is removed and the no-info toast is shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GET_TRACK_INFO_DIALOG);
								String text = getString(R.string.no_track_info_available);
								Toast.makeText(Audio459792.this, text, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; the permission is checked directly, since the user may
		// change it in settings whatever button they press there.
		if (requestCode == SETTINGS_WRITE_SETTINGS_REQUEST) {
			//return here from the Android Settings screen with manage write settings permission
			//check the permission result
			if (canWriteSettings()) {
				//If the permission has been granted, then the system file storage permission still needs to be granted.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
			} else {
				//the permission wasn't granted
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE blocks
		// ringtones.
		boolean isPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isPhone;
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row, a non-live item,
	 * and for ringtones a phone device. Each failure shows its own toast. On success the item, the
	 * playlist folder and the sound type go to SetRingtoneService.
	 */
	private void setAsSound(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (!audioItem.streamType.isLive()) {
						// Notification and alarm sounds are allowed on any device; only the
						// ringtone type needs a phone.
						if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						int resId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(resId, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			int resId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(resId, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return result;
	}

	private static boolean isStorageMounted() {
		// True only when external storage is mounted and writable, the state under which
		// SetRingtoneService is started.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are present, adds the URL if
	 * shareable, and wraps the result in the listening_to string. For example, title "Song", album
	 * "A", no artist and year "1999" give "Song (A, 1999)".
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasMetadata = hasAlbum || hasArtist || hasYear;
				// The parentheses appear only when at least one of album, artist or year is
				// non-empty, and the present parts are joined by ", ".
				if (hasMetadata) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
							if (hasYear)
								text += ", " + year;
						} else if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artist;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isUrlShareable()) {
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			} else {
				// Without a title the URL is shared instead, and a missing URL gives an empty
				// string.
				text = item.url;
				if (text == null || text.length() == 0)
					text = "";
				else
					text = item.url;
			}
		}
		// Every path is wrapped, including a null item, which wraps an empty string.
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play hands the local playlist to the service and starts at the
						// playlist's current row, or at row 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// While the service is playing this playlist, previous and next go to the
					// service; otherwise only the local current row moves and the list is redrawn,
					// without starting playback.
					if (isPlayingCurrentPlaylist()) {
						//send the previous command to the audio service
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						//send the next command to the audio service
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
					// new state.
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
					RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	private void showRefreshItem() {
		// When the menu item exists, the progress view expands now; otherwise the flag asks
		// onCreateOptionsMenu to expand it once the item exists.
		startProgressWhenReady = false;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Takes the service from the binder's reference, refreshes the controls, and reconciles
	 * playlists: if the service holds a non-empty list that is the same playlist, this screen
	 * adopts the service's instance; if not, the service is given the local list. After that any
	 * pending auto-play runs, unconditionally here, unlike in refreshPlaylistAdapter.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			updatePlayback();
			if (audioService != null) {
				// A paused service on this playlist resumes the blinking time, which stops again
				// on Playing, Stopped or Preparing.
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null)
						titleBlinker.start();
				}
			}

			//sync before auto-play
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// Sharing the service's instance means that index and state changes made
						// by the service show up directly in the adapter.
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				} else {
					//Ensure a playlist exists.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				}
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					//play the first song on the list if auto-play is still pending
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until the next
			// connection or onDestroy.
			audioServiceBound = false;
		}

	};
	/**
	 * True from a bindService call until onStop, and consulted by onStart and onStop alongside
	 * audioServiceBound.
	 */
	private boolean bindingInProgress = false;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is selected as "audio_cache.dat" on every connection, and the
			// separate "Audio459792_cache.dat" file is then handed to mergeAndDeleteCache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			//Ensure that the correct cache is selected.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio459792_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingInfoTask = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another playlist's playback does not change these controls.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
					case Playing:
						updatePlayback();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before being reset to 0
						// on stop.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is cleared after a stop, unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the pause button at once and zeroes the position while the
					// new track loads.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, that is, after onStop and
				// before the next updatePlayback.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					//Prevent text from reappearing after stopping.
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				// A service error replaces the title text with the error message, when the service
				// sends one.
				String value = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (value != null)
					setTrackTitle(value);
			}
		}
	}

	/**
	 * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
	 * cache is first checked against the files on disk by a CacheStateTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * A LOADED broadcast starts a CacheStateTask only if none exists or the last one has
		 * finished, so overlapping checks are not started. Every cache broadcast redraws the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
				cacheTask = new CacheStateTask();
				cacheTask.parent = Audio459792.this;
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
	 * Polls the service once a second while it plays, and stops rescheduling once playback stops,
	 * the service is gone, or the seek bar is cleared. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// SeekBar clamps progress to its range, so -1 also shows the bar at the start.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.action.LOAD", null, this, Audio459792_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist reaches the manager through its static slot, so it must be set before the SAVE
	 * intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.action.SAVE", null, this, Audio459792_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", FILENAME);
		Audio459792_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks the seek bar up again and fills it only while the service is playing this playlist
	 * with a loaded track. Otherwise it disables the controls, shows 0:00 and the no-track title,
	 * and redraws the rows.
	 */
	private void updatePlayback() {
		String text;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingCurrentPlaylist = (audioService != null && isPlayingCurrentPlaylist());
			if (isPlayingCurrentPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					// The bar's maximum is the track duration, so progress and the position
					// broadcasts share the service's units.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no cached view, no status yet, or
					// the no-track placeholder, so status or error text set by a broadcast
					// survives a refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					// An unknown duration of -1 shows as 0:00.
					if (dur != -1)
						setTotalTime(TimeFormatter.format(dur));
					else
						setTotalTime("0:00");
					// Starts the once-a-second progressUpdater, which keeps rescheduling itself
					// only while playback continues.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each refresh. Only user drags seek, and
				// only if this playlist still plays; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				//disable seekbar
				seekBar.setEnabled(false);
				// The bar is zeroed and disabled, so it cannot be dragged until a track of this
				// playlist is playing.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				text = getString(R.string.no_track);
				setTrackTitle(text);
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		//only show the pause button while the current playlist is playing
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		// Exactly one of the two buttons is visible: pause only while the service is playing this
		// playlist, and play otherwise.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE only changes the color and keeps the shuffle drawable already shown.
				case SHUFFLE: {
					button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
				case OFF: {
					//indicate repeat is off
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain
				// repeat drawable and differ only in color.
				case ONE_TRACK: {
					//indicate repeat for current track
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					//indicate repeat for all tracks
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * One Toast object is reused, so quick presses of shuffle or repeat replace its text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The view is found lazily and then cached; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String value) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(value);
	}

	private void setCurrentTime(String value) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}

	/**
	 * statusText is updated even when the view is missing, so the text is saved and can be
	 * restored later.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}

	private void stopTimeBlink() {
		// Nothing happens until timeCurrentView has been looked up; when it stops the blink, the
		// time is also left visible rather than possibly hidden.
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	//Toggles the visibility of the current time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// Each tick shows or hides the current time according to titleBlinkOn and then
					// flips it.
					if (timeCurrentView != null) {
						if (titleBlinkOn)
							timeCurrentView.setVisibility(View.VISIBLE);
						else
							timeCurrentView.setVisibility(View.INVISIBLE);
						titleBlinkOn = !titleBlinkOn;
					}
				}
			}
	);

	@Override
	protected void onUserLeaveHint() {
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
	 * Applies manager results: a loaded or expanded list replaces the local one, is synced with
	 * the service, and gets the stored modes; a missing saved list triggers an expansion; an
	 * expansion error hides the progress view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingCurrentPlaylist = false;
				if (audioService != null)
					isPlayingCurrentPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio459792_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// The stored shuffle and repeat modes are reapplied, so the loaded file does
					// not override the user's choices.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncQueue(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// After a load, the list is saved back through the manager; the expanded
					// branch below leaves saving to the manager's own save-after-expanding step.
					savePlaylist();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayback();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null)
								titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list, or one the manager could not load, leads to a new expansion from
				// the resource arrays.
				expandPlaylist();	//will update adapter
			} else if ("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingCurrentPlaylist = false;
				if (audioService != null)
					isPlayingCurrentPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio459792_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncQueue(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Called whether or not a list arrived, so the progress view never outlives the
				// expansion.
				hideRefreshItem();
			} else if ("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.Audio459792.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's current track and playback state over to a freshly loaded list and
	 * then installs that list in the service. For example, if the service plays track X at index 3
	 * and the new list holds X at index 5, the loaded list's current index becomes 5.
	 */
	private void syncQueue(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			// With no service playlist there is nothing to carry over, and the loaded list is
			// installed as it is.
			if (svcPlaylist != null) {
				Playlist.verify();
				boolean playlistsMatch = svcPlaylist.isIdenticalTo(playlist);
				// When the contents differ but the playlists are the same, the service's current
				// index is kept if loadedPlaylist's item there is the one playing. Otherwise the
				// playing item is searched in loadedPlaylist, first by item and then by uri. If
				// nothing is found, the index stays unchanged. A playlist that is not the same one
				// returns early, so the service keeps its own playlist and player state.
				if (!playlistsMatch) {
					//If the playlists don't match but have matching tracks,
					//then the currently selected track needs to be the same.
					if (!svcPlaylist.isSamePlaylist(loadedPlaylist))
						return;
					int index = svcPlaylist.getCurrentIndex();
					boolean trackFoundAtCurrentIndex = false;
					if (index != -1) {
						AudioItem item = loadedPlaylist.getItem(index);
						if (AudioItem.areSameTrack(item, audioService.getCurrentItem()))
							trackFoundAtCurrentIndex = true;
					}
					// When index 3 of the loaded list no longer holds the playing track, the
					// playing item is searched for first as an item and then by URL.
					if (!trackFoundAtCurrentIndex) {
						AudioItem item = audioService.getCurrentItem();
						int newIndex = -1;
						if (item != null) {
							//first search using item
							newIndex = loadedPlaylist.indexOf(item);
							//if not found search using uri
							if (newIndex == -1)
								newIndex = loadedPlaylist.indexOfUrl(item.url);
						}
						index = newIndex;
					}
					// A search that finds nothing leaves -1, which isValidIndex rejects, so the
					// loaded list keeps its own current index.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the lists match, so the adapter shows the
				// same playing or paused state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Synchronizes the cache state of the playlist's tracks with the cache service.
	 */
	final class CacheStateTask extends AsyncTask {
		/**
		 * Set by the receiver before execute; every read of the playlist and both services goes
		 * through this reference.
		 */
		Audio459792 parent;
		/**
		 * Walks each track that has a cache entry. A downloaded flag is cleared when caching is
		 * off or the file is gone; a DOWNLOADED state without the flag either gets the flag or
		 * drops to NONE; QUEUED items are downloaded when auto-download is on; PLAYING or
		 * STREAMING on any track other than the current one becomes STOPPED. The result tells
		 * onPostExecute whether to redraw.
		 */
		@Override
		protected final Object doInBackground(Object [] args) {
			boolean changed = false;
			if (parent.playlist != null && parent.audioCacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (parent.audioService != null) {
					//Check if the current playlist is playing.
					boolean isCurrentPlaylist = parent.playlist.isSamePlaylist(parent.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in for the current
					// one, so no row here is treated as the current track.
					AudioItem currentAudioItem = isCurrentPlaylist ? parent.audioService.getCurrentItem() : AudioItem.empty();
					int count = parent.playlist.size();
					// isCancelled is checked before each track, so onStop's cancel ends the walk
					// at the next item.
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem tempAudioItem = parent.playlist.getItem(i);
						if (tempAudioItem != null) {
							String uri = tempAudioItem.url;
							boolean isCurrentTrack = tempAudioItem.isSameTrack(currentAudioItem);
							if (parent.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = parent.audioCacheService.getItem(uri);
								// A flagged download is kept only if caching is enabled and the
								// file named by the cache entry exists on disk.
								if (cacheItem.downloaded) {
									if (!cachingEnabled ||
											!(parent.audioCacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(parent.audioCacheService.getFilePath(uri)).exists())) {
										parent.audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && parent.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(parent.audioCacheService.getFilePath(uri)).exists()) {
										parent.audioCacheService.setDownloadedFlag(uri, true);
									} else {
										parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Only downloadable, non-live items are requeued, the same rule as
								// the download entries in the context menu.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (tempAudioItem.isDownloadable() && !tempAudioItem.streamType.isLive())
										parent.audioCacheService.download(tempAudioItem.url);
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									//check if not current track
									if (!isCurrentPlaylist || !isCurrentTrack) {
										parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							//check if playing or paused
							if (isCurrentPlaylist && isCurrentTrack) {
								// The current track's cache state follows the service: STREAMING
								// or PLAYING while it plays, and PAUSED while paused.
								if (parent.audioService.isPlaying()) {
									if (parent.audioService.isStreaming()) {
										parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (parent.audioService.isPaused()) {
									parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					//Without an audio service there is no current track, so only
					//synchronize the cached state of each track.
					int count = parent.playlist.size();
					// The same flag and file checks as above, without the playback-based states.
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem tempAudioItem = parent.playlist.getItem(i);
						if (tempAudioItem != null) {
							String uri = tempAudioItem.url;
							if (parent.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = parent.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!cachingEnabled ||
											!(parent.audioCacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(parent.audioCacheService.getFilePath(uri)).exists())) {
										parent.audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && parent.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(parent.audioCacheService.getFilePath(uri)).exists()) {
										parent.audioCacheService.setDownloadedFlag(uri, true);
									} else {
										parent.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (parent.playlist != null) {
				AudioCacheService cacheService = parent.audioCacheService;
			}
			return changed;
		}
		@Override
		protected final void onCancelled() { }
		@Override
		protected final void onPostExecute(Object isUpdated) {
			// doInBackground always returns a Boolean. The rows are redrawn only if the task was
			// not cancelled, something changed, and the RecyclerView still exists.
			boolean updated = (Boolean) isUpdated;
			if (!isCancelled() && updated && parent.recyclerView != null) {
				RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
