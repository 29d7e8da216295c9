/*
 * Runs Audio461322_PlaylistManager's LOAD, SAVE, EXPAND and CANCEL actions as start commands. The
 * server URL preference points at a StubServer that serves the remote playlist. A receiver
 * collects the manager's broadcasts, and await() takes them one at a time in the order sent,
 * failing unless each has the expected action. All starts in a test reuse one ServiceController.
 * setUp clears the static current playlist so that one test's playlist never reaches the next.
 */
package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev704580.app868486.AudioItem.StreamType;
import com.mivorio.dev704580.app868486.Playlist.PlaylistExpander;
import com.mivorio.dev704580.app868486.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio461322_PlaylistManager's jobs, started with the intents and extras Audio461322 sends,
 * against the stub server for the remote playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String	FILE	= "Audio461322_playlist.json";
	private static final String	EXTRA	= "com.mivorio.dev704580.app868486.PlaylistManager.extra.";
	/** Audio461322 gives its class name as the playlist id. */
	private static final String	SCREEN	= "com.mivorio.dev704580.app868486.Audio461322";

	private Application			app;
	private StubServer			stub;
	/**
	 * A copy-on-write list, because the receiver adds to it and await removes from it, possibly on
	 * different threads.
	 */
	private final List<Intent>	received	= new CopyOnWriteArrayList<Intent>();
	private ServiceController<Audio461322_PlaylistManager>	manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		stub = new StubServer(0).start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString(Playlist.PREF_SERVER_URL, stub.url()).commit();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		Audio461322_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** As Audio461322.startPlaylistExpand. */
	private Intent expandIntent() {
		PlaylistExpander expander = new PlaylistExpander(app);
		expander.fileName = "Audio461322/playlist_22";
		expander.playlistId = SCREEN;
		// EXPAND works on the static current playlist, so the expander's empty playlist, carrying
		// the screen's id and folder, is set first.
		Audio461322_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent it = intent("EXPAND");
		it.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio461322_track_files);
		it.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio461322_track_titles);
		it.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio461322_track_descriptions);
		it.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio461322_track_types);
		it.putExtra(EXTRA + "FILENAME", FILE);
		// Asks for a save after the expansion. That brings a PLAYLIST_SAVED broadcast after
		// PLAYLIST_EXPANDED.
		it.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return it;
	}

	/** As Audio461322.loadPlaylist. */
	private Intent loadIntent(String filename, long maxAge) {
		Intent it = intent("LOAD");
		it.putExtra(EXTRA + "FILENAME", filename);
		it.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return it;
	}

	/** As Audio461322.savePlaylist, which sets the playlist first. */
	private Intent saveIntent() {
		Intent it = intent("SAVE");
		it.putExtra(EXTRA + "FILENAME", FILE);
		return it;
	}

	private Intent intent(String action) {
		return new Intent("com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.action." + action,
			null, app, Audio461322_PlaylistManager.class);
	}

	/**
	 * The first call builds and creates the service with its intent, and later calls reuse that
	 * instance. Each start uses start id 1.
	 */
	private void start(Intent it) {
		if (manager == null)
			manager = Robolectric.buildService(Audio461322_PlaylistManager.class, it).create();
		manager.withIntent(it).startCommand(0, 1);
	}

	/** Waits for the next broadcast from the manager's worker thread. */
	private Intent await(String broadcast) throws InterruptedException {
		// Tries up to 500 times, 20 ms apart, about ten seconds. On a wrong action the assert
		// message shows the broadcast's STATUS extra, and removing the intent lets the next await
		// see the following broadcast.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!received.isEmpty()) {
				Intent it = received.remove(0);
				assertEquals(it.getStringExtra(EXTRA + "STATUS"),
					"com.mivorio.dev704580.app868486.Audio461322.PlaylistManager.broadcast." + broadcast, it.getAction());
				return it;
			}
			Thread.sleep(20);
		}
		fail("no " + broadcast);
		return null;
	}

	private PlaylistStatus status() {
		return Audio461322_PlaylistManager.getSavedStatus(app);
	}

	/**
	 * AudioService gets a play for index 4 of this screen's playlist before it exists. Once
	 * expansion finishes, the track it plays is the first entry read from the remote M3U.
	 */
	@Test
	public void expandReadsResourcesAndRemotePlaylistThenSaves() throws Exception {
		// A play request for this playlist waits in AudioService and is played from the expansion.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		Intent play = new Intent(audio.get().getPlayAction(), null, app, AudioService.class);
		play.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", 4);
		play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", SCREEN);
		play.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, loadIntent(FILE, 0L), PendingIntent.FLAG_IMMUTABLE));
		audio.withIntent(play).startCommand(0, 1);
		start(expandIntent());
		await("PLAYLIST_EXPANDED");
		assertEquals("Remote tone from the playlist", audio.get().getCurrentItem().title);
		Playlist p = Audio461322_PlaylistManager.getCurrentPlaylist();
		assertEquals(SCREEN, p.id);
		assertEquals("Audio461322/playlist_22", p.folder);
		// Six items in total: the resource tracks, with the M3U entry replaced at index 4 by its
		// two entries, a REMOTE track and a LIVE stream.
		assertEquals(6, p.size());
		assertEquals("tone_a.mp3", p.getItem(0).url);
		assertTrue(p.getItem(0).isAsset());
		assertEquals(stub.url() + "tracks/remote_tone.mp3", p.getUrl(2));
		assertTrue(p.getItem(3).streamType.isLive());
		// The M3U entry gave way to its two entries.
		assertEquals("Remote tone from the playlist", p.getItem(4).title);
		assertEquals(StreamType.REMOTE, p.getItem(4).streamType);
		assertEquals(stub.url() + "stream", p.getUrl(5));
		assertEquals(StreamType.LIVE, p.getItem(5).streamType);
		await("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath(FILE).isFile());
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception {
		Playlist p = new PlaylistExpander(app).fromResources(app, R.array.Audio461322_track_files, R.array.Audio461322_track_titles,
			R.array.Audio461322_track_descriptions, R.array.Audio461322_track_types).build();
		p.id = "id";
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Audio461322_PlaylistManager.setCurrentPlaylist(p);
		start(saveIntent());
		// The saved broadcast names the file that was written.
		assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		Audio461322_PlaylistManager.setCurrentPlaylist(null);
		// A max age of 86,400,000 ms, one day, easily covers a file written moments before, so the
		// load reports FRESH and restores the current index and repeat mode.
		start(loadIntent(FILE, 86400000L));
		assertEquals("id", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audio461322_PlaylistManager.getCurrentPlaylist();
		assertEquals(p.size(), loaded.size());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertTrue(loaded.getItem(2).isSameTrack(p.getItem(2)));
		assertEquals(StreamType.LIVE, loaded.getItem(3).streamType);
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		final CountDownLatch entered = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// The handler signals that the expansion has reached the remote M3U, then blocks until the
		// test has sent CANCEL.
		stub.handle("/playlist.m3u", exchange -> {
			entered.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			StubServer.respond(exchange, 200, "audio/x-mpegurl", "a.mp3\n".getBytes("UTF-8"));
		});
		start(expandIntent());
		assertTrue(entered.await(10, TimeUnit.SECONDS));
		start(intent("CANCEL"));
		release.countDown();
		Intent error = await("ERROR");
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(SCREEN, error.getStringExtra(EXTRA + "PLAYLIST_ID"));

		// An expansion asked for after the cancel ends with its one cancelled answer.
		start(expandIntent());
		// An expansion started after the cancel gets a single cancelled answer. A further 200 ms
		// brings no other broadcast, and the saved status stays CANCELLED_EXPANDING.
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(received.isEmpty());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void oldFileIsStaleUnlessMaxAgeIsZero() throws Exception {
		Audio461322_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).build());
		start(saveIntent());
		await("PLAYLIST_SAVED");
		Thread.sleep(20);
		// The file is at least 20 ms old, more than the 10 ms allowed, so the load answers STALE.
		start(loadIntent(FILE, 10L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// The intent from createLoadIntent is expected to load that same old file.
		start(Audio461322_PlaylistManager.createLoadIntent(app, FILE));
		await("PLAYLIST_LOADED");
	}

	@Test
	public void failuresReportTheirStatus() throws Exception {
		// A missing file is reported as NOT_FOUND and unreadable content as ERROR_LOADING, both
		// through PLAYLIST_NOT_LOADED. An empty file name, a save with no current playlist and an
		// EXPAND without its extras each answer through ERROR.
		start(loadIntent("missing.json", 0L));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		try (java.io.FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("no playlist".getBytes("UTF-8"));
		}
		start(loadIntent(FILE, 0L));
		assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		start(loadIntent("", 0L));
		assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		Audio461322_PlaylistManager.setCurrentPlaylist(null);
		start(saveIntent());
		assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		start(intent("EXPAND"));
		assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		// The remote playlist cannot be read: the expansion fails and nothing is saved.
		stub.handle("/playlist.m3u", exchange -> StubServer.respond(exchange, 404, "text/plain", new byte[0]));
		start(expandIntent());
		// A 404 for the remote M3U fails the expansion, and the saved status records
		// ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}
}
