package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies the track (an asset under AUDIO_FOLDER, or a remote file, downloaded) to the
 * public Ringtones, Notifications or Alarms folder, enters it in MediaStore and makes it the
 * default sound of that type. Answers RINGTONE_SET (with RINGTONE_TYPE and URI) or ERROR (with
 * ERROR_MESSAGE). The screen has already refused live streams.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null || item.url == null || item.url.length() == 0)
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            final File file = copyTrack(item, folder, type);
            final Uri uri = insertIntoMediaStore(item, file, type);
            if (uri == null)
                throw new IOException("MediaStore refused " + file.getPath());
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
            result.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            result.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "track";
        File target = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
        if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            InputStream in = getAssets().open(path);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } else {
            DownloadHelper.download(item.url, target, "audio/*", Collections.singletonList("text/html"), null);
        }
        return target;
    }

    /**
     * A row for the file already in MediaStore is replaced, so setting the same track twice
     * leaves one entry.
     */
    private Uri insertIntoMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(contentUri, values);
    }
}
