/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. It reads the
 * extras, opens the track as an asset stream or as a temporary download in the cache directory,
 * and passes the stream to save. It then makes the returned MediaStore URI the default sound for
 * the type. save chooses the folder and columns from the type and writes the bytes through copy,
 * by one of two paths depending on the Android version. A result, or a caught failure, is
 * broadcast locally as one intent, and the temporary download is deleted in every case.
 */
package com.mivorio.dev704580.app868486;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies the track (an asset under AUDIO_FOLDER, or a remote file, downloaded) to the
 * public Ringtones, Notifications or Alarms folder through MediaStore and makes it the default
 * sound of that type. Answers RINGTONE_SET (with RINGTONE_TYPE and URI) or ERROR (with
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
        // Without the extra, the type is TYPE_RINGTONE.
        final int type = intent.getIntExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        File download = null;
        try {
            // A missing item or URL is thrown as an IOException, so it takes the same ERROR path
            // as any other failure, with the resource string as its message.
            if (item == null || item.url == null || item.url.length() == 0)
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            InputStream in;
            // Assets are opened at folder/url: folder "tones" and url "bell.mp3" give
            // "tones/bell.mp3", and a null or empty folder opens url alone.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                // download is assigned before the transfer starts, so the finally block also
                // deletes a partial file.
                download = File.createTempFile("ringtone", ".part", getCacheDir());
                DownloadHelper.download(item.url, download, "audio/*", Collections.singletonList("text/html"), null);
                in = new FileInputStream(download);
            }
            final Uri uri;
            try {
                // The inner finally closes the stream even when save throws; the default sound
                // changes only after save returns.
                uri = save(item, in, type);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
            result.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Any IOException or RuntimeException, a MediaStore refusal included, becomes this
            // intent; String.valueOf gives "null" for an exception without a message.
            result = new Intent("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            result.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            if (download != null)
                download.delete();
        }
        // An intent filter must list every category the intent carries, so receivers need
        // CATEGORY_DEFAULT in their filters to get this.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the track into the public folder for the type and returns its MediaStore entry. From
     * Android 10 MediaStore writes the file itself; before, the file is written here and entered
     * by path, replacing an entry for the same path.
     */
    private Uri save(AudioItem item, InputStream in, int type) throws IOException {
        // Alarm and notification types go to their own folders; every other type, ringtone
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        name = name == null || name.length() == 0 ? "track" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        // An extension that is missing or unknown leaves mimeType null, and audio/mpeg is used
        // instead.
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag that matches the type is true; for any other type, all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The entry is inserted with IS_PENDING 1, which hides it from other apps while the bytes
        // are written, then set to 0 to publish it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null)
                throw new IOException("MediaStore refused " + name);
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, done, null, null);
            return uri;
        }
        // The file is written straight into the public folder, overwriting a file of the same
        // name.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Deleting any entry for the same path first keeps a repeated save of one track from
        // leaving two rows for one file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null)
            throw new IOException("MediaStore refused " + path);
        return uri;
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; neither stream is closed here, and the callers
     * close both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
