/*
 * Checks three ways a ShoutcastMetadata is produced. ShoutcastMetadataTask.parse turns a status
 * page body into listener counts, bitrate and song title. MetadataTask.fromRetriever reads file
 * tags through Robolectric's shadow retriever. ShoutcastMetadataTask.execute reports fetch
 * failures to a MetadataTask.Listener. Well-formed input yields a new object, while malformed
 * input yields the shared empty() instance, checked by identity.
 */
package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.mivorio.dev704580.app868486.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules under track info: the Shoutcast status page, file tags, failures; the dialogs are ScreenJobTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    @Test
    public void statusPageParsing()
    {
        // Everything after the six numbers is one title, so the comma inside "Band, The - Song"
        // does not split it.
        ShoutcastMetadata metadata = ShoutcastMetadataTask.parse("<html><body>5,0,9,50,4,96,Band, The - Song</body></html>");
        assertEquals(5, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Band, The - Song", metadata.getSongTitle());
        // Six numbers with no seventh field still parse, giving an empty title rather than the
        // empty instance.
        assertEquals("", ShoutcastMetadataTask.parse("<html><body>5,1,9,50,4,96</body></html>").getSongTitle());
        // Text that is not a comma-separated list gives back the shared empty instance.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadataTask.parse("<html><body>Not a status page</body></html>"));
        // A non-numeric status field such as "on" also gives the empty instance, even without the
        // html wrapper.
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
        // The combined title is the artist, " - ", then the title, so Band and Song give "Band -
        // Song".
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
        StubServer gone = new StubServer(0).start();
        gone.stop();
        String goneUrl = gone.url() + "stream";
        try
        {
            for (String url : new String[]{"no address", bareUrl, goneUrl})
            {
                // Each pass waits for exactly one report beyond those already counted, so a late
                // callback from one URL cannot satisfy the next.
                final int reported = reports.size() + 1;
                new ShoutcastMetadataTask(listener).execute(url);
                // Up to 500 rounds of 20 ms give about ten seconds per URL. Each round idles the
                // main looper so callbacks posted to the main thread run, then sleeps so the
                // background fetch can progress.
                for (int i = 0; i < 500 && reports.size() < reported; i++)
                {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            }
        }
        finally
        {
            // Stopping in finally shuts the bare server even when the loop throws.
            bare.stop(0);
        }
        // The codes tell the cases apart: -1 for a string that is not a URL, -3 for an HTTP error
        // status, -2 for an unreachable server. Any "loaded" entry would break the match.
        assertEquals("[-1 no address, -3 " + bareUrl + ", -2 " + goneUrl + "]", reports.toString());
    }
}
