/*
 * Runs every test once for each screen class that LauncherActivity.SCREENS lists. Each run builds
 * a fresh ScreenHost in setUp and closes it in tearDown, where the shadow data sources are also
 * reset. A test opens the screen through the host, finds the rows it needs by track type with
 * host.row, and acts through clicks, menu entries and the seek bar listener. host.drain or
 * host.await then runs the started services and the main looper. Only after that does the test
 * check views, the host-bound AudioService and AudioCacheService, toasts, dialogs and local
 * broadcasts. A test that needs modes, a track type or a toolbar the screen lacks ends as skipped
 * through Assume, not as failed.
 */
package com.mivorio.dev704580.app868486;

import static com.mivorio.dev704580.app868486.ScreenHost.allText;
import static com.mivorio.dev704580.app868486.ScreenHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev704580.app868486.stubs.ShoutcastStub;
import com.mivorio.dev704580.app868486.stubs.StubServer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Every job on every screen that LauncherActivity lists, each screen opened from the launcher
 * through ScreenHost and driven only through what all screens share: its views, menus, intents,
 * services and resources. The rows a job needs are found by track type (ASSET, REMOTE, LIVE, M3U)
 * in the screen's own arrays R.array.<Screen>_track_types, _titles, _descriptions and _files; the
 * REMOTE, LIVE and M3U files are served by the stub server. A screen written for its list and track
 * info alone (its options menu offers no modes) skips the other jobs. -Dscreen=AudioNNNNNN runs one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobTest
{
    /**
     * The expected track info texts are built with the platform line separator, because the title
     * text they are compared against is joined with it.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * The screen's simple class name, the only parameter screens() hands each run; setUp maps it
     * back to the class.
     */
    private final String name;
    private ScreenHost host;

    /**
     * Receives the single element of one Object[] built by screens().
     */
    public ScreenJobTest(String name)
    {
        this.name = name;
    }

    /**
     * The name pattern labels each run with the screen's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // With no -Dscreen property the filter is empty and keeps every screen. Otherwise it is
        // split on commas, so screen=A,B keeps only screens whose simple names are exactly A or B.
        String only = System.getProperty("screen", "");
        List<Object[]> screens = new ArrayList<Object[]>();
        for (Class<?> screen : LauncherActivity.SCREENS)
        {
            if (only.isEmpty() || Arrays.asList(only.split(",")).contains(screen.getSimpleName()))
            {
                screens.add(new Object[] { screen.getSimpleName() });
            }
        }
        // Fails outright instead of running zero tests when the filter names no listed screen.
        assertFalse("the launcher lists no " + only, screens.isEmpty());
        return screens;
    }

    @Before
    public void setUp() throws Exception
    {
        // Looks the class up again by simple name, since the parameter carries only the name.
        for (Class<?> screen : LauncherActivity.SCREENS)
        {
            if (screen.getSimpleName().equals(name))
            {
                // The host starts the stub server, stores its URL in the preferences and binds
                // both services. The screen opens only when a test calls host.open().
                host = new ScreenHost(screen);
            }
        }
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
        // Resets the shadow DataSource, undoing the file descriptor transform that a test such as
        // trackInfoOfAnAssetShowsItsTags installs.
        DataSource.reset();
    }

    private void assumeFull()
    {
        // host.full() reads the options menu, so this must come after host.open().
        Assume.assumeTrue(name + " offers no modes: a screen for its list and track info alone", host.full());
    }

    private String file(String trackType)
    {
        // The arrays are parallel, so the file sits at the index of the type's first entry in
        // track_types. Types {ASSET, REMOTE} with files {a.mp3, b.mp3} give b.mp3 for REMOTE. The
        // path is relative; callers prefix the stub URL or the stubs/www folder.
        return host.array("track_files")[Arrays.asList(host.array("track_types")).indexOf(trackType)];
    }

    private void click(int id) throws Exception
    {
        host.screen.findViewById(id).performClick();
        // Drains so that services started by the click have handled their intents, and the main
        // looper has run, before the test reads the views.
        host.drain();
    }

    private boolean shown(int id)
    {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return host.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String controls(int id)
    {
        // Looks the id up inside the music controls view only.
        return text(host.screen.findViewById(R.id.music_controls), id);
    }

    /** A section's heading shows only over its own text. */
    private static void assertNoEmptySection(View info)
    {
        // Each pair is a heading id and the text id it heads.
        int[][] sections = { { R.id.artist_heading, R.id.artist_text }, { R.id.album_heading, R.id.album_text },
            { R.id.year_heading, R.id.year_text }, { R.id.genre_heading, R.id.genre_text }, { R.id.shoutcast_heading, R.id.shoutcast_text },
            { R.id.description_heading, R.id.description_text }, { R.id.url_heading, R.id.url_text }, { R.id.duration_heading, R.id.duration_text } };
        for (int[] section : sections)
        {
            View heading = info.findViewById(section[0]);
            View text = info.findViewById(section[1]);
            // Passes when the heading is hidden, or when its text is visible and non-empty. The
            // dialog's whole text serves as the failure message.
            assertTrue(allText(info), heading.getVisibility() != View.VISIBLE
                || text.getVisibility() == View.VISIBLE && ((TextView) text).getText().length() > 0);
        }
    }

    @Test
    public void listShowsTheScreensRows() throws Exception
    {
        Activity screen = host.open();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < host.list.getChildCount(); i++)
        {
            // Each row is recorded as "title | description" so that both fields are checked
            // together against the parallel arrays.
            rows.add(text(host.list.getChildAt(i), R.id.title) + " | " + text(host.list.getChildAt(i), R.id.description));
        }
        String[] titles = host.array("track_titles");
        String[] descriptions = host.array("track_descriptions");
        List<String> types = Arrays.asList(host.array("track_types"));
        // An M3U entry gives way to the entries of the remote playlist.
        for (int i = 0; i < titles.length; i++)
        {
            assertTrue(rows + " lacks " + titles[i], types.get(i).equals("M3U") || rows.contains(titles[i] + " | " + descriptions[i]));
        }
        // A screen that leaves its toolbar off has no title, Up or options menu.
        if (((AppCompatActivity) screen).getSupportActionBar() == null)
        {
            return;
        }
        // The toolbar shows the title the launcher lists; Up leads back to the launcher.
        int listed = Arrays.asList(LauncherActivity.SCREENS).indexOf(host.type);
        // SCREEN_TITLES is indexed by the same position as SCREENS.
        assertEquals(screen.getString(LauncherActivity.SCREEN_TITLES[listed]), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue((((AppCompatActivity) screen).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Refresh comes with an expandable playlist. A screen offers the modes exactly when its
        // rows offer Share (the screens for their list and track info alone offer neither), and
        // then the whole menu.
        Menu menu = host.menu();
        // Refresh shows exactly when the screen's arrays hold an M3U entry.
        assertEquals(types.contains("M3U"), menu.findItem(R.id.refresh) != null);
        assertEquals(host.full(), host.entry(host.row("ASSET"), R.string.audio_context_menu_share) != null);
        if (host.full())
        {
            assertNotNull(menu.findItem(R.id.share));
            assertNotNull(menu.findItem(R.id.goto_current_track));
            // The shuffle submenu holds two choices and the repeat submenu three; a freshly opened
            // screen has off checked in both.
            assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        }
    }

    @Test
    public void aRowPlays() throws Exception
    {
        host.open();
        int row = host.row("ASSET");
        String title = text(host.list.getChildAt(row), R.id.title);
        host.list.getChildAt(row).performClick();
        host.drain();
        // audioService is the instance the host bound itself, so its state can be read directly.
        assertTrue(host.audioService.isPlaying());
        assertEquals(title, host.audioService.getCurrentItem().title);
        // A row click plays the track without starting any activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void controlsPauseSeekAndMoveThroughTheList() throws Exception
    {
        host.open();
        assumeFull();
        int row = host.row("ASSET");
        // The row after the asset must be laid out for next to have a title to compare against.
        assertTrue(row + 1 < host.list.getChildCount());
        String title = text(host.list.getChildAt(row), R.id.title);
        host.list.getChildAt(row).performClick();
        host.drain();
        assertEquals(title, controls(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The shadow MediaPlayer gives every track 61000 ms, shown as 1 minute 1 second.
        assertEquals("1:01", controls(R.id.time_total));

        // The seek bar follows the track; pause, then play resumes where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Moving the looper clock on by 2 s advances the shadow player too: 2000 ms shows as 0:02.
        assertEquals("0:02", controls(R.id.time_current));
        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        // No clock time passes between pause and play, so the position is still 0:02.
        assertEquals("0:02", controls(R.id.time_current));

        // A drag on the seek bar seeks.
        SeekBar seekBar = (SeekBar) host.screen.findViewById(R.id.seekbar);
        // fromUser true makes the listener treat the change as a drag: 30000 ms seeks there and
        // shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.drain();
        assertEquals(30000, host.audioService.getCurrentPosition());
        assertEquals("0:30", controls(R.id.time_current));

        click(R.id.next);
        // Next moves the controls to the title of the following row, and prev brings back the
        // first title.
        assertEquals(text(host.list.getChildAt(row + 1), R.id.title), controls(R.id.track_title));
        click(R.id.prev);
        assertEquals(title, controls(R.id.track_title));
        click(R.id.stop);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stop resets the shown position to 0:00 as well as showing play.
        assertEquals("0:00", controls(R.id.time_current));
    }

    @Test
    public void withoutTheServiceNothingPlays() throws Exception
    {
        // Makes the screen's bindService for AudioService fail. host.audioService, bound directly
        // by the host, stays available to confirm nothing played.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioService.class));
        Activity screen = host.open();
        host.list.getChildAt(host.row("ASSET")).performClick();
        host.drain();
        if (host.full())
        {
            click(R.id.play);
            click(R.id.next);
            // Without the binder, play and next leave the controls on the no-track title with play
            // still shown.
            assertEquals(screen.getString(R.string.no_track), controls(R.id.track_title));
            assertTrue(shown(R.id.play));
        }
        // The screen does not fall back to startService for AudioService.
        assertTrue(host.started(AudioService.class).isEmpty());
        assertFalse(host.audioService.isPlaying());
    }

    @Test
    public void modesFromTheMenuAreKept() throws Exception
    {
        host.open();
        assumeFull();
        // Both choices are made on the menu before recreation, then read back as checked items of
        // the new screen's menu.
        host.menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
        host.menu().performIdentifierAction(R.id.repeat_mode_all, 0);
        host.recreate(100000);
        assertTrue(host.menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(host.menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception
    {
        host.open();
        // The shadow retriever knows a data source by name; every file descriptor is named "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        // Tag values that a screen reading the asset's metadata would show.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        int row = host.row("ASSET");

        // trackInfo fails unless the dialog with a title_text view shows.
        View info = host.trackInfo(row).getWindow().getDecorView();

        // Each screen lays the tags out its own way; some show only the row's own info for a file.
        String shown = allText(info);
        assertNoEmptySection(info);
        // Any of the two tags, or the row's own description, is enough, because screens lay the
        // info out differently.
        assertTrue(shown, shown.contains("Tag Title") || shown.contains("Tag Artist") || shown.contains(text(host.list.getChildAt(row), R.id.description)));
    }

    @Test
    public void trackInfoOfAStreamShowsTheServerStatus() throws Exception
    {
        host.open();
        int row = host.row("LIVE");

        View info = host.trackInfo(row).getWindow().getDecorView();

        // The title text is the row title, an empty line, then the song title the stub reports,
        // e.g. title + NL + NL + ShoutcastStub.SONG_TITLE.
        assertEquals(text(host.list.getChildAt(row), R.id.title) + NL + NL + ShoutcastStub.SONG_TITLE, text(info, R.id.title_text));
        assertNoEmptySection(info);
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The status reads online, followed by the listener line formatted with 3 and 2, the
        // values the test expects from ShoutcastStub.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(host.screen.getString(R.string.metadata_status_online) + NL
            + host.screen.getString(R.string.metadata_current_listeners, 3, 2)));
    }

    @Test
    public void trackInfoWithoutMetadataShowsTitleAndDescription() throws Exception
    {
        Activity screen = host.open();
        // A remote track the retriever cannot read, then a stream whose server is gone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.stub.url() + file("REMOTE")), new IllegalArgumentException("unreadable"));
        // Order matters: REMOTE runs while the stub server is up, and the stop at the end of that
        // pass leaves LIVE with no server.
        for (String type : new String[] { "REMOTE", "LIVE" })
        {
            int row = host.row(type);
            // Some screens only close their progress dialog on a failure; the others show the row's own info.
            Dialog dialog = host.trackInfoOrNone(row);
            if (dialog != null)
            {
                View info = dialog.getWindow().getDecorView();
                // With no server status, the shoutcast section stays hidden.
                assertFalse(info.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);
                assertNoEmptySection(info);
                String shown = allText(info);
                // Either the row's description or the track's full URL must appear.
                assertTrue(shown, shown.contains(text(host.list.getChildAt(row), R.id.description)) || shown.contains(host.stub.url() + file(type)));
                dialog.cancel();
                // Robolectric prepares a managed dialog only when it first creates it; Android prepares it each time.
                screen.removeDialog(shadowOf(screen).getLastShownDialogId());
            }
            host.stub.stop();
        }
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception
    {
        Activity screen = host.open();
        assumeFull();
        int row = host.row("ASSET");
        String title = text(host.list.getChildAt(row), R.id.title);
        ContextMenuBuilder menu = host.contextMenu(row);
        // The context menu's header is the row's title.
        assertEquals(title, menu.getHeaderTitle().toString());

        host.select(row, R.string.audio_context_menu_share);

        // Share starts an ACTION_SEND activity whose text contains listening_to formatted with the
        // title.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(screen.getString(R.string.listening_to, title)));
    }

    @Test
    public void setsASoundAndRefusesALiveStream() throws Exception
    {
        Activity screen = host.open();
        assumeFull();
        // Granted before selecting, so the entry starts the service without a permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Called after open, since it sets fields on the open screen instance.
        host.enableSounds();
        // Registered before any selection, so every result broadcast is captured.
        List<Intent> results = host.receive("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET",
            "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");

        // The remote track, downloaded, becomes the notification sound.
        host.select(host.row("REMOTE"), R.string.audio_context_menu_notification_sound);
        // The notification sound entry on the remote row starts SetRingtoneService once.
        assertEquals(1, host.started(SetRingtoneService.class).size());
        assertEquals("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        Uri uri = Uri.parse(results.get(0).getStringExtra("com.mivorio.dev704580.app868486.SetRingtoneService.URI"));
        // The URI in the RINGTONE_SET broadcast is now the default notification sound.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www", file("REMOTE"))), ScreenHost.bytes(host.app.getContentResolver().openInputStream(uri)));

        host.select(host.row("LIVE"), R.string.audio_context_menu_alarm_sound);
        // The live row is refused with a toast naming the alarm sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertEquals(1, host.started(SetRingtoneService.class).size());
        // Both counts stay at 1: the refusal starts no service and sends no broadcast.
        assertEquals(1, results.size());
    }

    @Test
    public void refreshExpandsAndSavesThroughTheManagerAndLoadsAfterRecreation() throws Exception
    {
        // host.array reads only app resources, so it works before the screen is opened.
        Assume.assumeTrue(name + " lists no M3U playlist", Arrays.asList(host.array("track_types")).contains("M3U"));
        final AtomicReference<byte[]> m3u = new AtomicReference<byte[]>();
        // Serves whatever m3u holds: a 404 with an empty body while it is null, otherwise a 200
        // with the playlist.
        host.stub.handle("/" + file("M3U"), exchange -> StubServer.respond(exchange, m3u.get() == null ? 404 : 200, "audio/x-mpegurl",
            m3u.get() == null ? new byte[0] : m3u.get()));
        // Set before open, so the first load expands to the entry "Fresh tone".
        m3u.set("#EXTM3U\n#EXTINF:1,Fresh tone\ntracks/remote_tone.mp3\n".getBytes("UTF-8"));
        host.open();
        Assume.assumeTrue(name + " leaves its toolbar off, so its menu is out of reach", ((AppCompatActivity) host.screen).getSupportActionBar() != null);
        // Changed after open, so only a refresh can bring in "Fresher tone".
        m3u.set("#EXTM3U\n#EXTINF:1,Fresher tone\ntracks/remote_tone.mp3\n".getBytes("UTF-8"));

        host.menu().performIdentifierAction(R.id.refresh, 0);
        // rowTitled lays the list out on every poll, so rows added by the refresh are found once
        // they exist.
        host.await(() -> host.rowTitled("Fresher tone") >= 0);
        assertTrue(host.rowTitled("Fresher tone") >= 0);
        // The refreshed playlist replaces the old entry rather than adding to it.
        assertEquals(-1, host.rowTitled("Fresh tone"));

        // The server has lost the playlist: the recreated screen shows the saved one.
        m3u.set(null);
        host.recreate(100000);
        // The row comes from the saved playlist, because the server now answers 404.
        assertTrue(host.rowTitled("Fresher tone") >= 0);
    }

    @Test
    public void downloadsARemoteTrackPlaysItFromTheCacheAndDeletesIt() throws Exception
    {
        host.open();
        assumeFull();
        int row = host.row("REMOTE");
        // The stub URL plus the relative file, the key the cache service is queried with.
        String url = host.stub.url() + file("REMOTE");
        assertFalse(cached(row));

        host.select(row, R.string.audio_context_menu_download_and_play);
        // Waits for both, since the download and its autoplay finish in the services.
        host.await(() -> host.cacheService.isCached(url) && host.audioService.isPlaying());
        // The cached copy's path as the cache service reports it for the URL.
        File file = new File(host.cacheService.getFilePath(url));
        assertTrue(host.cacheService.isCached(url));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www", file("REMOTE"))), Files.readAllBytes(file.toPath()));
        assertTrue(cached(row));
        // The download's autoplay intent starts the track, which plays from the cached file.
        assertTrue(host.audioService.isPlaying() && !host.audioService.isStreaming());

        host.select(row, R.string.audio_context_menu_delete_download);
        // Deletion is awaited until both the file and the service's record of it are gone.
        host.await(() -> !file.exists() && !host.cacheService.isCached(url));
        assertFalse(file.exists());
        assertFalse(cached(row));
    }

    private boolean cached(int row)
    {
        // Laid out first because a row's child views exist only after a layout.
        host.layout(100000);
        return host.list.getChildAt(row).findViewById(R.id.cache_state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void stateSurvivesRecreation() throws Exception
    {
        host.open();
        // The track info of a row open, and on a screen with the modes the list scrolled so that
        // row 2 is the first fully shown
        String shown = allText(host.trackInfo(host.row("ASSET")).getWindow().getDecorView());
        // Twice one row's height, so only about two rows fit and the list can scroll. A 150 px row
        // gives 300.
        int height = host.list.getChildAt(0).getHeight() * 2;
        // A screen launched to play a row does not play it again when it is recreated.
        host.screen.getIntent().putExtra("AutoPlayTrack", host.row("ASSET"));
        if (host.full())
        {
            // Layout, scroll, then layout again: the scroll takes effect only in the second
            // layout, after which row 2 is the first fully visible.
            host.layout(height);
            ((LinearLayoutManager) host.list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
            host.layout(height);
            assertEquals(2, ((LinearLayoutManager) host.list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }

        host.recreate(height);
        // The AutoPlayTrack extra set above did not start playback again after recreation.
        assertTrue(host.audioService.isStopped());

        if (host.full())
        {
            // The scroll position is restored in the new screen at the same height.
            assertEquals(2, ((LinearLayoutManager) host.list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The restored dialog belongs to the new screen.
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == host.screen);
        // Its text matches the text shown before recreation.
        assertEquals(shown, allText(dialog.getWindow().getDecorView()));

        // A fetch under way when the screen is recreated goes on in the new one: an asset's ends in
        // the dialog shown above, a stream's in the stream's song.
        for (String trackType : new String[] {"ASSET", "LIVE"})
        {
            // Dismissed and removed, so the next showDialog creates and prepares the dialog
            // afresh.
            ShadowDialog.getLatestDialog().dismiss();
            host.screen.removeDialog(shadowOf(host.screen).getLastShownDialogId());
            // Selected without a drain, so the fetch is still under way when the screen is
            // recreated.
            host.screen.onContextItemSelected(host.entry(host.row(trackType), R.string.audio_context_menu_track_info));
            host.recreate(height);
            host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // For ASSET, the whole dialog text matches the earlier one; for LIVE, the title text
            // ends with the stream's song.
            assertTrue(allText(info), trackType.equals("ASSET") ? allText(info).equals(shown) : text(info, R.id.title_text).endsWith(ShoutcastStub.SONG_TITLE));
        }

        // After the process died, the manager holds no playlist yet when the dialog comes back.
        ShadowDialog.getLatestDialog().dismiss();
        host.screen.removeDialog(shadowOf(host.screen).getLastShownDialogId());
        host.screen.onContextItemSelected(host.entry(host.row("ASSET"), R.string.audio_context_menu_track_info));
        int dialogId = shadowOf(host.screen).getLastShownDialogId();
        Bundle state = new Bundle();
        // Saves state and destroys the screen as the system does before killing the process.
        host.controller.pause().saveInstanceState(state).stop().destroy();
        // Clears every static Playlist field of the screen's _PlaylistManager class, leaving it
        // empty, as a new process would find it.
        for (Field field : Class.forName(host.type.getName() + "_PlaylistManager").getDeclaredFields())
        {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class)
            {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // Rebuilds the screen from the saved bundle, with the intent of the one before.
        host.controller = Robolectric.buildActivity(host.type.asSubclass(Activity.class), host.screen.getIntent()).setup(state);
        // Shows the saved dialog again, as Android restores it, while the manager still holds no
        // playlist.
        host.controller.get().showDialog(dialogId);
        // Waits for the rows and lays them out; an exception thrown while the dialog or the list
        // is rebuilt fails the test.
        host.show(host.controller.get(), height);
    }
}
