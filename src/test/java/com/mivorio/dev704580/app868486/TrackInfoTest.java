package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.mivorio.dev704580.app868486.stubs.ShoutcastStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Track info from a row's context menu: the "getting track info" dialog, then the track info
 * dialog with what the fetch found.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private static final String NL = System.getProperty("line.separator");
    private Audio461322Host host;
    private Audio461322 screen;

    @Before
    public void setUp() throws Exception
    {
        host = new Audio461322Host(false);
        host.bindAudioService();
        screen = host.open();
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
        DataSource.reset();
    }

    private void showTrackInfo(int row) throws Exception
    {
        assertTrue(host.select(row, R.string.audio_context_menu_track_info));
        host.await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return screen.showingTrackInfo;
            }
        });
        assertTrue(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void assetShowsItsTags() throws Exception
    {
        // The shadow retriever knows a data source by name; every file descriptor is named "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");

        showTrackInfo(0);

        assertEquals("Tone A" + NL + NL + "Tag Artist - Tag Title", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.endsWith(screen.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception
    {
        showTrackInfo(3);

        assertEquals("Live stream" + NL + NL + ShoutcastStub.SONG_TITLE, screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online) + NL
            + screen.getString(R.string.metadata_current_listeners, 3, 2)));
    }

    @Test
    public void withoutMetadataOnlyTitleAndDescriptionShow() throws Exception
    {
        // A remote track the retriever cannot read, and a stream whose server is gone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.stub.url() + "tracks/remote_tone.mp3"),
            new IllegalArgumentException("unreadable"));
        showTrackInfo(2);
        assertEquals("Remote tone", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        ShadowDialog.getLatestDialog().dismiss();
        screen.showingTrackInfo = false;

        host.stub.stop();
        showTrackInfo(3);
        assertEquals("Live stream", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals("A live stream with track titles", screen.trackInfoDescription);
    }

    @Test
    public void statusPageParsing()
    {
        ShoutcastMetadata metadata = ShoutcastMetadataTask.parse("<html><body>5,0,9,50,4,96,Band, The - Song</body></html>");
        assertEquals(5, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Band, The - Song", metadata.getSongTitle());
        assertEquals("", ShoutcastMetadataTask.parse("<html><body>5,1,9,50,4,96</body></html>").getSongTitle());
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadataTask.parse("<html><body>Not a status page</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadataTask.parse("5,on,9,50,4,96,Song"));
    }

    @Test
    public void fileTagsStandEachOnItsOwn()
    {
        DataSource tagged = DataSource.toDataSource("tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource("tagged.mp3");
        ShoutcastMetadata metadata = MetadataTask.fromRetriever(retriever);
        assertEquals("Band - Song", metadata.getSongTitle());
        assertEquals("Song|Band|Album|1999|Jazz", metadata.getTitle() + "|" + metadata.getArtist() + "|"
            + metadata.getAlbum() + "|" + metadata.getYear() + "|" + metadata.getGenre());

        // An album tag alone is something found; the missing tags are "".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("album.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource("album.mp3");
        metadata = MetadataTask.fromRetriever(retriever);
        assertNotSame(ShoutcastMetadata.empty(), metadata);
        assertEquals("", metadata.getTitle());
        assertEquals("Album", metadata.getAlbum());
    }

    @Test
    public void failedStreamFetchReportsItsUrlAndCode() throws Exception
    {
        final List<String> reports = new ArrayList<String>();
        MetadataTask.Listener listener = new MetadataTask.Listener()
        {
            public void onMetadataLoaded(ShoutcastMetadata metadata)
            {
                reports.add("loaded");
            }

            @Override
            public void onMetadataFailed(String url, int code)
            {
                reports.add(code + " " + url);
            }
        };
        // A server without a status page answers 404; a stopped one cannot be reached.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.start();
        String bareUrl = "http://127.0.0.1:" + bare.getAddress().getPort() + "/stream";
        host.stub.stop();
        String goneUrl = host.stub.url() + "stream";
        try
        {
            for (String url : new String[]{"no address", bareUrl, goneUrl})
            {
                final int reported = reports.size() + 1;
                new ShoutcastMetadataTask(listener).execute(url);
                host.await(() -> reports.size() == reported);
            }
        }
        finally
        {
            bare.stop(0);
        }
        assertEquals("[-1 no address, -3 " + bareUrl + ", -2 " + goneUrl + "]", reports.toString());
    }
}
