/*
 * Robolectric tests of AudioCacheMap and its file. They check that loaded records are matched
 * against the files on disk and shown in the playlist, that the map evicts the least recently used
 * entry and reports file deletions, that merge takes the other map's records, and that records
 * survive a write and a read. Each test gets a fresh ScreenHost for Audio461322 in setUp, closed
 * in tearDown. The map-only tests use it just for host.app and host.await.
 */
package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The cache's own rules; downloading a track and deleting it are ScreenJobTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private ScreenHost host;

    @Before
    public void setUp() throws Exception
    {
        host = new ScreenHost(Audio461322.class);
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    @Test
    public void loadedCacheIsCheckedAgainstTheFiles() throws Exception
    {
        // The cache loads once the playlist is there: a saved record that lost its downloaded
        // flag, though its file is there.
        host.holding.add(AudioCacheLoader.class.getName());
        // AudioCacheLoader goes into host.holding before open, and host.release comes only after
        // the cache file below is written.
        host.open();
        final String url = host.stub.url() + "tracks/remote_tone.mp3";
        AudioCacheMap saved = new AudioCacheMap(16, null);
        File file = new File(saved.createFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        saved.setFilePath(url, file.getPath());
        saved.setState(url, CacheItem.CacheState.DOWNLOADED);
        // PlaylistAdapter shows the marker only when the downloaded flag is set, so the final
        // assertion needs the loaded record to have that flag.
        AudioCacheSaver.write(host.app, "audio_cache.dat", saved);

        host.release();
        host.await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return host.cacheService.isCached(url);
            }
        });
        assertEquals(View.VISIBLE, host.list.getChildAt(host.row("REMOTE")).findViewById(R.id.cache_state).getVisibility());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedPastItsCapacity() throws Exception
    {
        final List<String> deleted = new ArrayList<String>();
        // With capacity 2, a third entry evicts one; the listener gets the key and success of each
        // file deletion.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener()
        {
            @Override
            public void onDeleteResult(String key, String path, boolean isSuccess)
            {
                deleted.add(key + (isSuccess ? " deleted" : " kept"));
            }
        });
        File a = new File(map.createFilePath("http://h/a.mp3"));
        a.getParentFile().mkdirs();
        a.createNewFile();
        map.setFilePath("http://h/a.mp3", a.getPath());
        map.setDownloaded("http://h/a.mp3", true);
        map.setState("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        // Using a makes b the least recently used, so c pushes b out; b had no file to delete.
        assertTrue(map.isCached("http://h/a.mp3"));
        map.setState("http://h/c.mp3", CacheItem.CacheState.QUEUED);
        assertEquals(CacheItem.CacheState.NONE, map.getState("http://h/b.mp3"));
        assertTrue(map.isCached("http://h/a.mp3"));
        assertTrue(deleted.isEmpty());

        // After this update a is the least recently used, so d, a third entry, evicts a; a has a
        // file, so this time the listener is called.
        map.setState("http://h/c.mp3", CacheItem.CacheState.DOWNLOADING);
        map.setState("http://h/d.mp3", CacheItem.CacheState.QUEUED);
        host.await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return !deleted.isEmpty();
            }
        });
        assertEquals("[http://h/a.mp3 deleted]", deleted.toString());
        assertFalse(a.exists());
        assertFalse(map.hasItem("http://h/a.mp3"));

        // Merged records win over the map's own.
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setState("http://h/d.mp3", CacheItem.CacheState.ERROR);
        // other's ERROR replaces d's QUEUED, while c, which other lacks, keeps DOWNLOADING.
        map.merge(other);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("http://h/d.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getState("http://h/c.mp3"));
    }

    @Test
    public void cacheFileKeepsTheRecords() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(16, null);
        // Only a path is recorded; no file is created for this round trip.
        map.setFilePath("http://h/a.mp3", map.createFilePath("http://h/a.mp3"));
        map.setDownloaded("http://h/a.mp3", true);
        map.setProgressAndState("http://h/a.mp3", 1500, CacheItem.CacheState.DOWNLOADED);
        map.setState("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        // A separate file name leaves audio_cache.dat untouched.
        AudioCacheSaver.write(host.app, "test_cache.dat", map);

        AudioCacheMap read = AudioCacheLoader.read(host.app, "test_cache.dat");
        // Equal key sets show that b, which has only a state, is written and read back as well.
        assertEquals(map.keys(), read.keys());
        CacheItem a = read.getItem("http://h/a.mp3");
        assertTrue(a.downloaded);
        assertEquals(1500, a.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(map.getFilePath("http://h/a.mp3"), read.getFilePath("http://h/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, read.getState("http://h/b.mp3"));
    }
}
