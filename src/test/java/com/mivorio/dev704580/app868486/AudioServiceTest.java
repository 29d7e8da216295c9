/*
 * Drives AudioService through the start intents the screens send and records, in order, every
 * local broadcast it makes, so each test can check state changes, position, how playback moves
 * between tracks, errors and a play request that waits for its playlist. In setUp every
 * MediaPlayer data source reports a 1000 ms track with no preparation delay, a receiver collects
 * the service's five broadcast actions, and the service instance is taken from its binder. Tests
 * install a five-track playlist with playlist() and then call send(), which runs the main looper
 * so work the service posts is done before the asserts. Playback time moves only when idle()
 * advances the main looper's clock, so a track ends only when the idled time covers its length.
 */
package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app868486.AudioItem.StreamType;
import com.mivorio.dev704580.app868486.AudioService.PlaybackState;
import com.mivorio.dev704580.app868486.Playlist.RepeatMode;
import com.mivorio.dev704580.app868486.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService driven by the intents the screens send, with the host's MediaPlayer shadow told
 * that every track lasts one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Track length in milliseconds. The MediaInfo provider reports it for every source, and the
	 * tests idle this long to reach a track's end.
	 */
	private static final int DURATION = 1000;

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Every broadcast received, oldest first. Only pausesAndResumesWhereItWas clears it, so last()
	 * and states() see everything since setUp.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The second MediaInfo argument is the preparation delay. At 0, a prepare finishes as soon
		// as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				return new MediaInfo(DURATION, 0);
			}
		});
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" })
			filter.addAction("com.mivorio.dev704580.app868486.broadcast." + action);
		// An intent that carries categories matches a filter only if the filter holds each of
		// them. Adding DEFAULT keeps broadcasts that carry CATEGORY_DEFAULT matching.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// create() runs only onCreate. No start command reaches the service until send() calls
		// startCommand.
		controller = Robolectric.buildService(AudioService.class).create();
		// As the screens get it: through the binder.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(app, AudioService.class))).serviceReference.get();
	}

	/** Tone A and Tone B from the assets, then three remote tracks. */
	private Playlist playlist() {
		Playlist p = new Playlist("list", "List", new ArrayList<AudioItem>(Arrays.asList(
			new AudioItem("Tone A", "", "tone_a.mp3", StreamType.ASSET),
			new AudioItem("Tone B", "", "tone_b.mp3", StreamType.ASSET),
			new AudioItem("R1", "", "http://127.0.0.1:1/r1.mp3", StreamType.REMOTE),
			new AudioItem("R2", "", "http://127.0.0.1:1/r2.mp3", StreamType.REMOTE),
			new AudioItem("R3", "", "http://127.0.0.1:1/r3.mp3", StreamType.REMOTE))));
		p.folder = "Audio461322/playlist_22";
		service.setPlaylist(p);
		return p;
	}

	/**
	 * An index below 0 leaves out TRACK_INDEX, as the stop, pause, next and previous commands do
	 * here. The zero-length idle afterwards runs only the tasks that are already due.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0)
			intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", index);
		controller.withIntent(intent).startCommand(0, 1);
		idle(Duration.ZERO);
	}

	/**
	 * idleFor moves the paused main looper's clock forward and runs every task that falls due on
	 * the way. The tests rely on this to reach track ends and to let playback position grow.
	 */
	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Searches from the newest broadcast back, so the latest of several matches wins. It matches
	 * on the action's suffix because every action shares the broadcast prefix, and it returns null
	 * when none matched.
	 */
	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().endsWith(action))
				return broadcasts.get(i);
		}
		return null;
	}

	/**
	 * Gives the STATE extra of each STATE_CHANGED broadcast in the order received. For example,
	 * one play of a fresh track yields Preparing then Playing.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED"))
				states.add(intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE"));
		}
		return states;
	}

	/**
	 * Index 1 is the asset Tone B, so it loads without streaming. While it plays the service holds
	 * a foreground notification, and stopping drops it.
	 */
	@Test
	public void playsATrackAndReportsIt() throws IOException {
		Playlist p = playlist();
		send(service.getPlayAction(), 1);

		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Tone B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT"));
		assertEquals(PlaybackState.Playing, p.playbackState);
		assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
		assertEquals(1, p.getCurrentIndex());
		assertEquals(DURATION, service.getDuration());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// A remote track streams unless the cache holds a downloaded copy.
		send(service.getPlayAction(), 3);
		// Index 3 is the remote R2. With no cached copy it streams.
		assertEquals("R2", service.getNowPlayingText());
		assertTrue(service.isStreaming());
		// Builds a cache entry for R3 (index 4) that is marked downloaded and points at an empty
		// file that exists. The test expects the service to read the map registered under
		// "audio_cache.dat" and to play that file instead of streaming.
		AudioCacheMap cache = new AudioCacheMap(1024, null);
		File copy = new File(cache.createFilePath("http://127.0.0.1:1/r3.mp3"));
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		cache.setFilePath("http://127.0.0.1:1/r3.mp3", copy.getPath());
		cache.setDownloaded("http://127.0.0.1:1/r3.mp3", true);
		AudioCacheService.registerMap("audio_cache.dat", cache);
		send(service.getPlayAction(), 4);
		assertTrue(service.isPlaying() && !service.isStreaming());

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// Once stopped, the service reports position -1 instead of the last position.
		assertEquals(-1, service.getCurrentPosition());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	/**
	 * Index 2 is R1. After 400 ms of playback, a pause freezes the position, and another 300 ms of
	 * idle leaves it unchanged.
	 */
	@Test
	public void pausesAndResumesWhereItWas() {
		playlist();
		send(service.getPlayAction(), 2);
		idle(Duration.ofMillis(400));

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		int paused = service.getCurrentPosition();
		assertTrue(paused >= 400);
		idle(Duration.ofMillis(300));
		assertEquals(paused, service.getCurrentPosition());

		broadcasts.clear();
		send(service.getPlayAction(), 2);
		// Resuming from pause broadcasts only Playing, with no Preparing, because the paused track
		// stays loaded.
		assertEquals(Arrays.asList("Playing"), states());
		// Sending may let the host's clock run a few milliseconds.
		int resumed = service.getCurrentPosition();
		assertTrue(resumed >= paused && resumed < paused + 100);

		// A pause while a stream still prepares holds once it is prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 500));
		// With the 500 ms preparation delay now in place, the pause reaches R2 while it is still
		// preparing. Idling 800 ms takes it past preparation, and the service must still be
		// paused.
		send(service.getPlayAction(), 3);
		send(service.getPauseAction(), -1);
		idle(Duration.ofMillis(800));
		assertTrue(service.isPaused());
	}

	@Test
	public void seeksAndReportsThePosition() {
		playlist();
		send(service.getPlayAction(), 2);
		service.seekTo(700);
		idle(Duration.ZERO);

		// The POSITION_CHANGED broadcast carries the requested seek target. The position read
		// afterwards may be a little ahead because the clock can move while sending.
		assertEquals(700, last("POSITION_CHANGED").getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", -1));
		int position = service.getCurrentPosition();
		assertTrue(position >= 700 && position < 800);
	}

	/**
	 * Steps through the repeat modes, then shuffle, on the same playlist. Each idle of DURATION
	 * ends exactly one track.
	 */
	@Test
	public void advancesByRepeatAndShuffleModes() {
		Playlist p = playlist();

		// Repeat off: the end of a track plays the next one; the end of the last one stops.
		send(service.getPlayAction(), 3);
		idle(Duration.ofMillis(DURATION));
		// Track 3 ended, so repeat off moves to 4, the last index. When track 4 ends there is no
		// next track and playback stops.
		assertEquals(4, p.getCurrentIndex());
		assertTrue(service.isPlaying());
		idle(Duration.ofMillis(DURATION));
		assertTrue(service.isStopped());

		// One track: the end of a track plays it again, next and previous still move.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		idle(Duration.ofMillis(DURATION));
		// ONE_TRACK replays index 2 when it ends. Next still goes to 3 (R2), and two previous
		// steps go from 3 back to 1 (Tone B).
		assertEquals(2, p.getCurrentIndex());
		assertTrue(service.isPlaying());
		send(service.getNextAction(), -1);
		assertEquals("R2", service.getNowPlayingText());
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		assertEquals("Tone B", service.getNowPlayingText());

		// All tracks: the end of the last track plays the first.
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 4);
		idle(Duration.ofMillis(DURATION));
		// ALL_TRACKS wraps from the last index, 4, to index 0 (Tone A).
		assertEquals("Tone A", service.getNowPlayingText());

		// Shuffle, repeat off: every track plays once, then playback stops.
		service.setRepeatMode(RepeatMode.OFF);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.shuffle();
		send(service.getPlayAction(), 0);
		HashSet<String> played = new HashSet<String>();
		for (int i = 0; i < 5; i++) {
			assertTrue(service.isPlaying());
			played.add(service.getNowPlayingText());
			idle(Duration.ofMillis(DURATION));
		}
		// Five different titles over five track ends means no track repeated, whatever order
		// shuffle() chose. After the fifth end, playback stops.
		assertEquals(5, played.size());
		assertTrue(service.isStopped());
	}

	/**
	 * Each error arrives as an ERROR broadcast whose message is the app's string resource. The
	 * last two cases also leave the service stopped.
	 */
	@Test
	public void reportsErrors() {
		// No playlist
		send(service.getPlayAction(), 0);
		assertEquals(app.getString(R.string.error_no_playlist), last("ERROR").getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE"));

		// No track at the index
		playlist();
		// The playlist has five tracks, so index 9 is out of range.
		send(service.getPlayAction(), 9);
		assertEquals(app.getString(R.string.audio_error_invalid_track), last("ERROR").getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());

		// A track the player cannot open
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/r1.mp3"), new IOException("unreachable"));
		send(service.getPlayAction(), 2);
		// Index 2 is R1, whose data source now throws IOException on open. The message is
		// formatted with the track's title.
		assertEquals(app.getString(R.string.audio_error_unable_to_play, "R1"), last("ERROR").getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	/**
	 * The service has no playlist, so a play for playlist "list" fires the PendingIntent, which
	 * starts the playlist manager, and stays stopped. onPlaylistLoaded with a playlist of that id
	 * then plays the waiting index 3, "D", once the looper runs.
	 */
	@Test
	public void aPlayIntentForAnotherPlaylistWaitsForItsLoad() {
		Intent load = new Intent(app, Audio461322_PlaylistManager.class);
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", 3);
		play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", "list");
		play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);

		assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		assertTrue(service.isStopped());

		Playlist loaded = new Playlist("list", "List", Arrays.asList(
			new AudioItem("A", "", "http://127.0.0.1:1/a.mp3", StreamType.REMOTE),
			new AudioItem("B", "", "http://127.0.0.1:1/b.mp3", StreamType.REMOTE),
			new AudioItem("C", "", "http://127.0.0.1:1/c.mp3", StreamType.REMOTE),
			new AudioItem("D", "", "http://127.0.0.1:1/d.mp3", StreamType.REMOTE)));
		AudioService.onPlaylistLoaded(loaded);
		idle(Duration.ZERO);
		assertEquals(loaded, service.getPlaylist());
		assertEquals("D", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
