package com.mivorio.dev704580.app868486;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Android's part for Audio461322 under Robolectric: the screen opened as the launcher opens it,
 * its services bound as the system would bind them, the services it starts created once and
 * handed their intents, the stub server behind the remote tracks. With runAll false only the
 * playlist manager is run; the other started intents are kept in started for the test to run.
 */
final class Audio461322Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer stub;
    final List<Intent> started = new ArrayList<Intent>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioCacheService cacheService;
    AudioService audioService;
    ActivityController<Audio461322> controller;
    Audio461322 screen;
    RecyclerView list;
    private final boolean runAll;

    Audio461322Host(boolean runAll) throws Exception
    {
        this.runAll = runAll;
        stub = new StubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(Playlist.PREF_SERVER_URL, stub.url()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps registered by name are static, so one test's cache would reach the next.
        AudioCacheService.registerMap("audio_cache.dat", null);
        cacheService = bind(AudioCacheService.class, "com.mivorio.dev704580.app868486.AudioCache.action.START");
    }

    /** Hands the screen AudioService's binder for the intent it binds with. */
    AudioService bindAudioService()
    {
        return audioService = bind(AudioService.class, "com.mivorio.dev704580.app868486.audio.action.START");
    }

    /** What Android does with bindService: creates the service once and hands its binder over. */
    private <T extends Service> T bind(Class<T> type, String action)
    {
        Intent intent = new Intent(action, null, app, type);
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        return service.get();
    }

    /** Opens the screen and waits until its list shows rows. */
    Audio461322 open() throws Exception
    {
        controller = Robolectric.buildActivity(Audio461322.class, new Intent(app, Audio461322.class)).setup();
        screen = controller.get();
        show(screen, 100000);
        return screen;
    }

    /** Runs the started services and the main looper until the screen's list has rows; lays it out. */
    RecyclerView show(Activity shown, int height) throws Exception
    {
        list = (RecyclerView) shown.findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(height);
        return list;
    }

    /** Lays out the rows that fit in height, as after a redraw the rows are only there once laid out again. */
    void layout(int height)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** Runs the started services and the main looper until done is true, for up to 10 s. */
    void await(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 500 && !done.call(); i++)
        {
            drain();
            Thread.sleep(20);
        }
    }

    /** What Android does with startService: creates each service once and hands it the intents. */
    void drain()
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            if (!runAll && !Audio461322_PlaylistManager.class.getName().equals(name))
            {
                started.add(intent);
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null)
            {
                service = Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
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
        layout(100000);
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
        await(() -> !Audio461322_PlaylistManager.isLoadingOrExpanding(app) && !Audio461322_PlaylistManager.isSavingOrExpanding(app));
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        stub.stop();
        AudioCacheService.registerMap("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    }
}
