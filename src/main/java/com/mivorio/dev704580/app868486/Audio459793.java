/*
 * Presents a fixed audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, skip, shuffle and repeat controls. Playlist download state comes
 * from a bound AudioCacheService. The shared playlist field is either built directly from resource
 * arrays or loaded and expanded by the Audio459793_PlaylistManager service, whose results arrive
 * as local broadcasts; each new list is reconciled with the list the audio service already holds.
 * Playback state flows back through AudioServiceReceiver broadcasts and a one-second progress
 * poll. onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so the two must stay paired. The row context menu leads to sharing, a
 * track-info dialog fed by background metadata tasks, cache downloads, and setting a track as a
 * system sound after permission checks.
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
 * The three interfaces let the activity receive the adapter's row clicks and context-menu
 * requests, which is why refreshPlaylistView passes this for each listener slot when it builds the
 * PlaylistAdapter.
 */
public class Audio459793 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Static, so one checker instance serves every instance of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio459793_activity_title);
	}

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

	/**
	 * Last text given to setStatusText. It is kept even when the title view is missing, saved
	 * under "StatusText", and compared against R.string.no_track to decide whether the status line
	 * may be overwritten or cleared.
	 */
	private String statusText;
    /**
     * Null until serviceConnection delivers the binder, and set back to null in onDestroy. Nearly
     * every playback path checks it first, because clicks and broadcasts can arrive before the
     * binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only one cache check runs at a time: AudioCacheServiceReceiver starts a new task only when
	 * this is null or finished, and onStop cancels and clears it.
	 */
	private CacheStatusTask cacheStatusTask;

	private int toolbarColor;
	private boolean cacheBound;
	/**
	 * Set by cacheServiceConnection. When it is null, the download and delete actions fall back to
	 * sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;

    /**
     * View inflated for dialog 2. onPrepareDialog fills it in, and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text. It is restored in onPrepareDialog and reset to 0
	 * whenever new info is loaded, so a fresh dialog opens at the top.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The item whose details are being fetched for dialog 3. It is non-null only while a fetch is
	 * pending, and it is saved as a parcelable so a recreated activity can restart the fetch.
	 */
	AudioItem gettingTrackInfo;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    MetadataTask pendingTask;
	/**
	 * URL compared by differsFromLastHtml. A live stream whose URL equals it skips the network
	 * fetch and shows the item's own details straight away.
	 */
	volatile String lastBadHtml;

	/**
	 * Asks for track 0 to start once both the playlist and the service are available. Whichever of
	 * onServiceConnected or refreshPlaylistView sees both first consumes the flag and clears it.
	 */
	private boolean startPlayOnLoad;
	private boolean retainingInstance;

	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is reset to -1 after first use, so the track is started at most once, and it takes
	 * precedence over startPlayOnLoad.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service, so audioService can come out
			// null here; that is why every following step checks it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Drawn first against whatever playlist the activity holds, then drawn again by the
			// calls below once the playlists are matched.
			updatePlayerUi();

			// Check if the playback is currently paused, and if so,
			// start the blinker, since someone else may have paused it
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			// Now see if the running playlist is the same as this service's playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one simply takes the activity's list,
				// with the start index at 0 and no deferred start pending.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// could be restoring after close
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Playlists are equivalent

					// Replace reference to audio service playlist with
					// reference to activity list
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay and start-on-load are both cleared once used, so a later reconnection
				// does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayOnLoad = false;
				} else if (startPlayOnLoad) {
					playTrack(0);
					startPlayOnLoad = false;
				}
			}

			// Redrawn after the match because getPlaylistMode and getRepeatMode may now read from
			// the playlist or the service instead of only the defaults.
			updateShuffleButton(getPlaylistMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the audio service; cacheBound is what onStart checks to avoid
			// binding a second time.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

            // Selects the shared cache file first, then asks the service to merge the
            // activity-named cache file and delete it; the merge is issued only after a cache is
            // selected.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio459793_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingPlaylistLoad = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, and blinkVisible
	 * alternates with every call. The timer is started while playback is paused and stopped
	 * through stopBlinking; the tick interval is set inside BlinkTimer.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position and reschedules itself every 1000 ms only while isPlaying is
	 * true. The chain ends when playback stops, or when onStop has nulled seekBar, because the
	 * next run then finds no bar. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int p = audioService.getCurrentPosition();
					if (p != -1) {
						seekBar.setProgress(p);
						setCurrentTime(TimeFormatter.format(p));
					} else {
						seekBar.setProgress(p);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to animate the refresh action that arrived before the options menu
	 * existed. onCreateOptionsMenu replays it, and hideRefreshAction drops it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
	 * expandable playlist and survives rotation through the bundle.
	 */
	private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports the resource arrays must be expanded by the manager
     * service. Only then are the playlist file loaded, saved on stop and refreshed on restart.
     */
    private boolean playlistIsExpandable;

    boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataLoader pendingPlaylistLoad;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;

	/**
	 * -1 marks the color as not yet fetched. onCreate fills it from AppUtils once, and the share
	 * fallback passes it to AppUtils.getAppName.
	 */
	int appAccentColor = -1;
	/**
	 * The sound kind (1 ringtone, 2 notification, 3 alarm) and the row it applies to. Both are
	 * held across the permission dialogs and the system settings screen, with -1 meaning no
	 * request is pending, and every flow that finishes or aborts resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting values for the control colors, kept until applyThemeColors replaces them.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound once the
	 * connection arrives. Together they stop onStart from binding twice, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the ringtone, notification and alarm entries in the row context menu and
	 * the matching branches in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the per-row share entry. shareMenuVisible decides whether the toolbar
	 * share item is shown or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed on the main thread, so anything posted to it runs
	 * on the UI thread. Metadata callbacks use it to touch dialogs from background tasks.
	 */
	private final Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio459793_activity_title);

		// The stub is replaced by the music_controls layout. With the inflated id set to NO_ID,
		// the inflated root keeps the id its own layout gives it. If inflation yields nothing, the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// failed to inflate
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other buttons only need their click listener.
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The view is used without a null check in many places, so the layout must provide
		// R.id.recycler. Fixed size is declared because content changes do not resize the list.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean trackInfoPending = false;
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly, or
            // the value is lost across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio459793_PlaylistManager.getCurrentPlaylist();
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get any new intent values
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not trigger the
		// autoplay a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		startPlayOnLoad = false;

		// If the playlist is not already being loaded,
		// trigger the loader.
		if (!Audio459793_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio459793_track_types, R.array.Audio459793_track_files);
            if (playlistIsExpandable) {
                // Playlist can be reloaded.
				needRefreshAction = true;
				// When no track-info dialog is showing or pending, a saved file up to 86400000 ms
				// (one day) old is accepted; otherwise the age limit is 0. For example, a restore
				// with ShowingTrackInfo true passes 0.
				boolean useCached = (!this.showingTrackInfo && !trackInfoPending);
				long maxAge = (useCached)? 86400000 : 0;
				loadPlaylist(maxAge);
            } else {
                // expand normally
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio459793/playlist_18";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio459793_track_files,
                        R.array.Audio459793_track_titles, R.array.Audio459793_track_descriptions,
                        R.array.Audio459793_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // already loading playlist
            if (savedInstanceState == null) {
                // If this is a fresh start, make sure refresh action gets added.
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio459793_track_types, R.array.Audio459793_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Display the animating refresh action if
			// the playlist is currently expanding.
            if (Audio459793_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // -1 tells applyThemeColors to derive the accent from the toolbar theme rather than from a
        // toolbar swatch.
        applyThemeColors(-1);
	}

    /**
     * Colors the transport buttons, the title and the time labels with accentColor, and the
     * shuffle and repeat indicators with tintColor. The indicators use the tint while off, and
     * updateShuffleButton and updateRepeatButton switch them to the accent when active.
     */
    private void applyThemeColors(int foregroundColor) {
        // Get the accent color
        if (foregroundColor == -1) {
            int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the theme attribute did not resolve, and accentColor then
            // keeps its previous value.
            if (res != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, res));
            }
        } else {
            accentColor = foregroundColor;
        }

		// Set the tint color
		tintColor = accentColor;
		// The tint is a muted form of the accent when the toolbar theme resolves; otherwise it
		// equals the accent, so active and inactive indicators look the same.
		int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
            tintColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, res), accentColor);
		}

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
    }

    @Override
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        LinearLayout layout;

		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

        applyThemeColors(foregroundColor);
    }

	/**
	 * Produces "audio_event": "Audio".toLowerCase() gives "audio", and the suffix is appended to
	 * it.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The intent names the component explicitly, so the action string only labels the
			// request. PLAYER_TYPE 0 is the same value the other play intents in this class send.
			Intent serviceBind = new Intent("com.mivorio.dev704580.app868486.audio.action.START",
					null, this, AudioService.class);
			serviceBind.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(serviceBind, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The field is declared next to the receiver class further down; a null field means the
		// receiver is not registered.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Create the local broadcast listener for audio service.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create the local broadcast listener for set ringtone events
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Create the local broadcast listener for playlist manager events
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

        updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.onRestart();

			PlaylistStatus status = Audio459793_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000;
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

    @Override
	public void onPause() {
		super.onPause();

		// Save the scroll position of the list.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio459793_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		// Cancel the cache status task
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Release service
		if (serviceBound || serviceBinding) {
			// Only unbinds when a bind was requested or the connection arrived, since
			// unbindService on a connection that was never bound throws.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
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
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes later calls look them up again. Clearing seekBar also
		// ends the progressUpdater chain at its next run.
		titleView = null;
		seekBar = null;

		// Collapses the refresh animation and also clears startProgressWhenReady, so a menu
		// rebuilt later does not restart it.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		blinkController.stop();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the pending track info request so it can be resumed after restart.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Get position of scrollview so it can be saved
		// if the track info is currently being displayed.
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onUserLeaveHint() {
    }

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

    /**
	 * Collect and show the playlist.
	 */
	private void expandPlaylist() {
		// The manager's current playlist is set to one built only from the mode settings, and the
		// intent carries the ids of the four resource arrays plus the save file name.
		// SAVE_AFTER_EXPANDING asks the manager to write the result, and the finished list comes
		// back as a PLAYLIST_EXPANDED broadcast.
		Intent i = new Intent("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio459793_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.fileName = "Audio459793/playlist_18";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio459793_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio459793_track_files);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio459793_track_titles);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio459793_track_descriptions);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio459793_track_types);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
                "Audio459793_playlist.json");
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		// The animation starts now and is collapsed by PlaylistManagerReceiver on
		// PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners, and later
	 * calls only swap in the current playlist. Pending autoplay or start-on-load is consumed only
	 * when both the playlist and the service exist.
	 */
	private void refreshPlaylistView() {
        // Make sure list view is not null
		if (playlistView == null) {
            return;
        }

		// Create or update the adapter.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio459793));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		// Restore previous scroll position, if necessary
		this.restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A track starts only if the service is stopped, or paused on a different
				// playlist, so a paused session on this same list is not overridden. In either
				// case the request is cleared, for example autoPlayTrack 4 becomes -1 even when
				// nothing plays.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlayOnLoad = false;
			} else if (startPlayOnLoad) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				startPlayOnLoad = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for a row with no adapter position, are
		// ignored.
		if (position < 0) {
            return;
        }

		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist index is moved first. Playback is sent only if the adapter returns an item at
	 * idx and the service is connected. The service is handed this playlist, and the play action
	 * carries the index; titleView is cleared so the next status update finds the view again.
	 */
	private void playTrack(int idx) {
		boolean foundTrack = false;

		if (playlist != null) {
			playlist.setCurrentIndex(idx);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
		foundTrack = ((listAdapter != null ? (AudioItem) listAdapter.getItem(idx) : null) != null);

		if (foundTrack && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(
                    "com.mivorio.dev704580.app868486.extra.TRACK_INDEX", idx);
            startService(serviceIntent);
            titleView = null;
            // When not yet bound, binding with the play intent makes onServiceConnected redraw the
            // controls. When bound, the controls are redrawn right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
            } else {
                // Update the playback UI
                updatePlayerUi();
            }
        }
	}

	/**
	 * Holds the shuffle and repeat modes in a named preferences file. This is separate from
	 * getPreferences, which saveListState and restoreListPosition use for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev704580.app868486.AudioActivity",
				Context.MODE_PRIVATE);
	}

    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * The mode is pushed to the service and to the playlist, the indicator is redrawn, and the
	 * mode name is stored, so getRepeatMode returns it from preferences afterwards. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatButton(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit(); // NOT apply()
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffles the activity list, then sets the mode on the service's list and shuffles that list
	 * too unless isIdenticalTo says it matches the activity list, so a list shared after
	 * onServiceConnected is not shuffled twice. The name is then stored just like the repeat mode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
		}
		Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.isIdenticalTo(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleButton(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit(); // NOT apply()
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * getSavedRepeatMode supplies OFF as the default whenever preferences exist, so the playlist
	 * and service fallbacks apply only when getSharedPreferences returns null. For example, with
	 * nothing stored the result is OFF even if the playlist holds ALL_TRACKS.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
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
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = getSavedPlaylistMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		// Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
		// name, so only values written by setRepeatMode should go under this key.
		Playlist.RepeatMode mode = (settings != null) ? Playlist.RepeatMode.valueOf(
                settings.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
            : null;
		return mode;
	}

	private Playlist.ShuffleMode getSavedPlaylistMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode mode = (settings != null) ? Playlist.ShuffleMode.valueOf(
				settings.getString(PREFS_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
		return mode;
	}

	/**
	 * Reads the "listIndex" value written by saveListState from the activity's own preferences,
	 * defaulting to 0, and scrolls the list so that row is shown.
	 */
	private void restoreListPosition() {
        int index = 0;
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
	}

	/**
	 * Uses the first fully visible row. When none is fully visible, for example in an empty list,
	 * -1 becomes 0. The current playback state name and track index are stored alongside it.
	 */
	private void saveListState() {
		int index;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit(); // NOT apply()
                }
            }
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set the visibility of the share menu item
		if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remove the refresh menu item if it's not needed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the refresh animation that was requested before the action existed.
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
		// Check menu items based on current shuffle and repeat modes
		MenuItem miShuffleModePlaylist = menu.findItem(R.id.shuffle_mode);
		if (miShuffleModePlaylist != null) {
			SubMenu sm = miShuffleModePlaylist.getSubMenu();
			if (sm != null) {
                Playlist.ShuffleMode pm = getPlaylistMode();
                MenuItem m = sm.findItem(pm == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}

		MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
		if (miRepeatMode != null) {
			SubMenu sm = miRepeatMode.getSubMenu();
			if (sm != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem m = sm.findItem(id);
                if (m != null) {
                    m.setChecked(true);
                }
			}
		}

		// Handle any menu items initialized by the base class.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

        // handled starts true. Branches that set it false let super.onOptionsItemSelected see the
        // item as well; this includes the shuffle entries, which change the mode before passing
        // on.
        boolean handled = true;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the refreshed list restores it
                // in refreshPlaylistView.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // A repeat choice is applied only when a playlist exists; otherwise the item falls
            // through to the base class.
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

                // The share text comes from the service's loaded track when there is one: the
                // now-playing text, unless it is empty or the no-track string, followed by the
                // item URL if it may be shared. Otherwise it comes from buildShareText for the
                // playlist's current item, and an empty result falls back to the app name.
                case R.id.share: {
                    String subject = "";
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String status = audioService.getNowPlayingText();
                        if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                            subject = getString(R.string.listening_to, status);
                        }
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null && ai.isUrlShareable()) {
                            if (subject.length() > 0) subject += " ";
                            subject += ai.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        subject = buildShareText(playlist.getCurrentItem());
                    }

                    if (subject.length() == 0) {
                        // app name fallback
                        subject = getString(R.string.listening_to,
                                AppUtils.getAppName(this, appAccentColor));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                    startActivity(shareIntent);
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            default:
                handled = false;
                break;
        }

        return (handled) || super.onOptionsItemSelected(item);
	}

    /**
     * False whenever the service or the playlist is missing. Otherwise it is true when the
     * service's list counts as the same playlist. Most UI updates use it to decide whether service
     * state belongs on this screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        boolean haveTrack = false;
        if (playlist != null) {
            haveTrack = playlist.isValidIndex(position);
        }
        if (!haveTrack) {
            return;
        }

        AudioItem ai = playlist.getItem(position);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when ringtoneEnabled is set and isPhone reports
        // telephony.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        if (ai != null && ai.isDownloadable() && !ai.streamType.isLive()) {
            // A URL already cached offers only delete (19). A queued or downloading URL offers
            // cancel (13). Anything else offers download-and-play (11) and plain download (12).
            // Live streams and items that cannot be downloaded get no cache entries.
            CacheItem.CacheState state = cacheService != null ? cacheService.getItem(ai.url).state : CacheItem.CacheState.NONE;
            if (cacheService != null && cacheService.isCached(ai.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // For the three sound types, the write-settings check comes first. If it passes, the
            // storage permission step follows; if not, the settings dialog runs, and its result in
            // onActivityResult re-enters the storage step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares one row's details through buildShareText. A missing item or playlist shows an
            // error toast instead, and no share sheet opens.
            case 4: {
                if (shareEnabled) {
                    String subject;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem loc = playlist.getItem(position);
                        if (loc != null) {
                            subject = buildShareText(loc);
                            if (subject.length() == 0) {
                                // app name fallback
                                subject = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appAccentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Records the row and opens the progress dialog; onPrepareDialog for id 3 then starts
            // the metadata task for gettingTrackInfo.
            case 6: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        gettingTrackInfo = ai;
                        showDialog(3);
                    }
                }
                break;
            }
            // Calls the bound cache service directly. Without a binding it starts
            // AudioCacheService with the URL and AUTOPLAY false, so the file only downloads.
            case 12: { // download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(ai.url);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI",
                                    ai.url);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY",
                                    false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.url);
                    }
                }
                break;
            }
            // Builds the play intent the cache service fires once the download completes, wrapped
            // in a PendingIntent. It carries the row index, the playlist id, the manager's action
            // prefix, the title if any, and a second PendingIntent running the manager's load
            // intent for the saved playlist file. Each PendingIntent gets its own
            // RequestCodes.next() code, because PendingIntents with the same component and request
            // code would otherwise be matched and reused.
            case 11: { // download, then play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.streamType.isLive()) {
                        int downloadThenPlayRequest = RequestCodes.next();
                        Playlist pl = playlist;

                        String title = ai.title;
                        Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio459793_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio459793_PlaylistManager.createLoadIntent(this, "Audio459793_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, downloadThenPlayRequest, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(ai.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", ai.url);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent
            // carrying the URL when not bound.
            case 19: { // delete the cached file
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(ai.url);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", ai.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case 14: { // play
                this.playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: { // play
                this.playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            // The labeled block lets break bool skip the pause unless the row is the current index
            // of the playlist the service is playing. When the pause is sent, audioService is
            // known to be non-null, because playingThisPosition is true only after that check.
            case 16: { // pause
                bool: {
                boolean playingThisPosition = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playingThisPosition = playlist.isCurrentIndex(position);
                    }
                }
                if (!playingThisPosition) break bool;

                audioService.startIndex = 0;
                audioService.setStartPending(false);
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                }
                break;
            }
            case 17: { // stop
                bool: {
                boolean playingThisPosition = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playingThisPosition = playlist.isCurrentIndex(position);
                    }
                }
                if (!playingThisPosition) break bool;

                audioService.startIndex = 0;
                audioService.setStartPending(false);
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                }
                break;
            }
            // The service's current row is rewound with seekTo(0), and its stored cache progress
            // is reset when the cache is bound. Any other row only has its stored progress reset,
            // which needs the cache. The rows are redrawn only if something changed.
            case 18: { // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changedState = false;
                    boolean playingThisPosition = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playingThisPosition = playlist.isCurrentIndex(position);
                    }
                    if (playingThisPosition) {
                        changedState = true;

                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                    } else if (cacheService != null) {
                        changedState = true;
                        cacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    if (changedState) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

		// Every handled group reports true, including cases where a disabled flag or a missing
		// playlist meant no action ran.
		return true;
	}

	/**
	 * Must check for permission before starting the file save.
	 */
	private void requestSoundPermission(int type, int position) {
		pendingRequestType = type;
		pendingTrackIndex = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio459793.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Permission needs to be requested, but no rationale.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
			case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. Cancelling
		// the dialog, for example with back, goes to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
			break;
		case 2: {
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
			break;
		case 3: {
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues from there. Declining or cancelling clears the pending request.
	 */
	private void requestSettingsPermission(int type, int position) {
		pendingRequestType = type;
		pendingTrackIndex = position;
		String msg = getString(R.string.write_settings_permission_request);

		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					request.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
					startActivityForResult(request, 50);
					return;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android M, WRITE_SETTINGS is granted at install time, so the answer there is true
	 * without a runtime check.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? android.provider.Settings.System
				.canWrite(this) : true;
	}

	/**
	 * The listener may call this off the main thread, so the fields are cleared at once and all
	 * dialog and view work is posted to the handler. The progress dialog is removed, the info
	 * fields are filled, and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem source, final ShoutcastMetadata metadata) {
        pendingTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// ShoutcastMetadata.empty() is compared by reference, so only that shared instance
					// counts as no metadata.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						// Display everything.
                        String newline = System.getProperty("line.separator");
                        // A stream's current song is appended below the item title after two line
                        // separators; for example "Radio" with song "Tune" becomes "Radio", a
                        // blank line, then "Tune". Without a song the title stands alone.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = source.title
                                    + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = source.title;
                        }
                        // Listener counts, peak, maximum and bitrate are formatted through string
                        // resources, one per line, headed by an online or offline status chosen by
                        // whether metadata.status is non-zero.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.uniqueListeners))
                                + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
                        trackInfoTitle = source.title;
                        trackInfoShoutcast = "";
					}
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = source.description;
                    trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(source.url);
				}
			});
		}
	}

	/**
	 * A null URL gives false. Otherwise the result is true unless the URL equals lastBadHtml; when
	 * lastBadHtml is null, any non-null URL counts as different.
	 */
	private boolean differsFromLastHtml(String current) {
		return (current != null && !current.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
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
					}).create();
		} break;

		case 3: {
			dialog = new ProgressDialog(this);
			ProgressDialog pd = (ProgressDialog) dialog;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling while a task runs stops the task and removes dialog 3, so the
					// next showDialog(3) creates a fresh dialog and prepares a new fetch.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						gettingTrackInfo = null;
						Audio459793.this.removeDialog(3);
					}
				}
			});
		} break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
            View artist = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artist != null) {
                    artist.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View album = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (album != null) {
                    album.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View year = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (year != null) {
                    year.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View description = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (description != null) {
                    description.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the current layout pass, when the
                        // description's height is known and trackInfoScrollY can take effect.
                        scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
                    }
                }
            } else {
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            }
        } else if (id == 3) {
			// Starts the fetch for gettingTrackInfo. A live stream uses ShoutcastMetadataTask,
			// unless its URL equals lastBadHtml, in which case the item's own details are shown
			// with the empty metadata. Other items use an asset or remote metadata task.
			final AudioItem source = gettingTrackInfo;
			if (source != null) {
				if (source.streamType.isLive()) {
					// For a stream, only fetch the stream info if the URL differs
					// from the last one that failed.
					if (differsFromLastHtml(source.url)) {
                        MetadataTask.Listener listener =
                                new MetadataTask.Listener() {
                            @Override
                            public final void onMetadataLoaded(ShoutcastMetadata metadata) {
                                showTrackInfo(source, metadata);
                            }
                        };
						ShoutcastMetadataTask t = new ShoutcastMetadataTask(listener);
						pendingTask = t;
						t.execute(new String[] { source.url });
					} else {
						showTrackInfo(source, ShoutcastMetadata.empty());
					}
				} else {
                    MetadataTask.Listener listener =
                            new MetadataTask.Listener() {
                        @Override
                        public final void onMetadataLoaded(final ShoutcastMetadata metadata) {
                            // Cleared before posting, so a cancel arriving in the meantime finds
                            // no task to stop.
                            pendingTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// Only the shared empty instance counts as no metadata. In
										// that case the item's own title is used and the artist,
										// album and year sections are hidden.
										if (metadata != ShoutcastMetadata.empty()) {
                                            trackInfoTitle = metadata.getTitle();
                                            trackInfoArtist = metadata.getArtist();
                                            trackInfoAlbum = metadata.getAlbum();
                                            trackInfoYear = metadata.getYear();
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = source.description;
                                            trackInfoScrollY = 0;
										} else {
											trackInfoTitle = source.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = source.description;
                                            trackInfoScrollY = 0;
										}

										showingTrackInfo = true;

										showDialog(2);
									}
								});
                            }
                        }

                        @Override
                        public void onMetadataFailed(String url, int code) {
                            // A failed read shows the track's own title and description.
                            onMetadataLoaded(ShoutcastMetadata.empty());
                        }
                    };
					// An asset path gets the playlist folder as a prefix when the folder is
					// non-empty; for example folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
					// If opening fails, the fetch is dropped and the progress dialog is removed on
					// the UI thread.
					if (source.isAsset()) {
						AssetMetadataTask t = new AssetMetadataTask(listener);
						pendingTask = t;
						try {

							String filename = source.url;
							String assetFolder = playlist != null ? playlist.folder : null;
							AssetFileDescriptor afd;
							if (assetFolder != null && !assetFolder.equals("")) {
								filename = assetFolder + '/' + filename;
							}
							afd = getAssets().openFd(filename);
							t.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask t = new RemoteMetadataTask(listener);
						pendingTask = t;
						t.execute(new String[] { source.url });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Receiver for SetRingtoneService messages. This is a local broadcast
	 * receiver, not a system broadcast receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

			}
			else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(intentAction)) {

			}
		}
	}

	/**
	 * Receiver for AudioCacheService broadcasts. This is a local broadcast receiver,
	 * not a system broadcast receiver.
	 */
	/**
	 * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
	 * cache is first checked against the files on disk by a CacheStatusTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheStatusTask == null || cacheStatusTask.getStatus() == AsyncTask.Status.FINISHED)) {
				cacheStatusTask = new CacheStatusTask();
				// The activity is set before execute because doInBackground reads the playlist,
				// the services and the file check through it.
				cacheStatusTask.activity = Audio459793.this;
				cacheStatusTask.execute();
			}
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        }
	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // The service is not playing this activity's playlist
                return;
            }

            RecyclerView.Adapter adapter;
            String s;
			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(intentAction)) {
				s = intent.getStringExtra(
						"com.mivorio.dev704580.app868486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(s)) {
                    // A track being prepared resets the bar and time to zero, shows the
                    // now-playing text, and switches to the pause button.
                    case Preparing:
                        // Clear the seek controls
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlayerUi sets the duration and restarts the one-second progress poll
                    // for the newly playing track.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;

                    case Stopped:
                        // The bar is looked up again because onStop may have cleared the cached
                        // reference. The status line is blanked unless it already shows the
                        // no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                }

                // Refresh the list if the play state changes.
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					// Indicate time
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// An empty or missing text becomes the no-track string. If the service is stopped
				// and the status line holds real text, the new text is replaced by "". For
				// example, "Song B" arriving while stopped with "Song A" shown blanks the line.
				s = intent
						.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0) {
					// Set "No Title"
					s = getString(R.string.no_track);
				} else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
					s = "";
				}
				setStatusText(s);
			} else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(intentAction)) {

			} else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(intentAction)) {
				s = intent.getStringExtra(
						"com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (s != null) {
                    setStatusText(s);
                }
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * For a loaded or expanded list, the service is checked against the old playlist before
         * the field is replaced, since comparing afterwards would test the new list. The saved
         * modes are then applied to the manager's list, which is reconciled, shown, and handed to
         * the service if it had no list or the same one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Hand the new playlist to the service only if it has no playlist
                // or is already playing this one.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist asPlaylist = audioService.getPlaylist();
                    if (asPlaylist == null || asPlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                // Ensure shuffle and repeat modes from last time are applied.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistMode();

                Playlist pl = Audio459793_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    reconcilePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());

                    // Only the loaded path saves here. The expansion request already asked the
                    // manager to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Set the audio service's playlist to this one, if they are different
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // Check if the playback is currently paused, and if so,
                    // start the blinker, since someone else may have paused it
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Start app expanding the playlist after failure to load
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Hand the new playlist to the service only if it has no playlist
                // or is already playing this one.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist asPlaylist = audioService.getPlaylist();
                    if (asPlaylist == null || asPlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                // Ensure shuffle and repeat modes from last time are applied.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getPlaylistMode();

                Playlist pl = Audio459793_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    reconcilePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());

                    // Set the audio service's playlist to this one, if they are different
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            } else if ("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra is parsed with valueOf, so it must be a PlaylistStatus name.
                // Only ERROR_EXPANDING has an effect here: it stops the refresh animation.
                String s = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's current track and playback state over to the given
     * playlist and hands it to the service.
     */
    private void reconcilePlaylist(Playlist activityPlaylist) {
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        return;
                    }
                    // Carry over the selection from the previous service playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the new list's item there is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, by item first and then by URI; -1 means not found.
                    if (trackIndex == -1 ||
                            !AudioItem.areSameTrack(activityPlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            trackIndex = activityPlaylist.indexOf(ai);
                            if (trackIndex == -1) {
                                trackIndex = activityPlaylist.indexOfUrl(ai.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (activityPlaylist.isValidIndex(trackIndex)) {
                        activityPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carry over the service's playback state.
                activityPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(activityPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Wraps the text in the listening_to string. A track with a title gets its metadata in
     * parentheses and then, after a space, its URL if it may be shared. A track without a title
     * uses only its URL. A null track or a track with neither passes empty text into the format.
     */
    private String buildShareText(AudioItem track) {
		String text = "";
		if (track != null) {
			String trackTitle = track.title;
			// If defined, then use title and album, artist, and year fields
			if (trackTitle != null && trackTitle.length() > 0) {
				// Get metadata
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean ha = album != null && album.length() > 0;
				boolean hr = artist != null && artist.length() > 0;
				boolean hy = year != null && year.length() > 0;

				// If any metadata is defined, append it to the song title.
				if (ha || hr || hy) {
					// For example, title "Song", album "A", artist "B" and no year give "Song
					// (A, B)"; with only a year "1999" the result is "Song (1999)".
					trackTitle += " (";
					if (ha) {
						trackTitle += album;
						if (hr) {
							trackTitle += ", " + artist;
						}
						if (hy) {
							trackTitle += ", " + year;
						}
					} else if (hr) {
						trackTitle += artist;
						if (hy) {
							trackTitle += ", " + year;
						}
					} else if (hy) {
						trackTitle += year;
					}

					trackTitle += ")";
				}

				// Append the URL
				if (track.isUrlShareable()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += track.url;
				}
				text = trackTitle;
			} else {
				// if no title, just use URL
				String url = track.url;
				if (url != null && url.length() > 0) {
					text = track.url;
				}
			}
		}
        // add prefix and suffix
        return
                getString(R.string.listening_to, text);
    }

	/**
	 * @return true if there is external storage available (SD card)
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Use the SetRingtoneService to set the ringtone.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
                AudioItem loc = null;
                if (playlist != null && playlist.isValidIndex(trackIndex)) {
                    loc = playlist.getItem(trackIndex);
                }
                if (loc != null) {
                    // A live stream cannot be set as a sound
                    if (loc.streamType.isLive()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If this is NOT a phone, and the type is ringtone,
                    // the user will have to set the ringtone manually.
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", loc);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setAsSound receives and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	@Override
    public void onClick(View v) {
		if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Issue the play intent
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Issue the pause intent
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // Immediately send the skip command
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                // Do the rest with the broadcast listener.
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Determine if the currently loaded playlist is the active one
            if (isPlayingThisPlaylist()) {
                // Immediately send the skip command
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                // Do the rest with the broadcast listener.
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm) {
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
            }
        }
    }

	/**
	 * With the menu built, the refresh item's action view is expanded as the animation. Before
	 * that, the request is recorded in the flag for onCreateOptionsMenu to replay.
	 */
	private void showRefreshAction() {
		// Set the refresh animation
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Set the refresh state back
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The bar is looked up again on each call, and the method does nothing without it. When the
	 * service is on this playlist, the controls mirror it and a seek listener is installed.
	 * Otherwise the controls are reset to the no-track state and the rows are redrawn to clear the
	 * playing mark.
	 */
	private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Only update the playback views if this list is the service playlist
        if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());

				// Update the status text if it isn't blank
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setStatusText(audioService.getNowPlayingText());
				}

				// Indicate the current time
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Indicate the total time
				position = audioService.getDuration();
				if (position != -1) {
					setTotalTime(TimeFormatter.format(position));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Keep updating the progress while playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user seek, and only while the service is still on this
					// playlist; the time label follows the thumb in either case.
					if (fromUser && audioService != null) {
						// Seek here if we are playing the track
						if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
						}

						// Indicate time
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

            updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setStatusText(getString(R.string.no_track));

			stopBlinking();

			// Resets selection to un-selected values.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
                adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 *
	 * @param minFileAge
	 *            maximum age in milliseconds of the saved playlist.
	 */
	private void loadPlaylist(long minFileAge) {
        String playlistFileName = "Audio459793_playlist.json";

        Intent i = new Intent("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.action.LOAD", null,
				this, Audio459793_PlaylistManager.class);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
                playlistFileName);
		i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", minFileAge);
		startService(i);
	}

	/**
	 * Save the playlist.
	 */
	private void savePlaylist() {
        String playlistFileName = "Audio459793_playlist.json";

        Intent i = new Intent("com.mivorio.dev704580.app868486.Audio459793.PlaylistManager.action.SAVE", null,
				this, Audio459793_PlaylistManager.class);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", playlistFileName);
		Audio459793_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
	 * service is on this playlist, so a playing flag for another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			show = true;
		}
		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * SHUFFLE keeps the current drawable and only switches to the accent color. Every other mode
	 * restores the shuffle icon with the muted tint.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon in the accent color, and ALL_TRACKS keeps the plain
	 * repeat icon, also shown in the accent. OFF and any other value use the plain icon with the
	 * muted tint.
	 */
	private void updateRepeatButton(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	// Messages (Toast)
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
			if (toast != null) {
				toast.setText(msg);
                toast.show();
            }
        }
    }

	// UI update, intermediary
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The timer is stopped and the time view forced visible, so a toggle that left it hidden does
	 * not persist. When the view has not been looked up yet, the timer is left running, and its
	 * runnable does nothing while the view is null.
	 */
	private void stopBlinking() {
        if (blinkController != null) {
			if (currentTimeView != null) {

                blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * @return true if the cache service has a file at the cached path of the given name
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Declared as a raw AsyncTask, so doInBackground returns a boxed Boolean that onPostExecute
	 * casts back. The background work reads the activity's fields directly. A true result redraws
	 * the rows.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio459793 activity;

		@Override
		protected final void onPostExecute(Object o) {
			boolean dataUpdated = (boolean) o;
            if (isCancelled()) {
                return;
            }
            if (dataUpdated &&
                    activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				int count, i;
                String toKeyUrl;
                boolean isCurrentTrack;
                if (activity.audioService != null) {
                    boolean isServicePlaylist;
                    isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrentTrack is used only together with isServicePlaylist, so the empty
                    // item used for other playlists never changes a state.
                    AudioItem ai = (isServicePlaylist) ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem loc = activity.playlist.getItem(i);
                        if (loc != null) {
                            toKeyUrl = loc.url;
                            isCurrentTrack = loc.isSameTrack(ai);

                            if (activity.cacheService.hasItem(toKeyUrl)) {
                                CacheItem i2 = activity.cacheService.getItem(toKeyUrl);
                                if (i2.downloaded) {
                                    // Clear the downloaded flag unless the file is kept and still exists
                                    if (!(cachingEnabled && activity.cachedFileExists(i2.fileName))) {
                                        activity.cacheService.setDownloadedFlag(toKeyUrl, false);
                                        dataUpdated = true;
                                    }
                                } else if (i2.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark as downloaded if the file is kept and exists, otherwise reset it
                                    if (cachingEnabled && activity.cachedFileExists(i2.fileName)) {
                                        activity.cacheService.setDownloadedFlag(toKeyUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(toKeyUrl, CacheItem.CacheState.NONE);
                                    }
                                    dataUpdated = true;
                                }

                                CacheItem.CacheState state = i2.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started. A PLAYING or STREAMING state on any item other than the
                                // service's current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads of downloadable, non-stream tracks
                                    if (loc.isDownloadable() && !loc.streamType.isLive()) {
                                        activity.cacheService.download(loc.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && !(isServicePlaylist && isCurrentTrack)) {
                                    // Only the service's current track can be playing
                                    activity.cacheService.setItemStatus(toKeyUrl, CacheItem.CacheState.STOPPED);
                                    dataUpdated = true;
                                }
                            }
                            // Reflect the service's playback state on its current track.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(toKeyUrl, CacheItem.CacheState.STREAMING);
                                        dataUpdated = true;
                                    } else {
                                        activity.cacheService.setItemStatus(toKeyUrl, CacheItem.CacheState.PLAYING);
                                        dataUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(toKeyUrl, CacheItem.CacheState.PAUSED);
                                    dataUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file-existence checks run; the playback
                    // states are left untouched.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem loc = activity.playlist.getItem(i);
                        if (loc != null) {
                            toKeyUrl = loc.url;

                            if (activity.cacheService.hasItem(toKeyUrl)) {
                                CacheItem i2 = activity.cacheService.getItem(toKeyUrl);
                                if (i2.downloaded) {
                                    // Clear the downloaded flag unless the file is kept and still exists
                                    if (!(cachingEnabled && activity.cachedFileExists(i2.fileName))) {
                                        activity.cacheService.setDownloadedFlag(toKeyUrl, false);
                                        dataUpdated = true;
                                    }
                                } else if (i2.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark as downloaded if the file is kept and exists, otherwise reset it
                                    if (cachingEnabled && activity.cachedFileExists(i2.fileName)) {
                                        activity.cacheService.setDownloadedFlag(toKeyUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(toKeyUrl, CacheItem.CacheState.NONE);
                                    }
                                    dataUpdated = true;
                                }
                            }
                        }
                    }
                }
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			return dataUpdated;
		}

		@Override
		protected final void onCancelled() {

		}
	}
}
