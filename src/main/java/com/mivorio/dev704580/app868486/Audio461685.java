/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService from a
 * control bar with a seek bar, time labels, a title and play, pause, shuffle and repeat controls.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by Audio461685_PlaylistManager, which answers through local broadcasts;
 * each result replaces the playlist field and is pushed into the audio service. Playback changes
 * come back as AudioService broadcasts, while a separately bound AudioCacheService keeps per-track
 * download state that CacheSyncTask reconciles in the background. Receivers and both service
 * bindings are set up in onStart and released in onStop, and a context menu per row adds track
 * info, sound-setting, share and download actions.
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

import com.mivorio.dev704580.app868486.CacheItem.CacheState;
import com.mivorio.dev704580.app868486.Playlist.LoadMode;
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio461685 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean trackInfoEnabled = true;
  /**
   * All three default to false and are not assigned in this class; they gate the ringtone,
   * notification and alarm entries of the row context menu and the matching branches of
   * onContextItemSelected.
   */
  private boolean ringtoneEnabled, notificationEnabled, alarmEnabled;
  /**
   * Tint colors for the control bar. applyToolbarColors replaces both, and the shuffle and repeat
   * icons use mainColor for an active mode and accentColor for an inactive one.
   */
  private int mainColor = -536870913, accentColor = -536870913;

  /**
   * Static, so one checker instance is shared by every instance of this activity;
   * isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.mivorio.dev704580.app868486.R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.mivorio.dev704580.app868486.R.string.Audio461685_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected void setContentView() {
    setContentView(com.mivorio.dev704580.app868486.R.layout.audio_main);
  }

  private int toolbarColor;

  /**
   * A mainColor of -1 means no swatch color is available, so the control bar keeps its background;
   * the text color is still applied, and applyToolbarColors treats an override of -1 as a request
   * to read the color from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int mainColor, int overrideTextColor) {
    if (mainColor != -1) {
      toolbarColor = mainColor;

      LinearLayout controls = findViewById(com.mivorio.dev704580.app868486.R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(overrideTextColor);
  }

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
   * compare it with the no_track string to decide whether to refresh or clear the title, and it is
   * saved under "StatusText".
   */
  private String statusText;

  /**
   * Registered in onStart for the cache service's LOADED, DOWNLOADED and DELETED actions; every
   * one of them redraws the list, and only LOADED also starts a cache sync.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A new sync starts only when none exists or the last one has finished, so at most one
      // CacheSyncTask runs; a LOADED broadcast arriving mid-sync just redraws the rows.
      if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
        cacheSyncTask = new CacheSyncTask();
        // act must be set before execute, because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.act = Audio461685.this;
        cacheSyncTask.execute();
      }
      // Redrawing every row lets each row show the cache state the service now reports.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Non-null exactly while registered; onStop unregisters it and sets it back to null.
   */
  private AudioCacheServiceReceiver audioCacheServiceReceiver;


  /**
   * Records a request to show refresh progress made while the refresh menu item does not exist
   * yet; onCreateOptionsMenu replays it, and it survives recreation through the saved state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
   * playlists, the only ones the playlist manager reloads.
   */
  private boolean needRefreshAction;

  /**
   * Reacts to the playlist manager: a loaded or expanded playlist replaces the shown one and is
   * pushed to the service, a missing file triggers an expansion, and an expansion error ends the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the playlist shown before the replacement. It is true when a service is
        // connected and either has no playlist or holds one with the same id, and false with no
        // service or when the service plays another list.
        boolean sameTrack = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

        // The modes are read before the playlist field is replaced, so the loaded list takes the
        // current settings rather than whatever it was saved with.
        RepeatMode saveRepeatMode = getRepeatMode();
        ShuffleMode saveShuffleMode = getShuffleMode();

        // The manager hands the result over through a static holder, not through the intent; a
        // null result leaves the current playlist untouched.
        Playlist loadedPlaylist = Audio461685_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = saveRepeatMode;
          playlist.shuffleMode = saveShuffleMode;

          // At this point the field already points to the loaded list, so syncServicePlaylist
          // compares the service's list with the new one and can carry over its current index.
          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Saving right after loading writes the list back with the modes just applied.
          savePlaylistFile();
          // When sameTrack holds, the new list is set on the service a second time and startIndex
          // reset, whatever syncServicePlaylist decided; sameTrack implies audioService is not
          // null here.
          if (sameTrack) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // Refreshes seek bar, times, title and buttons, which depend on isPlayingThisPlaylist
          // and therefore on the new list.
          syncPlayerState();

          // A paused service gets the blinking time display back, since the receiver that starts
          // it only fires on a state change.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved file to load, the playlist is rebuilt from the resource arrays through the
        // manager's expand action.
        expandPlaylist();
      } else if ("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement as for a loaded list, without the save, the player sync or the blink
        // restart.
        boolean sameTrack = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

        RepeatMode saveRepeatMode = getRepeatMode();
        ShuffleMode saveShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio461685_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = saveRepeatMode;
          playlist.shuffleMode = saveShuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (sameTrack) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Runs whether or not a playlist came back, ending the progress that expandPlaylist
        // started.
        hideRefreshAction();
      } else if (!"com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only the manager's ERROR action reaches this point; a SAVED broadcast passes through
        // every branch without effect.
        String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            // Only an expansion error ends the refresh progress; saving and loading errors leave
            // the screen as it is.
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

  /**
   * Hands the given playlist to the audio service, keeping the current track
   * position when the service is already playing a playlist with the same id.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no connected service or no new list nothing is changed, not even the service's
    // playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.verify();
        // The identity test uses the playlist field; in both receiver paths the field already
        // equals newPlaylist. When the service already holds that list, index matching is skipped
        // and only the playback state is copied over.
        if (!oldPlaylist.isIdenticalTo(playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            // The service plays a list with another id, so it keeps its own list untouched.
            return;
          }
          // The old index is reused only while the new list's item there is the one being played.
          // Otherwise the item is searched by identity, then by URI. A -1 result leaves the new
          // playlist's own index untouched.
          int matchIndex = oldPlaylist.getCurrentIndex();
          if (matchIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // For example, the old index is 4 but the new list holds the playing track at 6:
              // item 4 differs, indexOf finds 6, and the new list's current index becomes 6.
              matchIndex = newPlaylist.indexOf(currentItem);
              if (matchIndex == -1) {
                matchIndex = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              matchIndex = -1;
            }
          }
          // isValidIndex rejects -1 and any index beyond the list, so a failed search leaves the
          // new list's own index in place.
          if (newPlaylist.isValidIndex(matchIndex)) {
            newPlaylist.setCurrentIndex(matchIndex);
          }
        }
        // The new list takes over the service's current state so that rows and controls drawn from
        // it show what is actually playing.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // startIndex goes back to 0 on every hand-over, as in playTrack, onClick and the connection
      // callback.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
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
   * Mirrors service broadcasts in the control bar. Nothing is done unless the service is playing
   * this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Keeps broadcasts about a list started from another screen from changing these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
        String strState = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
        intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
        // The service is expected to send a valid state name; a missing or unknown one makes
        // valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

        switch (state) {
          case Playing:
            syncPlayerState();
            updatePlayPauseButtons(true);
            resetTimeBlink();
            break;

          // While paused, the blink timer toggles the current-time label on each tick; Playing,
          // Stopped and Preparing stop it again through resetTimeBlink.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          case Stopped:
            // onStop clears the seekBar field, so the view is looked up again before being reset.
            if (seekBar == null) {
              seekBar = findViewById(com.mivorio.dev704580.app868486.R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetTimeBlink();

            // Clears the title only when it shows something other than the no_track text, which
            // stays as it is.
            if (statusText != null && !statusText.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Preparing shows the pause button already, so a track that is still loading can be
          // paused.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            resetTimeBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;

          default:
            break;
        }

        // Rows draw their own playback state, so the whole list is redrawn after every state
        // change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only once syncPlayerState has found the seek bar; the value
        // is in the same unit as the seek bar's maximum, the service's duration.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
        // A null or empty text falls back to the no_track string, so the title is never left blank
        // by this path.
        if (newText == null || newText.length() == 0) {
          newText = getString(com.mivorio.dev704580.app868486.R.string.no_track);
        } else {
          // Clear the text if the player has stopped since the title was set.
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
            newText = "";
          }
        }
        setTrackTitle(newText);
      } else if (!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED is registered but takes no action here; only ERROR replaces the title, and
        // only when it carries a message.
        String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Each receiver field is non-null only while its receiver is registered; onStart creates and
   * registers it when null, and onStop unregisters it and sets it back to null.
   */
  private Audio461685.AudioServiceReceiver audioServiceReceiver;
  private Audio461685.SetRingtoneReceiver setRingtoneReceiver;
  private Audio461685.PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * The single cache sync in flight, cancelled and cleared in onStop.
   */
  private Audio461685.CacheSyncTask cacheSyncTask;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get the Local Broadcast Manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(com.mivorio.dev704580.app868486.R.string.Audio461685_activity_title);

    // The control bar arrives as a ViewStub filled with music_controls; if inflation gives no
    // view, the stub is hidden.
    ViewStub controls = findViewById(com.mivorio.dev704580.app868486.R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(com.mivorio.dev704580.app868486.R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of taking
      // one from the stub.
      controls.setInflatedId(-1);
      View view = controls.inflate();
      if (view == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // The activity is the click listener for every control, and onClick tells them apart by view
    // id.
    if (playButton == null) {
      playButton = findViewById(com.mivorio.dev704580.app868486.R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(com.mivorio.dev704580.app868486.R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = findViewById(com.mivorio.dev704580.app868486.R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(com.mivorio.dev704580.app868486.R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton imageButton = findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // recyclerView and layoutManager are set here, before any path calls refreshAdapter,
    // restoreListPosition or saveListPosition.
    recyclerView = findViewById(com.mivorio.dev704580.app868486.R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the accent color as not yet read; it is passed to AppUtils.getAppName when share
    // text falls back to the app name.
    if (appAccentColor == -1) {
      appAccentColor = AppUtils.getAccentColor(this);
    }

    boolean fromNotification = false;

    // Restores what onSaveInstanceState stored, under the same keys.
    if (savedInstanceState != null) {
      // Read instance values.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      // A restored pendingItem means a track info lookup was under way when the activity was
      // destroyed.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        // An asset's path needs the playlist's folder before the manager hands the list over.
        playlist = Audio461685_PlaylistManager.getCurrentPlaylist();
      }
      // Here fromNotification only marks a pending lookup; it makes the initial load below use a
      // maximum age of 0 instead of the long one.
      fromNotification = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // A saved title is shown at once, before the service connects and syncPlayerState replaces
      // it.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // These three flags keep the refresh menu item and its progress state in step across
      // recreation.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Check for intent extras.
    Intent intent = getIntent();
    // Intent extras are read only on first creation; after recreation autoPlayTrack keeps its
    // default of -1, so a recreated screen does not play the track again.
    if (intent != null && savedInstanceState == null) {
      // An index of 0 or more is played once both the service and the playlist are available, by
      // refreshAdapter or onServiceConnected, then reset to -1.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Don't play the first track automatically.
    playFirstPending = false;

    // When the manager is already loading or expanding, no second request is sent; its broadcast
    // will deliver the playlist.
    if (!Audio461685_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev704580.app868486.R.array.Audio461685_track_types,
        com.mivorio.dev704580.app868486.R.array.Audio461685_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The fast path passes 86400000 as the maximum age in milliseconds, that is 24 hours;
        // showing track info or a pending lookup passes 0.
        boolean fastInitialLoad = (!showingTrackInfo && !fromNotification);
        loadPlaylistFile(fastInitialLoad ? 86400000L : 0);
      } else {
        // A list that cannot be expanded is built at once from the resource arrays, without the
        // manager.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.fileName = "Audio461685/playlist_59";
        pe = pe.fromResources(this,
          com.mivorio.dev704580.app868486.R.array.Audio461685_track_files,
          com.mivorio.dev704580.app868486.R.array.Audio461685_track_titles,
          com.mivorio.dev704580.app868486.R.array.Audio461685_track_descriptions,
          com.mivorio.dev704580.app868486.R.array.Audio461685_track_types
        );

        pe.loadMode = LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();   // Playlist id based on this class

        // The id is the class name, the value expandPlaylist also uses, so either path yields
        // playlists that isSamePlaylist treats as one; nothing here is asynchronous, so the
        // adapter is filled right away.
        playlist = pe.build();
        refreshAdapter();
      }
    } else {
      // After recreation the saved flags are kept; on a fresh start they are computed, as the
      // manager is already busy.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev704580.app868486.R.array.Audio461685_track_types,
          com.mivorio.dev704580.app868486.R.array.Audio461685_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If expanding, make sure to update refresh action.
      if (Audio461685_PlaylistManager.isExpanding(this)) {
        // Starts the refresh progress, or records it in startProgressWhenReady until the menu
        // exists.
        showRefreshAction();
      }
    }

    // Enable hardware buttons to control media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad is requested here and again in onDelayedAdLoad.
    LinearLayout adLayout = findViewById(com.mivorio.dev704580.app868486.R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

      // Get initial device rotation.
      WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
      // The default display's rotation is stored in displayRotation.
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        displayRotation = display.getRotation();
      }

      // -1 makes the first coloring use the toolbar theme's control color.
      applyToolbarColors(-1);
  }

  /**
   * Picks mainColor, derives accentColor from it and tints the control bar; the shuffle and repeat
   * indicators get accentColor here, and updateShuffleIcon and updateRepeatIcon retint them for
   * the active mode.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.getAttributeResourceId(Audio461685.this, com.mivorio.dev704580.app868486.R.attr.toolbar_theme);
      // A theme id of 0 means the attribute did not resolve, and mainColor keeps its previous
      // value.
      if (themeId != 0) {
        mainColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(Audio461685.this, themeId));
      }
    } else {
      mainColor = textColor;
    }

    // accentColor equals mainColor unless the theme provides a muted variant of it.
    accentColor = mainColor;
    int themeId = ThemeUtils.getAttributeResourceId(Audio461685.this, com.mivorio.dev704580.app868486.R.attr.toolbar_theme);
    if (themeId != 0) {
      accentColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(Audio461685.this, themeId), mainColor);
    }

    ImageView imageView = findViewById(com.mivorio.dev704580.app868486.R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(com.mivorio.dev704580.app868486.R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = findViewById(com.mivorio.dev704580.app868486.R.id.track_title);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
    textView = findViewById(com.mivorio.dev704580.app868486.R.id.time_current);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
    imageView = findViewById(com.mivorio.dev704580.app868486.R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(com.mivorio.dev704580.app868486.R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(com.mivorio.dev704580.app868486.R.id.time_total);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
  }

  /**
   * Returns "audio_event"; the value depends on nothing, so every call gives the same key.
   */
  private static String buildEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds the audio and cache services and registers the four local receivers; onStop undoes each
   * step, and the null checks keep repeated starts from registering twice.
   */
  @Override
  public void onStart() {
    super.onStart();
    // streamingMode is read from PodcastPreferences on every start.
    streamingMode = PodcastPreferences.getPlayerType(this);

    // Bind to it if not already trying to.
    if (!serviceBound && !serviceBinding) {
      // serviceBinding is set before binding, so a second onStart does not bind again and onStop
      // unbinds even before onServiceConnected has run.
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
      // Player type 0 is passed here, as in the play button and download-and-play intents.
      intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Created only when its field is null; onStop sets it back to null, so each start and stop
    // pair registers once.
    if (audioServiceReceiver == null) {
      // Register a local broadcast receiver to receive state change broadcasts
      // and update this activity respectively.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Audio461685.AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    // Receives the results of SetRingtoneService started by setAsSound.
    if (setRingtoneReceiver == null) {
      // Register a local broadcast receiver for ringtone results.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Audio461685.SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    // Subscribes to each result action the playlist manager broadcasts, including ERROR.
    if (playlistManagerReceiver == null) {
      // Register a local broadcast receiver for playlist manager results.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Audio461685.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // The cache service is started as well as bound, so downloads it runs outlive the screen.
    if (!cacheServiceBound) {
      // The same intent is used to start and to bind the service.
      Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Starts cache syncs and redraws rows when the cache service changes its records.
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Runs before the service may have connected, so the controls first reflect whatever
    // audioService holds, possibly none; onServiceConnected runs it again.
    syncPlayerState();
  }

  /**
   * Only expandable playlists are refreshed on return: an EXPANDED status expands again, a SAVED
   * status reloads the file with the 24-hour age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onRestart();
      // Status is read from the manager's stored record, not from a broadcast, since receivers
      // were unregistered while stopped.
      PlaylistStatus status = Audio461685_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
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
   * Saves the scroll row and playlist position each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    // onRetainCustomNonConfigurationInstance sets this flag, and it is cleared here on every
    // pause.
    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = findViewById(com.mivorio.dev704580.app868486.R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  /**
   * Undoes onStart: saves the playlist if needed, cancels the cache sync, unbinds both services
   * and unregisters every receiver.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skips the save when the manager is already saving or expanding, so its result is not
    // overtaken by this save.
    if (playlistExpandable && !Audio461685_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    // The task holds the activity through act; cancelling stops its loop at the next item and
    // makes onPostExecute skip the redraw.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind is undone also before it has connected.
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

    // The cache binding made in onStart is released each time, and the flag is cleared so the next
    // onStart binds again.
    unbindService(cacheConnection);
    cacheServiceBound = false;

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Cached view references are dropped; setTrackTitle and syncPlayerState look them up again
    // when needed.
    titleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady, so no progress is replayed after returning.
    hideRefreshAction();
  }

  /**
   * Cancels a running metadata lookup and drops the references the callbacks read, so a late
   * result finds pendingTask null and returns.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;

    // Stops the blink timer so it no longer toggles the time label of a destroyed activity.
    blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Marks a configuration-change restart; onPause clears the mark again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the values onCreate reads back, under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is a Parcelable, and is stored only while a lookup is pending; onCreate uses its
    // presence to decide how to load.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is taken from the live dialog view only while track info is shown;
    // otherwise the last stored value is written.
    if (showingTrackInfo && trackInfoView != null) {
      View contentView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.scrollview);
      if (contentView != null) {
        trackInfoScrollY = contentView.getScrollY();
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
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  // Asks the playlist manager to expand the playlist in the background.
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461685_PlaylistManager.class);

    // An empty playlist with the current modes and the class-name id is placed in the manager's
    // holder first; the manager then fills it from the resource ids passed in the extras.
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.fileName = "Audio461685/playlist_59";
    pe.loadMode = LoadMode.AUTOMATIC;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();
    pe.playlistId = getClass().getName();   // Playlist id based on this class

    // Must run before startService, since the manager takes the list from this static holder.
    Audio461685_PlaylistManager.setCurrentPlaylist(pe.build());

    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461685_track_files);
    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461685_track_titles);
    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461685_track_descriptions);
    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev704580.app868486.R.array.Audio461685_track_types);
    // The same JSON file name that loadPlaylistFile and savePlaylistFile pass, so a later load
    // reads what this expansion saves.
    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461685_playlist.json");
    // Asks the manager to save the expanded list; later starts can then load it with a maximum
    // age.
    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The progress runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status calls
    // hideRefreshAction.
    showRefreshAction();
  }

  /**
   * Puts the current playlist into the list, restores the scroll row and then plays a requested
   * track if the service is ready.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once, with this activity as its click and context-menu listeners;
    // later calls only swap in the playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev704580.app868486.R.layout.audio_list_row_audio461685));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restores the row saved in onPause, or row 0 when none was saved.
    restoreListPosition();

    // Without a connected service the request stays pending, and onServiceConnected handles it
    // instead.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // Plays only if the service is stopped, or paused on a list with another id. For example,
        // a service paused on this same list is left alone, yet autoPlayTrack is still reset to
        // -1, so the request is used up.
        boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        playFirstPending = false;
      } else if (playFirstPending) {
        boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
          playTrack(0);
        }
        playFirstPending = false;
      }
    }
  }

  /**
   * Called by the adapter for a row tap; negative indexes are ignored.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }

    // Start playing the selected media.
    playTrack(index);
    buildEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Marks the row current, then asks the service to play it; nothing starts without a connected
   * service or an adapter item at that index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      // The current index changes even when the service is not connected, so the row is marked
      // either way.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter playlistRvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, whose playlist is the one shown.
    AudioItem item = (playlistRvAdapter != null) ? (AudioItem) playlistRvAdapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        // The shown list replaces whatever the service played, and startIndex and the pending
        // start are reset before the play intent.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setStartPending(false);

        // Start track from the selected position.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The service receives the index through the intent extra, not through the playlist's
        // current index.
        intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
        startService(intent);

        // Clear the title text view ref since it may be changing.
        titleView = null;

        // Binding with the play intent connects a service that is not bound yet; when already
        // bound, only the controls are refreshed.
        if (!serviceBound) {
          // If not already bound, bind it.
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          syncPlayerState();
        }
      }
    }
  }

  /**
   * Applies a repeat mode to the service, the playlist, the icon and the stored preference, then
   * shows the toast if text was given.
   */
  private void setRepeatMode(RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Applies a shuffle mode to the shown playlist and the service's playlist, then stores it and
   * updates the icon; switching to SEQUENTIAL changes only the mode fields here.
   */
  private void setShuffleMode(ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // The list is reordered each time SHUFFLE is chosen, also when it was already on.
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        // The service's list is not shuffled again when isIdenticalTo says it is the list shuffled
        // just above; any other list, or any list when there is no shown playlist, is shuffled.
        boolean shouldShuffle = (playlist == null || !svcPlaylist.isIdenticalTo(playlist));
        if (shouldShuffle) {
          svcPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The shuffle and repeat keys live in this named preferences file, separate from the activity's
   * own preferences used for the list position.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored mode wins. loadRepeatMode returns null only without preferences, and only then do
   * the playlist, the service and finally OFF serve as fallbacks.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadRepeatMode();
    // With no value stored, loadRepeatMode gives "OFF", so RepeatMode.OFF comes back rather than
    // null.
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      // A stored name that is not a RepeatMode constant makes valueOf throw
      // IllegalArgumentException.
      String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(mode);
    }
    return repeatMode;
  }

  private ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(mode);
    }
    return shuffleMode;
  }

  /**
   * Restore list scroll position when returning from some other activity.
   */
  private void restoreListPosition() {
    // The activity's own preferences file. An unsaved position scrolls to row 0.
    SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
    if (state != null) {
      // restoreListPosition and saveListPosition use the "listIndex" key.
      int listIndex = state.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Save list scroll position when moving to some other activity.
   */
  private void saveListPosition() {
    // Stores the first completely visible row with the playback state and current track; nothing
    // is written while layoutManager is null.
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is completely visible, NO_POSITION, which is -1, is replaced by row 0.
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }

      SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
      if (state != null) {
        SharedPreferences.Editor stateEditor = state.edit();
        if (stateEditor != null) {
          stateEditor.putInt("listIndex", firstVisibleItem);

          // playbackState is read without a null check, so the playlist is expected to always
          // carry one.
          if (playlist != null) {
            stateEditor.putString("playerState", playlist.playbackState.name());
            stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          stateEditor.commit();
        }
      }
    }
  }

  /**
   * Builds the options menu, keeping the share item and the refresh item only when their flags
   * allow.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev704580.app868486.R.menu.audio_list_options_menu, menu);

    // shareItemShown is true unless changed, so share is shown as an always-visible action with
    // its icon.
    if (shareItemShown) {
      MenuItem shareMenuItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(com.mivorio.dev704580.app868486.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.mivorio.dev704580.app868486.R.id.share);
    }

    // refreshItem is kept only here; showRefreshAction and hideRefreshAction work on it once the
    // menu exists, and a pending progress request is replayed now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(com.mivorio.dev704580.app868486.R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(com.mivorio.dev704580.app868486.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the current modes each time the menu opens, so the menu
   * follows changes made from the control bar.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(com.mivorio.dev704580.app868486.R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        // Any mode other than SEQUENTIAL checks the on entry.
        int menuId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? com.mivorio.dev704580.app868486.R.id.shuffle_mode_off : com.mivorio.dev704580.app868486.R.id.shuffle_mode_on;
        item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(com.mivorio.dev704580.app868486.R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        // OFF and any unlisted mode leave repeat_mode_off as the entry to check.
        int menuId = com.mivorio.dev704580.app868486.R.id.repeat_mode_off;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            menuId = com.mivorio.dev704580.app868486.R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = com.mivorio.dev704580.app868486.R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * handled stays false for items not dealt with here, and those are passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // The shuffle entries leave handled false, so the superclass also receives them after the mode
    // is changed.
    case com.mivorio.dev704580.app868486.R.id.shuffle_mode_on: {
        setShuffleMode(ShuffleMode.SHUFFLE, null);
      }
      break;

    case com.mivorio.dev704580.app868486.R.id.shuffle_mode_off: {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      }
      break;

    // Repeat entries need a playlist; without one they do nothing and the superclass gets the
    // item.
    case com.mivorio.dev704580.app868486.R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
      }
      break;

    case com.mivorio.dev704580.app868486.R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
      }
      break;

    case com.mivorio.dev704580.app868486.R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
      }
      break;

    // Share text comes from the service when a track is loaded, otherwise from the playlist's
    // current item, and finally from the app name.
    case com.mivorio.dev704580.app868486.R.id.share:
      {
        handled = true;
        String text = "";
        // The service branch combines the listening_to text for the now-playing text, unless it is
        // empty or no_track, with the current item's URL when that URL may be shared.
        if (audioService != null && audioService.isTrackLoaded()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
            text = getString(com.mivorio.dev704580.app868486.R.string.listening_to, nowPlayingText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrlShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // The playlist branch runs only when there is a current index, and builds the text with
          // buildListeningText.
          final AudioItem currentItem = playlist.getCurrentItem();
          text = buildListeningText(currentItem);
        }
        // The text is still empty when neither branch set it, or when the service branch found no
        // usable text and no shareable URL.
        if (text.length() == 0) {
          String appName = AppUtils.getAppName(this, appAccentColor);
          text = getString(com.mivorio.dev704580.app868486.R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
      }
      break;

    // Shows the no_current_track toast and does nothing else.
    case com.mivorio.dev704580.app868486.R.id.goto_current_track:
    {
      handled = true;
      Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.no_current_track, Toast.LENGTH_LONG).show();
    }
    break;

    case com.mivorio.dev704580.app868486.R.id.stop:
      {
        handled = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;

    // Refresh keeps the scroll row, then re-expands the playlist from resources through the
    // manager.
    case com.mivorio.dev704580.app868486.R.id.refresh:
      {
        handled = true;
        saveListPosition();
        expandPlaylist();
        buildEventKey();
        getActivityTitleForAnalytics();
      }
      break;

    default:
      break;
    }

    // If action not handled, call superclass.
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * True when both the service and the playlist exist and the service's list has the same id; most
   * control updates and receivers depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Each entry's group is the action and its item id is the row index; onContextItemSelected reads
   * both back.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem currentItem = playlist.getItem(index);
      if (currentItem != null) {
        menu.setHeaderTitle(currentItem.title);
        // Group 6 opens the track info lookup.
        menu.add(6, index, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.mivorio.dev704580.app868486.R.string.audio_context_menu_title);
      }
      // The ringtone entry needs a phone-capable device as well as the flag.
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(1, index, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_alarm_sound);
      }
      // Group 4 shares the row's text; shareEnabled is true unless changed.
      if (shareEnabled) {
        menu.add(4, index, 0, com.mivorio.dev704580.app868486.R.string.audio_context_menu_share);
      }

      // A remote file gets the cache entries onContextItemSelected handles, by its state.
      AudioItem cacheEntry = playlist != null ? playlist.getItem(index) : null;
      if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
        // Without a bound cache service the state counts as NONE, so both download entries are
        // offered.
        CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
        // A cached file wins over any state, offering only deletion; a queued or running download
        // offers cancel, any other state both download choices.
        if (cacheService != null && cacheService.isCached(cacheEntry.url)) {
          menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else {
          menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row index set in onCreateItemContextMenu, and the group chooses the
    // action.
    int position = item.getItemId();
    // -1 marks an entry without a row, which goes to the superclass like unknown groups; every
    // handled group returns true.
    if (position != -1) {
      int menuGroup = item.getGroupId();
      switch (menuGroup) {
        case 4:
        {
          // Sharing a row builds its text with buildListeningText, falling back to the app name;
          // failures show a toast instead of starting the share activity.
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem currentItem = playlist.getItem(position);
              if (currentItem != null) {
                String text = buildListeningText(currentItem);
                if (text.length() == 0) {
                  String appName = AppUtils.getAppName(this, appAccentColor);
                  text = getString(com.mivorio.dev704580.app868486.R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
        }
        break;

        case 6:
        {
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
              // The item is remembered before dialog 3 opens; onPrepareDialog for that dialog
              // reads pendingItem and starts the lookup.
              pendingItem = currentItem;
              showDialog(3);
            }
          }
        }
        break;

        case 1:
        {
          if (ringtoneEnabled) {
            // With permission to write system settings, the storage permission step follows;
            // without it the settings screen is offered first and onActivityResult continues.
            // Groups 2 and 3 follow the same flow.
            if (canWriteSettings()) {
              requestPermissionAndSet(1, position);
            } else {
              requestWriteSettingsAndSet(1, position);
            }
          }
        }
        break;

        case 2:
        {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestPermissionAndSet(2, position);
            } else {
              requestWriteSettingsAndSet(2, position);
            }
          }
        }
        break;

        case 3:
        {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestPermissionAndSet(3, position);
            } else {
              requestWriteSettingsAndSet(3, position);
            }
          }
        }
        break;

        // Groups 14 and 15 both play the row.
        case 14:
        {
          playTrack(position);
          buildEventKey();
          getActivityTitleForAnalytics();
        }
        break;

        case 15:
        {
          playTrack(position);
          buildEventKey();
          getActivityTitleForAnalytics();
        }
        break;

        case 16:
        {
          // Pausing applies only when the row is the current track of the list the service plays.
          if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (samePlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setStartPending(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

        case 17:
        {
          if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (samePlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setStartPending(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
        }
        break;

        case 18:
        {
          if (audioService != null && playlist != null) {
            // Starting over seeks to 0 for the playing row and also zeroes the cache service's
            // stored progress for that URL; for any other row only the stored progress is zeroed,
            // which needs a bound cache service.
            boolean positionReset = false;
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (samePlaylist && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setStartPending(false);
              audioService.seekTo(0);

              // The stored progress is zeroed with the seek so both agree.
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUrl(position), 0);
              }

              positionReset = true;
            } else if (cacheService != null) {
              // A row that is not playing has only its stored progress to reset.
              cacheService.setProgress(playlist.getUrl(position), 0);
              positionReset = true;
            }
            // Rows are redrawn only when a reset happened.
            if (positionReset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        case 12:
        {
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null && currentItem.isDownloadable() && !currentItem.streamType.isLive()) {
              // A bound cache service downloads directly; otherwise the request goes through a
              // DOWNLOAD intent with autoplay off.
              if (cacheService != null) {
                cacheService.download(currentItem.url);
              } else {
                // The application context is used for the intent, as for the other cache actions.
                Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", currentItem.url);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

        case 19:
        {
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(currentItem.url);
              } else {
                Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", currentItem.url);
                startService(intent);
              }
            }
          }
        }
        break;

        case 13:
        {
          // Cancel needs a bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
              cacheService.cancelDownload(currentItem.url);
            }
          }
        }
        break;

        case 11:
        {
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null && currentItem.isDownloadable() && !currentItem.streamType.isLive()) {
              // Two separate request codes keep the play and load PendingIntents from matching
              // each other.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = currentItem.title;
              // The play intent carries the row index, player type, playlist id, manager action
              // prefix and, when present, the title, so the service can play the track once the
              // download finishes.
              Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              // The action prefix lets the service address this screen's playlist manager.
              playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461685_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
              }
              // A LOAD intent for the saved playlist file travels inside the play intent as a
              // PendingIntent.
              Intent loadIntent = Audio461685_PlaylistManager.createLoadIntent(this, "Audio461685_playlist.json");
              playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              // The cache service fires this PendingIntent when the download completes, which
              // starts playback.
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // Start download with intent to play.
                if (cacheService != null) {
                  // The arguments are the URL, false, true and the autoplay intent; the DOWNLOAD
                  // intent below sets AUTOPLAY to true for the same purpose.
                  cacheService.enqueueDownload(currentItem.url, false, true, autoplayIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", currentItem.url);
                  intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(intent);
                }

                buildEventKey();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

        default:
          // Unknown groups are passed to the superclass.
          return super.onContextItemSelected(item);
      }
      return true;
    }

    // Reached only for entries with item id -1.
    return super.onContextItemSelected(item);
  }

  /**
   * Carry the menu group, 1 to 3, and the row across permission dialogs and the settings screen;
   * -1 means nothing is pending. The group number also serves as the permission request code.
   */
  private int pendingAction = -1, pendingTrackIndex = -1;

  /**
   * Requests the storage permission if needed, then sets the track as the
   * sound type for the given menu group.
   */
  private void requestPermissionAndSet(int tag, int position) {
    pendingAction = tag;
    pendingTrackIndex = position;
    // The storage permission is checked first; setAsSound runs at once only when it is already
    // granted.
    int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
      // When Android asks for a rationale, a dialog explains first; OK requests the permission and
      // Cancel or dismissal clears the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation first; request the permission once the user agrees.
        String message = getString(com.mivorio.dev704580.app868486.R.string.file_save_permission_request);
        // OK and Cancel share this listener, which tells them apart by the button id.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission.  Handled by onRequestPermissionsResult().
                ActivityCompat.requestPermissions(Audio461685.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingAction = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        // Dismissing the dialog clears the pending values just like Cancel.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingAction = -1;
            pendingTrackIndex = -1;
          }
        };
        // The result of a request made from this dialog arrives in onRequestPermissionsResult with
        // pendingAction as request code.
        showConfirmDialog(message, onClickListener, onCancelListener);
      } else {
        // Request the permission.  Handled by onRequestPermissionsResult().
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, tag);
      }
    } else {
      // Permission was already granted, set sound.
      switch (tag) {
        // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound, matching the
        // context menu groups.
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The action is done, so nothing stays pending.
      pendingAction = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Shows a two-button confirmation; both buttons call the same listener, and the cancel listener
   * runs when the dialog is dismissed without a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Request codes 1 to 3 are menu groups. A grant sets the sound for the stored row; an empty or
   * denied result does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // pendingTrackIndex was stored when the request was made, since the result does not
          // carry the row.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        // Other request codes go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Pending values are cleared after every result, whatever its code.
    pendingAction = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Explains why write-settings access is needed; OK opens the system screen for this package and
   * onActivityResult with code 50 continues the action.
   */
  private void requestWriteSettingsAndSet(int tag, final int position) {
    pendingAction = tag;
    pendingTrackIndex = position;
    String message = getString(com.mivorio.dev704580.app868486.R.string.write_settings_permission_request);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        switch (id) {
          case DialogInterface.BUTTON_POSITIVE:
          {
            // The system screen where the user grants this app permission to write system
            // settings.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
            // Request code 50 is what onActivityResult checks for.
            startActivityForResult(intent, 50);
          }
          break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Cancel leaves nothing pending, so a later result with code 50 does nothing.
            pendingAction = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingAction = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, onClickListener, onCancelListener);
  }

  /**
   * Checks whether this app may write system settings; always allowed below API 23.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Text shown by dialog 2. Each field is filled by a metadata path, saved in onSaveInstanceState
   * and read back in onCreate.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null means a lookup is pending, and it is saved so a
   * recreated activity can continue.
   */
  AudioItem pendingItem;
  /**
   * Set when the cache connection is made and left null until then; callers fall back to intents
   * or skip the action.
   */
  private AudioCacheService cacheService;
  /**
   * Set on connect, cleared on disconnect and in onStop; onStart binds again when it is false.
   */
  private boolean cacheServiceBound;

  /**
   * Fills the dialog fields from the item and optional stream metadata, then shows dialog 2 in
   * place of the progress dialog.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
    pendingTask = null;
    pendingItem = null;

    // Work goes through handler.post, so the dialog changes run on the thread that created the
    // handler, whatever thread calls this.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Dismiss progress, then show track info.
          removeDialog(3);

          // Generate strings for dialog.
          if (info != null && info != ShoutcastMetadata.empty()) {
            // Stream metadata is present. For example, item "Radio" with song "Song" gives the
            // title "Radio", two line separators, then "Song".
            String lineSeparator = System.getProperty("line.separator");

            //== Format for shoutcast info.
            if (info.getSongTitle().length() > 0) {
              // An empty song title leaves the item title alone.
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            StringBuilder strBuilder = new StringBuilder();
            // A status of 0 reads as offline, any other value as online.
            strBuilder.append(getString((info.status == 0) ? com.mivorio.dev704580.app868486.R.string.metadata_status_offline : com.mivorio.dev704580.app868486.R.string.metadata_status_online));
            strBuilder.append(lineSeparator);
            // The listener, peak, maximum and bitrate lines are joined by the platform line
            // separator.
            strBuilder.append(getString(com.mivorio.dev704580.app868486.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            strBuilder.append(lineSeparator);
            strBuilder.append(getString(com.mivorio.dev704580.app868486.R.string.metadata_peak_listeners, info.peakListeners));
            strBuilder.append(lineSeparator);
            strBuilder.append(getString(com.mivorio.dev704580.app868486.R.string.metadata_max_listeners, info.maxListeners));
            strBuilder.append(lineSeparator);
            strBuilder.append(getString(com.mivorio.dev704580.app868486.R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = strBuilder.toString();
          } else {
            // Without stream metadata only the item title and description are shown.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream metadata has no artist, album or year, so those sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          // The flag marks the dialog as shown; onPrepareDialog fills it only while it is set.
          showingTrackInfo = true;
          showDialog(2);

          isNewUrl(item.url);
        }
      });
    }
  }

  /**
   * Last URL whose stream metadata came back empty. It is volatile, so a write from another thread
   * is seen here, and it is saved under its own key.
   */
  volatile String lastFailedUrl;

  /**
   * False for a null URL or for the last failed one; a URL that failed is not queried again until
   * another URL fails.
   */
  private boolean isNewUrl(String url) {
    return (url != null && !url.equals(lastFailedUrl));
  }

  /**
   * Task of the running lookup. Callbacks return early when it is null, which is how cancellation
   * drops late results.
   */
  MetadataTask pendingTask;
  /**
   * View made for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
   * position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description, kept across recreation and applied after layout.
   */
  int trackInfoScrollY;
  /**
   * Saved and restored, so a recreated activity knows the info dialog was open; the OK button and
   * dismissal clear it.
   */
  boolean showingTrackInfo;

  /**
   * Dialog 2 shows track info, dialog 3 is the progress dialog shown during a lookup; any other id
   * goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    switch (dialogId) {
    case 2:
      {
        // Inflated once per created dialog; removeDialog followed by showDialog builds a new view.
        trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev704580.app868486.R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.mivorio.dev704580.app868486.R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Closing the dialog clears the flag so it is not shown again after recreation.
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });

        return builder.create();
      }

    case 3:
      {
        // Indeterminate, since the lookup reports no progress.
        ProgressDialog prgDialog = new ProgressDialog(this);
        prgDialog.setMessage(getString(com.mivorio.dev704580.app868486.R.string.getting_track_info));
        prgDialog.setIndeterminate(true);
        prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels the task and drops the pending item, so no
            // info dialog follows.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;

              pendingItem = null;

              removeDialog(3);
            }
          }
        });

        return prgDialog;
      }
    }

    // Any other id goes to the superclass.
    return super.onCreateDialog(dialogId);
  }

  /**
   * Called every time a dialog is about to be shown, including those shown
   * in response to a call to removeDialog() followed by showDialog().
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    switch (dialogId) {
      case 2:
        // Fills dialog 2 from the trackInfo fields; each section's heading, line and text are
        // shown together or hidden together when the field is empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.title_text);
          if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(com.mivorio.dev704580.app868486.R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_heading);
          View line = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_line);
          textView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.artist_text);
          // The same show-or-hide pattern repeats below for album, year, stream data and
          // description.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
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

          heading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_heading);
          line = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_line);
          textView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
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

          heading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_heading);
          line = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_line);
          textView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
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

          heading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_heading);
          line = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_line);
          textView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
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

          heading = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_heading);
          line = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_line);
          textView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // Scroll to saved position to preserve position on orientation change.
              final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev704580.app868486.R.id.scrollview);
              if (scrollView != null) {
                // Posting waits until the scroll view has laid out its content, so the saved
                // offset can be reached.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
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
        break;

      case 3:
        // Opening dialog 3 starts the lookup for pendingItem: stream metadata for live streams, an
        // asset task for assets and a remote task otherwise.
        if (pendingItem != null) {
          final AudioItem item = pendingItem;
          // A live stream uses ShoutcastMetadataTask unless its URL already failed.
          if (item.streamType.isLive()) {
            // The result is reused below, and the remembered failure keeps a dead stream from
            // being queried again.
            final boolean isNewUrl = isNewUrl(item.url);
            if (isNewUrl) {
              MetadataTask.Listener callback = new MetadataTask.Listener() {
                @Override
                public void onMetadataLoaded(ShoutcastMetadata info) {
                  // A null pendingTask means the lookup was cancelled, so the late result is
                  // dropped.
                  if (pendingTask == null) {
                    return;
                  }

                  if (info != null && info != ShoutcastMetadata.empty()) {
                    // Show track info.
                    showTrackInfo(item, info);
                  } else {
                    // Remember the failed URL so it isn't queried again, then show basic info.
                    lastFailedUrl = item.url;
                    showTrackInfo(item, ShoutcastMetadata.empty());
                  }
                }
              };

              // Stored before execute so the callback sees a non-null pendingTask.
              ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
              pendingTask = task;
              task.execute(new String[]{item.url});
            } else {
              // Already failed for this URL; show basic info only.
              showTrackInfo(item, ShoutcastMetadata.empty());
            }
          } else {
            // Non-stream items read tag metadata: assets through a file descriptor, other URLs
            // remotely.
            final boolean isAssetFile = item.isAsset();

            final MetadataTask.Listener callback = new MetadataTask.Listener() {
              @Override
              public void onMetadataLoaded(final ShoutcastMetadata metadata) {
                if (pendingTask == null) {
                  return;
                }

                // Success fills the dialog fields here instead of going through showTrackInfo.
                if (handler != null && metadata != null && metadata != ShoutcastMetadata.empty()) {
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(3);

                  // Show track info.
                  String title = metadata.getTitle();
                  String artist = metadata.getArtist();
                  String album = metadata.getAlbum();
                  String genre = metadata.getGenre();
                  String year = metadata.getYear();

                  // A missing title shows track_has_no_title; other missing fields become empty
                  // strings, which hides their sections.
                  trackInfoTitle = (title != null) ? title : getString(com.mivorio.dev704580.app868486.R.string.track_has_no_title);
                  trackInfoArtist = (artist != null) ? artist : "";
                  trackInfoAlbum = (album != null) ? album : "";
                  trackInfoYear = (year != null) ? year : "";
                  trackInfoShoutcast = "";

                  // The genre is prefixed to the description. For example, genre "Jazz" and
                  // description "Live set" give "Jazz - Live set"; with no description only "Jazz"
                  // remains.
                  if (genre != null && genre.length() > 0) {
                    if (item.description != null && item.description.length() > 0) {
                      trackInfoDescription = genre + " - " + item.description;
                    } else {
                      trackInfoDescription = genre;
                    }
                  } else {
                    trackInfoDescription = (item.description != null) ? item.description : "";
                  }

                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                } else {
                  // Failed; fall back to the basic track info.
                  showTrackInfo(item, ShoutcastMetadata.empty());
                }
              }
            };

            // Assets are opened through the AssetManager.
            if (isAssetFile) {
              AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
              pendingTask = assetInfoTask;
              try {
                // If file is in a sub-folder then use subfolder path.
                String fileFromUri = item.url;
                String assetsFolder = playlist != null ? playlist.folder : null;
                // For example, folder "music" and URL "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3".
                String file = (assetsFolder == null || "".equals(assetsFolder)) ? fileFromUri : assetsFolder + "/" + fileFromUri;

                // openFd throws IOException when the asset is missing or cannot be opened as a
                // file descriptor.
                AssetFileDescriptor assetFd = getAssets().openFd(file);
                assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
              } catch (IOException e) {
                // On failure the lookup is abandoned and the basic info is shown instead.
                e.printStackTrace();

                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                  });
                }
              }
            } else {
              // Any other URL goes to RemoteMetadataTask.
              RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(callback);
              pendingTask = remoteInfoTask;
              remoteInfoTask.execute(new String[]{item.url});
            }
          }
        } else {
          // Without a pending item there is nothing to look up, so the progress dialog is removed
          // again.
          if (handler != null) {
            handler.post(new Runnable() {
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Code 50 is the return from the write-settings screen.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The permission is checked again, since the screen's result code does not say whether it was
    // granted.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // With permission now granted, the pending action goes on to the storage permission step.
        if (pendingAction != -1 && pendingTrackIndex != -1) {
          requestPermissionAndSet(pendingAction, pendingTrackIndex);
        }
      } else {
        // Still not allowed, so the pending action is dropped.
        pendingAction = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Returns false only when TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager
   * counts as capable.
   */
  private boolean isPhoneCapable() {
    boolean isPhoneCapable = true;
    TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        isPhoneCapable = false;
      }
    }

    return isPhoneCapable;
  }

  /**
   * Checks storage, playlist, item, stream type and, for ringtones, phone capability, then starts
   * SetRingtoneService; each failed check shows its own toast.
   */
  private void setAsSound(int position, int type) {
    // Storage must be mounted, as Environment reports it.
    if (isExternalStorageMounted()) {
      AudioItem currentItem = null;
      if (playlist != null) {
        // isValidIndex keeps an out-of-range row from reaching getItem.
        currentItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (currentItem != null) {
          if (!currentItem.streamType.isLive()) {
            // Only the ringtone type needs a phone; notification and alarm sounds are allowed
            // everywhere.
            if (type != RingtoneManager.TYPE_RINGTONE || isPhoneCapable()) {
              // The item, its playlist folder and the sound type go to SetRingtoneService, and
              // results come back through SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", currentItem);
              intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              // A device without phone capability can't use a ringtone.
              String message = getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
          } else {
            String message = getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_live_stream, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(com.mivorio.dev704580.app868486.R.string.unable_to_set_no_external_storage, getTypeLabel(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its label for the error toasts.
   */
  private String getTypeLabel(int type) {
    String result;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(com.mivorio.dev704580.app868486.R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(com.mivorio.dev704580.app868486.R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(com.mivorio.dev704580.app868486.R.string.alarm_sound);
        break;
      default:
        // Only the three types setAsSound can receive are accepted; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  /**
   * True only when the external storage state is MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    boolean result = false;
    String state = Environment.getExternalStorageState();
    result = Environment.MEDIA_MOUNTED.equals(state);
    return result;
  }

  /**
   * Builds "title (artist, album, year)" from the parts present. For example, title "Song",
   * artist "A" and year "C" give "Song (A, C)". A shareable URL is appended, and an untitled
   * item uses its URI only. The result always goes through listening_to, even when the text is
   * empty.
   */
  private String buildListeningText(AudioItem currentItem) {
    String text = "";
    if (currentItem != null) {
      String title = currentItem.title;
      if (title != null && title.length() > 0) {
        String artist = currentItem.artist;
        String album = currentItem.album;
        String year = currentItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The branches add a comma only between parts present. For example, album "B" and year "C"
        // without an artist give "Song (B, C)".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        text = title;
        // The URL is appended only when the item allows sharing it.
        if (currentItem.isUrlShareable()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += currentItem.url;
        }
      } else {
        // An untitled item uses its URL alone, or the empty text when there is none.
        String url = currentItem.url;
        if (url != null && url.length() > 0) {
          text = currentItem.url;
        }
      }
    }
    // The listening_to string formats the text, also when it is empty.
    String nowListening = getString(com.mivorio.dev704580.app868486.R.string.listening_to, text);
    return nowListening;
  }

  /**
   * Dispatches every control bar click by view id.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == com.mivorio.dev704580.app868486.R.id.play) {
        // Play hands the shown list to the service and asks it to play the list's current index,
        // or index 0 when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          // Get current song index.
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

          // Start playing at the current index.
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Player type 0 matches the binding intent from onStart.
          intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
          startService(intent);

          buildEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (id == com.mivorio.dev704580.app868486.R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == com.mivorio.dev704580.app868486.R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == com.mivorio.dev704580.app868486.R.id.prev) {
        // While the service plays this list, prev and next go through the service; otherwise only
        // the list's current row moves and the rows are redrawn.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          // Moves the list's own current index without starting playback.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == com.mivorio.dev704580.app868486.R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, com.mivorio.dev704580.app868486.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == com.mivorio.dev704580.app868486.R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(com.mivorio.dev704580.app868486.R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev704580.app868486.R.string.audio_shuffle_is_off));
        }
      } else if (id == com.mivorio.dev704580.app868486.R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF: {
            setRepeatMode(RepeatMode.ONE_TRACK, getString(com.mivorio.dev704580.app868486.R.string.repeating_current_song));
          }
          break;

        case ONE_TRACK: {
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.mivorio.dev704580.app868486.R.string.repeating_all_songs));
          }
          break;

        case ALL_TRACKS: {
            setRepeatMode(RepeatMode.OFF, getString(com.mivorio.dev704580.app868486.R.string.repeat_is_off));
          }
          break;

        default:
          break;
        }
      }
    }
  }

  /**
   * Runs off the main thread and reconciles the cache service's records for this playlist with the
   * files on disk and with the service's playback state; the result says whether rows need
   * redrawing.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
    /**
     * Must be set before execute; the task reads the playlist and both services through it.
     */
    Audio461685 act;

    /**
     * With no playlist or no bound cache service nothing is checked and false is returned.
     */
    @Override
    protected final Boolean doInBackground(Object[] params) {
      boolean needRefresh = false;
      if (act.playlist != null && act.cacheService != null) {
        // When caching is off, isDownloadValid is false for every item, so each downloaded flag is
        // cleared and each DOWNLOADED state falls back to NONE.
        final boolean verifyDownloads = CacheSettings.isCachingEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With a service connected, playing states are also reconciled; without it only the files
        // are checked.
        if (act.audioService != null) {
          final boolean isPlaylistMatch = act.playlist.isSamePlaylist(act.audioService.getPlaylist());
          // When the service plays another list, the empty item matches no row, so no row is
          // marked playing.
          AudioItem playingItem = isPlaylistMatch ? act.audioService.getCurrentItem() : AudioItem.empty();
          int size = act.playlist.size();
          for (int i = 0; i < size; ++i) {
            // Cancellation is checked before each item, so onStop ends the loop early.
            if (isCancelled()) {
              break;
            }

            final AudioItem item = act.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.url;
              final boolean isMatch = item.isSameTrack(playingItem);

              // Update cache state in case it was changed outside of the list.
              if (act.cacheService.hasItem(fromUri)) {
                // Only URLs the cache service already knows are checked.
                CacheItem cacheItem = act.cacheService.getItem(fromUri);
                // A downloaded flag whose file is missing, or caching that is off, clears the
                // flag.
                if (cacheItem.downloaded) {
                  boolean isDownloadValid = verifyDownloads && act.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(act.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                  if (!isDownloadValid) {
                    act.cacheService.setDownloadedFlag(fromUri, false);
                    needRefresh = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  // A DOWNLOADED state without the flag gets the flag when the file exists, and
                  // falls back to NONE otherwise.
                  boolean isDownloadValid = verifyDownloads && act.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(act.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                  if (isDownloadValid) {
                    act.cacheService.setDownloadedFlag(fromUri, true);
                  } else {
                    // Downloaded state with no valid file.
                    act.cacheService.setItemStatus(fromUri, CacheState.NONE);
                  }
                  needRefresh = true;
                }

                CacheState cacheState = cacheItem.state;
                // With auto-download on, queued items that can be downloaded start downloading.
                if (autoDownload && cacheState == CacheState.QUEUED) {
                  // Start queued downloads.
                  if (item.isDownloadable() && !item.streamType.isLive()) {
                    act.cacheService.download(item.url);
                  }
                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isPlaylistMatch || !isMatch)) {
                  // Not the playing item, so clear a stale playing state.
                  act.cacheService.setItemStatus(fromUri, CacheState.STOPPED);
                  needRefresh = true;
                }
              }

              // Set playing/paused if this is the current item.
              if (isPlaylistMatch && isMatch) {
                // The playing row gets STREAMING, PLAYING or PAUSED from the service; a stopped
                // service leaves it unchanged.
                if (act.audioService.isPlaying()) {
                  if (act.audioService.isStreaming()) {
                    act.cacheService.setItemStatus(fromUri, CacheState.STREAMING);
                  } else {
                    act.cacheService.setItemStatus(fromUri, CacheState.PLAYING);
                  }
                  needRefresh = true;
                } else if (act.audioService.isPaused()) {
                  act.cacheService.setItemStatus(fromUri, CacheState.PAUSED);
                  needRefresh = true;
                }
              }
            }
          }
        } else {
          // Without a connected service only the downloaded files are checked.
          int size = act.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }

            final AudioItem item = act.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.url;
              if (act.cacheService.hasItem(fromUri)) {
                CacheItem cacheItem = act.cacheService.getItem(fromUri);
                if (cacheItem.downloaded) {
                  boolean isDownloadValid = verifyDownloads && act.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(act.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                  if (!isDownloadValid) {
                    act.cacheService.setDownloadedFlag(fromUri, false);
                    needRefresh = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean isDownloadValid = verifyDownloads && act.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    new File(act.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                  if (isDownloadValid) {
                    act.cacheService.setDownloadedFlag(fromUri, true);
                  } else {
                    // Downloaded state with no valid file.
                    act.cacheService.setItemStatus(fromUri, CacheState.NONE);
                  }
                  needRefresh = true;
                }
              }
            }
          }
        }
      } else if (act.playlist != null) {
        AudioCacheService service = act.cacheService;
      }

      return needRefresh;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the rows on the main thread when any record changed.
     */
    @Override
    protected final void onPostExecute(Boolean needRefresh) {
      // A cancelled task skips the redraw.
      if (!isCancelled()) {
        if (needRefresh && act.recyclerView != null) {
          RecyclerView.Adapter adapter = act.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Created with the activity, on its thread; showTrackInfo and dialog code post UI work through
   * it.
   */
  private final Handler handler = new Handler();
  /**
   * -1 until onCreate reads the app's accent color.
   */
  int appAccentColor = -1;

  /**
   * Receives the audio service; on connect it syncs the controls, adopts or hands over the
   * playlist and runs a pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service is reached through the binder's reference object.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Controls are synced right away; the playlist exchange below may change them again.
      syncPlayerState();

      // Blink the time while this playlist is paused.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        // A paused service brings back the blinking time display.
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // The exchange needs both a playlist and a service.
      if (playlist != null && audioService != null) {
        Playlist oldPlaylist = audioService.getPlaylist();
        // A service with a non-empty list keeps it; when it has the same id, this screen takes
        // over the service's object so both share one current index.
        if (oldPlaylist != null && oldPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(oldPlaylist)) {
            // Use the service's playlist, keeping its current track.
            playlist = oldPlaylist;

            audioService.startIndex = 0;
            audioService.setStartPending(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(oldPlaylist);
            }
          }
        } else {
          // An empty or missing service list is replaced by the shown one.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setStartPending(false);
        }
        // A pending autoplay runs here whatever the service's state, unlike refreshAdapter, which
        // checks it first.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }

      // Show all the controls.
      updateShuffleIcon(getShuffleMode());
      // Icons are updated from the stored modes once the service is known.
      updateRepeatIcon(getRepeatMode());
    }

    // Only the bound flag is cleared; audioService keeps its reference.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service and selects its cache files.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;

      // A cache file shared by name is selected first.
      cacheService.selectCache("audio_cache.dat");
      // Then this screen's own cache file name is passed to mergeAndDeleteCache.
      cacheService.mergeAndDeleteCache("Audio461685_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // The pending loader is dropped with the connection.
      pendingLoader = null;
    }
  };

  /**
   * Cleared when the cache connection drops.
   */
  private MetadataLoader pendingLoader;
  /**
   * playFirstPending is set false in onCreate; playlistExpandable decides between manager loading
   * and building from resources.
   */
  private boolean playFirstPending, playlistExpandable;
  private boolean retainingConfig;
  /**
   * -1 until onCreate reads the display rotation.
   */
  private int displayRotation = -1;
  /**
   * Row to play once both the service and the playlist are ready; -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Syncs the seek bar, time, title and play/pause controls with the audio service.
   */
  private void syncPlayerState() {
    // Looked up every time, since onStop clears the field.
    seekBar = findViewById(com.mivorio.dev704580.app868486.R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is enabled only while the service plays this list; otherwise every control is
      // reset.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        // The seek bar's maximum is the track's duration, in the unit the service reports
        // positions.
        if (audioService.isTrackLoaded()) {
          // Sync the seek bar with the audio service.
          seekBar.setMax(audioService.getDuration());
          // The title is refreshed only when it has no view yet, no text or shows no_track, so
          // text set by a broadcast stays.
          if (titleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev704580.app868486.R.string.no_track))) {
            String text = audioService.getNowPlayingText();
            setTrackTitle(text);
          }

          // A position of -1 means unknown and shows 0:00.
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          // A duration of -1 means unknown and shows 0:00.
          int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            String text = TimeFormatter.format(totalDuration);
            setTotalTimeText(text);
          } else {
            setTotalTimeText("0:00");
          }

          // While playing, progressUpdater is posted to run after 1000 milliseconds and reposts
          // itself from then on.
          if (audioService.isPlaying()) {
            int updateSec = 1;
            seekBar.postDelayed(progressUpdater, updateSec * 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is set on each sync; it reacts only to user drags and seeks only while
        // the service plays this list.
        SeekBar.OnSeekBarChangeListener onSeekListener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The time label follows the drag even when no seek is made.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          @Override public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        seekBar.setOnSeekBarChangeListener(onSeekListener);

        // The play and pause buttons follow the service's playing state.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Without this playlist playing, the seek bar is disabled and the times, title and
        // blinking are reset.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(com.mivorio.dev704580.app868486.R.string.no_track));

        resetTimeBlink();

        // Rows are redrawn so none still appears as playing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file; the result arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistFile(long maxAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.action.LOAD", null, this, Audio461685_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461685_playlist.json");
    // The maximum age in milliseconds goes to the manager; onCreate and onRestart pass 0 or
    // 86400000.
    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Asks the manager to save the shown playlist to the JSON file.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461685.PlaylistManager.action.SAVE", null, this, Audio461685_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461685_playlist.json");
    // The playlist travels through the manager's static holder, so it is set before the service
    // starts.
    Audio461685_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * True from onServiceConnected until onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * True from bindService until onStop; it keeps onStart from binding twice.
   */
  private boolean serviceBinding = false;
  /**
   * Both default to true; the first controls the share action in the options menu, the second the
   * share entry in the context menu.
   */
  private boolean shareItemShown = true;
  private boolean shareEnabled = true;
  /**
   * Kept across a disconnect and cleared only in onDestroy.
   */
  private AudioService audioService;
  /**
   * The shown playlist; loads, expansions and the service connection replace it.
   */
  private Playlist playlist;

  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, titleView;
  private ImageButton playButton, pauseButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  private PlayerType streamingMode = PlayerType.STREAM;

  /**
   * One toast is reused, so a new message replaces the one on screen.
   */
  private Toast toast = null;

  /**
   * Empty or null messages are ignored.
   */
  private void showToast(String message) {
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
   * Each tick flips the current-time label. timeVisible starts false, so the first tick hides the
   * label and the next shows it.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Holds the visibility the next tick applies.
   */
  private boolean timeVisible = false;

  /**
   * The view is looked up on first use and reused after that.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(com.mivorio.dev704580.app868486.R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(com.mivorio.dev704580.app868486.R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when no title view is found, so the saved state and later
   * comparisons see the latest text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = findViewById(com.mivorio.dev704580.app868486.R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Stops blinking and shows the time again; nothing happens while the time view has not been
   * looked up yet.
   */
  private void resetTimeBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Refreshes the seek bar and time, then reposts itself after 1000 milliseconds while the service
   * plays; it stops once playback stops or the seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          // The repost keeps the updates running once a second until isPlaying is false.
          if (audioService.isPlaying()) {
            int updateSec = 1;
            seekBar.postDelayed(progressUpdater, updateSec * 1000);
          }
        }
      }
    }
  };

  /**
   * Expands the refresh item's action view as progress, or records the request for
   * onCreateOptionsMenu when the menu does not exist yet.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the progress view if the item exists, and always drops a deferred request.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Shows pause and hides play only while the service is playing this list.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // A playing service on another list counts as not playing here.
    boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(com.mivorio.dev704580.app868486.R.id.play);
    }
    if (playButton != null) {
      if (isPlayingThisPlaylist) {
          playButton.setVisibility(View.GONE);
      } else {
          playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(com.mivorio.dev704580.app868486.R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingThisPlaylist) {
          pauseButton.setVisibility(View.VISIBLE);
      } else {
          pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Only SHUFFLE gets the active tint; other modes reset the drawable and use the inactive tint.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton imageView = findViewById(com.mivorio.dev704580.app868486.R.id.indicator_shuffle);
    if (imageView != null) {
      switch (mode) {
      default:
        imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_shuffle_black_24dp));
        imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;

      // SHUFFLE keeps the drawable already set and only changes its tint.
      case SHUFFLE:
        imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        break;

      case SEQUENTIAL:
        imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_shuffle_black_24dp));
        imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Each mode sets its drawable and tint; OFF and unlisted modes use the inactive tint.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    ImageView imageView = findViewById(com.mivorio.dev704580.app868486.R.id.indicator_repeat);
    if (imageView != null) {
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        // ONE_TRACK is the only mode with the repeat-one drawable.
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttributeColor(this, com.mivorio.dev704580.app868486.R.attr.colorPrimary));
          imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(com.mivorio.dev704580.app868486.R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
}
