package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Setting a track as a sound from its context menu, with the permissions granted, and the
 * refusals the screen makes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private ScreenHost host;
    private Activity screen;
    private List<Intent> results;

    @Before
    public void setUp() throws Exception
    {
        host = new ScreenHost(Audio461322.class);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.open();
        // The screen ships with its sound entries turned off; the tests turn them on.
        host.enableSounds();
        results = host.receive("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET",
            "com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    /** Picks the menu entry on the row; true if it started SetRingtoneService, which has run. */
    private boolean set(int row, int entry) throws InterruptedException
    {
        int before = host.started(SetRingtoneService.class).size();
        host.select(row, entry);
        return host.started(SetRingtoneService.class).size() > before;
    }

    @Test
    public void setsAnAssetAsRingtone() throws Exception
    {
        // Notification and alarm sounds from a remote track are the job test's.
        assertTrue(set(host.row("ASSET"), R.string.audio_context_menu_ringtone));
        Intent result = results.get(0);
        assertEquals("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET", result.getAction());
        Uri uri = Uri.parse(result.getStringExtra("com.mivorio.dev704580.app868486.SetRingtoneService.URI"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The copy is the track, in the ringtones' public folder.
        assertArrayEquals(ScreenHost.bytes(host.app.getAssets().open("Audio461322/playlist_22/tone_a.mp3")), ScreenHost.bytes(host.app.getContentResolver().openInputStream(uri)));
        Cursor cursor = host.app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(Environment.DIRECTORY_RINGTONES + "/", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception
    {
        // A live stream's refusal is the job test's. The phone check is made again once storage
        // permission arrives.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(set(0, R.string.audio_context_menu_ringtone));
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(host.started(SetRingtoneService.class).isEmpty());
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(set(0, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }
}
