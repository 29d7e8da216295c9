package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The Shoutcast status page's rules; the track info dialogs are ScreenJobTest's.
 */
public class TrackInfoTest
{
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
}
