package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A remote track downloaded into the cache from its context menu, played from there and deleted
 * again; and the cache map's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private Audio461322Host host;

    @Before
    public void setUp() throws Exception
    {
        host = new Audio461322Host(false);
        host.bindAudioService();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    private boolean rowShowsCached(int row)
    {
        host.layout(100000);
        return host.list.getChildAt(row).findViewById(R.id.cache_state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void downloadsARemoteTrackPlaysItFromTheCacheAndDeletesIt() throws Exception
    {
        host.open();
        final String url = host.stub.url() + "tracks/remote_tone.mp3";
        assertFalse(rowShowsCached(2));

        assertTrue(host.select(2, R.string.audio_context_menu_download_and_play));
        Intent download = host.takeStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        host.drain();

        final File file = new File(host.cacheService.getFilePath(url));
        assertTrue(host.cacheService.isCached(url));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/tracks/remote_tone.mp3")), Files.readAllBytes(file.toPath()));
        assertTrue(rowShowsCached(2));

        // The download's autoplay intent starts the track, which plays from the cached file.
        Intent play = host.takeStarted(AudioService.class);
        assertEquals(2, play.getIntExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", -1));
        host.audioService.onStartCommand(play, 0, 1);
        assertTrue(host.audioService.isPlaying() && !host.audioService.isStreaming());

        assertTrue(host.select(2, R.string.audio_context_menu_delete_download));
        host.await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return !file.exists() && !host.cacheService.isCached(url);
            }
        });
        assertFalse(file.exists());
        assertFalse(rowShowsCached(2));
    }

    @Test
    public void loadedCacheIsCheckedAgainstTheFiles() throws Exception
    {
        // A saved record that lost its downloaded flag, though its file is there.
        final String url = host.stub.url() + "tracks/remote_tone.mp3";
        AudioCacheMap saved = new AudioCacheMap(16, null);
        File file = new File(saved.createFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1 });
        saved.setFilePath(url, file.getPath());
        saved.setState(url, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(host.app, "audio_cache.dat", saved);

        host.open();
        // The screen also asks for its old cache file to be merged; that load is skipped here.
        Intent load;
        do
        {
            load = host.takeStarted(AudioCacheLoader.class);
        }
        while (!"audio_cache.dat".equals(load.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME")));
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        host.await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return host.cacheService.isCached(url);
            }
        });
        assertTrue(rowShowsCached(2));
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedPastItsCapacity() throws Exception
    {
        final List<String> deleted = new ArrayList<String>();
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
        assertFalse(map.isDownloading("http://h/a.mp3"));

        // Merged records win over the map's own.
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setState("http://h/d.mp3", CacheItem.CacheState.ERROR);
        map.merge(other);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("http://h/d.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getState("http://h/c.mp3"));
    }

    @Test
    public void cacheFileKeepsTheRecords() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFilePath("http://h/a.mp3", map.createFilePath("http://h/a.mp3"));
        map.setDownloaded("http://h/a.mp3", true);
        map.setProgressAndState("http://h/a.mp3", 1500, CacheItem.CacheState.DOWNLOADED);
        map.setState("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.write(host.app, "test_cache.dat", map);

        AudioCacheMap read = AudioCacheLoader.read(host.app, "test_cache.dat");
        assertEquals(map.keys(), read.keys());
        CacheItem a = read.getItem("http://h/a.mp3");
        assertTrue(a.downloaded);
        assertEquals(1500, a.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertEquals(map.getFilePath("http://h/a.mp3"), read.getFilePath("http://h/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, read.getState("http://h/b.mp3"));
    }
}
