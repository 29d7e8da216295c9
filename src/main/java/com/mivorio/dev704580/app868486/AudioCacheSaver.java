package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files, and answers with SAVED or ERROR (carrying FILENAME). It is started as a foreground
 * service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Not an R.id value (those start at 0x7f000000), so it never equals the download notification.
     */
    private static final int CACHE_FILE_NOTIFICATION_ID = 7;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.FILENAME");
        final AudioCacheMap map = fileName != null ? AudioCacheService.getMap(fileName) : null;
        boolean saved = false;
        if (map != null) {
            try {
                write(this, fileName, map);
                saved = true;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(saved ? "com.mivorio.dev704580.app868486.AudioCacheSaver.broadcast.SAVED"
                : "com.mivorio.dev704580.app868486.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev704580.app868486.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The saver and updater are started with startForegroundService, so each must show a
     * notification soon after starting; it goes when the service stops.
     */
    static void startForeground(android.app.Service service) {
        service.startForeground(CACHE_FILE_NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setOngoing(true)
                        .build());
    }

    /**
     * One JSON object per record, least recently used first, written to a temporary file that
     * then replaces the old one.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (String key : map.keys()) {
            CacheItem item = map.getItem(key);
            JSONObject object = new JSONObject();
            object.put("key", key);
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            object.put("file", item.fileName);
            object.put("progress", item.progress);
            array.put(object);
        }
        File file = context.getFileStreamPath(fileName);
        File temp = context.getFileStreamPath(fileName + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
