package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as a sound from its context menu, with the permissions granted, and the
 * refusals the screen makes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private Audio461322Host host;
    private Audio461322 screen;
    private final List<Intent> results = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception
    {
        host = new Audio461322Host(false);
        host.bindAudioService();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.open();
        // The screen ships with its sound entries turned off; the tests turn them on.
        for (String flag : new String[] { "ringtoneEnabled", "notificationEnabled", "alarmEnabled" })
        {
            ReflectionHelpers.setField(screen, flag, true);
        }
        IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    /** Picks the menu entry on the row and runs the service the screen starts; null if none. */
    private Intent set(int row, int entry)
    {
        assertTrue(host.select(row, entry));
        Intent request = host.takeStarted(SetRingtoneService.class);
        if (request != null)
        {
            Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
            host.drain();
        }
        return request;
    }

    @Test
    public void setsEachSoundType() throws Exception
    {
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        for (int i = 0; i < types.length; i++)
        {
            // An asset for the ringtone, the remote track (downloaded) for the other two.
            int row = i == 0 ? 0 : 2;
            assertNotNull(set(row, entries[i]));
            Intent result = results.get(results.size() - 1);
            assertEquals("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET", result.getAction());
            Uri uri = Uri.parse(result.getStringExtra("com.mivorio.dev704580.app868486.SetRingtoneService.URI"));
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            // The copy is the track, in the type's public folder.
            byte[] track = i == 0 ? bytes(host.app.getAssets().open("Audio461322/playlist_22/tone_a.mp3"))
                : Files.readAllBytes(Paths.get("stubs/www/tracks/remote_tone.mp3"));
            assertArrayEquals(track, bytes(host.app.getContentResolver().openInputStream(uri)));
            Cursor cursor = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(folders[i] + "/", cursor.getString(0));
            cursor.close();
        }
    }

    private static byte[] bytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception
    {
        assertNull(set(3, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // The phone check is made again once storage permission arrives.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(set(0, R.string.audio_context_menu_ringtone));
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertNull(host.takeStarted(SetRingtoneService.class));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(set(0, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }
}
