package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): in its registered map if there is one,
 * otherwise in the map read from the file, then saves that file. Answers SAVED or ERROR with the
 * request's extras. Started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev704580.app868486.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.PATH");
        boolean saved = false;
        if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null)
                    map = AudioCacheLoader.read(this, fileName);
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                saved = true;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(saved ? "com.mivorio.dev704580.app868486.AudioCacheUpdater.broadcast.SAVED"
                : "com.mivorio.dev704580.app868486.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
