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

public class Audio459780
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean defaultFlag = true;
	private int toolbarColor;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * this activity with a fixed key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * The value -1 means not read yet; onCreate fills it from AppUtils.getAccentColor, and it is
	 * passed when the app name is used as fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Text of the track info detail dialog, filled by setTrackInfo or by the metadata listener in
	 * onPrepareDialog, saved and restored through the instance state bundle; a null or empty field
	 * hides its whole section when the dialog is prepared.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * The item whose track info is being fetched while the progress dialog shows; cleared when the
	 * info arrives, when the fetch fails or when the progress dialog is cancelled, and when
	 * present in saved state onCreate treats track info as still pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * A stream url compared by isNewLastBadHtml; when a live item's url equals it, onPrepareDialog
	 * skips the network fetch and shows empty metadata. Marked volatile because metadata callbacks
	 * may touch it away from the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The storage permission request code and the row position that wait while permission dialogs
	 * or the system write-settings screen are open; -1 in either means nothing is pending, and
	 * every outcome resets both to -1.
	 */
	private int pendingRequest = -1, pendingMode = -1;
	private AudioService audioService;
	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single toast is reused by showToast, so quickly toggling shuffle or repeat replaces the
	 * text instead of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Only one of the two is visible at a time; updatePlayPauseButtons swaps them.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * Text color goes to the transport buttons, title and times, and marks an active shuffle or
	 * repeat indicator; icon color marks an inactive indicator. applyToolbarColors recomputes
	 * both.
	 */
	private int toolbarTextColor = -536870913, toolbarIconColor = -536870913;
	private SeekBar seekBar;
	
	/**
	 * Set only once onServiceConnected has run; serviceBindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice and onStop still unbinds when the connection has
	 * not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is taken to be a ServiceBinder whose reference yields the service; the
			// checks on audioService below allow that reference to give null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The controls are refreshed first so the seek bar and title show the service's state
			// before the paused blink may start.
			refreshPlayerUi();
			// When the service is paused on this screen's playlist, the current time starts
			// blinking, the same cue a Paused state broadcast gives.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist p1 = audioService.getPlaylist();
				if (p1 == null || p1.size() == 0) {
					// The service has no playlist yet, so hand it ours
					audioService.setPlaylist(playlist);
					// As in the other places where a playlist is handed to the service, the start
					// index and pending start flag are reset together.
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				} else if (playlist.isSamePlaylist(p1)) {
					// The service already holds this playlist, so we use its version
					playlist = p1;
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p1);
					}
				}
				// Auto-play newly requested track
				if (autoPlayTrack >= 0) {
					playItem(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playItem(0);
					autoPlayPending = false;
				}
			}
			// Indicators are drawn after the playlist is settled, because with no saved preference
			// the modes fall back to the playlist's or the service's.
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaybackCacheTask cacheTask;
	
	/**
	 * Runs on a worker thread to bring cache records in line with the files on disk and, when the
	 * service is bound, with what the service is playing. It returns true when any record changed,
	 * so onPostExecute redraws the list only then.
	 */
	final class PlaybackCacheTask extends AsyncTask<Object, Object, Object> {
		
		/**
		 * Must be assigned before execute(); AudioCacheServiceReceiver sets it to the enclosing
		 * activity.
		 */
		Audio459780 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean sync = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is off, the file check below is skipped and exists stays false, so
				// every record flagged as downloaded is unflagged.
				final boolean cacheEnabled = CacheSettings.isCachingEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// isCurrentItem is only acted on together with thisPlaylistPlaying, so the
					// placeholder item used for another playlist never leads to a status write.
					final boolean thisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = thisPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The cancelled check on each pass lets the cancel(true) in onStop end the
					// loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							final boolean isCurrentItem = item.isSameTrack(currentItem);
							// Check and update download status of this item
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record flagged as downloaded whose file is gone loses the
								// flag; for example a file deleted outside the app shows as not
								// downloaded after the next cache load.
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											final String path = activity.audioCacheService.getFilePath(uri);
											exists = new File(path).exists();
										}
									}
									if (!exists) {
										activity.audioCacheService.setDownloadedFlag(uri, false);
										sync = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											final String path = activity.audioCacheService.getFilePath(uri);
											exists = new File(path).exists();
										}
									}
									if (exists) {
										activity.audioCacheService.setDownloadedFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									sync = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued records start downloading here,
								// but only for items that can be downloaded and are not live
								// streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.streamType.isLive()) {
										// Start a new download
										activity.audioCacheService.download(item.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Check whether this is the current track
									if (thisPlaylistPlaying && isCurrentItem) {
										// This will be handled below, using audioService to get our state
									} else {
										// Reset item status since this isn't or can't be the current track
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										sync = true;
									}
								}
							}
							// Check and update status of the currently playing track
							if (thisPlaylistPlaying && isCurrentItem) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setItemStatus(uri, cacheState);
								sync = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; no playback states
					// are touched.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											final String path = activity.audioCacheService.getFilePath(uri);
											exists = new File(path).exists();
										}
									}
									if (!exists) {
										activity.audioCacheService.setDownloadedFlag(uri, false);
										sync = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cacheEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											final String path = activity.audioCacheService.getFilePath(uri);
											exists = new File(path).exists();
										}
									}
									// Update cached item
									if (exists) {
										activity.audioCacheService.setDownloadedFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									sync = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return sync;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The result is the boxed flag from doInBackground; a cancelled task leaves the list
			// as it is.
			Boolean sync = (Boolean) result;
			if (!isCancelled()) {
				if (sync && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
		
	}
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast the same way as for the audio service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// selectCache runs before mergeAndDeleteCache, so the merge acts on the cache just
			// selected.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio459780_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cacheMonitor is dropped with the connection; the audioCacheService reference
			// itself is kept.
			cacheMonitor = null;
		}
	};
	
	private MetadataLoader cacheMonitor;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	/**
	 * Each tick flips the current time between visible and invisible; it is started when playback
	 * pauses and stopped by resetTitleBlink and onDestroy.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView != null) {
				// With blinkVisible starting false, the first tick hides the time and the next one
				// shows it again.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so its posts run on the main thread; metadata results are routed
	 * through it before dialogs are touched.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Refreshes the seek bar and time once a second while the service plays, by posting itself
	 * again on the seek bar. It stops when playback stops or when seekBar is null, which onStop
	 * ensures.
	 */
	private Runnable seekUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the time text falls back to
					// "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * True when the playlist comes from Audio459780_PlaylistManager rather than straight from
	 * resources; kept across recreation in the bundle.
	 */
	private boolean playlistExpandable;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * Null until onCreateOptionsMenu keeps the refresh entry; showRefreshAction uses
	 * startProgressWhenReady to defer the spinner until then.
	 */
	private MenuItem refreshMenuItem;
	
	private boolean startProgressWhenReady;
	private Playlist playlist;
	private boolean needRefreshAction;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean autoPlayPending;
	private int lastRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra; -1 means no track was requested.
	 */
	private int autoPlayTrack = -1;
	private boolean configChanging;
	
	/**
	 * True while the track info detail dialog is open; also picks the playlist load age in
	 * onCreate and whether the dialog's scroll position is saved.
	 */
	boolean showingTrackInfo;
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459780_activity_title);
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
	protected void setContentView() {
		// Loads the layout that holds the music_controls stub, the recycler and the ad container
		// looked up in onCreate.
		setContentView(R.layout.audio_main);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio459780_activity_title);
		// NO_ID leaves the inflated root with the id from its own layout instead of one set by the
		// stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up lazily here and again in updatePlayPauseButtons, so whichever runs
		// first fills the fields.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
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
		// The recycler must exist in the layout; it is used without a null check here and in many
		// handlers below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		boolean trackInfoPending;
		// Track info counts as pending when the detail dialog was open or a fetch was under way,
		// and that decides the playlist load age further down.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio459780_PlaylistManager.getCurrentPlaylist();
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text is put back on the title at once, before any service connection.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Intent extras are read only on first creation, so recreating the screen does not replay
		// the requested auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Three paths: an idle manager with an expandable playlist gets a load request, an idle
		// manager with a fixed playlist is skipped and the list is built here, and a busy manager
		// is left to report back through its broadcasts.
		if (!Audio459780_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio459780_track_types, R.array.Audio459780_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load age is 86400000 ms, one day, when no track info is pending, and 0 when
				// the screen comes back with track info shown or being fetched.
				long maxAge = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
				requestPlaylistLoad(maxAge);
			} else {
				// Load playlist directly
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// The list is built from four parallel resource arrays of files, titles,
				// descriptions and track types.
				pe.fileName = "Audio459780/playlist_8";
				Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Audio459780_track_files,
						R.array.Audio459780_track_titles, R.array.Audio459780_track_descriptions,
						R.array.Audio459780_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleModeOrDefault();
				loaded.repeatMode = getRepeatModeOrDefault();
				// The playlist is tagged with this activity's class name as its id.
				loaded.playlistId = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The playlist manager is already loading or expanding the playlist
			if (savedInstanceState == null) {
				// Only on first creation are the flags recomputed; a restored screen keeps the
				// values from the bundle.
				needRefreshAction = playlistExpandable
						= Playlist.isExpandable(this, R.array.Audio459780_track_types, R.array.Audio459780_track_files);
			}
			if (Audio459780_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// The value -1 makes applyToolbarColors read colors from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	/**
	 * Colors the transport controls. With -1 the text color is the toolbar theme's control color,
	 * otherwise the color passed in; the icon color is a muted form of that text color when the
	 * theme attribute resolves, else equal to it. Buttons, title and times get the text color, the
	 * shuffle and repeat indicators the icon color.
	 */
	private void applyToolbarColors(int activityColor) {
		if (activityColor == -1) {
			int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeRes));
			}
		} else {
			toolbarTextColor = activityColor;
		}
		toolbarIconColor = toolbarTextColor;
		// The theme is resolved again because the icon color is derived in both cases, including
		// when a color was passed in.
		int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			toolbarIconColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, themeRes), toolbarTextColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
	}
	
	/**
	 * A background of -1 leaves the controls' background as it is, while the text color is still
	 * applied, with -1 again meaning theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	
	private static String getAudioEventKey() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The player type is reread on every start so preference changes made elsewhere take
		// effect when returning.
		streamType = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start; the flag is set before bindService so a second onStart
		// before the connection arrives does not bind again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers a fresh set.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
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
		if (ringtoneReceiver == null) {
			// Set up broadcast receiver for SetRingtoneService
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Set up broadcast receiver for Audio459780_PlaylistManager
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Controls are refreshed at once; if the service is not bound yet they show the stopped
		// state until onServiceConnected refreshes them again.
		refreshPlayerUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a manager-driven playlist is refreshed on restart: an EXPANDED status starts a new
		// expansion, a SAVED status asks for a load no older than one day.
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus loadStatus = Audio459780_PlaylistManager.readStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		// The scroll position and the playlist's playback state and index are stored on every
		// pause, so restoreListIndex can bring the list back.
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
		// No save is queued while the manager is still saving or expanding.
		if (playlistExpandable && !Audio459780_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling makes PlaybackCacheTask's loop stop and keeps its result from reaching the
		// list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The audio connection is unbound when a bind was merely requested too, since bindService
		// was already called for it.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// onStart binds the cache service whenever cacheBound is false and this resets the flag,
		// so each start and stop pair binds and unbinds it once.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these makes the next refresh look the views up again; with seekBar null, an
		// already posted seekUpdater ends without posting itself again.
		titleView = null;
		seekBar = null;
		// The spinner on the refresh action is collapsed so a later menu does not show stale
		// progress.
		hideRefreshAction();
	}
	
	@Override
	public void onDestroy() {
		// A running metadata fetch is cancelled so its listener does not show a dialog on a
		// destroyed screen.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blink is stopped so its timer no longer touches the time view.
		blinkHelper.stop();
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being recreated; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item being fetched is saved so onCreate can restart the fetch after recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog only while it is open; otherwise none is
		// saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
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
	 * Asks the playlist manager to rebuild the list from the resource arrays. A skeleton playlist
	 * carrying the file name, modes and id is set first through the manager's static holder, then
	 * the EXPAND request with the resource ids and a save-after flag is sent; the result arrives
	 * as a PLAYLIST_EXPANDED broadcast, and the refresh spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio459780_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.fileName = "Audio459780/playlist_8";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getShuffleModeOrDefault();
		pe.repeatMode = getRepeatModeOrDefault();
		pe.playlistId = getClass().getName();
		// The skeleton must be in place before startService, since the request itself carries no
		// playlist.
		Audio459780_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio459780_track_files);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio459780_track_titles);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio459780_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio459780_track_types);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459780_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only pointed at the new playlist, so the
		// recycler keeps its layout state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio459780));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by saveListState.
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Playing a specific item
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on a different
				// playlist; for example when paused on this same playlist nothing starts, but the
				// requested index is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playItem(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playItem(0);
				}
			} else {
				// Nothing was requested, so there is no pending flag to clear.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playItem(position);
		getAudioEventKey();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Plays one row: the playlist's current index is moved, the item is checked through the
	 * adapter, the playlist is handed to the service and its play action is started with the track
	 * index. Without a bound service nothing happens, because the item check needs audioService.
	 */
	private void playItem(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
			startService(intent);
			// With titleView null, refreshPlayerUi takes the title from the service instead of
			// keeping the old one.
			titleView = null;
			// If the connection dropped, the play intent is reused to bind again, and
			// onServiceConnected will refresh the controls.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}
	
	
	private SharedPreferences getAudioPreferences() {
		// A private preferences file that holds the repeat and shuffle modes for this screen.
		return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, saves it under
	 * REPEAT_MODE and shows the label as a toast when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String label) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				// commit writes synchronously, so a read right after sees the new mode.
				editor.commit();
			}
		}
		if (label != null && label.length() > 0) {
			showToast(label);
		}
	}
	
	/**
	 * Applies a shuffle mode to the local list and the service's list, redraws the indicator,
	 * saves it under PLAYLIST_MODE and toasts the label. Choosing SHUFFLE reorders the local list
	 * at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = audioService == null ? null : audioService.getPlaylist();
		if (p != null) {
			p.shuffleMode = mode;
			// The service's list is shuffled itself only when there is no local list or the two
			// are not isIdenticalTo each other.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !p.isIdenticalTo(playlist))) {
				p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (label != null && label.length() > 0) {
			showToast(label);
		}
	}
	
	/**
	 * A saved preference wins. Since readSavedRepeatMode returns OFF when the key is missing, the
	 * playlist, service and OFF fallbacks are reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same order as for repeat: saved preference, then playlist, then service, then SEQUENTIAL,
	 * with the fallbacks reached only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode mode = readSavedPlaylistMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException when the stored text is not one of the
			// enum's names.
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}
	
	private Playlist.ShuffleMode readSavedPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}
	
	private void restoreListIndex() {
		int index = 0;
		// These are the activity's own preferences from getPreferences, separate from the shared
		// mode file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListState() {
		int index = 0;
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
			// 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playback state is stored by name and the current track by index next
						// to the scroll position.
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
		// Share is always shown as an action with its own icon; otherwise it is removed from the
		// menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry exists only for a manager-driven playlist; a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleMode = shuffleModeMenu.getSubMenu();
			if (shuffleMode != null) {
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				Playlist.ShuffleMode mode = getShuffleModeOrDefault();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					MenuItem item = shuffleMode.findItem(R.id.shuffle_mode_off);
					if (item != null) {
						item.setChecked(true);
					}
				} else {
					MenuItem item = shuffleMode.findItem(R.id.shuffle_mode_on);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatMode = repeatModeMenu.getSubMenu();
			if (repeatMode != null) {
				Playlist.RepeatMode mode = getRepeatModeOrDefault();
				int itemId;
				switch (mode) {
					// default shares the OFF branch, so an unknown repeat mode checks "off".
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatMode.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Always answers with a "no current track" message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so the list returns to it when
				// the new playlist arrives.
				saveListState();
				expandPlaylist();
				getAudioEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat entries are handled only with a playlist; otherwise handled stays false
				// and the item goes to the superclass.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				String descr = "";
				// With a loaded track the text comes from the service: the "listening to" text
				// around the title unless it is empty or the "no track" string, then the url when
				// shareable. For example title "Song" and a shareable url gives the formatted
				// title, a space, and the url.
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						descr = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isUrlShareable()) {
						if (descr.length() > 0) {
							descr += " ";
						}
						descr += item2.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					descr = describeItem(item2);
				}
				if (descr.length() == 0) {
					descr = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, descr);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// Shuffle entries leave handled false, so after the mode changes the superclass
				// also gets the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}
		return (handled ? handled : super.onOptionsItemSelected(item));
	}
	
	/**
	 * True when the service holds a playlist that isSamePlaylist this one, whatever its playback
	 * state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses its action as group id and the row position as item id;
		// onContextItemSelected reads them back the same way.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_ITEM_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			// The ringtone entry is offered only on devices with telephony.
			if (hasTelephony()) {
				menu.add(CONTEXT_MENU_ITEM_ID_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_ITEM_ID_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_ITEM_ID_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_ITEM_ID_SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
		// A remote file gets the cache entries onContextItemSelected handles, by its state.
		if (item != null && item.isDownloadable() && !item.streamType.isLive()) {
			// A cached file offers delete, a queued or downloading one offers cancel, and any
			// other state offers both download-and-play and download.
			CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
			if (audioCacheService != null && audioCacheService.isCached(item.url)) {
				menu.add(CONTEXT_MENU_ITEM_ID_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
			} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(CONTEXT_MENU_ITEM_ID_QUEUE, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CONTEXT_MENU_ITEM_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position; -1 means the entry did not come from this menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case CONTEXT_MENU_ITEM_ID_PAUSE:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause, stop and reset act only when the row is the current track of the
					// playlist the service holds.
					boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(position);
					if (samePlaylist && isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_STOP:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(position);
					if (samePlaylist && isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Resetting the current track seeks to 0 and zeroes its stored progress; for any other
			// row only the stored progress is zeroed, and only when the cache service is bound.
			case CONTEXT_MENU_ITEM_ID_RESET:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(position);
					boolean refreshList = false;
					if (samePlaylist && isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						refreshList = true;
					}
					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_RINGTONE:
				if (ringtoneEnabled) {
					// With write-settings access the flow goes on to the storage permission step;
					// without it the user is first asked to open the system settings screen.
					if (canWriteSettings()) {
						requestWritePermission(PERMISSIONS_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(PERMISSIONS_REQUEST_ALARM_SOUND, position);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_ALARM_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String descr = describeItem(item2);
							if (descr.length() == 0) {
								descr = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, descr);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_TRACK_INFO:
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						// Setting pendingItem before showDialog matters: onPrepareDialog reads it
						// to start the fetch.
						pendingItem = item2;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_QUEUE:
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable()) {
						if (!item2.streamType.isLive()) {
							// Each queued track gets a fresh request code; with flags 0,
							// PendingIntent.getService would otherwise return an earlier
							// PendingIntent whose intent matches in everything but extras, keeping
							// that earlier track's index.
							int requestCode = RequestCodes.next();
							Playlist workingPlaylist = playlist;
							String title = item2.title;
							Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
							
							if (workingPlaylist != null) {
								intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", workingPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
									Audio459780_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
							}
							// A second PendingIntent to reload the saved playlist JSON travels
							// inside the play intent.
							Intent loadIntent = Audio459780_PlaylistManager.createLoadIntent(this, "Audio459780_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// With the cache service bound the download is queued directly
								// with the play intent; otherwise the same request goes out as a
								// DOWNLOAD action with autoplay set.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(item2.url, false, true, pendingIntent);
								} else {
									Intent intent2 = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item2.url);
									intent2.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
									intent2.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent2);
								}
								getAudioEventKey();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_DOWNLOAD:
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable()) {
						if (!item2.streamType.isLive()) {
							// A plain download: the bound service is called directly, or the
							// service is started with autoplay off.
							if (audioCacheService != null) {
								audioCacheService.download(item2.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item2.url);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
								startService(intent);
							}
							
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.url);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_DELETE_DOWNLOAD:
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService != null) {
							// Deletion goes to the bound service, or the service is started with a
							// DELETE action carrying the url.
							audioCacheService.deleteCachedFile(item2.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", item2.url);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_ID_PLAY_NOW:
				// Both play entries play the row through playItem.
				playItem(position);
				getAudioEventKey();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_ITEM_ID_PLAY_SINGLE:
				playItem(position);
				getAudioEventKey();
				getActivityTitleForAnalytics();
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports the event as consumed.
		return true;
	}
	
	/**
	 * Stores the request and row, then asks for storage permission if it is missing, showing a
	 * rationale dialog first when the platform suggests one. When it is already granted the sound
	 * is set at once and the pending values are cleared; otherwise onRequestPermissionsResult
	 * finishes the job.
	 */
	private void requestWritePermission(int request, int option) {
		pendingRequest = request;
		pendingMode = option;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequest still holds the request passed in, so the
										// result comes back under the same code.
										ActivityCompat.requestPermissions(Audio459780.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequest = -1;
										pendingMode = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingMode = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		} else {
			// Permission has already been granted
			switch (request) {
				// Each request code maps to the matching RingtoneManager type.
				case PERMISSIONS_REQUEST_RINGTONE:
					setAsRingtone(option, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
					setAsRingtone(option, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_ALARM_SOUND:
					setAsRingtone(option, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequest = -1;
			pendingMode = -1;
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One click listener serves both buttons and tells them apart by the button id; the cancel
		// listener covers back presses and outside taps.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// The row comes from pendingMode because the result carries only the request code; an
		// empty result array means the request was cancelled.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingMode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingMode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingMode, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after any result, including codes passed to the superclass.
		pendingRequest = -1;
		pendingMode = -1;
	}
	
	/**
	 * Asks the user to grant write-settings access. The positive button opens the system screen
	 * for this package and the answer returns in onActivityResult under
	 * PERMISSIONS_REQUEST_WRITE_SETTINGS; any other outcome clears the pending request.
	 */
	private void requestWriteSettings(int request, int option) {
		pendingRequest = request;
		pendingMode = option;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								default:
								pendingRequest = -1;
								pendingMode = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// launch Settings activity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
								startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
			
			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingMode = -1;
			}
		});
	}
	
	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 there is no runtime grant for system settings, so write access is assumed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			canWrite = true;
		} else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
		// Fields are cleared right away; the dialog work is posted to the main-thread handler
		// because this may be called from a task callback.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// builds a fresh one.
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO_DETAIL);
					isNewLastBadHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * Fills the detail dialog text for a stream. For example item title "Morning Show" with song
	 * title "Intro" gives "Morning Show", two line breaks, "Intro"; a zero status uses the offline
	 * string, any other the online one. Artist, album and year are always blanked, so those
	 * sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata info) {
		// ShoutcastMetadata.empty() is treated like null and yields just the item title with no stream
		// details.
		if (info != null && info != ShoutcastMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackTitle = item.title;
			}
			trackShoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen, access is checked again; when granted and a
		// request is pending, the storage permission step runs, otherwise the request is dropped.
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingMode != -1) {
					// We are calling requestWritePermission so that it can check
					// whether WRITE_EXTERNAL_STORAGE permission is granted.
					requestWritePermission(pendingRequest, pendingMode);
				}
			} else {
				pendingRequest = -1;
				pendingMode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private View trackInfoView;
	int trackScrollY;
	
	/**
	 * True when the url is not null and differs from lastBadHtml; a null url always gives false.
	 */
	private boolean isNewLastBadHtml(String htmlUri) {
		boolean trackEnabled;
		if (htmlUri != null && !htmlUri.equals(lastBadHtml)) {
			trackEnabled = true;
		} else {
			trackEnabled = false;
		}
		return trackEnabled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_ID_TRACK_INFO_DETAIL: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
						// after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_ID_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling only acts while a task is running; it stops the fetch and
						// removes the dialog so it is rebuilt next time.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the detail dialog each time it is shown: the title falls back to a "no title"
		// string, and each of the other sections, with heading, divider and text, is shown only
		// when its text is not empty.
		if (id == DIALOG_ID_TRACK_INFO_DETAIL) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the description
							// has a height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
			// Starts the fetch for the item waiting behind the progress dialog: live streams get a
			// Shoutcast task unless the url matches lastBadHtml, in which case empty metadata is
			// shown at once; other items get an asset or remote metadata task.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.streamType.isLive()) {
					if (isNewLastBadHtml(item.url)) {
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastMetadata streamInfo) {
								showTrackInfo(item, streamInfo);
							}
						});
						infoTask = task;
						task.execute(item.url);
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					MetadataTask.Listener listener = new MetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(ShoutcastMetadata m) {
							String title = m.getTitle(), album = m.getAlbum(), artist = m.getArtist(), year = m.getYear();
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
							// An empty embedded title falls back to the playlist title; the stream
							// section is blanked since it applies only to live streams.
							trackTitle = title != null && title.length() > 0 ? title : item.title;
							trackAlbum = album;
							trackArtist = artist;
							trackYear = year;
							trackShoutcast = "";
							trackDescription = item.description;
							trackScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_ID_TRACK_INFO_DETAIL);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							String assetPath = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder; for example folder
							// "music" and url "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
										setTrackInfo(item, null);
										trackScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_ID_TRACK_INFO_DETAIL);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						infoTask = task;
						task.execute(item.url);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						Toast.makeText(Audio459780.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Sets a row as ringtone, notification or alarm sound through SetRingtoneService, passing the
	 * item, the playlist folder and the type. It refuses when external storage is not mounted,
	 * when the row is invalid, for live streams, and for ringtones on devices without telephony,
	 * each time with a toast.
	 */
	private void setAsRingtone(int trackIndex, int typeId) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.streamType.isLive()) {
						String typeName = ringtoneTypeName(typeId);
						String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && typeId == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", typeId);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = ringtoneTypeName(typeId);
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	private String ringtoneTypeName(int typeId) {
		switch (typeId) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Callers pass only the three RingtoneManager types listed above.
		throw new IllegalArgumentException("Invalid type: " + typeId);
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Builds share text as title, then artist, album and year in parentheses joined by commas,
	 * then the url when shareable. For example title "Intro", artist "Band", album "Live" gives
	 * "Intro (Band, Live)"; with no title the url alone is used. The result is always passed
	 * through the "listening to" string.
	 */
	private String describeItem(AudioItem item) {
		String descr = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Format: <title> (<artist>, <album>, <year>) <link>
				descr = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					descr += " (";
					if (hasArtist) {
						descr += artist;
						if (hasAlbum) {
							descr += ", ";
							descr += album;
						}
						if (hasYear) {
							descr += ", ";
							descr += year;
						}
					} else {
						if (hasAlbum) {
							descr += album;
							if (hasYear) {
								descr += ", ";
								descr += year;
							}
						} else if (hasYear) {
							descr += year;
						}
					}
					descr += ")";
				}
				if (item.isUrlShareable()) {
					if (descr.length() > 0) {
						descr += " ";
					}
					descr += item.url;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					descr = item.url;
				}
			}
		}
		return getString(R.string.listening_to, descr);
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the local playlist to the service and starts its current index, or 0
				// when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAudioEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service holds this playlist, previous and next go through the service;
				// otherwise only the local index moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
				// state.
				Playlist.ShuffleMode mode = getShuffleModeOrDefault();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatModeOrDefault();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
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
	}
	
	/**
	 * Expands the refresh entry's action view when the menu exists; otherwise records that
	 * onCreateOptionsMenu should do it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The request is dropped even when the menu does not exist yet, so a later menu starts
		// without the spinner.
		startProgressWhenReady = false;
	}
	
	/**
	 * Brings the controls in line with the service. When the service holds this playlist the seek
	 * bar is enabled, its maximum set to the duration and its position, times and title set;
	 * otherwise everything resets to zero, "no track" and the play button, and the rows are
	 * redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int maxDuration = audioService.getDuration();
					seekBar.setMax(maxDuration);
					// The title is replaced only when no title view is cached or the status shows
					// nothing or "no track", so a title set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int curPos = audioService.getCurrentPosition();
					if (curPos != -1) {
						seekBar.setProgress(curPos);
						setCurrentTime(TimeFormatter.format(curPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00");
					}
					// While playing, the once-a-second updater is started.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; changes made by the updater or broadcasts come in
						// with fromUser false. Seeking also requires that this playlist is the
						// service's.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON if it is no older than the given age;
	 * replies are handled in PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.action.LOAD", null,
				this, Audio459780_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459780_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.action.SAVE", null, this, Audio459780_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio459780_playlist.json");
		// The manager receives the playlist through its static holder, so it is set before the
		// request is sent.
		Audio459780_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTrackTitle(String title) {
		// The text is also kept in statusText, which is saved across recreation and compared with
		// "no track" elsewhere.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void resetTitleBlink() {
		// Does nothing until the time view has been looked up; otherwise it stops the blink and
		// leaves the time visible.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing and the service holds this playlist; for
		// example the service playing another playlist still shows play here.
		boolean play = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleModeOrDefault());
		updateRepeatIndicator(getRepeatModeOrDefault());
	}
	
	/**
	 * SHUFFLE keeps the current drawable and uses the text color to show it is on; every other
	 * mode sets the plain drawable with the muted icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK has its own drawable; ONE_TRACK and ALL_TRACKS use the text color, OFF and
			// anything else the icon color.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	// Hands the newly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new list nothing changes; with no service playlist the new list is
		// handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// Playlist.verify() runs first so isEqualTo has what it needs. Callers
				// assign the new list to playlist before calling, so this compares the service's
				// list with the new one.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// When the service plays a different playlist it is left alone, and the return
					// skips the handover below.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index can be stale after a reload. Unless the new list
					// holds the current item there, it is looked up in the new list by identity
					// first, then by uri, and -1 means it was not found.
					if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					// An index still -1 leaves the new list's own current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so the rows show the right
				// status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, takes the saved modes, is synced into the service and rebinds the adapter; a list that
	 * could not be loaded is rebuilt by expansion instead.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean replacePlaylist = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					// Decided before the local playlist is replaced, so it compares the service's
					// list with the old local one.
					replacePlaylist = p == null || p.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode playlistMode = getShuffleModeOrDefault();
				Playlist loaded = Audio459780_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// Saved modes override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// The loaded list is saved again so the manager's file matches the modes
					// applied above.
					savePlaylist();
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					// As on connection, a paused service on this playlist starts the blinking
					// time.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the list from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacePlaylist = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					replacePlaylist = p == null || p.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode playlistMode = getShuffleModeOrDefault();
				Playlist loaded = Audio459780_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner started by expandPlaylist is hidden whether or not a playlist came
				// back.
				hideRefreshAction();
			} else if ("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.Audio459780.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusStr = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
				if (playlistStatusStr != null) {
					// valueOf throws IllegalArgumentException on a status name it does not know.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: // need to clear the indeterminate progress indicator
							hideRefreshAction();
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
	 * cache is first checked against the files on disk by a PlaybackCacheTask.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache load starts a reconciliation only when none is running; a finished task is
			// replaced by a new one.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
				cacheTask = new PlaybackCacheTask();
				cacheTask.activity = Audio459780.this;
				cacheTask.execute();
			}
			// Every cache broadcast redraws the rows so download markers update.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Applies playback broadcasts to the controls, but only while the service holds this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				switch (state) {
					case Playing:
						// Playing refreshes all controls, which restarts the position updater, and
						// stops any blink.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					// Stopped zeroes the seek bar and time, shows play and blanks the title unless
					// it already reads "no track".
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Preparing takes the title from the service and shows pause straight
						// away, before playback begins.
						if (audioService != null) {
							String initTitle = audioService.getNowPlayingText();
							setTrackTitle(initTitle);
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Each state change redraws the rows so the playing marker follows the service.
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
			} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track"; a real text while stopped becomes blank when a
				// track title is already shown, matching the Stopped branch above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				// Service errors replace the title text; a missing message leaves the title
				// unchanged.
				String msg = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
	
	/**
	 * Group ids for context menu entries; the item id of each entry carries the row position.
	 */
	private static final int CONTEXT_MENU_ITEM_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_ITEM_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ITEM_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ITEM_ID_SHARE = 4;
	private static final int CONTEXT_MENU_ITEM_ID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_ITEM_ID_QUEUE = 11;
	private static final int CONTEXT_MENU_ITEM_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ITEM_ID_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_ITEM_ID_PLAY_SINGLE = 15;
	private static final int CONTEXT_MENU_ITEM_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_ID_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_ID_RESET = 18;
	private static final int CONTEXT_MENU_ITEM_ID_DELETE_DOWNLOAD = 19;
	
	/**
	 * Request codes kept in pendingRequest; 50 marks the return from the system write-settings
	 * screen in onActivityResult.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_ID_TRACK_INFO_DETAIL = 2;
}
