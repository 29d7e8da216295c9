package com.mivorio.dev704580.app868486;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev704580.app868486.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test host for the track info, ringtone and cache tests: Audio461322 opened as the launcher
 * opens it, its services bound as the system would bind them, its playlist manager run on what
 * the screen starts, the stub server behind the remote tracks. Services started by the screen or
 * the cache service, other than the playlist manager, are kept in started for the test to run.
 */
final class AudioCacheTestHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer stub;
    final AudioService audioService;
    final AudioCacheService cacheService;
    final List<Intent> started = new ArrayList<Intent>();
    private ServiceController<Audio461322_PlaylistManager> manager;
    private ActivityController<Audio461322> controller;
    Audio461322 screen;
    RecyclerView list;

    AudioCacheTestHost() throws Exception
    {
        stub = new StubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(Playlist.PREF_SERVER_URL, stub.url()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps registered by name are static, so one test's cache would reach the next.
        AudioCacheService.registerMap("audio_cache.dat", null);
        audioService = bindable(Robolectric.buildService(AudioService.class).create().get(), "com.mivorio.dev704580.app868486.audio.action.START");
        cacheService = bindable(Robolectric.buildService(AudioCacheService.class).create().get(), "com.mivorio.dev704580.app868486.AudioCache.action.START");
    }

    private <T extends Service> T bindable(T service, String action)
    {
        Intent intent = new Intent(action, null, app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Opens the screen and waits until its list shows rows. */
    Audio461322 open() throws Exception
    {
        controller = Robolectric.buildActivity(Audio461322.class, new Intent(app, Audio461322.class)).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        });
        return screen;
    }

    /** Lays out every row, as after a redraw the rows are only there once laid out again. */
    void layout()
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** Runs the main looper (and the playlist manager) until done is true, for up to 10 s. */
    void await(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 500 && !done.call(); i++)
        {
            drain();
            Thread.sleep(20);
        }
    }

    /** Runs what the screen started (the playlist manager) and the main looper once. */
    void drain()
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (Audio461322_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()))
            {
                if (manager == null)
                {
                    manager = Robolectric.buildService(Audio461322_PlaylistManager.class, intent).create();
                }
                manager.withIntent(intent).startCommand(0, 1);
            }
            else
            {
                started.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last intent started for the service class (taken from the list), or null. */
    Intent takeStarted(Class<?> service)
    {
        drain();
        for (int i = started.size() - 1; i >= 0; i--)
        {
            if (service.getName().equals(started.get(i).getComponent().getClassName()))
            {
                return started.remove(i);
            }
        }
        return null;
    }

    /** Picks the entry titled with stringId in the row's context menu; false if it has none. */
    boolean select(int row, int stringId)
    {
        layout();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(stringId)))
            {
                return screen.onContextItemSelected(item);
            }
        }
        return false;
    }

    /** Lets the playlist manager finish first: a run left going would report into the next test. */
    void close() throws Exception
    {
        await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return !Audio461322_PlaylistManager.isLoadingOrExpanding(app) && !Audio461322_PlaylistManager.isSavingOrExpanding(app);
            }
        });
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        stub.stop();
        AudioCacheService.registerMap("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    }
}
