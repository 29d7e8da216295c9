/*
 * Loads a saved cache file into a fresh AudioCacheMap, hands it to AudioCacheService and reports
 * the outcome by local broadcast. onHandleIntent decides FILE_NOT_FOUND before any reading; only a
 * successful read reaches registerMap, so a failed load registers nothing.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a new map, registers it with
 * AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND or ERROR otherwise. Each
 * answer carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
        String action;
        // The check runs first because read would return an empty map for a missing file, and that
        // would then be reported as LOADED.
        if (fileName == null || fileName.length() == 0 || !getFileStreamPath(fileName).exists()) {
            action = "com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(fileName, read(this, fileName));
                action = "com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException can come from CacheState.valueOf when a stored state is
                // not a CacheState name.
                e.printStackTrace();
                action = "com.mivorio.dev704580.app868486.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the reply by FILENAME and see
        // MERGE_AND_DELETE.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The map written by AudioCacheSaver.write, or an empty map when the file does not exist.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // With no delete listener, files of records trimmed past capacity while loading are
        // deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheEntries(), null);
        File file = context.getFileStreamPath(fileName);
        if (!file.exists())
            return map;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // The whole file is buffered before decoding, so multi-byte UTF-8 characters split across
        // 8192-byte chunks still decode correctly.
        JSONArray array = new JSONArray(out.toString("UTF-8"));
        // Records were saved least recently used first and each setter touches its key, so
        // replaying them in order rebuilds the same recency order.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("key");
            String path = object.optString("file", "");
            if (path.length() > 0)
                map.setFilePath(key, path);
            map.setDownloaded(key, object.optBoolean("downloaded"));
            // A missing progress gives 0 and a missing state gives NONE.
            map.setProgressAndState(key, object.optInt("progress"),
                    CacheItem.CacheState.valueOf(object.optString("state", "NONE")));
        }
        return map;
    }
}
