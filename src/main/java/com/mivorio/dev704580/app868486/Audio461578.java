/*
 * Runs a playlist screen: it shows the tracks in a RecyclerView and drives playback through a
 * bound AudioService. Downloads go through a bound AudioCacheService, and ringtone, notification
 * and alarm requests go to SetRingtoneService. The playlist is either built at once from resource
 * arrays, or loaded and expanded by the Audio461578_PlaylistManager service, which hands the
 * result back through its static getLastPlaylist after a local broadcast. onStart binds both
 * services and registers the four local receivers, and onStop undoes each of these, so every
 * receiver and connection exists only between those two calls. Cache broadcasts start
 * PlaylistCacheSyncTask, which reconciles each row's cache state with the files on disk and with
 * the player, then redraws the list.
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

public class Audio461578 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that walks the playlist and corrects each track's cache entry against the
	 * file on disk and against what the player is doing, returning true when any entry changed so
	 * onPostExecute redraws the list. The activity field must be set before execute, because every
	 * step reads the playlist and both services through it; AudioCacheServiceReceiver sets it and
	 * keeps at most one instance running.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		/**
		 * Owning screen, assigned by AudioCacheServiceReceiver just before execute; the task reads
		 * its playlist, audioService and audioCacheService fields from the worker thread.
		 */
		Audio461578 activity;
		
		/**
		 * Runs on the UI thread after doInBackground; the list is redrawn only when the run was
		 * not cancelled (onStop cancels it) and at least one cache entry was rewritten.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Returns false without touching anything unless both the playlist and the cache service
		 * exist, so a run that starts before the cache service connects leaves the list as it is.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both settings are read once per run, so a change made while the loop is running
				// takes effect on the next LOADED broadcast.
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// When the service is playing some other list, currentItem is
					// AudioItem.empty(), and isCurrentItem is computed against that empty item for
					// every row.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int n = activity.playlist.size();

					changed = false;

					for (int i = 0; i < n; i++) {
						// Checked once per row so that cancel(true) from onStop ends the walk at
						// the next item instead of after the whole list.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String fromUri = item.url;
							boolean isCurrentItem = (item.isSameTrack(currentItem));

							// Only tracks the cache already knows about are reconciled here; rows
							// without an entry go straight to the player-status step below.
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								// Check that the file is downloaded
								if (cacheItem.downloaded) {
									// A track flagged as downloaded keeps the flag only if caching
									// is enabled, the entry has a non-empty file name and that
									// file exists; with caching disabled hasFile stays false, so
									// every flagged entry is unpinned on the next run.
									boolean hasFile = false;

									if (cacheEnabled && (activity.audioCacheService != null)) {
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											String path = activity.audioCacheService.getFilePath(fromUri);
											File file = new File(path);

											if (file.exists()) {
												hasFile = true;
											}
										}
									}

									if (!hasFile) {
										// Unpin the download
										activity.audioCacheService.setDownloadedFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check that the file is downloaded
									boolean hasFile = false;

									if (cacheEnabled && (activity.audioCacheService != null)) {
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											String path = activity.audioCacheService.getFilePath(fromUri);
											File file = new File(path);

											if (file.exists()) {
												hasFile = true;
											}
										}
									}

									// An entry in the DOWNLOADED state without the flag is
									// resolved both ways: an existing file restores the flag, a
									// missing one resets the state to NONE, and either outcome
									// marks the list as changed.
									if (hasFile) {
										activity.audioCacheService.setDownloadedFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are only restarted while auto-download is enabled
								// and the item is downloadable and not a live stream; download is
								// called for each such entry on every run, and the service's own
								// queue decides whether it starts.
								if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.streamType.isLive()) {
											// Start the download (if there is room on the queue)
											activity.audioCacheService.download(item.url);
										}
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingPlaylist || !isCurrentItem)) {
									// An entry still marked PLAYING or STREAMING that is not the
									// current track of the playing list is moved to STOPPED, so a
									// row left over from the previous track loses its playing
									// indicator.
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track of the playing list gets its live status from the
							// service even when it has no cache entry: STREAMING or PLAYING while
							// playing, PAUSED while paused; a stopped player leaves the status
							// unchanged.
							if (playingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service

					// Check if any downloads have been deleted.
					int n = activity.playlist.size();

					// Without a bound audio service only the file checks run; queued downloads are
					// not restarted and no playing status is written.
					changed = false;

					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String fromUri = item.url;

							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								// Check that the file is downloaded.
								if (cacheItem.downloaded) {
									boolean hasFile = false;

									if (cacheEnabled && (activity.audioCacheService != null)) {
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											String path = activity.audioCacheService.getFilePath(fromUri);
											File file = new File(path);

											if (file.exists()) {
												hasFile = true;
											}
										}
									}

									if (!hasFile) {
										// Unpin the download.
										activity.audioCacheService.setDownloadedFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check that the file is downloaded.
									boolean hasFile = false;

									if (cacheEnabled && (activity.audioCacheService != null)) {
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											String path = activity.audioCacheService.getFilePath(fromUri);
											File file = new File(path);

											if (file.exists()) {
												hasFile = true;
											}
										}
									}

									if (hasFile) {
										activity.audioCacheService.setDownloadedFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			
			// False here means either nothing needed correcting or one of the services was
			// missing.
			return changed;
		}

	    /**
	     * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled run never
	     * redraws the list.
	     */
	    @Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The six track info strings hold exactly what dialog 2 displays; they are written when
	 * metadata arrives, saved in onSaveInstanceState and read back in onCreate, so the dialog can
	 * be refilled after a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set true only in onServiceConnected and back to false in onStop and on disconnect; onStart
	 * binds the cache service again whenever it is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Null until the cache connection is made; every caller checks it and several fall back to
	 * sending an AudioCache start intent instead.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept; a new one starts only when this is null or FINISHED, and
	 * onStop cancels and clears it.
	 */
	private PlaylistCacheSyncTask playlistLoadTask;
	/**
	 * Compared in isNewTrack: a live track whose url equals this value skips the metadata lookup
	 * and shows its title only. Kept across rotation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private int toolbarSwatchColor;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, read from its ScrollView when the state is
	 * saved and reapplied after layout in onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info the progress dialog is fetching. Set before showDialog(3), read in
	 * onPrepareDialog to start the lookup, cleared when the lookup ends, and saved under
	 * "GettingTrackInfo" so a rotation mid-fetch restarts it.
	 */
	AudioItem pendingItem;
	/**
	 * True when Playlist.isExpandable says the resource arrays need expanding by the manager
	 * service; it decides whether the list is saved in onStop and reloaded or re-expanded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter and onServiceConnected start track 0 if the player is
	 * idle; onCreate resets it to false.
	 */
	private boolean needsPlaylistSync;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	/**
	 * Running metadata task for the track info dialog; cancelled when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	MetadataTask pendingTrackTask;
	/**
	 * Whether dialog 2 should be filled; cleared by the dialog's OK button and by cancelling it,
	 * and saved across rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and when that item is removed;
	 * showRefreshAction records a deferred request instead of touching it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Pending request to expand the refresh action once the menu item exists; onCreateOptionsMenu
	 * honours it, and it is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true while the playlist is expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * -1 means not fetched yet; onCreate fills it once, and it is only used to name the app in
	 * fallback share text.
	 */
	int accentColor = -1;

	/**
	 * getAudioEventName lower-cases this and appends a suffix, giving "audio_event".
	 */
	private final static String CACHE_EVENT_PREFIX = "Audio";
	
	/**
	 * Ringtone request in progress across permission prompts and the system settings screen: 1
	 * ringtone, 2 notification, 3 alarm, -1 none. The type doubles as the permission request code.
	 */
	private int permissionRequestType = -1;
	/**
	 * List index of the track for that request, -1 when none; kept in a field because the
	 * permission and settings callbacks do not carry it.
	 */
	private int permissionRequestTrack = -1;
	private AudioService audioService;
	private static boolean defaultFlag = true;
	
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private MetadataLoader pendingLoader;
    
    /**
     * One Toast is reused, so repeated shuffle or repeat taps replace the message instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next controls and active indicators; applyColorTheme
     * replaces the initial value when a toolbar theme is found.
     */
    private int accentTint = 0xDFFFFFFF;
    /**
     * Muted tint for shuffle and repeat indicators in their off state, derived from accentTint in
     * applyColorTheme.
     */
    private int defaultTint = 0xDFFFFFFF;
    
    /**
     * serviceBound is set in onServiceConnected; serviceBinding is set just before bindService.
     * Either one stops onStart from binding twice and makes onStop unbind, so a bind still in
     * flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the context menu entries and their handlers; with the values set here the
     * ringtone, notification and alarm entries are not added and only share is offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    
    private boolean shareOptionEnabled = true;
    
    private boolean blinkVisible = false;
    
    /**
     * Created during construction on the main thread, so its posts run there; metadata callbacks
     * use it to show dialogs.
     */
    private final Handler uiHandler = new Handler();
    
    private int lastRotation = -1;
    
    /**
     * Track to start on launch, read from the "AutoPlayTrack" extra on a fresh start only.
     * Whichever of refreshPlaylistAdapter and onServiceConnected first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    
    /**
     * Delegates to the shared checker with the "material" key.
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
		return getString(R.string.Audio461578_activity_title);
	}
	
	/**
	 * Inflates R.layout.audio_main; the base class decides when to call this.
	 */
	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
    /**
     * Wires the controls and list, restores saved state, then obtains a playlist either from the
     * manager service or straight from the resource arrays, and finally records the display
     * rotation and applies the tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461578_activity_title);

		// The control bar is inflated from a ViewStub; with NO_ID the inflated root keeps the id
		// from its own layout rather than one given by the stub, and the stub is hidden if
		// inflation returns nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Set up play button
		if (playButton == null) {
			// Play and pause buttons are cached in fields because setPlayButtonsVisible flips them
			// often; the other buttons are only wired for clicks.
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

		// Set up previous button.
		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up next button.
		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up shuffle indicator button.
		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up repeat indicator button.
		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// The list view must exist in the layout; later code calls getAdapter on recyclerView
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
        
        boolean trackInfoConfigChange = false;
        
        // Keys read here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	
            this.showingTrackInfo = showingTrackInfo;
        	
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	
        	// A saved pendingItem means the screen rotated while track info was loading;
        	// trackInfoConfigChange then forces the playlist load below to use a max age of 0.
        	if (pendingItem != null) {
        		trackInfoConfigChange = true;
        		// An asset's path needs the playlist's folder before the manager hands the list over.
        		playlist = Audio461578_PlaylistManager.getLastPlaylist();
        	}
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	// Restored status text is pushed to the title view at once so it shows before the
        	// service reconnects.
        	statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();

		boolean fromNotification = false;

		// Extras are read only on a fresh start, so a rotation does not replay the autoplay
		// request or the notification flag.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistSync = false;
        
        // While the manager service is idle, the screen decides how to get the list; while it is
        // busy, the list arrives later by broadcast.
        if (!Audio461578_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio461578_track_types,
					R.array.Audio461578_track_files);
        	
        	if (playlistExpandable) {
	       		// The playlist needs to be expanded
	       		needRefreshAction = true;
        		
       			// A load accepts a saved list up to one day old, 60 * 24 * 60 * 1000 = 86,400,000
       			// ms; while track info is showing or being restored the age is 0.
       			long validMillis = (((showingTrackInfo || trackInfoConfigChange) ? 0L : (60L * 24L * 60L * 1000L)));
        		loadPlaylist(validMillis);
        	} else {
        		// Non-expandable lists are built synchronously from the four resource arrays with
        		// the stored shuffle and repeat modes, and the class name becomes the playlist id
        		// used by isSamePlaylist.
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.fileName = "Audio461578/playlist_52";

        		Playlist.PlaylistExpander sourcedExpander = expander.fromResources(
        				this,
        				R.array.Audio461578_track_files,
        				R.array.Audio461578_track_titles,
        				R.array.Audio461578_track_descriptions,
        				R.array.Audio461578_track_types);
        		sourcedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        		sourcedExpander.shuffleMode = getPlaylistMode();
        		sourcedExpander.repeatMode = getRepeatMode();
        		sourcedExpander.playlistId = getClass().getName();
        		playlist = sourcedExpander.build();

				refreshPlaylistAdapter();
        	}
        } else {
        	// Busy manager: the refresh flags are recomputed only on a fresh start, since after a
        	// rotation they come from the bundle; an expansion in progress restarts the spinner.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio461578_track_types,
						R.array.Audio461578_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	if (Audio461578_PlaylistManager.isExpanding(this)) {
        		showRefreshAction();
        	}
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    // Show advert
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// getRotation gives the display's Surface rotation constant for the current orientation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColorTheme to take the tint from the toolbar theme.
		applyColorTheme(-1);
    }
    
	/**
	 * A requestedAccentTint of -1 means the tint comes from the toolbar theme's control color; any
	 * other value is used as given. The play, pause, prev and next icons and the time and title
	 * texts get accentTint, while the shuffle and repeat indicators get the muted defaultTint. If
	 * the theme attribute resolves to 0, the previous tints stay.
	 */
	private void applyColorTheme(int requestedAccentTint) {
		// Get the accent tint and color for the browse view.
		if (requestedAccentTint == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentTint = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			accentTint = requestedAccentTint;
		}

		// defaultTint starts equal to accentTint and is only muted when a toolbar theme exists.
		defaultTint = accentTint;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			defaultTint = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, theme), accentTint);
		}

		ImageView view = (ImageView) findViewById(R.id.play);

		if (view != null) {
			view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);

		if (view != null) {
			view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(accentTint);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(accentTint);
		}

		view = (ImageView) findViewById(R.id.prev);

		if (view != null) {
			view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);

		if (view != null) {
			view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);

		if (view != null) {
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(accentTint);
		}
	}
	
	/**
	 * A swatchTint of -1 means no swatch was found and the control bar keeps its background; the
	 * colors are reapplied in every case, with colorTint possibly -1, which means the theme's
	 * tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTint, int colorTint) {
		// Set the background color to the active swatch
		if (swatchTint != -1) {
			// We have a swatch tint, so set the controls background color.
			toolbarSwatchColor = swatchTint;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		// Set the color
		applyColorTheme(colorTint);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getAudioEventName() {
		return CACHE_EVENT_PREFIX.toLowerCase() + "_event";
	}
	
	/**
	 * Binds AudioService with its START action and player type 0, registers the service, ringtone,
	 * playlist-manager and cache receivers once each, and starts and binds the cache service.
	 * refreshPlayerUi runs before the connection completes, so the controls first show their idle
	 * state and onServiceConnected refreshes them again.
	 */
	@Override
    public void onStart() {
    	super.onStart();

		// Re-read on every start so a preference change made elsewhere applies when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Ensure we connect to the AudioService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for audio service broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver field is null after onStop, so every start registers a fresh receiver
			// with LocalBroadcastManager; its callbacks run on the main thread.
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Cache events are LOADED, DOWNLOADED and DELETED; each one redraws the list, and LOADED
		// also starts a sync task.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
    }
    
    /**
     * On return from the background, an expandable list is brought back according to the manager's
     * stored status: EXPANDED re-expands it, SAVED reloads it with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if (playlistExpandable) {
    		AdManager.onRestart();

    		PlaylistStatus status = Audio461578_PlaylistManager.readStatus(this);

    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(60L * 24L * 60L * 1000L);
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
     * The first fully visible row is saved here so restoreListPosition can scroll back to it
     * later.
     */
    @Override
    public void onPause() {
    	super.onPause();

		saveListPosition();

		retainingInstance = false;
    }

	@Override
	protected void onUserLeaveHint() { }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	
    	AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown in this order: save an expandable playlist while the manager is idle, cancel the
     * sync task, unbind the audio service, unregister the receivers, drop the cached seek bar and
     * title view so the next refreshPlayerUi finds them again, collapse the spinner, then unbind
     * the cache service.
     */
    @Override
    public void onStop() {
    	super.onStop();

		if (playlistExpandable && !Audio461578_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		// Unbinding while serviceBinding is still true also drops a connection that has not yet
		// been delivered.
		if (serviceBound || serviceBinding) {
			this.unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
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
		
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

		// Unbinds without checking cacheServiceBound; onStart binds the cache service when that
		// flag is false.
		unbindService(audioCacheServiceConnection);
		cacheServiceBound = false;

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
    }

	/**
	 * Cancelling the metadata task stops its listener from posting into this activity after it is
	 * destroyed; the blink timer is stopped before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}

		pendingItem = null;
		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is under way.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key onCreate reads. The scroll offset is only taken from the live dialog while
	 * it is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	/*************************************************************************** 
	 *	PLAYLIST
	 */
	
	private void expandPlaylist() {
		// Asks the manager service to rebuild the list from the resource arrays and save it to
		// "Audio461578_playlist.json" afterwards. The expander is set as the manager's last
		// playlist first, carrying the file name, modes and id; the spinner is shown until a
		// PLAYLIST_EXPANDED or ERROR broadcast hides it.
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio461578_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileName = "Audio461578/playlist_52";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Audio461578_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461578_track_files);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461578_track_titles);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461578_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461578_track_types);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461578_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}
	
	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the saved row and handles a pending autoplay. Example: launched with AutoPlayTrack = 3 while
	 * the service is stopped, track 3 starts; if the service is playing, the index is simply
	 * dropped.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter receives this activity three times: as context, as click listener and as
		// context-menu listener.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461578);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay needs both the list and the service; when the service is not yet bound,
		// onServiceConnected repeats this check.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Playback starts only when the player is stopped, or paused on a different list;
				// a list that is already playing is never interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else {
				// Without a pending index or a sync request this returns early and leaves
				// needsPlaylistSync as it is.
				if (!needsPlaylistSync) {
					return;
				}

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			}

			needsPlaylistSync = false;
		}
	}
	
	@Override
	public final void onItemClick(int index) {
    	// Negative indexes come from rows with no position and are ignored.
    	if (index < 0) return;
    	
		playTrackAt(index);
		
		String analyticsEvent = getAudioEventName();
    	String analyticsTitle = getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the local cursor, hands the list to the service and starts it with the play action and
	 * the chosen index. The item is looked up through the adapter, so nothing is played when the
	 * adapter or service is missing, though the cursor has already moved.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
    	
    	if ((item != null) && (audioService != null)) {
    		// Set the playlist for the new track

			audioService.setPlaylist(playlist);
			// Clearing startIndex and the start-pending flag leaves TRACK_INDEX in the intent as
			// the only start position.
			audioService.startIndex = 0;
			audioService.setStartPending(false);

    		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		
    		playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
			
			startService(playIntent);
			
			// Dropping the cached title view makes refreshPlayerUi fetch the now-playing text
			// again.
			trackTitleView = null;

			// With no bound service, bindService uses the play intent and onServiceConnected
			// refreshes the UI; otherwise the UI refreshes now.
			if (!serviceBound) {
				serviceBinding = true;

				int flags = Context.BIND_AUTO_CREATE;

				bindService(playIntent, audioServiceConnection, flags);
			} else {
				refreshPlayerUi();
			}
			
			// Refresh the player controls, list adapter is notified from the broadcast receiver
    	}
	}
	
	/*************************************************************************** 
	 *	AUDIO SERVICE UI
	 */
	
	private SharedPreferences getAudioPreferences() {
		// Private preferences file shared by the repeat and shuffle settings.
		return this.getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode to the service, the local list, the indicator and the stored
	 * preference. commit writes synchronously, so getStoredRepeatMode sees the new value at once.
	 * The toast appears only for a non-empty message; menu choices pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
        SharedPreferences prefs = getAudioPreferences();
        
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();

	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
	        	editor.commit();
	        }
        }
        
    	if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
    	}
	}
	
	/**
	 * Applies a shuffle mode to the local list and the service's list, reshuffling each when it
	 * turns on, then updates the indicator and stores the mode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			// The service list is reshuffled only when isIdenticalTo reports it differs from the
			// local list, which was just shuffled above; with no local list it is always
			// reshuffled.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();

	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", shuffleMode.name());
	        	editor.commit();
	        }
        }
        
    	if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
    	}
	}
	
	/**
	 * getStoredRepeatMode returns null only when the preferences object is null, since getString
	 * defaults to OFF's name; so the playlist and service fallbacks apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getStoredRepeatMode();
		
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
	
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = getStoredPlaylistMode();
		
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
	
	private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();        
        // Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // name.
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.ShuffleMode getStoredPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();        
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}
	
	/**
	 * Uses getPreferences, the activity's own preference file, separate from getAudioPreferences;
	 * row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
    	if (layoutManager != null) {
			// Get the index of the first completely visible row in the list
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
    		// -1 means no row is fully visible, for example an empty list, so the top row is
    		// stored instead.
    		if (listIndex == -1) {
    			listIndex = 0;
    		}

			// Store the list state
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playback state name and current index are stored beside the scroll
						// row.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
    	}
	}
	
	/*************************************************************************** 
	 *	MENU ACTIONS
	 */
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Share is shown as a toolbar action when enabled. The refresh item is kept only while
    	// needRefreshAction is set, and a spinner requested before the menu existed starts now.
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareOptionEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    // Calls the base class's three-argument overload with false.
	    return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	/**
	 * Ticks the radio item matching the current modes; any shuffle mode other than SEQUENTIAL
	 * checks the "on" item.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				item = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
					
				}
				
				item = repeatMenu.findItem(id);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle cases leave handled false, so the base class also receives those items; the
	 * repeat cases count as handled only when a playlist exists.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int id = item.getItemId();
        String analyticsEvent;
        String analyticsTitle;
		
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			// Reexpand the playlist.
			saveListPosition();
			// Saves the scroll row first so the list can return to it when the expanded playlist
			// arrives.
			expandPlaylist();
			
	        analyticsEvent = getAudioEventName();
	        analyticsTitle = getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				
				startService(playIntent);
			}
			
			handled = true;
			break;
		// Share text comes from the player when it has a track loaded, otherwise from the list's
		// current item, and falls back to the app name.
		case R.id.share:
			String shareText = "";

			if ((audioService != null) && audioService.isTrackLoaded()) {
				String nowPlayingText = audioService.getNowPlayingText();

				if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
					// The "no track" placeholder counts as empty. Example: now-playing "Song A"
					// with a shareable url gives the listening_to text for "Song A", a space, then
					// the url.
					if (nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					
					shareText = (nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "");
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isUrlShareable()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += currentItem.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				// Reached only when no track is loaded in the player and the local list has a
				// current index.
				AudioItem currentItem = null;
				currentItem = playlist.getCurrentItem();

				shareText = buildShareText(currentItem);
			} else {
				shareText = "";
			}
			
			// Empty text is replaced by the listening_to string built around the app name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}
			
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    	share.setType("text/plain");
	    	share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	    	
	    	startActivity(share);

			handled = true;
			break;
		}
        
		return (handled || super.onOptionsItemSelected(item));
    }
	
	/**
	 * Used throughout to decide whether player state and broadcasts belong to this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/*************************************************************************** 
	 *	CONTEXT MENU
	 */
	
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    	// The group id encodes the action and the item id carries the list index, which
    	// onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11
    	// download and play, 12 download, 13 cancel, 19 delete.
    	if ((playlist != null) && playlist.isValidIndex(index)) {
	    	AudioItem item = playlist.getItem(index);

			if (item != null) {
		    	menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		    } else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    
		    // The ringtone entry also requires a phone radio, as reported by isCarrierPhone.
		    if (ringtoneMenuEnabled && isCarrierPhone()) {
		    	menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		    }
		        
			if (notificationMenuEnabled) {
		    	menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
		    	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
		    	menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
    	}

		// A remote file gets the cache entries onContextItemSelected handles, by its state.
		AudioItem cacheEntry = playlist != null ? playlist.getItem(index) : null;
		if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
			// Without the cache service the state counts as NONE, so the download entries are
			// offered.
			CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
			// A cached file offers delete; a queued or running download offers cancel; anything
			// else offers download-and-play and download.
			if (audioCacheService != null && audioCacheService.isCached(cacheEntry.url)) {
				menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
			} else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
    }
	
	/**
	 * The menu item id is the list index; -1 means the item did not come from the list menu and
	 * goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = null;
		int listIndex = menuItem.getItemId();

		if (listIndex == -1)
			return super.onContextItemSelected(menuItem);
		
        String analyticsEvent;
        String analyticsTitle;

		int groupId = menuItem.getGroupId();

		switch (groupId) {
		case 1: {
			// Set ringtone
			if (ringtoneMenuEnabled) {
				// Setting a sound needs system-settings write access first and storage permission
				// second; without the first, the user is sent to the settings screen and
				// onActivityResult resumes the request.
				if (canWriteSettings()) {
					requestPermissionThenSet(1, listIndex);
				} else {
					requestWriteSettings(1, listIndex);
				}
			}
			
			break;
		}
		
		case 2: {
			// Set notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestPermissionThenSet(2, listIndex);
				} else {
					requestWriteSettings(2, listIndex);
				}
			}
			
			break;
		}
		
		case 3: {
			// Set alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestPermissionThenSet(3, listIndex);
				} else {
					requestWriteSettings(3, listIndex);
				}
			}
			
			break;
		}
		
		case 4: {
			// Share
			if (shareMenuEnabled) {
				Intent share = null;

				if (playlist != null) {
					item = playlist.getItem(listIndex);

					if (item != null) {
						String shareText = buildShareText(item);

						// Share text built from the tapped row, with the same app-name fallback as
						// the toolbar share.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
						}

						share = new Intent(android.content.Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (share != null) {
					startActivity(share);
				}
			}
			
			break;
		}
		
		case 6: {
			// Get track info
			if (playlist != null) {
				item = playlist.getItem(listIndex);

				if (item != null) {
					// Stores the item and shows the progress dialog; onPrepareDialog for id 3
					// starts the metadata lookup for it.
					pendingItem = item;
					showDialog(3);
				}
			}
			
			break;
		}
		
		case 11: {
			// Play now (and cache)
			if (playlist != null) {
				AudioItem remoteItem = playlist.getItem(listIndex);
				
				if (remoteItem != null) {
					if (remoteItem.isDownloadable() && !remoteItem.streamType.isLive()) {
						// Download then play: builds a PendingIntent that plays this index on
						// AudioService and hands it to the cache so playback starts when the file
						// is ready.
						int playRequestCode = RequestCodes.next();
						Playlist remotePlaylist = playlist;
						String name = remoteItem.title;

						// Create an intent to start the player.
						Intent startIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);

						startIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", listIndex);
						startIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
						
						if (remotePlaylist != null) {
							startIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", remotePlaylist.id);
						}

						// The manager prefix and the load PendingIntent let the service reload the
						// saved playlist json if it has no list when the download completes.
						startIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461578_PlaylistManager.getActionPrefix());

						if ((name != null) && !name.isEmpty()) {
							startIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", name);
						}

						// Each PendingIntent takes a fresh request code from RequestCodes.next(),
						// so it does not match and reuse an earlier one with an equal intent.
						Intent loadIntent = Audio461578_PlaylistManager.createLoadIntent(this, "Audio461578_playlist.json");
						startIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this,
								RequestCodes.next(),
								loadIntent,
								0));

						// Create pending intent for autoplay when downloaded.
						PendingIntent pending = PendingIntent.getService(
								this,
								playRequestCode,
								startIntent,
								0);
						
						// With the cache service bound the download is enqueued directly;
						// otherwise a DOWNLOAD intent carries the url, the autoplay flag and the
						// PendingIntent.
						if (pending != null) {

						    // Enqueue the autoplay
							if (audioCacheService != null) {
							    // The two boolean arguments are false and true, in that order.
							    audioCacheService.enqueueDownload(remoteItem.url, false, true, pending);
							} else {
								// Start the download immediately
								Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", remoteItem.url);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pending);

								startService(intent);
							}

					        analyticsEvent = getAudioEventName();
					        analyticsTitle = getActivityTitleForAnalytics();
						} else {
							// Show an error message
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			
			break;
		}
		
		case 12: {
			// Cache (download)
			if (playlist != null) {
				AudioItem remoteItem = playlist.getItem(listIndex);
				
				if (remoteItem != null) {
					if (remoteItem.isDownloadable() && !remoteItem.streamType.isLive()) {
						if (audioCacheService != null) {
						    audioCacheService.download(remoteItem.url);
						} else {
							// Start the download immediately
							Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
							intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", remoteItem.url);
							intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
							
							startService(intent);
						}
					}
				}
			}
			
			break;
		}
		
		case 13: {
			// Cancel cache (un-download)
			if (playlist != null) {
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (audioCacheService != null) {
					AudioItem remoteItem = playlist.getItem(listIndex);

					if (remoteItem != null) {
						audioCacheService.cancelDownload(remoteItem.url);
					}
				}
			}
			
			break;
		}
		
		// Groups 14 to 18 are not added by onCreateItemContextMenu but are still handled here.
		case 14: {
			// Play the track
	    	playTrackAt(listIndex);

	        analyticsEvent = getAudioEventName();
	        analyticsTitle = getActivityTitleForAnalytics();
			break;
		}
		
		case 15: {
			// Play the track
	    	playTrackAt(listIndex);

	        analyticsEvent = getAudioEventName();
	        analyticsTitle = getActivityTitleForAnalytics();
			break;
		}
		
		case 16: {
			// Pause
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						// Pause and stop act only on the row that is the current track of the list
						// the player holds.
						if (playlist.isCurrentIndex(listIndex)) {
							// Pause the player
							audioService.startIndex = 0;
							audioService.setStartPending(false);
							Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

							startService(playIntent);
						}
					}
				}
			}
			
			break;
		}
		
		case 17: {
			// Stop
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(listIndex)) {
							// Stop the player
							audioService.startIndex = 0;
							audioService.setStartPending(false);
							Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(playIntent);
						}
					}
				}
			}
			
			break;
		}
		
		case 18: {
			// Reset to beginning.
			boolean update = false;

			if (audioService != null) {
				if (playlist != null) {
					// For the playing row the player seeks to 0 and the cached offset is reset;
					// for any other row only the cached offset is reset. The list is redrawn when
					// either happens.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						// Move the player back to the start.
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							// Cache the progress offset to position zero
							audioCacheService.setProgress(playlist.getUrl(listIndex), 0);
						}
						
						update = true;
					} else if (audioCacheService != null) {
						// Cache the progress offset to position zero
						audioCacheService.setProgress(playlist.getUrl(listIndex), 0);
						update = true;
					}
				}
			}

			if (update) {
				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
			break;
		}

		case 19:
			// Delete download.
			if (playlist != null) {
				AudioItem remoteItem = playlist.getItem(listIndex);
				
				if (remoteItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(remoteItem.url);
					} else {
						// Start the deletion
						Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							
						intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", remoteItem.url);
						
						startService(intent);
					}
				}
			}
			
			break;
			
		// Unknown groups fall through to the base class.
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Records the request, then plays it at once if storage permission is granted, or asks for it
	 * using the type as request code so onRequestPermissionsResult can map it back. Because the
	 * index is stored first, the immediate branch acts on the track just chosen.
	 */
	private void requestPermissionThenSet(int type, int index) {
		permissionRequestType = type;
		permissionRequestTrack = index;

		// A permission previously refused triggers an explanation dialog before asking again;
		// otherwise the system prompt appears directly.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The stored type is reused as the request code, so it must
									// still be 1, 2 or 3 when this runs.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission after the user sees the explanation.
										ActivityCompat.requestPermissions(Audio461578.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;

									default:
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						});
			} else {
				// Request the permission directly.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Granted already: the three types map to RingtoneManager's ringtone, notification
				// and alarm constants.
				case 1: {
					playRingtoneOrNotification(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					playRingtoneOrNotification(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					playRingtoneOrNotification(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared after use so a later stray callback cannot replay this request.
			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}
	
	/**
	 * The same click listener serves both buttons, with which telling them apart; back or tapping
	 * outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types; an empty grantResults means the prompt was
	 * dismissed and nothing is set. The pending request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					playRingtoneOrNotification(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					playRingtoneOrNotification(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					playRingtoneOrNotification(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Shows a prompt and, on OK, opens the system screen that grants write-settings access for
	 * this package, with request code 50 for onActivityResult.
	 */
	private void requestWriteSettings(int type, int index) {
		permissionRequestType = type;
		permissionRequestTrack = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open the system screen for the write settings permission.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
								// Result code 50 is matched in onActivityResult.
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;

							default:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
	}

	/**
	 * Before Android M, write access needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Clears the pending lookup, then on the UI thread closes the progress dialog, fills the info
	 * fields and shows dialog 2. Empty metadata shows the title only; otherwise the song title is
	 * added after a blank line and the stream details form a separate section.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
		pendingTrackTask = null;
		pendingItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String title = "";
					String shoutcast = "";

					// Null and ShoutcastMetadata.empty() are treated alike, and artist, album and
					// year are cleared in both cases.
					if ((result == null) || (result == ShoutcastMetadata.empty())) {
						title = item.title;
						shoutcast = "";
					} else {
						final String CRLF = System.getProperty("line.separator");
						String name = "";
						String metadata = "";

						name = result.getSongTitle();

						// Example: item title "Radio One" and song "Tune" give "Radio One", two
						// line separators, then "Tune".
						if (name.length() > 0) {
							title = item.title + CRLF + CRLF + name;
						} else {
							title = item.title;
						}

						// Add shoutcast info.
						String statusText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						// status 0 reads as offline, anything else as online; the listener counts
						// and bitrate each fill one line of the stream section.
						String audioStatus = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String audioPeak = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String audioMax = getString(R.string.metadata_max_listeners, result.maxListeners);
						String audioBitrate = getString(R.string.metadata_bitrate, result.bitrate);

						metadata = statusText + CRLF + audioStatus + CRLF + audioPeak + CRLF + audioMax + CRLF + audioBitrate;

						shoutcast = metadata;
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					
		        	// Show track info
		        	showDialog(2);
		        	
		        	// The result of this call is not used.
		        	isNewTrack(item.url);
				}
			});
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; for example, with lastBadHtml holding
	 * stream url U, a live item at U skips the metadata fetch.
	 */
	private boolean isNewTrack(String uri) {
		boolean result = true;
		
		if ((uri == null) || uri.equals(lastBadHtml)) {
			result = false;
		}
		
		return result;
	}

	/**
	 * Managed dialogs: this builds dialog 2, the track info view, and dialog 3, the progress
	 * wheel, once each; onPrepareDialog fills them every time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach its fields and scroll position.
		case 2: {
   			// Create the track info dialog

			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

       		dialog = new AlertDialog.Builder(this)
       				.setTitle(R.string.track_info_dialog_title)
       				.setView(trackInfoView)
       				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
       					@Override
       					public void onClick(DialogInterface dialog, int whichButton) {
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
		}

		case 3: {
			// Display a progress wheel
   			ProgressDialog dlg = new ProgressDialog(this);
   			
			dialog = dlg;

			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);

			// Cancelling the wheel with back cancels the lookup and forgets the dialog, so the
			// next request builds a fresh one.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the running track info task.
					if (pendingTrackTask != null) {
						pendingTrackTask.cancel(true);
						pendingTrackTask = null;
						pendingItem = null;

						removeDialog(3);
					}
				}
			});
			
			break;
		}
		
		default: {
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}


	/**
	 * Runs on every showDialog, including the automatic re-show after a rotation, which is how a
	 * saved pendingItem restarts its lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each section's heading, divider and text are shown only when its string is non-empty; an
		// empty title shows the "no title" text instead.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				View headingView;
				View lineView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
				lineView = (View) trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.album_heading);
				lineView = (View) trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.year_heading);
				lineView = (View) trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.description_heading);
				lineView = (View) trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved offset is applied only when a description is shown; the post
						// waits for layout so scrollTo has content to move through.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
   			// Id 3 starts the lookup for pendingItem: live items fetch stream metadata, assets
   			// read tags from the packaged file, other items read them remotely. A null item just
   			// closes the wheel.
   			final AudioItem item = pendingItem;
   			
   			if (item != null) {
				if (item.streamType.isLive()) {
					// Get shoutcast info
	   	   	        if (isNewTrack(item.url)) {
	   	   	        	// A stream uri equal to lastBadHtml skips the lookup, and only the title
	   	   	        	// is shown.
	   	   	        	// Get stream info
	   	   	        	ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
	   	   		        		// Both outcomes go through showTrackInfo; a failure shows the
	   	   		        		// title with an empty stream section.
	   	   		        		@Override
	   	   	        			public void onMetadataLoaded(ShoutcastMetadata info) {
	   	   	        				showTrackInfo(item, info);
	   	   	        			}

	   	   	        			@Override
	   	   	        			public void onMetadataFailed(String url, int code) {
	   	   	        				showTrackInfo(item, ShoutcastMetadata.empty());
	   	   	        			}
	   	   	        		});
	   	   	        	
	   	   	        	// Stored before execute so a cancel from the wheel can reach the task.
	   	   	        	pendingTrackTask = task;
	   	   	        	task.execute(item.url);
	   	   	        } else {
						showTrackInfo(item, ShoutcastMetadata.empty());
	   	   	        }
				} else {
					// Get the MP3 metadata
					MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
						// File tags fill title, artist, album and year directly; the description
						// still comes from the playlist item.
						@Override
						public void onMetadataLoaded(final ShoutcastMetadata metadata) {
							pendingTrackTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										trackInfoTitle = metadata.title;
										trackInfoArtist = metadata.artist;
										trackInfoAlbum = metadata.album;
										trackInfoYear = metadata.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
						
						@Override
						public void onMetadataFailed(String url, int code) {
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					};

					// Assets are opened from the APK with a file descriptor; other urls are read
					// remotely.
					if (item.isAsset()) {
						// Get MP3 from assets
	   					AssetMetadataTask task = new AssetMetadataTask(metadataListener);
	   					
	   					pendingTrackTask = task;
	   					
	   					try {
	   						String asset = item.url;
	   						String folder = playlist != null ? playlist.folder : null;
	   						
	   						// A null or empty folder uses the url as the asset path; folder
	   						// "tracks" and url "a.mp3" give "tracks/a.mp3".
	   						if (folder != null && !"".equals(folder)) {
	   							asset = folder + "/" + asset;
	   						}
	   						
							// openFd throws for a missing asset or one stored compressed in the
							// APK; the catch then shows title-only info.
							task.execute(this.getAssets().openFd(asset));
						} catch (IOException e) {
							e.printStackTrace();
							// The pending fields are cleared here because showTrackInfo runs
							// later, from the posted runnable.
							pendingTrackTask = null;
        					pendingItem = null;
        					
        		        	if (uiHandler != null) {
        		        		uiHandler.post(new Runnable() {
        		    				@Override
        		    				public void run() {
        		    					showTrackInfo(item, ShoutcastMetadata.empty());
        		    				}
        		    			});
        		        	}
						}
					} else {
						// Get MP3 file metadata
	   					RemoteMetadataTask task = new RemoteMetadataTask(metadataListener);
	   					
	   					// Stored before execute so a cancel from the wheel can reach the task.
	   					pendingTrackTask = task;
	   					task.execute(item.url);
					}
				}
   			} else if (uiHandler != null) {
	        	// Posted so the wheel is removed after the current show finishes.
	        	uiHandler.post(new Runnable() {
    				@Override
    				public void run() {
    					removeDialog(3);
    				}
    			});
   			}
		}
	}
	
	/**
	 * Code 50 is the return from the write-settings screen: if access was granted, the stored
	 * request continues into the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Check which request we're responding to
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission granted.
				if ((permissionRequestType != -1) && (permissionRequestTrack != -1)) {
					requestPermissionThenSet(permissionRequestType, permissionRequestTrack);
				}
			} else {
				// Request denied.
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/*************************************************************************** 
	 *	RINGTONE LOGIC
	 */
	
	private boolean isCarrierPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// If the service is unavailable, err on the side of safety.
		return ((telephonyManager != null) ? (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true);
	}

	/**
	 * Hands the track to SetRingtoneService only when external storage is mounted, the index is
	 * valid and the track is not a live stream; a ringtone also needs a phone radio. Each refusal
	 * shows its own toast.
	 */
	private void playRingtoneOrNotification(int itemIndex, int type) {
		// Set the ringtone through the ringtone service
		boolean hasStorage = isExternalStorageMounted();
		
		if (hasStorage) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

				if (item != null) {
					if (!item.streamType.isLive()) {
						if (isCarrierPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
							// Start the ringtone service
							Intent intent = new Intent(this, SetRingtoneService.class);
							
							// The folder travels with the item so the service can locate packaged
							// files the same way the asset lookup does.
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
							
							startService(intent);
			    		} else {
			    			// Cannot set the ringtone
			    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    		}
					} else {
						// Cannot set the ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					// Cannot get the selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Cannot set the ringtone
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Names the sound type for error toasts; any value other than the three RingtoneManager types
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			result = getString(R.string.ringtone);
			break;
		}
		
		case RingtoneManager.TYPE_NOTIFICATION: {
			result = getString(R.string.notification_sound);
			break;
		}
		
		case RingtoneManager.TYPE_ALARM: {
			result = getString(R.string.alarm_sound);
			break;
		}
		
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	private static boolean isExternalStorageMounted() {
		boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return result;
	}
	
	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty and appends the url
	 * when it is shareable, then wraps it in the listening_to string. Example: title "Song",
	 * artist "X", year "1999", no album, shareable url U gives "Song (X, 1999) U". With no title,
	 * only a non-empty url is used.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		
		if (item != null) {
			String title = item.title;
			
			if ((title == null) || (title.length() == 0)) {
				String uri = item.url;
				
				if ((uri != null) && (uri.length() > 0)) {
					shareText = item.url;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				// The bracket is added only when at least one of artist, album or year is present,
				// and the separators are placed so no comma leads or trails.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					
					if (hasArtist) {
						title += artist;
						
						if (hasAlbum) {
							title += (", " + album);
							
							if (hasYear) {
								title += (", " + year);
							}
						} else if (hasYear) {
							title += (", " + year);
						}
					} else if (hasAlbum) {
						title += album;
						
						if (hasYear) {
							title += (", " + year);
						}
					} else if (hasYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if (item.isUrlShareable()) {
					if (title.length() > 0) {
						shareText = title + " ";
					}
					
					shareText += item.url;
				} else {
					shareText = title;
				}
			}
		}
		
		return getString(R.string.listening_to, shareText);
	}
	
	/**
	 * Handles the transport and mode buttons. Prev and next go to the player only while it holds
	 * this list; otherwise they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the list to the service first, then starts it at the list's current
			// index, or 0 with no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					playIntent.putExtra(
							"com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					String analyticsEvent = getAudioEventName();
					String analyticsTitle = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					// Play the previous track on the player
					Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(playIntent);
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
				if (isPlayingCurrentPlaylist()) {
					// Play the next track on the player
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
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
				// Shuffle toggles between the two modes and reports the new state in a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then one track, then all tracks, then OFF, with a toast at
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				}
			}
		}
	}

	/*************************************************************************** 
	 *	BROADCAST RECEIVERS
	 */
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the manager service. LOADED and EXPANDED adopt getLastPlaylist with the stored
		 * modes, pass it to the player and rebind the adapter; NOT_LOADED starts an expansion, for
		 * example when no saved file is fresh enough; ERROR hides the spinner only for an
		 * expansion failure.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced: the player counts as ours when it holds
				// no list or the old local one.
				boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Audio461578_PlaylistManager.getLastPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Stored modes override whatever the saved file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must run before refreshPlaylistAdapter so the new list carries the player's
					// current index and state when the rows are drawn.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist so it can be restored on restart.
					savePlaylist();

					// Only a player already on this list, or on none, is moved onto the new
					// instance.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();
					
					// Restarts the blinking time when playback is paused on this list.
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();

						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();

			} else if ("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Load the newly expanded playlist

				boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Same steps as LOADED without savePlaylist, since expandPlaylist asks the manager
				// to save after expanding; the spinner is hidden even if no list came back.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist expandedPlaylist = Audio461578_PlaylistManager.getLastPlaylist();
				
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());


					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hide the refresh menu item.
				hideRefreshAction();
			} else if ("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
				
				if (error != null) {
					// The STATUS extra must be a PlaylistStatus name, since valueOf throws
					// IllegalArgumentException otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					
					switch (status) {
					case ERROR_SAVING: {
						break;
					}
					
					case ERROR_LOADING: {
						break;
					}
					
					// Only an expansion failure needs the spinner hidden; save and load errors are
					// ignored.
					case ERROR_EXPANDING: {
						// Hide the refresh menu item.
						hideRefreshAction();
						break;
					}
					}
				}
			}
		}
	}
	
	/**
	 * The main broadcast receiver for the activity.
	 * Used to trap changes in the player state,
	 * such as start streaming, stop streaming etc.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from player broadcasts, but only while the player holds this
		 * screen's list; every state change also redraws the rows so the current-track highlight
		 * follows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts from other sources
				return;
			}

			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
				// Playstate has changed (started, stopped, paused, seeking, etc)
				String playStateString = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				int playerTypeInt = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
				
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playStateString);
				
				switch (playbackState) {
				// A new track resets the seek bar and time and shows the pause button.
				case Preparing: {
					// Preparing a new track
					
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
							
					// Show the pause button
					setPlayButtonsVisible(true);
					stopBlinking();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				
				// Paused shows the play button and starts blinking the current time.
				case Paused: {
					// Pausing or failed to play
					setPlayButtonsVisible(false);
						
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					
					break;
				}
				
				case Playing: {
					// Playback has started
					
					refreshPlayerUi();
					
					// Show the pause button
					setPlayButtonsVisible(true);
					stopBlinking();
					break;
				}
				
				// The seek bar is looked up again here because onStop clears the cached one.
				case Stopped: {
					// Playback has stopped
					
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
							
					// Show play button
					setPlayButtonsVisible(false);
					stopBlinking();
							
					// A non-default status is blanked when playback stops; the "no track" text is
					// left as is.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
							
					break;
				}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seekbar position
				if (seekBar != null) {
					// Position updates are dropped until refreshPlayerUi has cached the seek bar.
					int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set the now playing info text
				String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes "no track". While stopped, any other text is blanked unless
				// the status already reads "no track".
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					
					if ((playbackState == AudioService.PlaybackState.Stopped) &&
							(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				
				setStatusText(text);
			} else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				// A missing message leaves the status text unchanged.
				String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}
	
    /**
     * Every cache event redraws the list; LOADED also starts a sync pass unless one is still
     * running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A LOADED broadcast during a running pass is skipped rather than queued.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (playlistLoadTask == null || playlistLoadTask.getStatus() == AsyncTask.Status.FINISHED)) {
				playlistLoadTask = new PlaylistCacheSyncTask();
				playlistLoadTask.activity = Audio461578.this;
				playlistLoadTask.execute();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
    }

	/**
	 * Registered in onStart and cleared in onStop, like the other receivers.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * Both ringtone results are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
    }

	/*************************************************************************** 
	 *	SERVICE CONNECTIONS
	 */

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// The binder is a ServiceBinder whose serviceReference yields the cache service. On each
		// connect it selects "audio_cache.dat" and then merges and deletes the per-screen
		// "Audio461578_cache.dat".
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio461578_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and pendingLoader are reset; audioCacheService keeps its last value.
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
   
    /**
     * Once the player connects: refresh the controls, blink if paused on this list, then share
     * playlists with the service, and finally play any pending autoplay or sync request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
		    // The service reference is read through the same ServiceBinder pattern as the cache
		    // connection.
		    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
		    serviceBound = true;
		    
		    // Refresh the player controls based on the player status.
		    refreshPlayerUi();
		    
		    if (audioService != null) {
		    	if (isPlayingCurrentPlaylist()) {
			    	AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
		    	}

				PlaylistAdapter adapter;

				if (playlist != null) {
					if (audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						// An empty player receives this list; a player already holding the same
						// playlist keeps its own instance, which this screen and the adapter then
						// adopt so both share one current index and state.
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setStartPending(false);
						} else if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setStartPending(false);

							adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// Autoplay takes precedence over the sync request, and both are consumed here.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						needsPlaylistSync = false;
					} else if (needsPlaylistSync) {
						playTrackAt(0);
						needsPlaylistSync = false;
					}
				}
		    }
		    
		    updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
		    serviceBound = false;
		}
    };
    
    /**
     * Each tick toggles the current time between visible and invisible; it does nothing until the
     * time view has been cached.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Updates the seek bar from the player and reschedules itself every 1000 ms while playback
	 * continues, so it stops on its own after a pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Hands the playlist to the audio service, keeping the service's current track and playback state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the player holds a different object for the same playlist, the new list takes over
		// the player's current index and playback state before being handed to the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.verify();

				// isIdenticalTo is checked against the playlist field, which the receivers set to
				// newPlaylist just before calling; a player on an unrelated playlist returns here
				// and keeps its own list.
				if (!currentPlaylist.isIdenticalTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Example: the player is on index 4, track T; if the new list has another
					// track at 4, indexOf finds T at 5 and the cursor moves to 5, and if indexOf
					// fails, a match on T's url is tried.
					int currentIndex = currentPlaylist.getCurrentIndex();

					// The stored index is trusted only while the new list's item at that index is
					// the item the service is playing. Otherwise the position is searched for
					// again.
					if ((currentIndex == -1) ||
							!AudioItem.areSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 leaves the new list's own cursor untouched.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copied whether or not the index was recomputed.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Expands the refresh item into its progress view when the menu exists; otherwise records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}

		// Show it once the menu item exists
		startProgressWhenReady = true;
	}

	/**
	 * Also clears any deferred request, so a menu created later does not start the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load "Audio461578_playlist.json" if it is no older than maxAgeMillis;
	 * the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.action.LOAD", null,
				this, Audio461578_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461578_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The list goes through the manager's static slot before the SAVE intent, so the service finds
	 * it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461578.PlaylistManager.action.SAVE", null,
				this, Audio461578_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461578_playlist.json");
		Audio461578_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}
	
	private void setPlayButtonsVisible(boolean visible) {
		// The pause button shows only when visible is true and the player holds this list; in
		// every other case the play button shows.
		boolean playing = (visible && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Sequential mode resets the icon and uses the muted tint; shuffle keeps the current icon and
	 * switches to the accent tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			switch (repeatMode) {
			case OFF: {
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			}

			// Repeat-one swaps in its own icon; both active modes use the accent tint and OFF uses
			// the muted one.
			case ONE_TRACK: {
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ALL_TRACKS: {
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}
	
	/**
	 * Looks the seek bar up on every call. For this list's playback it sets range, position, times
	 * and status, starts the progress updater while playing and attaches the seek listener;
	 * otherwise it shows a disabled bar, zero times and "no track".
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Set up seek bar
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The now-playing text replaces the status only when no title view is cached,
					// or the status is empty or "no track", so an error message stays visible.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String text = audioService.getNowPlayingText();
						setStatusText(text);
					}
					
					int seekPosition = audioService.getCurrentPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows "0:00".
					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the player holds this list;
						// the time label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				setPlayButtonsVisible(audioService.isPlaying());
			} else {
				// Set up a disabled seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Show the play button
				setPlayButtonsVisible(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setStatusText(getString(R.string.no_track));
				stopBlinking();

				// Ensure the current track is not highlighted
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				// Redrawn so no row keeps a current-track highlight.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/*************************************************************************** 
	 *	UI HELPERS
	 */

	private void showToast(String text) {
		// Empty or null text shows nothing; otherwise the single reused toast gets the new text.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setStatusText(String text) {
		// The text is stored as well as shown, because other code compares it with the "no track"
		// string and saves it across rotation.
		this.statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void stopBlinking() {
		if (blinkTimer != null) {
			// Only acts once the time view is cached; it stops the timer and makes the time
			// visible again so a stop during a blink does not leave it hidden.
			if (timeCurrentView != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}		
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
}
