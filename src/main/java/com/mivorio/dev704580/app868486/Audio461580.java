/*
 * Runs a playlist screen: a list of audio tracks with a transport bar (play, pause, previous,
 * next, seek bar, shuffle and repeat indicators) that drives a bound playback service and a bound
 * cache/download service. The playlist is either built at once from resource arrays or requested
 * from the playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver, and cache
 * changes through AudioCacheServiceReceiver and a background reconcile task. onStart binds both
 * services and registers every receiver, and onStop undoes all of it, so callbacks only arrive
 * between those two calls. Shuffle and repeat choices are stored in preferences and pushed to both
 * the local list and the service's list.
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
import java.lang.ref.WeakReference;

public class Audio461580 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Handles the cache service's LOADED, DOWNLOADED and DELETED broadcasts registered in onStart.
    * A LOADED broadcast starts a new reconcile pass only when no task exists or the last one has
    * FINISHED, so at most one pass that this receiver started runs at a time. A LOADED broadcast
    * that arrives while a pass is pending or running starts nothing. Every broadcast, LOADED or
    * not, repaints the list so row download indicators follow the cache.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheRefreshTask == null || cacheRefreshTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheRefreshTask = new CacheRefreshTask();
            // The task reads playlist, services and views straight from the activity, so the
            // reference must be set before execute() starts the background pass.
            cacheRefreshTask.activity = Audio461580.this;
            cacheRefreshTask.execute();
         }
         // The adapter is null until a playlist has been handed to updatePlaylistView, so early
         // broadcasts only skip the repaint.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   private AudioCacheServiceReceiver audioCacheServiceReceiver;

   /**
    * Raw AsyncTask: the background pass returns a Boolean that says whether any cache entry was
    * rewritten, and onPostExecute uses it to decide whether to repaint. onStop cancels it with
    * cancel(true) and drops the reference.
    */
   final class CacheRefreshTask extends AsyncTask {
      Audio461580 activity;

      @Override
      protected final void onPostExecute(Object result) {
         // doInBackground returns its boolean flag autoboxed, so this cast always succeeds. The
         // list is repainted only when something changed, the task was not cancelled, and the view
         // still exists.
         Boolean changed = (Boolean) result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      /**
       * Brings each track's cache entry in line with the files on disk and with what the audio
       * service is doing, and returns a Boolean telling onPostExecute whether any entry changed.
       * Only tracks that the cache service reports through hasItem are reconciled. The loop
       * stops at the next track once the task is cancelled, which onStop does.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         // Nothing can be reconciled without a bound cache service. In that case changed stays
         // false and the list is not repainted.
         if(currentPlaylist != null && this.activity.audioCacheService != null) {
            // Both settings are read once per pass, so every track in the pass is judged against
            // the same values even if the user changes them meanwhile.
            boolean cacheEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With the playback service bound, the pass also makes the cache's play markers match
            // the service. Without it, only the downloaded flag and the DOWNLOADED state are
            // checked against the files on disk.
            if(this.activity.audioService != null) {
               // When the service is playing a different playlist, the track compared against is
               // AudioItem.empty() instead of the service's track. The play-state block further
               // down is guarded by playingThisPlaylist in any case.
               boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               // isCancelled is checked before every track, so a pass cancelled by onStop ends at
               // the next track and does not finish the list.
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.playlist.getItem(index);
                  // Null entries are skipped entirely. They get no cache check and no play-state
                  // update.
                  if(track != null) {
                     String url = track.url;
                     boolean isCurrent = track.isSameTrack(currentItem);
                     if(this.activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        // A flagged entry loses its flag when caching is off or its file is gone.
                        // For example, with caching switched off, a flagged track is unflagged
                        // even if its file is still in the cache directory.
                        if(cacheItem.downloaded) {
                           if(!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                              this.activity.audioCacheService.setDownloadedFlag(url, false);
                              changed = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setDownloadedFlag(url, true);
                           }
                           else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, queued entries are started here. Live streams and
                        // items that are not downloadable stay queued.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(track.isDownloadable() && !track.streamType.isLive()) {
                              this.activity.audioCacheService.download(track.url);
                           }
                        }
                        else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                           this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current track mirrors the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused. This runs even when the cache had no entry
                     // for the URL.
                     if(playingThisPlaylist && isCurrent) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else {
                           // When the service is neither playing nor paused, for example stopped
                           // or still preparing, the current track's marker is left alone and no
                           // change is reported for it.
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }
                           this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                     }
                  }
               }
            }
            else {
               // The same downloaded-flag rules as above, without any play-state handling. The
               // continue statements skip the change report when an entry already agrees with the
               // disk.
               int count = this.activity.playlist.size();
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = this.activity.playlist.getItem(index);
                  if(track != null) {
                     String url = track.url;
                     if(this.activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        if(cacheItem.downloaded) {
                           if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           this.activity.audioCacheService.setDownloadedFlag(url, false);
                        }
                        else {
                           // Entries that are neither flagged nor in the DOWNLOADED state need no
                           // disk check and are left as they are.
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setDownloadedFlag(url, true);
                           }
                           else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         else if(this.activity.playlist != null) {
            AudioCacheService service = this.activity.audioCacheService;
         }

         // Autoboxed to a Boolean for onPostExecute.
         return changed;
      }

      /**
       * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a cancelled
       * pass never repaints the list.
       */
      @Override
      protected final void onCancelled() {
      }
   }

   /**
    * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests. The loaded and
    * expanded cases install the manager's playlist as this screen's list. The not-loaded case
    * falls back to expanding from resources, and errors may stop the refresh spinner. Each handled
    * case returns at once.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         // whether the service should be switched to the new playlist afterwards
         boolean updateService = true;
         if(loaded) {
            // The service is not switched to the loaded list when no service is bound, or when it
            // holds a playlist that is not this one. A bound service whose playlist is null is
            // switched. Because of this guard, audioService is never null where updateService is
            // still true.
            if(Audio461580.this.audioService == null || Audio461580.this.audioService.getPlaylist() != null && !Audio461580.this.audioService.getPlaylist().isSamePlaylist(Audio461580.this.playlist)) {
               updateService = false;
            }

            // The modes are taken from the stored preferences before this.playlist is replaced, so
            // the user's shuffle and repeat choice overrides whatever the loaded file carried.
            Playlist.RepeatMode repeatMode = Audio461580.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio461580.this.getShuffleMode();
            // The manager hands the list over through its static current-playlist slot. When that
            // slot is null, the broadcast changes nothing on screen.
            Playlist loadedPlaylist = Audio461580_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio461580.this.playlist = loadedPlaylist;
               Audio461580.this.playlist.repeatMode = repeatMode;
               Audio461580.this.playlist.shuffleMode = shuffleMode;
               // Syncing comes before the view refresh, so the highlighted row already reflects
               // the service's current track when the adapter receives the list.
               Audio461580.this.syncServicePlaylist(Audio461580.this.playlist);
               Audio461580.this.updatePlaylistView();
               Audio461580.this.updateModeIcons();
               // Writes the list straight back through the manager, which also registers it again
               // as the manager's current playlist.
               Audio461580.this.savePlaylist();
               if(updateService) {
                  Audio461580.this.audioService.setPlaylist(Audio461580.this.playlist);
                  Audio461580.this.audioService.startIndex = 0;
               }

               // Restarts polling and the controls for the new list. A paused service on this list
               // resumes the blinking of the elapsed time.
               Audio461580.this.updatePlaybackUi();
               if(Audio461580.this.audioService != null && Audio461580.this.isPlayingThisPlaylist() && Audio461580.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Audio461580.this.startBlink();
               }
            }
            return;
         }

         if("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When the manager could not supply a saved list, the list is built again from
            // resource arrays through expandPlaylist, which starts the refresh spinner.
            Audio461580.this.expandPlaylist();
            return;
         }

         // Handled like a load, except that nothing is saved here (the expand request already asks
         // the manager to save) and the spinner stops whether or not a playlist came back.
         if("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio461580.this.audioService == null || Audio461580.this.audioService.getPlaylist() != null && !Audio461580.this.audioService.getPlaylist().isSamePlaylist(Audio461580.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio461580.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio461580.this.getShuffleMode();
            Playlist expandedPlaylist = Audio461580_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Audio461580.this.playlist = expandedPlaylist;
               Audio461580.this.playlist.repeatMode = repeatMode;
               Audio461580.this.playlist.shuffleMode = shuffleMode;
               Audio461580.this.syncServicePlaylist(Audio461580.this.playlist);
               Audio461580.this.updatePlaylistView();
               Audio461580.this.updateModeIcons();
               if(updateService) {
                  Audio461580.this.audioService.setPlaylist(Audio461580.this.playlist);
                  Audio461580.this.audioService.startIndex = 0;
               }
            }

            Audio461580.this.stopRefreshing();
            return;
         }

         // The first test is true for every action other than SAVED, so only the ERROR action
         // reaches the status switch. A SAVED broadcast changes nothing.
         if(!"com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
            if(status != null) {
               // valueOf throws for a status name that is not a PlaylistStatus constant. Only an
               // expanding error stops the spinner. Save and load errors leave the screen as it
               // is.
               switch(PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                     return;
                  case ERROR_LOADING:
                     return;
                  case ERROR_EXPANDING:
                     Audio461580.this.stopRefreshing();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Moves playback broadcasts onto the transport bar. Nothing is done while no service is bound
    * or while the service plays another playlist, so that playback never changes this screen's
    * controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio461580.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
            intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold the name of a PlaybackState constant. valueOf throws for
            // any other string, including null.
            switch(AudioService.PlaybackState.valueOf(state)) {
               // The new track is starting: its title is fetched from the service, the pause
               // button is shown, blinking stops, and the seek bar and elapsed time go back to
               // zero.
               case Preparing:
                  if(Audio461580.this.audioService != null) {
                     Audio461580.this.setTrackTitle(Audio461580.this.audioService.getNowPlayingText());
                  }
                  Audio461580.this.updatePlayButtons(true);
                  Audio461580.this.resetBlink();
                  if(Audio461580.this.seekBar != null) {
                     Audio461580.this.seekBar.setProgress(0);
                  }
                  Audio461580.this.setCurrentTime("0:00");
                  break;
               // The title is blanked on stop, unless it already shows the no-track text, which is
               // kept.
               case Stopped:
                  Audio461580.this.resetSeekBar();
                  Audio461580.this.updatePlayButtons(false);
                  Audio461580.this.resetBlink();
                  if(Audio461580.this.statusText != null && !Audio461580.this.statusText.equals(Audio461580.this.getString(R.string.no_track))) {
                     Audio461580.this.setTrackTitle("");
                  }
                  break;
               // updatePlaybackUi sets the seek bar's maximum, the times and the title, and starts
               // the one-second position polling.
               case Playing:
                  Audio461580.this.updatePlaybackUi();
                  Audio461580.this.updatePlayButtons(true);
                  Audio461580.this.resetBlink();
                  break;
               // The play button comes back and the elapsed time starts blinking until the next
               // Preparing, Playing or Stopped state.
               case Paused:
                  Audio461580.this.updatePlayButtons(false);
                  Audio461580.this.startBlink();
                  break;
               default:
                  break;
            }

            // Every state change repaints the rows, so per-row play indicators follow the service.
            RecyclerView.Adapter adapter = Audio461580.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         // seekBar is null between onStop and the next updatePlaybackUi, so position broadcasts
         // that arrive then are dropped.
         if("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio461580.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
               Audio461580.this.seekBar.setProgress(position);
               Audio461580.this.setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }

         if("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
            // A non-empty text from a stopped service blanks the label unless the label already
            // shows no-track. For example, "Song A" arriving while stopped and showing "Song B"
            // sets the label to "". An empty or missing text shows the no-track string.
            if(text != null && text.length() != 0) {
               if(Audio461580.this.audioService != null && Audio461580.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                     && Audio461580.this.statusText != null
                     && !Audio461580.this.statusText.equals(Audio461580.this.getString(R.string.no_track))) {
                  text = "";
               }
            }
            else {
               text = Audio461580.this.getString(R.string.no_track);
            }
            Audio461580.this.setTrackTitle(text);
            return;
         }

         // As in the playlist receiver, only the ERROR action passes this test. TRACK_CHANGED is
         // accepted by the filter, but nothing is done for it.
         if(!"com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio461580.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Callback shape for handing over a track together with its stream metadata.
    */
   interface TrackInfoAcceptor {
      void acceptTrackInfo(AudioItem item, ShoutcastMetadata info);
   }

   /**
    * Receives the result of a live stream metadata lookup. The activity is held weakly, so a slow
    * lookup does not keep a destroyed activity reachable through this listener. A result that
    * arrives after collection is dropped.
    */
   static class StreamInfoListener implements MetadataTask.Listener {
      private final WeakReference<Audio461580> activityWeakReference;
      private final AudioItem trackItem;

      StreamInfoListener(Audio461580 activity, AudioItem item) {
         this.activityWeakReference = new WeakReference<Audio461580>(activity);
         this.trackItem = item;
      }

      @Override
      public void onMetadataLoaded(ShoutcastMetadata info) {
         Audio461580 activity = this.activityWeakReference.get();
         if(activity != null) {
            activity.showTrackInfo(this.trackItem, info);
         }
      }
   }

   /**
    * Same weak-reference delivery as StreamInfoListener, used for asset and remote file lookups
    * started in onPrepareDialog.
    */
   static class TrackInfoListener implements MetadataTask.Listener {
      private final WeakReference<Audio461580> activityWeakReference;
      private final AudioItem trackItem;

      TrackInfoListener(Audio461580 activity, AudioItem item) {
         this.activityWeakReference = new WeakReference<Audio461580>(activity);
         this.trackItem = item;
      }

      @Override
      public void onMetadataLoaded(ShoutcastMetadata info) {
         Audio461580 activity = this.activityWeakReference.get();
         if(activity != null) {
            activity.showTrackInfo(this.trackItem, info);
         }
      }
   }

   /**
    * Posted when an asset's file descriptor cannot be opened. It only dismisses the progress
    * dialog, and it does nothing once the activity has been collected.
    */
   static class TrackInfoFailedRunnable implements Runnable {
      private final WeakReference<Audio461580> activityWeakReference;

      TrackInfoFailedRunnable(Audio461580 activity, AudioItem item) {
         this.activityWeakReference = new WeakReference<Audio461580>(activity);
      }

      @Override
      public void run() {
         Audio461580 activity = this.activityWeakReference.get();
         if(activity != null) {
            activity.removeDialog(GET_TRACK_INFO_DIALOG_ID);
         }
      }
   }

   /**
    * Posted when the progress dialog is prepared with no pending item, so the empty progress
    * dialog is dismissed instead of spinning with no lookup behind it.
    */
   static class NoItemRunnable implements Runnable {
      private final WeakReference<Audio461580> activityWeakReference;

      NoItemRunnable(Audio461580 activity) {
         this.activityWeakReference = new WeakReference<Audio461580>(activity);
      }

      @Override
      public void run() {
         Audio461580 activity = this.activityWeakReference.get();
         if(activity != null) {
            activity.removeDialog(GET_TRACK_INFO_DIALOG_ID);
         }
      }
   }

   /**
    * Dialog ids for showDialog and onCreateDialog: the finished track info dialog, and the
    * progress dialog shown while the lookup runs.
    */
   static final int TRACK_INFO_DIALOG_ID = 2;
   private static final int GET_TRACK_INFO_DIALOG_ID = 3;
   /**
    * Shared by every instance. isParentReachable uses it.
    */
   private static MivorioActivity.ParentChecker sharedHelper;
   private static boolean defaultFlag;
   private LocalBroadcastManager broadcastManager;
   private MetadataLoader playlistLoader;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private CacheRefreshTask cacheRefreshTask;
   /**
    * View inflated in onCreateDialog. It is kept so onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll offset.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track info text. It is saved and restored so a recreated dialog reopens
    * at the same place, and showTrackInfo resets it to 0 for a new track.
    */
   int trackInfoScrollY;
   /**
    * These six strings are what the track info dialog shows. fillTrackInfo sets them, they survive
    * recreation through the saved state, and onPrepareDialog hides any section whose string is
    * empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info lookup is running. It is saved across recreation and cleared when the lookup
    * delivers, fails or is cancelled.
    */
   AudioItem pendingItem;
   /**
    * Running metadata lookup. It is kept so cancelling the progress dialog or destroying the
    * activity can cancel it.
    */
   MetadataTask currentTask;
   /**
    * A live item whose URL equals this value gets no network lookup, and its dialog opens with
    * empty metadata. It is saved in the instance state.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the manager (load or expand) rather than being built at
    * once from resources. onRestart and onStop act only in that case.
    */
   private boolean playlistExpandable;
   /**
    * Asks for the first track to start once both the service and the playlist are ready. onCreate
    * clears it.
    */
   private boolean startPlaybackPending;
   private boolean configChanging;
   /**
    * Tracks the cache service binding, so onStart does not start and bind the service a second
    * time.
    */
   private boolean cacheServiceBound;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item whose action view serves as the progress spinner. It is null when the menu
    * has not been built yet or has no refresh item.
    */
   private MenuItem refreshItem;
   private int toolbarColor;
   /**
    * Remembers a refresh that began before the menu existed, so onCreateOptionsMenu can show the
    * spinner once the item is available. It is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh item stays in the options menu. Only expandable playlists set it.
    */
   private boolean needRefreshAction;
   int accentColor;
   boolean showingTrackInfo;
   /**
    * The list this screen shows. After onServiceConnected finds a matching playlist it may be the
    * same object the service holds.
    */
   private Playlist playlist;
   /**
    * Sound type being set (1 ringtone, 2 notification, 3 alarm) and the row it applies to. Both
    * are kept across the settings screen and permission prompts, and -1 in either means nothing is
    * pending.
    */
   private int pendingRequestCode;
   private int pendingPermissionCode;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Last text passed to setTrackTitle. Several code paths compare it with the no-track string,
    * and it is saved so a recreated screen shows the same title.
    */
   private String statusText;
   private PlayerType playerType;
   private Toast toast;
   /**
    * toolbarTint colours active controls and iconTint the dimmer inactive indicators.
    * applyThemeColors recomputes both.
    */
   private int toolbarTint;
   private int iconTint;
   /**
    * serviceBindPending covers the gap between bindService and onServiceConnected, so onStart and
    * playTrack do not bind twice and onStop still unbinds a connection that has not arrived yet.
    */
   private boolean serviceBound;
   private boolean serviceBindPending;
   /**
    * These flags gate the matching context menu entries and their handlers in
    * onContextItemSelected.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareMenuVisible;
   /**
    * Phase of the blink. The blink runnable flips it on every tick.
    */
   private boolean blinkState;
   /**
    * Created in the constructor, so its posts run on the thread that builds the activity.
    * showTrackInfo relies on this to do dialog work there.
    */
   private final Handler handler;
   private int lastRotation;
   /**
    * Row index from the launch intent to play once both the playlist and the service are
    * available, or -1 when there is none. It is reset after one attempt.
    */
   private int autoPlayTrack;
   private ServiceConnection serviceConnection;
   private ServiceConnection cacheServiceConnection;
   private BlinkTimer blinkHelper;
   private Runnable progressRunnable;

   static {
      Audio461580.defaultFlag = true;
      Audio461580.sharedHelper = new MivorioActivity.ParentChecker();
   }

   public Audio461580() {
      super();
      this.accentColor = -1;
      this.pendingRequestCode = -1;
      this.pendingPermissionCode = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.toolbarTint = -536870913;
      this.iconTint = -536870913;
      this.serviceBound = false;
      this.serviceBindPending = false;
      this.ringtoneEnabled = false;
      this.notificationEnabled = false;
      this.alarmEnabled = false;
      this.shareEnabled = true;
      this.shareMenuVisible = true;
      this.blinkState = false;
      this.handler = new Handler();
      this.lastRotation = -1;
      this.autoPlayTrack = -1;
      this.serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. get() may yield null, which is why
            // the code below checks audioService before using it.
            Audio461580.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio461580.this.serviceBound = true;
            Audio461580.this.updatePlaybackUi();
            if(Audio461580.this.audioService != null && Audio461580.this.isPlayingThisPlaylist() && Audio461580.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               Audio461580.this.startBlink();
            }

            // When the service's non-empty playlist is this same playlist, the activity adopts the
            // service's object, so index and state are shared. When the service has no playlist or
            // an empty one, it is given this list. A service playing another non-empty list keeps
            // it.
            if(Audio461580.this.playlist != null && Audio461580.this.audioService != null) {
               Playlist servicePlaylist = Audio461580.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio461580.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Audio461580.this.playlist = servicePlaylist;
                     Audio461580.this.audioService.startIndex = 0;
                     Audio461580.this.audioService.setStartPending(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) Audio461580.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else {
                  Audio461580.this.audioService.setPlaylist(Audio461580.this.playlist);
                  Audio461580.this.audioService.startIndex = 0;
                  Audio461580.this.audioService.setStartPending(false);
               }

               // A launch request to play a given row takes priority over startPlaybackPending.
               // Both are cleared once honoured, so reconnecting does not play again.
               if(Audio461580.this.autoPlayTrack >= 0) {
                  Audio461580.this.playTrack(Audio461580.this.autoPlayTrack);
                  Audio461580.this.autoPlayTrack = -1;
                  Audio461580.this.startPlaybackPending = false;
               }
               else if(Audio461580.this.startPlaybackPending) {
                  Audio461580.this.playTrack(0);
                  Audio461580.this.startPlaybackPending = false;
               }
            }

            Audio461580.this.updateModeIcons();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps pointing at the old service until
            // onDestroy.
            Audio461580.this.serviceBound = false;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio461580.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio461580.this.cacheServiceBound = true;
            // The shared cache file is selected, then mergeAndDeleteCache is given this screen's
            // own cache file name.
            Audio461580.this.audioCacheService.selectCache("audio_cache.dat");
            Audio461580.this.audioCacheService.mergeAndDeleteCache("Audio461580_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio461580.this.cacheServiceBound = false;
            // The loader reference is dropped when the cache service goes away.
            Audio461580.this.playlistLoader = null;
         }
      };
      // toggles the elapsed time on and off while playback is paused
      this.blinkHelper = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(Audio461580.this.currentTimeView != null) {
               // The view's visibility is set from blinkState before the flip, and blinkState
               // starts false, so the first tick hides the elapsed time and the second shows it
               // again.
               if(Audio461580.this.blinkState) {
                  Audio461580.this.currentTimeView.setVisibility(View.VISIBLE);
               }
               else {
                  Audio461580.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio461580.this.blinkState = !Audio461580.this.blinkState;
            }
         }
      });
      // Refreshes the seek bar and elapsed time from the service about once a second. It posts
      // itself again only while the service reports playing, so pausing or stopping ends the chain
      // after one more tick.
      this.progressRunnable = new Runnable() {
         @Override
         public final void run() {
            if(Audio461580.this.audioService == null) {
               return;
            }

            if(Audio461580.this.seekBar == null) {
               return;
            }

            int position = Audio461580.this.audioService.getCurrentPosition();
            // A position of -1 means the service has none to report. The label then reads 0:00.
            if(position != -1) {
               Audio461580.this.seekBar.setProgress(position);
               Audio461580.this.setCurrentTime(TimeFormatter.format(position));
            }
            else {
               Audio461580.this.seekBar.setProgress(position);
               Audio461580.this.setCurrentTime("0:00");
            }

            if(Audio461580.this.audioService.isPlaying()) {
               // The post goes through the seek bar view. After onStop nulls seekBar, the next run
               // returns early and the chain stops.
               Audio461580.this.seekBar.postDelayed(Audio461580.this.progressRunnable, 1000L);
            }
         }
      };
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared ParentChecker with the key "material".
      return sharedHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio461580_activity_title);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters: the controls stub is inflated and the listeners attached before the
      // playlist decision below, because updatePlaylistView and setTrackTitle look up these views.
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio461580_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
         stub.setInflatedId(-1);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The buttons are cached here because updatePlayButtons toggles their visibility on every
      // state change.
      if(this.playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // The accent colour is looked up once. It is used later for the app name in share texts.
      if(this.accentColor == -1) {
         this.accentColor = AppUtils.getAccentColor(this);
      }

      boolean restoringTrackInfo;
      // Restores track info dialog state and refresh flags. restoringTrackInfo also becomes true
      // when a lookup was still running, so the playlist load below does not pass the 24-hour age
      // limit.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            restoringTrackInfo = true;
            // An asset's path needs the playlist's folder before the manager hands the list over.
            this.playlist = Audio461580_PlaylistManager.getCurrentPlaylist();
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // The title is shown at once, before the service binds and updatePlaybackUi refreshes it.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      // The autoplay extra is read only on a fresh start, so a rotation does not start the track
      // again.
      if(intent != null && savedInstanceState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.startPlaybackPending = false;
      // When the manager is idle, expandable lists are requested from it and other lists are built
      // here. When it is busy, its broadcast will deliver the list.
      if(!Audio461580_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461580_track_types, R.array.Audio461580_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // The maximum age is 86,400,000 ms (24 × 60 × 60 × 1000, one day) on a plain start,
            // and 0 while a track info dialog is showing or being restored.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         }
         else {
            // A list that cannot be expanded is built at once from the title, description and type
            // resource arrays, with the stored modes, and shown without a round trip through the
            // manager.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.fileName = "Audio461580/playlist_53";
            Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio461580_track_files, R.array.Audio461580_track_titles, R.array.Audio461580_track_descriptions, R.array.Audio461580_track_types);
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.playlistId = this.getClass().getName();
            this.playlist = expander.build();
            this.updatePlaylistView();
         }
      }
      else {
         // When the manager already holds a playlist, this.playlist stays null here (or, for a
         // restored track info fetch, the manager's list) until a
         // PlaylistManager broadcast delivers it. The expandable flags are computed on a fresh
         // start; on recreation they come from saved state.
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461580_track_types, R.array.Audio461580_track_files);
         }

         // A running expansion shows the spinner. Until the menu exists, this only records the
         // request through startProgressWhenReady.
         if(Audio461580_PlaylistManager.isExpanding(this)) {
            this.startRefreshing();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
      this.setVolumeControlStream(3);
      AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 asks applyThemeColors to take the tint from the toolbar theme. Later,
      // onToolbarSwatchReady may call it again with a real colour.
      this.applyThemeColors(-1);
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
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * altTint -1 keeps or computes the theme's control colour, and any other value is used as
    * given. iconTint is a muted form of that colour for the shuffle and repeat indicators, which
    * updateShuffleIcon and updateRepeatIcon switch back to toolbarTint when active.
    */
   private void applyThemeColors(int altTint) {
      if(altTint == -1) {
         int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if(theme != 0) {
            this.toolbarTint = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
         }
      }
      else {
         this.toolbarTint = altTint;
      }

      this.iconTint = this.toolbarTint;
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if(theme != 0) {
         this.iconTint = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, theme), this.toolbarTint);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(this.toolbarTint);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(this.toolbarTint);
      }

      imageView = (ImageView) findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(this.toolbarTint);
      }
   }

   @Override
   protected void onToolbarSwatchReady(int tint, int altTint) {
      // A tint of -1 leaves the controls background unchanged. Icons and text are recoloured
      // either way.
      if(tint != -1) {
         this.toolbarColor = tint;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(altTint);
   }

   private static String getEventName() {
      // Evaluates to "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Binding is skipped while already bound or while a bind is in flight. The flag is set
      // before bindService because the connection callback arrives later, on the main thread.
      if(!this.serviceBound && !this.serviceBindPending) {
         this.serviceBindPending = true;
         Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when its field is null, and onStop nulls the
      // fields after unregistering. Every start therefore registers exactly once.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // Runs before the service connects, so with no service the controls show the idle no-track
      // state until onServiceConnected refreshes them.
      this.updatePlaybackUi();

      // The cache service is started as well as bound, so downloads it runs outlive the screen.
      if (!cacheServiceBound) {
         Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
         startService(cacheIntent);
         bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Besides LOADED, which may start a reconcile pass, DOWNLOADED and DELETED only repaint the
      // list.
      if (audioCacheServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
      }
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Lists built from resources need nothing on restart. Expandable lists check the manager's
      // last status.
      if(!this.playlistExpandable) {
         return;
      }

      AdManager.onRestart();
      PlaylistStatus status = Audio461580_PlaylistManager.readStatus(this);
      // If the manager last expanded, the list is expanded again. If it last saved, the file is
      // reloaded with the 24-hour age limit. Any other status does nothing.
      if(status == PlaylistStatus.EXPANDED) {
         this.expandPlaylist();
         return;
      }

      if(status == PlaylistStatus.SAVED) {
         this.loadPlaylist(86400000L);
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
      // The first fully visible row is stored so restoreListPosition can scroll back to it when
      // the list is next shown.
      this.saveListState();
      this.configChanging = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStop() {
      super.onStop();
      // The list is saved only when the manager is neither saving nor expanding, so this request
      // does not overlap one already running.
      if(this.playlistExpandable && !Audio461580_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheRefreshTask != null) {
         // cancel(true) sets the flag the background loop checks before each track, and it also
         // keeps onPostExecute from repainting.
         this.cacheRefreshTask.cancel(true);
         this.cacheRefreshTask = null;
      }

      // A pending bind is unbound as well, so a connection that never arrived is not left
      // registered.
      if(this.serviceBound || this.serviceBindPending) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.serviceBindPending = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // The cached views are dropped. The progress runnable then stops at its next tick, and
      // setTrackTitle and updatePlaybackUi look the views up again on return.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshing();

      // Only the binding ends here. The cache service was also started in onStart, so downloads it
      // is running continue.
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;

      if (audioCacheServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }
   }

   @Override
   public void onDestroy() {
      // The lookup is cancelled so its listener is not left with work for a dying activity. The
      // blink timer is stopped so it no longer runs against these views.
      if(this.currentTask != null) {
         this.currentTask.cancel(true);
         this.currentTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      this.blinkHelper.stop();
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // A lookup still in progress is saved, so onCreate can restore it and the recreated progress
      // dialog starts the lookup again.
      if(this.pendingItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing. Otherwise
      // no offset is written, and onCreate restores 0.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedInstanceState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * A playlist built with this screen's id, folder name and stored modes becomes the manager's
    * current playlist. The manager is then asked to expand the four resource arrays into it and
    * save the result to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an expanding
    * ERROR stops it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio461580_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.fileName = "Audio461580/playlist_53";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.playlistId = this.getClass().getName();
      Audio461580_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461580_track_files);
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461580_track_titles);
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461580_track_descriptions);
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461580_track_types);
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461580_playlist.json");
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshing();
   }

   private void updatePlaylistView() {
      if(this.recyclerView == null) {
         return;
      }

      // The adapter is created once. Later calls only hand it the current list, which may be null
      // before a load completes.
      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio461580));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if(this.playlist != null && this.audioService != null) {
         // A pending launch autoplay starts only if the service is stopped, or paused on another
         // playlist. For example, with autoPlayTrack 2 and the service playing another list,
         // nothing starts and the request is still cleared to -1.
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         }
         else {
            // Without a pending start request the method ends here. startPlaybackPending is
            // cleared below only when a start was considered.
            if(!this.startPlaybackPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.startPlaybackPending = false;
      }
   }

   @Override
   public final void onItemClick(int item) {
      // The adapter reports negative positions for clicks that map to no row. Those are ignored.
      if(item < 0) {
         return;
      }

      this.playTrack(item);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   private void playTrack(int index) {
      // The playlist's index moves even when the adapter has no item at that row or no service is
      // bound. In that case only the highlighted row changes.
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if(track == null || this.audioService == null) {
         return;
      }

      // The service gets this list and a play action carrying the row index. A service that is not
      // bound yet is bound with the same intent, and its connection callback refreshes the UI.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setStartPending(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Cleared so updatePlaybackUi's title check treats the title as unknown and takes the new
      // now-playing text from the service.
      this.titleView = null;
      if(!this.serviceBound) {
         this.serviceBindPending = true;
         this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
         this.updatePlaybackUi();
      }
   }

   private SharedPreferences getAudioPrefs() {
      // Private preferences shared by the mode setters and loaders. These are separate from the
      // activity's own getPreferences file used for the list position.
      return this.getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Pushes the mode to the service and the local list, updates the icon, and stores it with
    * commit(), which writes synchronously. A null or empty msg shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(newRepeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = newRepeatMode;
      }

      this.updateRepeatIcon(newRepeatMode);
      SharedPreferences prefs = this.getAudioPrefs();
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
            prefsEditor.commit();
         }
      }

      if(msg != null && msg.length() > 0) {
         this.showToast(msg);
      }
   }

   /**
    * The local list is shuffled first. The service's list is then shuffled only when isIdenticalTo
    * says it does not match the list just shuffled, so a shared list is not shuffled twice.
    * SEQUENTIAL shuffles neither list.
    */
   private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = newShuffleMode;
         if(newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = newShuffleMode;
         if(newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            boolean needsShuffle = true;
            if(this.playlist != null) {
               needsShuffle = !servicePlaylist.isIdenticalTo(this.playlist);
            }

            if(needsShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIcon(newShuffleMode);
      SharedPreferences prefs = this.getAudioPrefs();
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString("PLAYLIST_MODE", newShuffleMode.name());
            prefsEditor.commit();
         }
      }

      if(msg != null && msg.length() > 0) {
         this.showToast(msg);
      }
   }

   private Playlist.RepeatMode getRepeatMode() {
      // The loader falls back to OFF when nothing is stored, so it returns null only when
      // getSharedPreferences does. The playlist and service fallbacks below are reached only in
      // that case.
      Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         }
         else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      // As with repeat mode, the stored value or its SEQUENTIAL default wins whenever preferences
      // are available.
      Playlist.ShuffleMode shuffleMode = this.loadShuffleModePref();
      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         }
         else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   private Playlist.RepeatMode loadRepeatModePref() {
      SharedPreferences prefs = this.getAudioPrefs();
      // valueOf throws if the stored text is not a RepeatMode constant name.
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode loadShuffleModePref() {
      SharedPreferences prefs = this.getAudioPrefs();
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
         // Without a saved position the list scrolls to row 0.
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private void saveListState() {
      if(this.layoutManager != null) {
         // -1 means no row is fully visible, as with an empty list or a row taller than the
         // screen. It is stored as 0, so restoreListPosition always scrolls to a valid start.
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null) {
               prefsEdit.putInt("listIndex", listIndex);
               if(this.playlist != null) {
                  prefsEdit.putString("playerState", this.playlist.playbackState.name());
                  prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               prefsEdit.commit();
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null) {
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar rather than
            // the overflow menu.
            item.setShowAsAction(2);
            if(item != null) {
               item.setShowAsAction(2);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // Only expandable playlists keep the refresh item. A refresh that began before the menu
      // existed gets its spinner here.
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.startRefreshing();
         }
      }
      else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu submenu = item.getSubMenu();
         if(submenu != null) {
            // The radio items are checked again each time the menu opens, so they follow changes
            // made through the toolbar indicators.
            MenuItem shuffleItem = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu submenu = repeatItem.getSubMenu();
         if(submenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            // Any mode not listed, including OFF, checks the off item.
            switch(repeatMode) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem checkedItem = submenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch(item.getItemId()) {
         case R.id.goto_current_track: {
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved before expanding, so the rebuilt list returns to the
            // same rows.
            result = true;
            this.saveListState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         }
         case R.id.repeat_mode_all: {
            if(this.playlist != null) {
               result = true;
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if(this.playlist != null) {
               result = true;
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if(this.playlist != null) {
               result = true;
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
         }
         case R.id.share: {
            String track = "";
            // When the service has a track loaded, its now-playing text is used, followed by a
            // space and the URL when the item allows sharing it. Otherwise the playlist's current
            // item is formatted. With neither, the text names the app.
            if(this.audioService != null && this.audioService.isTrackLoaded()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  track = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if(currentItem != null && currentItem.isUrlShareable()) {
                  if(track.length() > 0) {
                     track = track + " ";
                  }

                  track = track + currentItem.url;
               }
            }
            else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               track = this.formatNowPlaying(this.playlist.getCurrentItem());
            }

            // An empty text is replaced by the listening_to string with the app's name, so the
            // share sheet never receives an empty message.
            String shareText = track.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : track;
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(sendIntent);
            result = true;
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.stop: {
            // The stop request goes to the service as a started-service intent using the service's
            // own stop action.
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            result = true;
            break;
         }
         default:
            break;
      }
      return result || super.onOptionsItemSelected(item);
   }

   /**
    * True only when a service is bound and holds this same playlist. The receivers, the controls
    * and the seek bar gate their work on it.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * The group id encodes the action and the item id carries the row, which onContextItemSelected
    * reads back. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download and
    * play, 12 download, 13 cancel download, 19 delete download.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int selectedPosition) {
      if(this.playlist == null || !this.playlist.isValidIndex(selectedPosition)) {
         return;
      }
      AudioItem audioItem = this.playlist.getItem(selectedPosition);
      if(audioItem == null) {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      } else {
         menu.setHeaderTitle(audioItem.title);
         menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
      }

      // The ringtone entry appears only on devices with a phone radio. setAsSound checks this
      // again.
      if(this.ringtoneEnabled && this.isSmartphone()) {
         menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationEnabled) {
         menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmEnabled) {
         menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareEnabled) {
         menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
      }

      // A remote file gets the cache entries onContextItemSelected handles, by its state.
      AudioItem cacheEntry = playlist != null ? playlist.getItem(selectedPosition) : null;
      if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
         // Without a bound cache service the state counts as NONE, so the two download entries are
         // offered and their handlers fall back to service intents.
         CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
         if (audioCacheService != null && audioCacheService.isCached(cacheEntry.url)) {
            menu.add(19, selectedPosition, Menu.NONE, R.string.audio_context_menu_delete_download);
         } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, selectedPosition, Menu.NONE, R.string.audio_context_menu_cancel_download);
         } else {
            menu.add(11, selectedPosition, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, selectedPosition, Menu.NONE, R.string.audio_context_menu_download);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int selectedPosition = item.getItemId();
      // -1 marks an item that does not belong to these row menus, so the superclass handles it.
      if(selectedPosition == -1) {
         return super.onContextItemSelected(item);
      }

      switch(item.getGroupId()) {
         case 1:
            if(!this.ringtoneEnabled) {
               break;
            }

            // From API 23 on, system settings cannot be changed without this app being allowed to
            // write them. The settings screen comes first, and storage permission is checked after
            // returning in onActivityResult.
            if(this.canWriteSettings()) {
               this.ensureWritePermission(1, selectedPosition);
            }
            else {
               this.requestWriteSettings(1, selectedPosition);
            }
            break;
         case 2:
            if(!this.notificationEnabled) {
               break;
            }

            if(this.canWriteSettings()) {
               this.ensureWritePermission(2, selectedPosition);
            }
            else {
               this.requestWriteSettings(2, selectedPosition);
            }
            break;
         case 3:
            if(!this.alarmEnabled) {
               break;
            }

            if(this.canWriteSettings()) {
               this.ensureWritePermission(3, selectedPosition);
            }
            else {
               this.requestWriteSettings(3, selectedPosition);
            }
            break;
         case 4:
            if(this.shareEnabled) {
               String template = null;
               if(this.playlist != null) {
                  AudioItem track = this.playlist.getItem(selectedPosition);
                  if(track != null) {
                     template = this.formatNowPlaying(track);
                     // A track that formats to an empty text falls back to the app name, as in the
                     // toolbar share.
                     template = (template.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : template;
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(template != null) {
                  Intent sendIntent = new Intent("android.intent.action.SEND");
                  sendIntent.setType("text/plain");
                  sendIntent.putExtra("android.intent.extra.TEXT", template);
                  startActivity(sendIntent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(selectedPosition);
               if(track != null) {
                  // The track is stored before showing the progress dialog, because
                  // onPrepareDialog reads pendingItem to decide which lookup to start.
                  this.pendingItem = track;
                  this.showDialog(GET_TRACK_INFO_DIALOG_ID);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(selectedPosition);
               if(track != null && track.isDownloadable() && !track.streamType.isLive()) {
                  // Two request codes are drawn so the play PendingIntent and the playlist-load
                  // PendingIntent stay distinct. PendingIntents that differ only in extras would
                  // otherwise replace each other.
                  int intentRequestId = RequestCodes.next();
                  Playlist playlistToPlay = this.playlist;
                  String trackName = track.title;
                  // The play intent is what the cache runs when the download completes. It carries
                  // the row, playlist id, manager prefix, optional title, and a PendingIntent that
                  // reloads the saved JSON playlist, so playback can begin even if this screen is
                  // gone.
                  Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", selectedPosition);
                  playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                  if(playlistToPlay != null) {
                     playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", playlistToPlay.id);
                  }

                  playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461580_PlaylistManager.getActionPrefix());
                  if(trackName != null && !trackName.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", trackName);
                  }

                  Intent loadIntent = Audio461580_PlaylistManager.createLoadIntent(this, "Audio461580_playlist.json");
                  playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent completionIntent = PendingIntent.getService(this, intentRequestId, playIntent, 0);
                  if(completionIntent != null) {
                     // A bound cache service is called directly. Otherwise the same request goes
                     // to it as a DOWNLOAD intent with the autoplay PendingIntent as an extra.
                     if(this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(track.url, false, true, completionIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", completionIntent);
                        this.startService(downloadIntent);
                     }

                     getEventName();
                     this.getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(selectedPosition);
               if(track != null && track.isDownloadable() && !track.streamType.isLive()) {
                  // Without a bound cache service, the download is requested through a DOWNLOAD
                  // intent with autoplay false.
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(track.url);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", track.url);
                     downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service. Without it the entry is ignored.
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem track = this.playlist.getItem(selectedPosition);
               if(track != null) {
                  this.audioCacheService.cancelDownload(track.url);
               }
            }
            break;
         case 14:
            this.playTrack(selectedPosition);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrack(selectedPosition);
            getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Pausing applies only when the row is the service's current track in this same
            // playlist. Any other row changes nothing.
            if(this.audioService != null && this.playlist != null) {
               boolean getCacheItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               boolean id = getCacheItem && this.playlist.isCurrentIndex(selectedPosition);
               if(getCacheItem && id) {
                  this.audioService.startIndex = 0;
                  this.audioService.setStartPending(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null) {
               boolean currentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               boolean currentTrackIndex = currentPlaylist && this.playlist.isCurrentIndex(selectedPosition);
               if(currentPlaylist && currentTrackIndex) {
                  this.audioService.startIndex = 0;
                  this.audioService.setStartPending(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
            }
            break;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean currentPlaylist = false;
               boolean currentTrackIndex = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               boolean id = currentTrackIndex && this.playlist.isCurrentIndex(selectedPosition);
               // For the service's current track, playback jumps to 0. The cache's stored progress
               // for the URL is reset either way when the cache is bound, and the list is
               // repainted only when one of these happened.
               if(currentTrackIndex && id) {
                  this.audioService.startIndex = 0;
                  this.audioService.setStartPending(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUrl(selectedPosition), 0);
                  }
                  currentPlaylist = true;
               }
               else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUrl(selectedPosition), 0);
                  currentPlaylist = true;
               }

               if(currentPlaylist) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(selectedPosition);
               if(track != null) {
                  if(this.audioCacheService != null) {
                     // Deleting goes through the bound cache service, or through a DELETE intent
                     // when it is not bound.
                     this.audioCacheService.deleteCachedFile(track.url);
                  }
                  else {
                     Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", track.url);
                     this.startService(deleteIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      // Every handled group consumes the event, even when a guard inside skipped the action.
      return true;
   }

   private void ensureWritePermission(int requestCode, int selectedPosition) {
      // Type and row are stored first, because the rationale dialog and the system prompt answer
      // asynchronously and onRequestPermissionsResult reads them back.
      this.pendingRequestCode = requestCode;
      this.pendingPermissionCode = selectedPosition;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // Any other button clears the pending request.
                     case DialogInterface.BUTTON_POSITIVE: {
                        // The stored type doubles as the permission request code, so
                        // onRequestPermissionsResult can map 1, 2 or 3 back to the sound type.
                        ActivityCompat.requestPermissions(Audio461580.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio461580.this.pendingRequestCode);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE: {
                        Audio461580.this.pendingRequestCode = -1;
                        Audio461580.this.pendingPermissionCode = -1;
                        break;
                     }
                     default: {
                        Audio461580.this.pendingRequestCode = -1;
                        Audio461580.this.pendingPermissionCode = -1;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio461580.this.pendingRequestCode = -1;
                  Audio461580.this.pendingPermissionCode = -1;
               }
            });
            return;
         }

         // No rationale needed: the system prompt is shown directly, and the outcome arrives in
         // onRequestPermissionsResult.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // The permission is already granted, so the sound is set at once and the pending pair is
      // cleared.
      switch(requestCode) {
         case 1: {
            this.setAsSound(selectedPosition, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2: {
            this.setAsSound(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3: {
            this.setAsSound(selectedPosition, RingtoneManager.TYPE_ALARM);
            break;
         }
         default:
            break;
      }

      this.pendingRequestCode = -1;
      this.pendingPermissionCode = -1;
   }

   private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      // One listener serves both buttons, and its which argument tells them apart. A back press or
      // outside touch goes to the cancel listener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The pending row is read before the fields are cleared at the end. A denial or an empty
      // result sets nothing.
      switch(requestCode) {
         case 1: {
            // An empty grantResults means the request was interrupted. The pending codes are cleared
            // whatever the outcome.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingPermissionCode, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            // Request codes other than 1 to 3 belong to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      this.pendingRequestCode = -1;
      this.pendingPermissionCode = -1;
   }

   private void requestWriteSettings(int requestCode, int selectedPosition) {
      this.pendingRequestCode = requestCode;
      this.pendingPermissionCode = selectedPosition;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  // Opens the system screen where the user allows this package to write settings.
                  // Request code 50 is matched in onActivityResult.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                  Audio461580.this.startActivityForResult(intent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE: {
                  Audio461580.this.pendingRequestCode = -1;
                  Audio461580.this.pendingPermissionCode = -1;
                  break;
               }
               default: {
                  Audio461580.this.pendingRequestCode = -1;
                  Audio461580.this.pendingPermissionCode = -1;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio461580.this.pendingRequestCode = -1;
            Audio461580.this.pendingPermissionCode = -1;
         }
      });
   }

   private boolean canWriteSettings() {
      // Before API 23 (M) apps can write settings without this permission, so the check passes.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Lookup listeners call this, so the dialog work is posted to the main-thread handler. Inside
    * the post, the progress dialog is removed before the info fields are filled and the result
    * dialog shown, and the scroll offset resets to 0 for the new track.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastMetadata streamInfo) {
      // Cleared right away, so a recreation after delivery does not restart the lookup.
      this.currentTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio461580.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
               Audio461580.this.fillTrackInfo(item, streamInfo);
               Audio461580.this.trackInfoScrollY = 0;
               Audio461580.this.showingTrackInfo = true;
               Audio461580.this.showDialog(TRACK_INFO_DIALOG_ID);
               Audio461580.this.isNewHtml(item.url);
            }
         });
      }
   }

   private boolean isNewHtml(String html) {
      return html != null && !html.equals(this.lastBadHtml);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
         case TRACK_INFO_DIALOG_ID: {
            // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll offset. Both OK and cancel clear showingTrackInfo, so a closed
            // dialog is not reshown after recreation.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  Audio461580.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio461580.this.showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case GET_TRACK_INFO_DIALOG_ID: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup and forgets the pending
            // item, so no result dialog follows.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if(Audio461580.this.currentTask != null) {
                     Audio461580.this.currentTask.cancel(true);
                     Audio461580.this.currentTask = null;
                     Audio461580.this.pendingItem = null;
                     Audio461580.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                  }
               }
            });
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == TRACK_INFO_DIALOG_ID) {
         // The dialog is filled only while it is meant to be shown and its view exists. Each
         // section below shows its heading, line and text for a non-empty value and hides all
         // three otherwise.
         if(!this.showingTrackInfo || this.trackInfoView == null) {
            return;
         }

         TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
         if(titleText != null) {
            if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
               titleText.setText(this.trackInfoTitle);
            }
            else {
               titleText.setText(this.getString(R.string.track_has_no_title));
            }
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
         if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }
            if(artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }
            if(artistText != null) {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }
            if(artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }
            if(artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }
            if(albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }
            if(albumText != null) {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }
            if(albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }
            if(albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }
            if(yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }
            if(yearText != null) {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }
            if(yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }
            if(yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }
            if(shoutcastText != null) {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         }
         else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }
            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }
            if(shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }
            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }
            if(descriptionText != null) {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  // The scroll is posted so it runs after the text has been laid out. An earlier
                  // scrollTo could be clamped against the old content height.
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Audio461580.this.trackInfoScrollY);
                     }
                  });
               }
            }
         }
         else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }
            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }
            if(descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if(id == GET_TRACK_INFO_DIALOG_ID) {
         // pendingItem stays set while the lookup runs, so onSaveInstanceState keeps it and a
         // recreated activity starts the lookup again.
         AudioItem item = this.pendingItem;
         if(item != null) {
            // Live streams get stream metadata, unless the URL equals lastBadHtml. Then the dialog
            // opens at once with empty metadata and no network request.
            if(item.streamType.isLive()) {
               if(this.isNewHtml(item.url)) {
                  StreamInfoListener listener = new StreamInfoListener(this, item);
                  ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(listener);
                  this.currentTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{item.url});
                  return;
               }

               this.showTrackInfo(item, ShoutcastMetadata.empty());
               return;
            }

            TrackInfoListener listener = new TrackInfoListener(this, item);
            // Bundled assets are read through a file descriptor. The path takes the playlist
            // folder when there is one: folder "f" with URL "a.mp3" opens "f/a.mp3", and an empty
            // folder opens "a.mp3".
            if(item.isAsset()) {
               AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
               this.currentTask = assetInfoTask;
               try {
                  String url = item.url;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               }
               catch(IOException e) {
                  e.printStackTrace();
                  this.currentTask = null;
                  this.pendingItem = null;
                  if(this.handler != null) {
                     this.handler.post(new TrackInfoFailedRunnable(this, item));
                  }
                  return;
               }
            }

            // Any other item is looked up by its URL in the background.
            RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(listener);
            this.currentTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{item.url});
            return;
         }

         if(this.handler != null) {
            this.handler.post(new NoItemRunnable(this));
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the write-settings screen: if writing is now allowed, the stored request
      // continues to the storage permission step. Otherwise it is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
               this.ensureWritePermission(this.pendingRequestCode, this.pendingPermissionCode);
            }
         }
         else {
            this.pendingRequestCode = -1;
            this.pendingPermissionCode = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean isSmartphone() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
      // 0 is TelephonyManager.PHONE_TYPE_NONE. A device without a telephony service object counts
      // as a phone.
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
    * stream, and a phone for ringtones. Each failure shows its own toast and stops. The service
    * receives the item, the playlist folder and the sound type.
    */
   private void setAsSound(int selectedPosition, int soundType) {
      if(!isExternalStorageMounted()) {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
         return;
      }

      if(this.playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem track = null;
      if(this.playlist.isValidIndex(selectedPosition)) {
         track = this.playlist.getItem(selectedPosition);
      }

      if(track == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      if(track.streamType.isLive()) {
         Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
         return;
      }

      if(!this.isSmartphone() && soundType == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         return;
      }

      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", track);
      intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
      intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", soundType);
      this.startService(intent);
   }

   private String soundTypeName(int soundType) {
      String retVal;
      // Callers pass only the three RingtoneManager types. Any other value throws.
      switch(soundType) {
         case RingtoneManager.TYPE_RINGTONE: {
            retVal = this.getString(R.string.ringtone);
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            retVal = this.getString(R.string.notification_sound);
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            retVal = this.getString(R.string.alarm_sound);
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
         }
      }

      return retVal;
   }

   private static boolean isExternalStorageMounted() {
      // "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be read
      // and written.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   private String formatNowPlaying(AudioItem item) {
      String template = "";
      StringBuilder builder;
      // Builds "title (artist, album, year)" from the parts that are present, then adds a space
      // and the URL when it may be shared. For example, title "T", artist "A", no album and year
      // "Y" gives "T (A, Y)", and album "B" alone gives "T (B)". A missing title falls back to the
      // URL.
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
               builder = new StringBuilder(title).append(" (");
               if (hasArtist) {
                  builder.append(artist);
                  if (hasAlbum) {
                     builder.append(", ").append(album);
                  }

                  if (hasYear) {
                     builder.append(", ").append(year);
                  }
               } else if (hasAlbum) {
                  builder.append(album);
                  if (hasYear) {
                     builder.append(", ").append(year);
                  }
               } else {
                  builder.append(year);
               }

               builder.append(")");
               title = builder.toString();
            }

            template = title;
            if (item.isUrlShareable()) {
               if (template.length() > 0) {
                  template = template + " ";
               }

               template = template + item.url;
            }
         } else {
            String url = item.url;
            if (url != null && url.length() > 0) {
               template = item.url;
            }
         }
      }

      // The result is always wrapped in the listening_to string. A null item yields that string
      // with an empty argument.
      return this.getString(R.string.listening_to, template);
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         final int viewId = v.getId();
         // Play hands the service this list and starts it at the playlist's current index, or at 0
         // when there is no playlist. Without a bound service the button does nothing.
         if (viewId == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (viewId == R.id.prev) {
            // If the service is playing this list, it is told to move. Otherwise only the list's
            // own cursor moves and the rows repaint, so the next play starts from there.
            if (this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, with a toast naming the new one.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // cycles off -> single -> all -> off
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

   private void startRefreshing() {
      // The refresh item's expanded action view serves as the spinner. With no item yet, the
      // request is remembered for onCreateOptionsMenu.
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
      }
      else {
         this.startProgressWhenReady = true;
      }
   }

   private void stopRefreshing() {
      // The remembered request is cleared even when there is no menu item to collapse.
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   private void updatePlaybackUi() {
      // The seek bar is looked up again every time because onStop nulls the field.
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isTrackLoaded()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is taken from the service when no title view is cached, no text is
               // known, or the label still says no-track. A title set by a broadcast is not
               // overwritten.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int durationMilliseconds = this.audioService.getDuration();
               if(durationMilliseconds != -1) {
                  this.setTotalTime(TimeFormatter.format(durationMilliseconds));
               }
               else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  // Starts the one-second position polling. progressRunnable reschedules itself
                  // only while playing.
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            }
            else {
               this.seekBar.setProgress(0);
            }

            // A user drag seeks the service only while it plays this list. The elapsed label
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio461580.this.audioService != null) {
                     if(Audio461580.this.isPlayingThisPlaylist()) {
                        Audio461580.this.audioService.seekTo(progress);
                     }

                     Audio461580.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
            return;
         }

         // No service, or a service on another list: the controls go idle with zero times, the
         // no-track title, play shown and no blinking.
         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayButtons(false);
         this.setCurrentTime("0:00");
         this.setTotalTime("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.resetBlink();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.action.LOAD", null, this, Audio461580_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461580_playlist.json");
      // The manager decides what the maximum age means for the saved file, and its answer arrives
      // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461580.PlaylistManager.action.SAVE", null, this, Audio461580_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", "Audio461580_playlist.json");
      // The list is placed in the manager's slot before the service starts, because the SAVE
      // action carries no playlist of its own.
      Audio461580_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void updatePlayButtons(boolean playing) {
      // Pause shows only when playing and this list is the service's. A service playing another
      // list leaves play visible here.
      boolean showPause = playing && this.isPlayingThisPlaylist();
      if (playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         // Shuffle on keeps the current drawable with the active tint. Sequential resets the
         // drawable and uses the muted iconTint.
         switch(shuffleMode) {
            case SHUFFLE: {
               button.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
               break;
            }

            case SEQUENTIAL:
            default: {
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         // Repeat-one uses its own drawable. Repeat-all and off share a drawable and differ only
         // in tint: active for all, muted for off.
         switch (repeatMode) {
            case ONE_TRACK: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
               break;
            }

            case ALL_TRACKS: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
               view.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
               break;
            }

            case OFF:
            default: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         // One Toast is reused, so quick toggles replace its text instead of queuing several
         // toasts.
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void setTotalTime(String timeText) {
      // Each setter finds its view lazily and caches it. When the view is absent the text is
      // simply not shown.
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(timeText);
      }
   }

   private void setCurrentTime(String timeText) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(timeText);
      }
   }

   private void setTrackTitle(String newTitle) {
      // The text is recorded even without a view, so it is saved and compared like any shown
      // title.
      this.statusText = newTitle;
      if(this.titleView == null) {
         this.titleView = (TextView) this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(newTitle);
      }
   }

   private void resetBlink() {
      // Blinking stops only when the time view is known, and the view is forced visible so a pause
      // does not leave it hidden.
      if(this.blinkHelper != null && this.currentTimeView != null) {
         this.blinkHelper.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private boolean cachedFileExists(String fileName) {
      // False when the cache service is unbound or the name is null or empty. Otherwise it checks
      // the file inside the service's cache directory.
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
   }

   private void fillTrackInfo(AudioItem item, ShoutcastMetadata streamInfo) {
      // ShoutcastMetadata.empty() is compared by reference. Real metadata appends the song title
      // after a blank line, and builds five lines: online or offline (online for any non-zero
      // status), current and unique listeners, peak, maximum, and bitrate.
      if(streamInfo != null && streamInfo != ShoutcastMetadata.empty()) {
         String newLine = System.getProperty("line.separator");
         if(streamInfo.getSongTitle().length() > 0) {
            this.trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
         }
         else {
            this.trackInfoTitle = item.title;
         }

         this.trackInfoShoutcast = new StringBuilder()
               .append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(newLine)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(newLine)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(newLine)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
      }
      else {
         this.trackInfoTitle = item.title;
         this.trackInfoShoutcast = "";
      }

      // Artist, album and year are always cleared, so the dialog hides those sections. The
      // description comes straight from the playlist item.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   private void resetSeekBar() {
      // Looked up again if onStop dropped the cached seek bar. The time label resets even when no
      // seek bar is found.
      if(this.seekBar == null) {
         this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void startBlink() {
      if(this.blinkHelper != null) {
         this.blinkHelper.start();
      }
   }

   // keeps the service's current track when it is playing an older copy of the loaded playlist
   private void syncServicePlaylist(Playlist loadedPlaylist) {
      // Without a bound service or a loaded list there is nothing to sync. Otherwise the service
      // ends up holding the loaded list, unless it plays a different playlist.
      if(this.audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.verify();
            // At both call sites this.playlist is already the list just loaded. When the service's
            // list differs from it but is the same playlist, the service's current track is located
            // in the loaded list. The service's own index is used first if the loaded list's item
            // there is the current item, then a search by item, then a search by URL. An unmatched
            // track leaves the loaded index unchanged. A service on a different playlist is left
            // untouched, and the method returns before setPlaylist.
            if(!servicePlaylist.isIdenticalTo(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                  return;
               }

               // For example, the service is at index 3 and the loaded list's item 3 is the same
               // track, so 3 is kept. If item 3 differs, the track is searched by item and then by
               // URL. A miss leaves the loaded index unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSameTrack(loadedPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = loadedPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = loadedPlaylist.indexOfUrl(currentItem.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               if(loadedPlaylist.isValidIndex(index)) {
                  loadedPlaylist.setCurrentIndex(index);
               }
            }

            // The loaded list takes the service's playback state, so rows show the real state, for
            // example paused.
            loadedPlaylist.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(loadedPlaylist);
         // The service restarts its start index at 0 with the new list, as in every other place it
         // is given a playlist.
         this.audioService.startIndex = 0;
      }
   }

   private void updateModeIcons() {
      // Both icons are drawn from the stored modes, so they agree with the menu's checked items.
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }
}
