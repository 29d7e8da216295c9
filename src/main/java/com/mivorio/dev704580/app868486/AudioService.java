package com.mivorio.dev704580.app868486;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app868486.Playlist.AdvanceReason;
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one Playlist with a MediaPlayer. The screens bind to it in onStart and send
 * it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions with startService, so playback goes on after
 * they unbind. Every change is reported by local broadcast (STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR), which the screens' AudioServiceReceiver
 * reads. A notification shows while a track is preparing or playing.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev704580.app868486.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The cache every screen selects in AudioCacheService; a downloaded copy of a remote track is
     * played from it instead of the network.
     */
    private static final String CACHE_NAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static calls; set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The track to play once the playlist a PLAY intent asked for arrives (see setStartPending).
     */
    public int startIndex;
    private boolean startPending;
    private String pendingPlaylistId;

    private Playlist playlist;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // A PLAY intent sent from outside a screen (download and play) names its playlist and
            // carries the intent that loads it, for when the service holds another one.
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                startIndex = index;
                pendingPlaylistId = playlistId;
                setStartPending(true);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    setStartPending(false);
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else
                play(index);
        } else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action))
            previous();
        else if (ACTION_NEXT.equals(action))
            next();
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistAvailable(playlist);
                }
            });
        }
    }

    /**
     * Starts the pending track once the playlist it waits for is there.
     */
    void onPlaylistAvailable(Playlist available) {
        if (startPending && available.id != null && available.id.equals(pendingPlaylistId)) {
            setStartPending(false);
            setPlaylist(available);
            play(startIndex);
        }
    }

    /**
     * A start is pending while a PLAY intent waits for its playlist to be loaded; a screen that
     * hands over its own playlist clears it.
     */
    public void setStartPending(boolean startPending) {
        this.startPending = startPending;
        if (!startPending)
            pendingPlaylistId = null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The current track, if any, goes on playing; the next advance uses the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * True while a track is preparing or playing, so the screens show the pause button from the
     * moment a track is asked for.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the current track is prepared, so its position and duration can be read.
     */
    public boolean isTrackLoaded() {
        return prepared;
    }

    /**
     * True when the current track plays from the network, not from an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its URL when it has none; empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * Position in milliseconds, -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in milliseconds, -1 when no track is loaded.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Plays the playlist's track at index; the paused current track resumes instead of restarting.
     */
    void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_error_invalid_track));
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (state == PlaybackState.Paused && prepared && item.isSameTrack(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(item);
    }

    private void playCurrent() {
        if (playlist.isValidIndex(playlist.getCurrentIndex()))
            startItem(playlist.getCurrentItem());
        else
            stop();
    }

    void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing)
            setState(PlaybackState.Paused);
    }

    void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    void previous() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrent();
        } else
            broadcastError(getString(R.string.error_no_playlist));
    }

    void next() {
        if (playlist != null && playlist.size() > 0) {
            playlist.next(AdvanceReason.MANUAL);
            playCurrent();
        } else
            broadcastError(getString(R.string.error_no_playlist));
    }

    private void startItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                // Asset paths sit under the playlist's folder when one is set, as in the screens.
                String folder = playlist != null ? playlist.folder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String cachedPath = getCachedPath(item.url);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.url : cachedPath);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        broadcastTrackChanged();
    }

    /**
     * The path of a downloaded copy of the URL that still exists, else null.
     */
    private static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getMap(CACHE_NAME);
        if (cache != null && cache.isCached(url)) {
            File file = new File(cache.getFilePath(url));
            if (file.exists())
                return file.getPath();
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        prepared = true;
        if (state == PlaybackState.Paused)
            return;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes; at the end of
     * the list with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        if (playlist != null && playlist.next(AdvanceReason.END_OF_TRACK))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        return true;
    }

    private void fail() {
        String text = getNowPlayingText();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_error_unable_to_play, text));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        localBroadcastManager.sendBroadcast(intent);
        if (isPlaying())
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        localBroadcastManager.sendBroadcast(intent);
        intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Tapping the notification brings the app's task back, as the launcher icon does.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            open.setPackage(null);
            open.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
