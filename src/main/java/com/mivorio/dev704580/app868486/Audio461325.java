/*
 * An Android screen that lists a fixed set of audio tracks, plays them through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. The playlist comes from one
 * of two places. Either it is built straight from resource arrays, or Audio461325_PlaylistManager
 * is asked by started-service intents to load, expand or save a JSON file, and it answers with
 * local broadcasts. Services are bound and the four broadcast receivers are registered in onStart,
 * and all of them are released in onStop, so every service call is guarded by a null check. A
 * background PlaylistCacheSyncTask, started when the cache reports it has loaded, reconciles cache
 * entries with the files on disk and with what is playing. Context menu entries carry their action
 * in the group id and the track index in the item id; those actions cover downloads, sharing,
 * ringtone setting and track info dialogs.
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
import android.graphics.Color;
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
 * Serves as the click listener for the transport and mode buttons, and as the adapter's row-click
 * and row-context-menu callback, so one instance handles every user input on the screen.
 */
public class Audio461325 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog id handed to showDialog and matched in onCreateDialog and onPrepareDialog; this is
	 * the indeterminate "getting track info" spinner, whose preparation starts the metadata fetch.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Dialog id for the finished track info view; it is only shown after the fetch fills the
	 * trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * These request codes go to requestPermissions and also serve as the stored
	 * pendingPermissionType, so onRequestPermissionsResult can tell which ringtone type to apply;
	 * each maps to a RingtoneManager TYPE constant.
	 */
	private final static int RINGTONE_PERMISSION_REQUEST = 1;
	private final static int NOTIFICATION_PERMISSION_REQUEST = 2;
	private final static int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks it to resume the
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * The list shown in the RecyclerView. It can stay null while the playlist manager is busy,
	 * until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies one, and onServiceConnected
	 * may swap it for the service's own instance of the same playlist.
	 */
	private Playlist playlist;

	// Background task that syncs the cache status with the playlist
	private PlaylistCacheSyncTask cacheSyncTask;

	private MetadataLoader cacheServiceClient;

	private static boolean enabled = true;
	/**
	 * One Toast is kept and reused by showToast, so quick repeated mode changes replace the shown
	 * text instead of queuing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker sAdHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio461325_activity_title);
	}

	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and its
	 * comparison with the no_track string decides whether a new service title may overwrite it.
	 */
	private String statusText;
	/**
	 * Set only when a non-white swatch arrives; it colours the music controls background.
	 */
	private int toolbarSwatchColor;
	/**
	 * Runs on a background thread and walks every playlist item. It brings each cache entry into
	 * line with caching settings, files on disk and the service's playback state, then returns
	 * whether anything changed so the list is redrawn once. It reads the activity's playlist and
	 * service fields directly from the worker thread.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute, because doInBackground dereferences it at once;
		 * AudioCacheServiceReceiver sets it just before starting the task.
		 */
		Audio461325 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] p1) {

			// Becomes the task's result; only status or flag changes set it, while a queued
			// download start alone does not.
			boolean changed = false;

			// Runs once; the loop exists so the missing-playlist or missing-service case can break
			// out early with changed still false.
			do {

				// Make sure we have a playlist and a cache service
				if ((activity.playlist == null) || (activity.audioCacheService == null)) {
					if (activity.playlist == null) {

					}

					if (activity.audioCacheService == null) {

					}
					// Leaves without touching any entry; onPostExecute then sees false and skips
					// the redraw.
					break;
				}

				// Read the cache settings
				final boolean useCache = CacheSettings.isCachingEnabled();
				// Gates the queue step below: QUEUED entries are only handed to download when
				// auto-download is on.
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				// With the audio service bound, the walk also reconciles PLAYING, STREAMING and
				// PAUSED states; without it, the else branch only reconciles downloaded flags.
				if (activity.audioService != null) {

					// Get the playlist currently being played
					final boolean isPlayingPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
					// Get the song currently playing
					final AudioItem currentAudioItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() :
						AudioItem.empty();

					final int totalTrackCount = activity.playlist.size();

					// Checking isCancelled on each pass lets the cancel(true) in onStop end the
					// walk between items instead of finishing the whole list.
					for (int index = 0; (index < totalTrackCount) && !isCancelled(); index++) {

						final AudioItem audioItem = activity.playlist.getItem(index);
						// Null items are skipped, so a sparse playlist does not abort the pass.
						if (audioItem != null) {

							String uri = audioItem.url;

							final boolean isCurrentSong = audioItem.isSameTrack(currentAudioItem);

							// Sync cache status
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry marked downloaded is kept only if caching is on and the
								// file exists. For example, with caching turned off, isCached is
								// false and the flag is cleared even though the file is still on
								// disk.
								if (cacheItem.downloaded) {

									final boolean isCached =
										(useCache &&
											activity.isFileCached(cacheItem.fileName));
									if (!isCached) {

										activity.audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// Make sure the file is still cached
									final boolean isCached =
										(useCache &&
											activity.isFileCached(cacheItem.fileName));
									// The state says DOWNLOADED but the flag is false: if the file
									// is present the flag is set, otherwise the state drops back
									// to NONE; either way the list counts as changed.
									if (isCached) {

										activity.audioCacheService.setDownloadedFlag(uri, true);

									} else {

										activity.audioCacheService.setItemStatus(uri,
																				 CacheItem.CacheState.
																				 NONE);
									}

									changed = true;
								}

								// The status is read from the entry fetched above, after the flag
								// and state updates have been sent to the cache service.
								CacheItem.CacheState itemStatus = cacheItem.state;

								// Queue pending items for download
								if (queueEnabled && (itemStatus == CacheItem.CacheState.QUEUED)) {

									// Only downloadable, non-live items are handed to download;
									// live streams stay QUEUED because they have no finite file.
									if (audioItem.isDownloadable()) {

										if (!audioItem.streamType.isLive()) {

											activity.audioCacheService.download(
												audioItem.url);
										}
									}

									// Stop tracks that aren't being played
								} else if ((itemStatus == CacheItem.CacheState.PLAYING) ||
									(itemStatus == CacheItem.CacheState.STREAMING)) {

									// An entry left PLAYING or STREAMING for a track that is not
									// the current one in the playing list is reset to STOPPED, so
									// stale play indicators disappear from rows.
									if (!isPlayingPlaylist || !isCurrentSong) {

										activity.audioCacheService.setItemStatus(uri,
																				 CacheItem.CacheState.
																				 STOPPED);
										changed = true;
									}
								}
							}

							// If this is the current song in the current playlist, then make sure
							// UI is up to date
							if (isPlayingPlaylist && isCurrentSong) {

								// The current track's entry mirrors the service: STREAMING or
								// PLAYING while playing, and PAUSED while paused. In any other
								// service state the entry is left as it is.
								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {

										activity.audioCacheService.setItemStatus(uri,
																				 CacheItem.CacheState.
																				 STREAMING);

									} else {

										activity.audioCacheService.setItemStatus(uri,
																				 CacheItem.CacheState.
																				 PLAYING);
									}

									changed = true;

								} else if (activity.audioService.isPaused()) {

									activity.audioCacheService.setItemStatus(uri,
																			 CacheItem.CacheState.
																			 PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {

					// Service not bound: the same downloaded-flag and file checks as above run,
					// but no playback states are touched, because there is no service to compare
					// against.
					final int totalTrackCount = activity.playlist.size();

					for (int index = 0; (index < totalTrackCount) && !isCancelled(); index++) {

						final AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {

							String uri = audioItem.url;

							// Sync cache status
							if (activity.audioCacheService.hasItem(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {

									final boolean isCached =
										(useCache &&
											activity.isFileCached(cacheItem.fileName));
									if (!isCached) {

										activity.audioCacheService.setDownloadedFlag(uri, false);
										changed = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// Make sure the file is still cached
									final boolean isCached =
										(useCache &&
											activity.isFileCached(cacheItem.fileName));
									if (isCached) {

										activity.audioCacheService.setDownloadedFlag(uri, true);

									} else {

										activity.audioCacheService.setItemStatus(uri,
																				 CacheItem.CacheState.
																				 NONE);
									}

									changed = true;
								}
							}
						}
					}
				}

			} while (false);

			// Boxed so the raw AsyncTask signature can pass it to onPostExecute, which unboxes it
			// again.
			return (Boolean) changed;
		}

		/**
		 * Runs on the main thread, so it can notify the adapter safely.
		 */
		@Override
		protected void onPostExecute(Object result) {

			final boolean changed = (Boolean) result;

			// Only refresh the list if not cancelled
			if (!isCancelled()) {

				// Refresh list if anything changed
				if (changed) {

					// The view may be gone if the screen was torn down while the task ran.
					if (activity.recyclerView != null) {

						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isParentReachable() {
		return sAdHelper.isReachable(this, "material");
	}
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * -1 marks "not yet read"; onCreate resolves it once from the theme, and it is later passed to
	 * AppUtils.getAppName for share texts.
	 */
	int accentColor = -1;

	/**
	 * Order matters: the controls stub is inflated before buttons are looked up, the list is set
	 * up before any playlist is attached, and the saved state is restored before the playlist
	 * source is chosen, because the restored flags change how fresh the loaded file must be.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// get the broadcast manager to handle communication
		// between this activity and its components
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio461325_activity_title);
		// The stub may be absent from the layout; then the controls are simply not wired.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {

			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields so updatePlayPauseButtons can toggle their visibility
		// without new lookups.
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

		ImageButton btn;

		// Prev, next, shuffle and repeat all share this activity as listener; onClick tells them
		// apart by view id.
		btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Row changes do not resize the RecyclerView itself, which lets it skip a full relayout on
		// adapter notifications.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// Restore the activity state if available
		boolean needInfo = false;
		// The keys read here must match the ones written in onSaveInstanceState, or the values
		// silently come back as defaults.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means a track info fetch was running when the screen was destroyed;
			// needInfo then makes the playlist load below ask for a file with maximum age 0
			// instead of one day.
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {

				needInfo = true;
				// An asset's path needs the playlist's folder before the manager hands the list over.
				playlist = Audio461325_PlaylistManager.getCurrentPlaylist();
			}

			// Restore previously retrieved track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Restore vertical scroll position
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {

				// Shows the saved title at once, before the service connects and reports the real
				// one.
				setTrackTitle(statusText);
			}

			// Restored so that onCreateOptionsMenu can start the refresh spinner once the menu
			// item exists.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// playlistExpandable is restored here but recomputed below whenever the manager is not
			// busy.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The autoplay index is only taken from a fresh launch, so re-creating the screen after a
		// rotation does not restart the track; -1 means no autoplay.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay flags are consumed later, by refreshPlaylistView or onServiceConnected,
		// whichever first has both a playlist and a service.
		autoPlayPending = false;

		// Load or build the playlist unless the playlist manager is busy
		if (!Audio461325_PlaylistManager.isBusy(this)) {

			// Check for expandable tracks
			playlistExpandable = Playlist.isExpandable(this,
															   R.array.Audio461325_track_types,
															   R.array.Audio461325_track_files);
			// Expandable playlists come from the manager's saved file. 1000 * 60 * 60 * 24 =
			// 86,400,000 ms, so a file up to one day old is accepted, while 0 is passed when track
			// info must be rebuilt.
			if (playlistExpandable) {

				// Set flag so refresh action will update
				needRefreshAction = true;

				// Get and display playlist file
				loadPlaylistFile((showingTrackInfo || needInfo) ? 0 : (1000 * 60 * 60 * 24));

			} else {

				// Create playlist from the configured resource arrays

				Playlist.PlaylistExpander playlistExpander =
					new Playlist.PlaylistExpander(this);

				// The same fileName, load mode, modes and id are set in expandPlaylist, so both
				// paths build playlists that carry the same id.
				playlistExpander.fileName = "Audio461325/playlist_25";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
								   R.array.Audio461325_track_files,
								   R.array.Audio461325_track_titles,
								   R.array.Audio461325_track_descriptions,
								   R.array.Audio461325_track_types);
				// The expander from fromResources is configured and built; the first expander only
				// supplied fileName.
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;

				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();

				// The id is this activity's class name; isSamePlaylist checks against the
				// service's list rely on both build paths using it.
				resourceExpander.playlistId = getClass().getName();

				// Built synchronously from resources, so the list is shown right away with no
				// manager round trip.
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}

		} else {

			// While the manager is busy, playlist stays null (or, for a restored track info fetch, the
			// manager's list) until a manager broadcast arrives. On
			// a restore, needRefreshAction and playlistExpandable keep their saved values.
			if (savedInstanceState == null) {

				// Check for expandable tracks
				playlistExpandable = Playlist.isExpandable(this,
																   R.array.Audio461325_track_types,
																   R.array.Audio461325_track_files);
				// On a fresh launch the refresh action is offered exactly when the playlist is
				// expandable.
				needRefreshAction = playlistExpandable;
			}

			// If the manager is already expanding, the spinner is shown; it is deferred until the
			// menu exists if needed.
			if (Audio461325_PlaylistManager.isExpanding(this)) {

				showRefreshAction();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		{

			LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdManager.loadAd(this, contentAdLayout);
		}

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// White tells applyToolbarColors to take the theme's toolbar control colour until
		// onToolbarSwatchReady supplies real colours.
		applyToolbarColors(Color.WHITE);
	}
	/**
	 * ARGB white at alpha 0xdf; these defaults stay in force if the theme has no toolbar_theme
	 * attribute.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	/**
	 * Picks the foreground colour: WHITE means the themed toolbar control colour, any other value
	 * is used as given. A muted variant becomes the accent. Transport buttons and time texts get
	 * the full colour, and the shuffle and repeat indicators get the accent, until
	 * applyShuffleMode or applyRepeatMode recolour them by mode.
	 */
	private void applyToolbarColors(int swatchColor) {

		if (swatchColor == Color.WHITE) {

			int colorRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the attribute was not found, so toolbarColor keeps its
			// previous value.
			if (colorRef != 0) {
				toolbarColor = ThemeUtils.getControlColor(
					ThemeUtils.createThemedContext(this, colorRef));
			}

		} else {

			toolbarColor = swatchColor;
		}

		// Without a themed context the accent is simply the same colour; the muted version
		// replaces it only when the attribute resolves.
		toolbarAccentColor = toolbarColor;

		int colorRef = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (colorRef != 0) {

			Context themeId = ThemeUtils.createThemedContext(this, colorRef);
			toolbarAccentColor = ThemeUtils.getMutedColor(themeId, toolbarColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
	}

	/**
	 * Only a non-white swatch repaints the controls background; the foreground always follows
	 * titleColor, and a white titleColor falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {

		// For music controls, use swatch color
		if (swatchColor != Color.WHITE) {

			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {

				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(titleColor);
	}

	/**
	 * Returns "audio_event"; the lowercasing runs on the concatenated string.
	 */
	private static String getEventName() {

		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * Binds the audio service once, starts and binds the cache service, and registers each
	 * receiver that is null. It then refreshes the controls, which still shows the stopped state
	 * if the service has not connected yet.
	 */
	@Override
	public void onStart() {

		super.onStart();

		{

			playerType = PodcastPreferences.getPlayerType(this);
		}

		// Bind to service
		if (!serviceBound && !serviceBindRequested) {

			// Set before bindService so a second onStart, or playTrack, does not bind again while
			// the connection is still pending.
			serviceBindRequested = true;

			Intent intent = new Intent(
				"com.mivorio.dev704580.app868486.audio.action.START",
				null,
				this,
				AudioService.class);

			// Player type 0 is sent on this bind intent and on every play intent from this screen,
			// independent of the playerType read above.
			intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so downloads it runs outlive the screen.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start and stop pair registers exactly once.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Register receiver
		if (audioServiceReceiver == null) {

			// Every action on this filter is handled in AudioServiceReceiver, which ignores all of
			// them unless this screen's playlist is the one the service plays.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {

				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Connects the manager's load, expand, save and error results to PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {

				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// With the service not yet connected this disables the seek bar and shows no_track;
		// onServiceConnected calls it again once the service is available.
		updateServiceState();
	}

	// Called after onStop when app is restarting (not back pressed)
	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists depend on the manager. A status of EXPANDED triggers a new
		// expansion and SAVED reloads the file with a one-day limit; other statuses leave the list
		// alone.
		if (playlistExpandable) {

			AdManager.onRestart();

			final PlaylistStatus currentStatus = Audio461325_PlaylistManager.readStatus(this);
			if (currentStatus == PlaylistStatus.EXPANDED) {

				// Initiate playlist auto-download and expand
				expandPlaylist();

			} else if (currentStatus == PlaylistStatus.SAVED) {

				// Get saved playlist and display
				loadPlaylistFile(1000 * 60 * 60 * 24);
			}
		}
	}

	// Called whenever activity goes back to the foreground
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

		// Saved here so the position survives both screen re-creation and a later refresh that
		// rebuilds the adapter.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		{

			LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

			// Re-request
			AdManager.loadAd(this, contentAdLayout);
		}
	}

	// App is no longer in foreground
	@Override
	public void onStop() {

		super.onStop();

		// Save playlist status if appropriate
		if (playlistExpandable) {

			// The save is only started when the manager reports it is not working.
			if (!Audio461325_PlaylistManager.isWorking(this)) {

				savePlaylistToFile();
			}
		}

		// Stop caching syncing if we can
		if (cacheSyncTask != null) {

			// cancel(true) may interrupt the worker; isCancelled in its loop then stops the walk,
			// and onPostExecute is not called for a cancelled task.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service
		if (serviceBound || serviceBindRequested) {

			// Both flags are cleared so the next onStart binds again, even if the connection never
			// completed.
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		// Because the cache service was also started with startService, unbinding does not end it,
		// so downloads keep running after the screen stops.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Unregister receiver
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

		// Reset other stuff
		trackTitleView = null;
		// Nulling the cached views forces setTrackTitle and updateServiceState to look them up
		// again after the next start.
		seekBar = null;

		// Collapses the spinner; onCreateOptionsMenu re-decides it from progressWhenReady when the
		// menu is rebuilt.
		hideRefreshAction();
	}

	// App shutting down
	@Override
	public void onDestroy() {

		// A still-running metadata task would call back into dialogs of a destroyed screen, so it
		// is cancelled and the pending item cleared.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		// Stops the blink runnable so it no longer toggles views after destruction.
		blinkHelper.stop();
		audioService = null;

		super.onDestroy();
	}

	private int lastRotation = -1;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the screen is being re-created for a configuration change; onPause resets the
		// flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Written only when a fetch is pending; onCreate reads a missing key as null and treats
		// that as no fetch.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save track info scroll position
		if (showingTrackInfo && (trackInfoView != null)) {

			// The scroll position is read live from the dialog only while it is showing; otherwise
			// the key is not written and onCreate's default of 0 applies.
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {

				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save retrieved track info
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A named preferences file for repeat and shuffle modes, separate from the activity-private
	 * file that getPreferences uses for list position.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Hands the manager an empty playlist carrying this screen's file name, modes and id, then
	 * passes the resource array ids in the intent and lets the manager fill it. The result arrives
	 * as PLAYLIST_EXPANDED, whose handler adopts the manager's playlist and hides the spinner.
	 */
	private void expandPlaylist() {

		// Start playlist expander
		final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.action.EXPAND",
										 null,
										 getApplicationContext(),
										 Audio461325_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander =
			new Playlist.PlaylistExpander(this);

		playlistExpander.fileName = "Audio461325/playlist_25";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();

		// Set before startService so the manager already has the shell playlist when it handles
		// the EXPAND action.
		Audio461325_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio461325_track_files);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio461325_track_titles);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio461325_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio461325_track_types);
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
						"Audio461325_playlist.json");
		// Asks the manager to write the expanded list to Audio461325_playlist.json, which later
		// LOAD actions read with a maximum age.
		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		startService(intent);

		// The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
	 * keeps its state. It restores the saved scroll position and then decides any pending
	 * autoplay.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		// Create list adapter if we don't have one already
		if (recyclerView.getAdapter() == null) {

			// Create the item adapter
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio461325);

			recyclerView.setAdapter(playlistAdapter);

		} else {

			// Refresh adapter playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {

				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay needs both a playlist and the service; without them the flags stay set, and
		// onServiceConnected plays the track once the service binds.
		if ((playlist != null) && (audioService != null)) {

			// Do we need to auto play?
			if (autoPlayTrackIndex >= 0) {

				// Check if new playlist matches service playlist
				boolean matchesPlaylistService = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay only starts when the service is stopped, or paused on a different
				// playlist. For example, with the service playing another list nothing starts, yet
				// the index is still reset to -1, so the request is dropped rather than retried.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !matchesPlaylistService)) {

					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				autoPlayPending = false;

			} else if (autoPlayPending) {

				// Check if new playlist matches service playlist
				boolean matchesPlaylistService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !matchesPlaylistService)) {

					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * A negative index means the adapter had no valid position for the click, so nothing plays.
	 */
	@Override
	public final void onItemClick(final int trackIndex) {

		if (trackIndex < 0) {
			return;
		}

		// Play the selected track
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Plays a track in the playlist
	private void playTrack(final int index) {

		// Get the track
		AudioItem audioItem = null;

		if (playlist != null) {
			// Moving the current index first makes the row highlight follow the click even if the
			// service is not bound.
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {

			if (adapter instanceof PlaylistAdapter) {

				audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
			}
		}

		if (audioItem == null) {
			return;
		}

		if (audioService != null) {

			// The service must hold this playlist before the play intent arrives, or TRACK_INDEX
			// would refer to whatever list it had before.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPending(false);

			Intent intent = new Intent(audioService.getPlayAction(),
									   null,
									   this,
									   audioService.getClass());

			intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTrackTitle to look the title view up again on its next call.
			trackTitleView = null;

			// When unbound, the play intent doubles as the bind intent; when bound, the controls
			// are refreshed right away.
			if (!serviceBound) {

				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

			} else {

				updateServiceState();
			}
		}
	}

	// Set the repeat mode preference and pass it to the service.
	// Update the UI as well.
	private void setRepeatMode(Playlist.RepeatMode mode, String hud) {

		// Update service repeat mode setting
		if (audioService != null) {

			audioService.setRepeatMode(mode);
		}

		// Update playlist repeat mode
		if (playlist != null) {

			playlist.repeatMode = mode;
		}

		// Update the repeat indicator
		applyRepeatMode(mode);

		// Save repeat mode to shared prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((hud != null) && (hud.length() > 0)) {

			showToast(hud);
		}
	}

	/**
	 * Switching to SHUFFLE reshuffles the screen's playlist; switching to SEQUENTIAL only sets the
	 * mode and does not reorder anything here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String hud) {

		// Update playlist shuffle mode
		if (playlist != null) {

			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();
			}
		}

		// Give audioService the new shuffle mode
		Playlist svcList = null;
		if (audioService != null) {

			svcList = audioService.getPlaylist();
		}

		if (svcList != null) {
			svcList.shuffleMode = mode;

			// The service copy is reshuffled only when there is no activity list, or when
			// isIdenticalTo reports that the orders differ.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				if (playlist == null) {
					svcList.shuffle();

				} else if (!svcList.isIdenticalTo(playlist)) {

					svcList.shuffle();
				}
			}
		}

		applyShuffleMode(mode);

		// Save shuffle mode to shared prefs
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((hud != null) && (hud.length() > 0)) {

			showToast(hud);
		}
	}

	/**
	 * loadRepeatMode returns OFF by default, so the playlist and service fallbacks are only
	 * reached when getPrefs returns null; the last fallback is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// Current repeat mode
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {

			if (playlist != null) {

				mode = playlist.repeatMode;

			} else {

				if (audioService != null) {

					mode = audioService.getRepeatMode();

				} else {

					mode = Playlist.RepeatMode.OFF;
				}
			}

		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {

			if (playlist != null) {

				mode = playlist.shuffleMode;

			} else {

				if (audioService != null) {

					mode = audioService.getShuffleMode();

				} else {

					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}

		}

		return mode;
	}

	// Reads the saved repeat mode
	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			// Enum valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// name; setRepeatMode always stores mode.name().
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	// Reads the saved shuffle mode
	private Playlist.ShuffleMode loadShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	/**
	 * Reads the row index saved by saveListPosition; the default of 0 scrolls to the top on the
	 * first run.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {

			final int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with RecyclerView.NO_POSITION (-1) stored as 0, plus the
	 * playlist's playback state and current index. Nothing is written when there is no layout
	 * manager.
	 */
	private void saveListPosition() {

		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {

				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", listIndex);
					if (playlist != null) {

						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Saves the current playlist to file
	private void savePlaylistToFile() {

		// Save the playlist to file
		final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.action.SAVE",
										 null,
										 this,
										 Audio461325_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
						"Audio461325_playlist.json");

		Audio461325_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Share is promoted to an always-visible icon or removed. The refresh item is kept only for
	 * expandable playlists, and a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {

			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {

			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {

			// Kept so showRefreshAction and hideRefreshAction can expand and collapse its action
			// view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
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

		MenuItem item1 = menu.findItem(R.id.shuffle_mode);
		if (item1 != null) {
			final SubMenu submenu = item1.getSubMenu();
			if (submenu != null) {
				// Shuffle
				item1 = submenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item1 != null) {
					item1.setChecked(true);
				}
			}
		}

		item1 = menu.findItem(R.id.repeat_mode);
		if (item1 != null) {
			final SubMenu submenu = item1.getSubMenu();
			if (submenu != null) {
				// Repeat
				int id;
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					// Unknown modes display as off.
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				item1 = submenu.findItem(id);
				if (item1 != null) {
					item1.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			// Prefers the service's now-playing text plus the current item's URL. Without a loaded
			// track it uses the playlist's current item, and if that yields nothing, a line naming
			// the app.
			case R.id.share: {

				String listeningTo = "";
				if ((audioService != null) && audioService.isTrackLoaded()) {

					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) &&
						(trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track))) {

						listeningTo = getString(R.string.listening_to, trackTitle);
					}

					// Add the link of the current item if it has one to share
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isUrlShareable()) {

						// Separates the text and the URL with one space, so a title of "Song" and
						// a shareable item give the listening_to text, a space, then the URL.
						if (listeningTo.length() > 0) {

							listeningTo += " ";
						}

						listeningTo += currentItem.url;
					}

				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

					listeningTo = getListeningToText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0) {

					listeningTo = getString(R.string.listening_to,
											AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

				startActivity(intent);
				handled = true;
				break;
			}

			// This item always answers with the no_current_track toast and does not scroll.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle entries leave handled false, so after setting the mode the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat entries are only consumed when a playlist exists; otherwise the superclass
			// gets the item.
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

			case R.id.refresh: {

				// Save list position so refreshed list shows same items
				saveListPosition();

				// Rebuilds the list through the manager; saving the position first lets the
				// refreshed list open at the same rows.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {

					startService(
						new Intent(audioService.getStopAction(),
								   null,
								   this,
								   audioService.getClass()));
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service's list is the same playlist as this screen's;
	 * AudioServiceReceiver drops broadcasts when this is false.
	 */
	private boolean isPlayingPlaylist() {

		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id names the action and its item id is the track index;
	 * onContextItemSelected reads both back. Group 6 is track info, 1 to 3 are ringtone,
	 * notification and alarm sounds, 4 is share, 11 and 12 download, 13 cancels and 19 deletes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

		if (playlist != null) {

			// Validate index
			final boolean validIndex = playlist.isValidIndex(trackIndex);
			if (validIndex) {

				final AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {

					menu.setHeaderTitle(audioItem.title);

					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// ringtoneEnabled, notificationSoundEnabled and alarmSoundEnabled start false, so
				// these entries appear only when those fields are set true; the ringtone entry
				// also needs a phone radio.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationSoundEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}

			// A remote file gets the cache entries onContextItemSelected handles, by its state.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
				// A cached file offers delete; a QUEUED or DOWNLOADING entry offers cancel;
				// anything else offers both download entries. Without a bound cache service the
				// state reads as NONE, so both download entries are shown.
				CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(audioItem.url).state : CacheItem.CacheState.NONE;
				if (audioCacheService != null && audioCacheService.isCached(audioItem.url)) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
			}
		}
	}

	// Perform action from context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		final int index = item.getItemId();
		if (index != -1) {

			handled = true;

			Intent intent = null;

			switch (item.getGroupId()) {

				// Settings-write access is needed first; without it the user is sent to the system
				// screen, and onActivityResult resumes the request.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSetRingtone(RINGTONE_PERMISSION_REQUEST, index);
						} else {
							showWriteSettingsDialog(RINGTONE_PERMISSION_REQUEST, index);
						}
					}
					break;

				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSetRingtone(NOTIFICATION_PERMISSION_REQUEST, index);
						} else {
							showWriteSettingsDialog(NOTIFICATION_PERMISSION_REQUEST, index);
						}
					}
					break;

				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSetRingtone(ALARM_PERMISSION_REQUEST, index);
						} else {
							showWriteSettingsDialog(ALARM_PERMISSION_REQUEST, index);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						if (playlist != null) {

							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {

								String listeningTo = getListeningToText(audioItem);
								if (listeningTo.length() == 0) {

									listeningTo = getString(R.string.listening_to,
															AppUtils.getAppName(this, accentColor));
								}

								// A share chooser is only started when an intent was built;
								// missing items or playlists end with a toast instead.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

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

				// Storing the item and opening the progress dialog is enough: onPrepareDialog for
				// that dialog starts the matching metadata task.
				case 6:

					if (playlist != null) {

						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							gettingTrackInfoItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;

				// Builds a PLAY intent for the service, wrapped in a PendingIntent, plus a nested
				// PendingIntent that reloads the playlist file. The cache service fires them after
				// the download, so playback can start even if this screen has gone.
				case 11:

					// Download item and play it when ready
					if (playlist != null) {

						final AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable()) {
							if (!audioItem.streamType.isLive()) {

								// Separate request codes keep the two PendingIntents apart;
								// Android matches PendingIntents by action, component and request
								// code but ignores extras.
								final int requestCode = RequestCodes.next();

								Playlist currentPlaylist = playlist;
								String audioTitle = audioItem.title;

								// Intent that starts playback once the download is done
								final Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY",
																 null,
																 this,
																 AudioService.class);

								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {

									playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID",
													currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX",
												Audio461325_PlaylistManager.getActionPrefix());

								if ((audioTitle != null) && !audioTitle.isEmpty()) {

									playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", audioTitle);
								}

								// Create playlist load intent and add to AudioService intent
								Intent loadIntent = Audio461325_PlaylistManager.createLoadIntent(this,
																								 "Audio461325_playlist.json");

								playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this,
																		 RequestCodes.next(),
																		 loadIntent,
																		 0));

								final PendingIntent piAutoplay = PendingIntent.getService(this,
																						  requestCode,
																						  playIntent,
																						  0);

								if (piAutoplay != null) {

									// Enqueue the item for download
									if (audioCacheService != null) {

										// With the service bound the download is queued directly;
										// otherwise the same request travels in a DOWNLOAD intent
										// with AUTOPLAY extras.
										audioCacheService.enqueueDownload(audioItem.url,
																		  false,
																		  true,
																		  piAutoplay);

									} else {

										// Create download intent
										Intent downloadIntent = new Intent(
											"com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

										// Pass URI to download
										downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI",
																audioItem.url);

										// Autoplay when done
										downloadIntent.putExtra(
											"com.mivorio.dev704580.app868486.extra.AUTOPLAY",
											true);

										downloadIntent.putExtra(
											"com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT",
											piAutoplay);

										// Start download
										startService(downloadIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();

								} else {

									Toast.makeText(this,
												   R.string.error_unable_to_start_audio_service,
												   Toast.LENGTH_LONG).show();
								}
							}
						}
					}

					break;

				// Plain download with no autoplay, sent directly or through an intent when the
				// cache service is not bound.
				case 12:

					// Download item
					if (playlist != null) {

						final AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isDownloadable()) {
							if (!audioItem.streamType.isLive()) {

								if (audioCacheService != null) {

									audioCacheService.download(
										audioItem.url);

								} else {

									// Create download intent
									Intent downloadIntent = new Intent(
										"com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

									// Pass URI to download
									downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI",
															audioItem.url);

									// Don't autoplay
									downloadIntent.putExtra(
										"com.mivorio.dev704580.app868486.extra.AUTOPLAY",
										false);

									// Start download
									startService(downloadIntent);
								}
							}
						}
					}

					break;

				// Cancelling needs the bound cache service; there is no intent path for it.
				case 13:

					// Cancel item download
					if (playlist != null) {
						if (audioCacheService != null) {

							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {

								audioCacheService.cancelDownload(
									audioItem.url);
							}
						}
					}

					break;

				// Groups 14 and 15 both play the chosen track.
				case 14:
					// Play selected audio file
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					// Play selected audio file
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Only pauses when the chosen row is the current track of the playlist the service
				// is playing; any other row is ignored.
				case 16: {

					// Pause if the selected track is the current one
					if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

						audioService.startIndex = 0;
						audioService.setStartPending(false);

						startService(new Intent(audioService.getPauseAction(),
												null,
												this,
												audioService.getClass()));
					}

					break;
				}

				case 17: {

					// Stop if the selected track is the current one
					if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

						audioService.startIndex = 0;
						audioService.setStartPending(false);

						startService(new Intent(audioService.getStopAction(),
												null,
												this,
												audioService.getClass()));
					}
					break;
				}

				// For the current playing track this seeks to 0 and clears the saved resume
				// position. For any other track only the saved position is cleared, which needs
				// the cache service. The list is redrawn when either happened.
				case 18: {
					// Seek to beginning
					if ((audioService != null) && (playlist != null)) {

						boolean refreshNeeded = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

							audioService.startIndex = 0;
							audioService.setStartPending(false);

							// Set seek position to beginning
							audioService.seekTo(0);

							// Reset cached resume position
							if (audioCacheService != null) {

								audioCacheService.setProgress(
									playlist.getUrl(index), 0);
							}

							refreshNeeded = true;

						} else if (audioCacheService != null) {

							// Reset cached resume position
							audioCacheService.setProgress(
								playlist.getUrl(index), 0);

							refreshNeeded = true;
						}

						if (refreshNeeded) {

							// Refresh list to match updated cache status
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {

								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				// Deletes directly through the bound cache service or, when unbound, by a DELETE
				// intent carrying the URL.
				case 19: {

					// Delete cached item
					if (playlist != null) {

						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {

								audioCacheService.deleteCachedFile(
									audioItem.url);

							} else {

								// Create delete intent
								Intent deleteIntent = new Intent(
									"com.mivorio.dev704580.app868486.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

								// Pass URI to delete
								deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI",
													  audioItem.url);
								startService(deleteIntent);
							}
						}
					}

					break;
				}

				default:
					handled = false;
					break;
			}
		}

		return handled || super.onContextItemSelected(item);
	}
	/**
	 * Holds a ringtone request across the asynchronous permission dialog or the settings screen;
	 * -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Records the request, then asks for storage permission if missing, explaining first when
	 * Android says a rationale is due. With the permission already held it applies the sound at
	 * once and clears the pending request.
	 */
	private void requestPermissionAndSetRingtone(int permissionType, int index) {

		pendingPermissionType = permissionType;
		pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this,
											  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
									 new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick(DialogInterface dialog, int which) {

										 switch (which) {
											 case DialogInterface.BUTTON_POSITIVE:

												 // The type is reused as the request code, so
												 // onRequestPermissionsResult can map the answer back
												 // to a ringtone type.
												 ActivityCompat.requestPermissions(Audio461325.this,
																				   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																				   pendingPermissionType);
												 return;
											 default:
												 pendingPermissionType = -1;
												 pendingPermissionTrack = -1;
												 return;
										 }
									 }
								},
									 new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {

										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
									}
							   });

			} else {

				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  permissionType);
			}

		} else {

			// Uses pendingPermissionTrack, which was set to index at the top of this method.
			switch (permissionType) {

				case RINGTONE_PERMISSION_REQUEST:
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSION_REQUEST:
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION_REQUEST:
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;

			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing by
	 * back or outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener buttonListener,
									  DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * An empty grantResults array means the request was cancelled, so nothing is set. The pending
	 * request is cleared after every result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {

			case RINGTONE_PERMISSION_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_PERMISSION_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Records the request and explains why the system settings screen is needed; only the positive
	 * button opens it, and any other outcome clears the pending request.
	 */
	private void showWriteSettingsDialog(final int permissionType, int index) {

		pendingPermissionType = permissionType;
		pendingPermissionTrack = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener() {

							 @Override
							 public void onClick(DialogInterface dialog, int which) {

								 switch (which) {

									 case DialogInterface.BUTTON_POSITIVE: {
										 Intent intent = new Intent(
											 Settings.ACTION_MANAGE_WRITE_SETTINGS);
										 // The package URI opens the write-settings page for this
										 // app directly.
										 intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
										 startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
										 break;
									 }

									 default:
										 pendingPermissionType = -1;
										 pendingPermissionTrack = -1;
										 break;
								 }
							 }
						},
							 new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface arg0) {

								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
					   });
	}

	/**
	 * Before API 23 the permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Listeners may call this off the main thread, so the dialog swap is posted through the
	 * handler, which was created on the main thread with the activity.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata info) {

		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {

			handler.post(new Runnable() {
							 @Override
							 public void run() {

								 removeDialog(TRACK_INFO_PROGRESS_DIALOG);

								 applyTrackInfo(audioItem, info);

								 trackInfoScrollY = 0;
								 showingTrackInfo = true;
								 showDialog(DIALOG_TRACK_INFO);

								 isNewTrackInfo(audioItem.url);
							 }
						});
		}
	}

	/**
	 * Returns false for a null URL and otherwise true unless it equals lastBadHtml; for example,
	 * with lastBadHtml null any non-null URL counts as new.
	 */
	private boolean isNewTrackInfo(String url) {

		boolean isNew = false;
		if (url != null) {

			isNew = !url.equals(lastBadHtml);
		}

		return isNew;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {

			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner also cancels the running task, so its listener no longer
				// reopens the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {

							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;

			case DIALOG_TRACK_INFO: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Cleared on OK or cancel so a later restore does not reopen the dialog.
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
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The info dialog case fills the title, using a placeholder when empty, and shows artist,
	 * album, year, stream and description sections only when their text is non-empty. The progress
	 * dialog case starts the metadata fetch for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && (trackInfoView != null)) {

					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {

						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {

							textView.setText(trackInfoTitle);

						} else {

							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading, divider;
					boolean textSet;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					textSet = false;
					// Heading, divider and text change visibility together, so an empty field
					// leaves no orphaned heading.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}

						textSet = true;
					}

					if (!textSet) {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (divider != null) {

							divider.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					textSet = false;
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}

						textSet = true;
					}

					if (!textSet) {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (divider != null) {

							divider.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					textSet = false;
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}

						textSet = true;
					}

					if (!textSet) {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (divider != null) {

							divider.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					textSet = false;
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}

						textSet = true;
					}

					if (!textSet) {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (divider != null) {

							divider.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					textSet = false;
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

						if (heading != null) {

							heading.setVisibility(View.VISIBLE);
						}

						if (divider != null) {

							divider.setVisibility(View.VISIBLE);
						}

						if (textView != null) {

							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {

								// Posted so the scroll runs after the description has been laid
								// out; scrolling earlier could be clamped to a shorter height.
								scrollView.post(new Runnable() {
													@Override
													public void run() {

														scrollView.scrollTo(0, trackInfoScrollY);
													}
											   });
							}
						}

						textSet = true;
					}

					if (!textSet) {

						if (heading != null) {

							heading.setVisibility(View.GONE);
						}

						if (divider != null) {

							divider.setVisibility(View.GONE);
						}

						if (textView != null) {

							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			// Live streams get stream metadata only when isNewTrackInfo says so, and otherwise
			// empty details. Assets are read from the APK through AssetMetadataTask and other
			// items fetched by RemoteMetadataTask. Every path ends by removing the spinner on the
			// main thread.
			case TRACK_INFO_PROGRESS_DIALOG: {
				final AudioItem audioItem = gettingTrackInfoItem;
				if (audioItem != null) {

					if (audioItem.streamType.isLive()) {

						// Determine if we have new data to get
						if (isNewTrackInfo(audioItem.url)) {

							final MetadataTask.Listener streamInfoTaskListener =
								new MetadataTask.Listener() {

								@Override
								public void onMetadataLoaded(final ShoutcastMetadata info) {

									showTrackInfo(audioItem, info);
								}
							};

							// Start retrieving stream details
							trackInfoTask = new ShoutcastMetadataTask(streamInfoTaskListener);
							trackInfoTask.execute(new String[]{audioItem.url});

						} else {

							showTrackInfo(audioItem, ShoutcastMetadata.empty());
						}

					} else {

						// For non-live items, the artist, album and year come from the loaded
						// metadata, or empty text when it is null. The stream section is always
						// empty, and title and description come from the playlist item.
						final MetadataTask.Listener trackInfoTaskListener =
							new MetadataTask.Listener() {

							@Override
							public void onMetadataLoaded(final ShoutcastMetadata info) {

								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null) {

									handler.post(new Runnable() {
													 @Override
													 public void run() {

														 removeDialog(TRACK_INFO_PROGRESS_DIALOG);

														 trackInfoTitle = audioItem.title;
														 trackInfoArtist = (info != null) ? info.getArtist() : "";
														 trackInfoAlbum = (info != null) ? info.getAlbum() : "";
														 trackInfoYear = (info != null) ? info.getYear() : "";
														 trackInfoShoutcast = "";
														 trackInfoDescription = audioItem.description;

														 trackInfoScrollY = 0;
														 showingTrackInfo = true;
														 showDialog(DIALOG_TRACK_INFO);
													 }
												});
								}
							}
						};

						// Start ID3 tag retrieval
						if (audioItem.isAsset()) {

							// Create ID3 tag task
							final AssetMetadataTask id3TagTask = new AssetMetadataTask(trackInfoTaskListener);

							trackInfoTask = id3TagTask;

							try {

								// Get track source
								String uri = audioItem.url;

								// Get the playlist folder
								String folderPath = playlist != null ? playlist.folder : null;

								// Append folder path if there is one
								if ((folderPath != null) && !"".equals(folderPath)) {

									uri = folderPath + '/' + uri;
								}

								// AssetManager.openFd throws IOException when the asset cannot be
								// opened as a file descriptor, which leads to the fallback below.
								id3TagTask.execute(getAssets().openFd(uri));

							} catch (IOException e) {

								// On failure the dialog still opens, showing only the item's own
								// title and description.
								e.printStackTrace();

								// Clear pending task stuff
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null) {

									handler.post(new Runnable() {
													 @Override
													 public void run() {

														 removeDialog(TRACK_INFO_PROGRESS_DIALOG);

														 applyTrackInfo(audioItem, ShoutcastMetadata.empty());

														 trackInfoScrollY = 0;
														 showingTrackInfo = true;
														 showDialog(DIALOG_TRACK_INFO);
													 }
												});
								}
							}

						} else {

							trackInfoTask = new RemoteMetadataTask(trackInfoTaskListener);
							trackInfoTask.execute(new String[]{audioItem.url});
						}
					}

				} else {

					// No item is pending, for example after a restore without one, so the spinner
					// is just removed.
					if (handler != null) {

						handler.post(new Runnable() {
										 @Override
										 public void run() {

											 removeDialog(TRACK_INFO_PROGRESS_DIALOG);

											 trackInfoTask = null;
											 gettingTrackInfoItem = null;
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

		if (requestCode == WRITE_SETTINGS_REQUEST) {

			if (canWriteSettings()) {

				// The dialog flow sets both fields; re-entering the request now checks the storage
				// permission too.
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {

					requestPermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
				}

			} else {

				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Whether the device has a phone radio
	private boolean hasTelephony() {

		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as no radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Sets the given track as ringtone, notification sound or alarm sound
	private void setAsRingtone(int index, int ringtoneType) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {

				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {

					if (audioItem.streamType.isLive()) {

						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
									   Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
					   getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					   Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used on this screen are accepted; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		switch (ringtoneType) {

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Track info shown in the dialog; saved and restored with the instance state so the dialog can
	 * be rebuilt after re-creation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;

	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch is pending; it is saved as a Parcelable so the fetch can
	 * restart after re-creation.
	 */
	AudioItem gettingTrackInfoItem;
	MetadataTask trackInfoTask;
	int trackInfoScrollY;
	volatile String lastBadHtml;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get intent action
			final String action = intent.getAction();

			// Set ringtone complete
			if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Adopts the manager's playlist on load or expansion while keeping the user's repeat and
	 * shuffle modes, re-expands when no saved file loaded, and hides the spinner after expansion
	 * or on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Get intent action
			final String action = intent.getAction();

			// Playlist loaded broadcast
			if ("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Evaluated against the old playlist, before it is replaced, so the service is
				// rebound only if it had no list or was already playing this one.
				final boolean bindServiceToPlaylist =
					(audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));

				// Save the current repeat and shuffle mode
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist loaded into the playlist manager
				final Playlist p = Audio461325_PlaylistManager.getCurrentPlaylist();
				if (p != null) {

					// Apply saved repeat mode
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service playlist
					syncServicePlaylist(playlist);

					// Refresh the playlist view
					refreshPlaylistView();

					// Update shuffle and repeat indicators
					updateModeIndicators();

					// Save the new playlist to disk
					savePlaylistToFile();

					// Make sure we are playing the correct playlist
					if (bindServiceToPlaylist) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceState();

					// A paused service on this playlist makes the current time blink right after
					// loading.
					if ((audioService != null) && isPlayingPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {

						if (blinkHelper != null) {

							blinkHelper.start();
						}
					}
				}

				// Playlist not loaded broadcast
			} else if ("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Initiate playlist auto-download and expand
				expandPlaylist();

				// Playlist manager expanded broadcast
			} else if ("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Check if new playlist matches service playlist
				boolean matchesPlaylistService = (audioService != null) && ((audioService.
																						  getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));

				// Save the current repeat and shuffle mode
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist loaded into the playlist manager
				final Playlist p = Audio461325_PlaylistManager.getCurrentPlaylist();
				if (p != null) {

					// Apply saved repeat mode
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update the service playlist
					syncServicePlaylist(playlist);

					// Refresh the playlist view
					refreshPlaylistView();

					// Update shuffle and repeat indicators
					updateModeIndicators();

					// Make sure we are playing the correct playlist
					if (matchesPlaylistService) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hide the refresh icon
				hideRefreshAction();

				// Playlist manager saved broadcast
			} else if ("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Error broadcast
			} else if ("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.broadcast.ERROR".equals(action)) {

				final String statusName =
					intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");

				if (statusName != null) {

					// valueOf throws if the status extra is not a PlaylistStatus name; among the
					// handled statuses, only ERROR_EXPANDING has an effect here.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}
	// UI
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;

	// Service variables
	private AudioService audioService;
	// Service binder connection
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder localBinder) {

			audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
			serviceBound = true;
			updateServiceState();

			if ((audioService != null) &&
				isPlayingPlaylist() &&
				(audioService.getPlaybackState() == AudioService.
				PlaybackState.Paused)) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {

				// Make sure both playlists match
				final Playlist svcPlaylist = audioService.getPlaylist();
				// Adopting the service's object keeps current index and playback state shared; a
				// different non-empty service playlist is left untouched.
				if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {

					if (playlist.isSamePlaylist(svcPlaylist)) {

						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setStartPending(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}

				} else {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				}

				// Do we need to auto play?
				if (autoPlayTrackIndex >= 0) {

					playTrack(autoPlayTrackIndex);

					autoPlayTrackIndex = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {

					playTrack(0);

					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {

			// audioService is kept, so calls made after a crash of the service process still reach
			// the stale object.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder localBinder) {

			// The cache service selects "audio_cache.dat" and then merges "Audio461325_cache.dat"
			// into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio461325_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {

			cacheServiceBound = false;

			cacheServiceClient = null;
		}
	};

	/**
	 * Toggled on every blink tick; true means the next tick makes the time visible.
	 */
	private boolean blinkFlag = false;
	private boolean cacheServiceBound;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean showingTrackInfo;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private View trackInfoView;
	/**
	 * Created with the activity on the main thread, so posted runnables can touch views and
	 * dialogs.
	 */
	private final Handler handler = new Handler();
	private boolean autoPlayPending;
	/**
	 * -1 means no autoplay; onCreate takes it from the AutoPlayTrack extra on a fresh launch.
	 */
	private int autoPlayTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;

	// Blinks the current time while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {

				if (blinkFlag) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkFlag = !blinkFlag;
			}
		}
	});

	/**
	 * Handles service broadcasts only while this screen's playlist is the one playing, and
	 * reflects state, position, now-playing text and errors in the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!isPlayingPlaylist()) {

				// Ignore messages for playlists we are not playing
				return;
			}

			if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {

				final String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {

					case Preparing:
						
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						
						updateServiceState();
						updatePlayPauseButtons(true);
						stopBlink();

						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
						
					case Stopped:

						// The seek bar is looked up again here because onStop nulls it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlink();

						// A stopped service clears any real title; no_track, or a null status,
						// stays as it is.
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");
						}

						break;
				}

				// Every state change redraws the rows so play indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {

				// Update seek bar if there is one
				if (seekBar != null) {
					final int seekProgress = intent.
						getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION",
								   0);
					seekBar.setProgress(seekProgress);
					setCurrentTimeText(TimeFormatter.format(seekProgress));
				}

			} else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String value = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Text arriving while the service is stopped and a
				// real title is shown becomes an empty title, so a stale track name is not brought
				// back.
				if ((value == null) || (value.length() == 0)) {
					value = getString(R.string.no_track);

				} else if ((audioService != null) &&
						   (audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped) &&
						   (statusText != null) &&
						   !statusText.equals(getString(R.string.no_track))) {

					// Ignore this broadcast
					value = "";
				}

				setTrackTitle(value);

			} else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
				if (errorMsg != null) {

					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Redraws the rows when the cache is loaded or a file is downloaded or deleted; a loaded
	 * cache is first checked against the files on disk by a PlaylistCacheSyncTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A new sync task starts only on a LOADED broadcast while no earlier one is
			// unfinished, so at most one runs at a time. The rows are redrawn for every broadcast
			// received.
			if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction())
					&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
				cacheSyncTask = new PlaylistCacheSyncTask();
				cacheSyncTask.activity = Audio461325.this;
				cacheSyncTask.execute();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Sets the controls from the service: the seek range is the track duration, -1 positions or
	 * durations show 0:00, and the per-second updater starts while playing. Without a service
	 * playing this playlist, the controls reset and show no_track.
	 */
	private void updateServiceState() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Is there a playlist being managed?
			if ((audioService != null) && isPlayingPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {

					seekBar.setMax(audioService.getDuration());

					// The service title replaces the shown one only when nothing real is shown
					// yet, so an error message set earlier stays visible.
					if ((trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {

						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(TimeFormatter.format(currentPosition));

					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}


					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));

					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {

						// progressUpdater reposts itself each second while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {

					seekBar.setProgress(0);
				}

				// A new listener is set on every call; only changes made by the user seek, and
				// only while this playlist is playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {

								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	// Loads the playlist from file
	private void loadPlaylistFile(long requiredFreshness) {

		// Load the playlist from file
		final Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461325.PlaylistManager.action.LOAD",
										 null,
										 this,
										 Audio461325_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME",
						"Audio461325_playlist.json");

		intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS",
						requiredFreshness);

		startService(intent);
	}

	/**
	 * The pause button shows only when playing is requested and the service plays this playlist;
	 * otherwise play shows. The two buttons are never visible together.
	 */
	private void updatePlayPauseButtons(boolean updateOpposite) {

		final boolean playPressed = updateOpposite && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			if (playPressed) {

				playButton.setVisibility(View.GONE);

			} else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (playPressed) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the drawable already set and uses the full toolbar colour; every other mode
	 * resets the icon and uses the dimmer accent.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode) {

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {

			switch (mode) {

				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the accent colour; ONE_TRACK switches to the single-repeat icon,
	 * and ALL_TRACKS keeps the plain icon in the full toolbar colour.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode) {
		// Update repeat button
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {

			switch (repeatMode) {

				case OFF:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Show a string on the screen via Toast
	private void showToast(String message) {

		// Null or empty messages are dropped, so menu callers passing null show nothing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String totalTimeText) {

		if (totalTimeView == null) {

			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {

			totalTimeView.setText(totalTimeText);
		}
	}

	private void setCurrentTimeText(String currentTimeText) {

		if (currentTimeView == null) {

			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTrackTitle(String text) {

		// Recorded even when the view is missing, because receivers compare against statusText
		// before changing the title.
		statusText = text;

		if (trackTitleView == null) {

			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {

			trackTitleView.setText(text);
		}
	}

	// Stops blinking and shows the current time
	private void stopBlink() {

		// Only acts once the current time view has been found; the view is then left visible.
		if ((blinkHelper != null) &&
			(currentTimeView != null)) {

			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only for a non-empty name whose file exists in the cache service's directory; with the
	 * cache service unbound it is always false.
	 */
	private boolean isFileCached(String fileName) {

		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
			new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	// Fills the track info fields from the item and its stream details
	private void applyTrackInfo(AudioItem audioItem, ShoutcastMetadata info) {

		// ShoutcastMetadata.empty() is compared by reference, so the empty instance means no stream
		// details.
		if ((info != null) && (info != ShoutcastMetadata.empty())) {

			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {

				// With a stream song title the two are joined by a blank line; for example, title
				// "A" and song "B" give "A", a blank line, then "B".
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();

			} else {

				trackInfoTitle = audioItem.title;
			}

			// status 0 reads as offline and any other value as online. The listener counts
			// and bitrate follow, one per line.
			trackInfoShoutcast = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online
								  : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
								  info.currentListeners, info.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
								  info.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
								  info.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
								  info.bitrate)).toString();

		} else {

			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared on this path, so values from an earlier dialog never
		// leak into a stream's info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// Hands the given playlist to the service, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {

		if ((audioService != null) && (newPlaylist != null)) {

			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.verify();

				// Both callers assign playlist the new list before calling, so the field and the
				// argument refer to the same list here.
				if (!servicePlaylist.isIdenticalTo(playlist)) {

					// A service busy with a different playlist is not touched, and this method
					// returns before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Carry the service's current track over to the new list. The service's index
					// is reused only while the new list's item there is the item being played.
					// Otherwise the item is looked up in the new list by identity, then by uri,
					// and -1 means not found.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) ||
						!AudioItem.areSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {

							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}

						} else {

							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes the service's playback state so row indicators match what is
				// really playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached whenever the service exists, with or without a previous list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateModeIndicators() {

		applyShuffleMode(getShuffleMode());
		applyRepeatMode(getRepeatMode());
	}

	/**
	 * Keeps the seek bar and current time in step with the service, reposting every 1000 ms until
	 * the service stops playing; a -1 position shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if ((audioService != null) && (seekBar != null)) {

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {

					seekBar.setProgress(currentPosition);

					setCurrentTimeText(TimeFormatter.format(currentPosition));

				} else {

					seekBar.setProgress(currentPosition);

					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {

					// Repeat once a second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * When the refresh menu item exists its action view is expanded at once; otherwise
	 * progressWhenReady defers it to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {

		if (refreshMenuItem != null) {

			MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;

		} else {

			// We can't show the refresh now, do when ready
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {

		if (refreshMenuItem != null) {

			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even without a menu item, so a deferred spinner will not appear later.
		progressWhenReady = false;
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, then the URL when
	 * shareable; for example, title "T", album "A" and year "Y" give "T (A, Y)". An item without a
	 * title uses its URL. The result is wrapped in the listening_to string.
	 */
	private String getListeningToText(final AudioItem audioItem) {

		String listeningTo = "";
		if (audioItem != null) {

			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {

				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear) {

					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", ";
							title += artist;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.isUrlShareable()) {

					// Add URI to the messageText
					if (title.length() > 0) {

						title += " ";
					}
					title += audioItem.url;
				}

				listeningTo = title;

			} else {
				String uri = audioItem.url;
				if ((uri != null) && (uri.length() > 0)) {
					listeningTo = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Play hands the playlist to the service and starts at the playlist's current index. Prev and
	 * next go through the service only while it plays this playlist, and otherwise just move the
	 * local selection. The mode buttons cycle their setting.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {

			// Check if we have a service
			if (v.getId() == R.id.play) {

				if (audioService != null) {

					// If there is no current playlist then start one at zero
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
											   null,
											   this,
											   audioService.getClass());

					// With no playlist, index 0 is sent.
					intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (v.getId() == R.id.pause) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getPauseAction(),
											   null,
											   this,
											   audioService.getClass());

					startService(intent);
				}

			} else if (v.getId() == R.id.stop) {

				if (audioService != null) {

					Intent intent = new Intent(audioService.getStopAction(),
											   null,
											   this,
											   audioService.getClass());

					startService(intent);
				}

			} else if (v.getId() == R.id.prev) {

				// Outside playback the local current index moves and the rows are redrawn, so the
				// next play starts from there.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
											   null,
											   this,
											   audioService.getClass());

					startService(intent);
				} else if (playlist != null) {

					playlist.previous();

					// Notify list adapter that current item changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (v.getId() == R.id.next) {

				if (isPlayingPlaylist()) {

					Intent intent = new Intent(audioService.getNextAction(),
											   null,
											   this,
											   audioService.getClass());

					startService(intent);

				} else if (playlist != null) {

					playlist.next(Playlist.AdvanceReason.MANUAL);

					// Notify list adapter that current item changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (v.getId() == R.id.indicator_shuffle) {

				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));

				} else {

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}

			} else if (v.getId() == R.id.indicator_repeat) {

				final Playlist.RepeatMode currentMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (currentMode) {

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
	}

	/**
	 * The body is empty and does not call super, so nothing runs here when the user leaves the
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
