package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev704580.app868486.stubs.StubServer;

import org.junit.Assume;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Android's part for any screen the launcher lists, under Robolectric: the screen opened by a
 * click on its launcher row, AudioService and AudioCacheService bound as the system binds them,
 * every service the screen starts created once and handed its intents (an IntentService's intent
 * is run to its end before the next step), the stub server behind the remote tracks, and a
 * MediaPlayer to which every track lasts 61 seconds. The screen is reached only through what all
 * screens share: views, menus, intents, services, preferences and resources.
 */
final class ScreenHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final Class<?> type;
    final StubServer stub;
    /** Every intent started for a service, in order. */
    private final List<Intent> started = new ArrayList<Intent>();
    /** Service classes whose intents wait in held until release(). */
    final Set<String> holding = new HashSet<String>();
    private final List<Intent> held = new ArrayList<Intent>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioCacheService cacheService;
    final AudioService audioService;
    ActivityController<? extends Activity> controller;
    Activity screen;
    RecyclerView list;

    ScreenHost(Class<?> type) throws Exception
    {
        this.type = type;
        stub = new StubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(Playlist.PREF_SERVER_URL, stub.url()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Maps registered by name are static, so one test's cache would reach the next.
        AudioCacheService.registerMap("audio_cache.dat", null);
        cacheService = bind(AudioCacheService.class, "com.mivorio.dev704580.app868486.AudioCache.action.START");
        audioService = bind(AudioService.class, "com.mivorio.dev704580.app868486.audio.action.START");
    }

    /** What Android does with bindService: creates the service once and hands its binder over. */
    private <T extends Service> T bind(Class<T> service, String action)
    {
        Intent intent = new Intent(action, null, app, service);
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        services.put(service.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        return controller.get();
    }

    /** Opens the screen as a user does: starts the launcher and clicks the screen's row. */
    Activity open() throws Exception
    {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(LauncherActivity.SCREENS).indexOf(type);
        rows.performItemClick(null, position, position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(type.asSubclass(Activity.class), opened).setup();
        show(controller.get(), 100000);
        return screen;
    }

    /**
     * Recreates the screen as a configuration change does and waits for its rows. Robolectric
     * keeps an activity's managed dialogs apart from Android's, so none is saved: the host shows
     * again the one that showed, as Android restores it, and closes the old one.
     */
    @SuppressWarnings("deprecation")
    Activity recreate(int height) throws Exception
    {
        Integer dialogId = shadowOf(screen).getLastShownDialogId();
        Dialog dialog = dialogId == null ? null : shadowOf(screen).getDialogById(dialogId);
        controller.recreate();
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            controller.get().showDialog(dialogId);
        }
        show(controller.get(), height);
        return screen;
    }

    /** Runs the started services and the main looper until the screen's list has rows; lays it out. */
    RecyclerView show(Activity shown, int height) throws Exception
    {
        screen = shown;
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
    void drain() throws InterruptedException
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            started.add(intent);
            if (holding.contains(intent.getComponent().getClassName()))
            {
                held.add(intent);
                continue;
            }
            run(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(Intent intent) throws InterruptedException
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null)
        {
            service = Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, 1);
        if (service.get() instanceof IntentService)
        {
            // Its worker runs the intents in turn: once this runs, the intent is handled.
            CountDownLatch done = new CountDownLatch(1);
            new Handler((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).post(done::countDown);
            assertTrue(name, done.await(10, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intents held for the service classes in holding, as a slower service would run them later. */
    void release() throws InterruptedException
    {
        holding.clear();
        for (Intent intent : held)
        {
            run(intent);
        }
        held.clear();
        drain();
    }

    /** The intents started for the service class. */
    List<Intent> started(Class<?> service) throws InterruptedException
    {
        drain();
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : started)
        {
            if (service.getName().equals(intent.getComponent().getClassName()))
            {
                found.add(intent);
            }
        }
        return found;
    }

    /** The screen's own array R.array.<Screen>_<name>. */
    String[] array(String name)
    {
        return app.getResources().getStringArray(app.getResources().getIdentifier(type.getSimpleName() + "_" + name, "array", app.getPackageName()));
    }

    /** The list row of the screen's first track of the type (an AudioItem.StreamType name); skips the test if its arrays hold none. */
    int row(String trackType)
    {
        List<String> types = Arrays.asList(array("track_types"));
        Assume.assumeTrue(type.getSimpleName() + " lists no " + trackType + " track", types.contains(trackType));
        String title = array("track_titles")[types.indexOf(trackType)];
        int row = rowTitled(title);
        assertTrue("no row shows " + title, row >= 0);
        return row;
    }

    /** The list row showing the title, or -1. */
    int rowTitled(String title)
    {
        layout(100000);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (title.equals(text(list.getChildAt(i), R.id.title)))
            {
                return i;
            }
        }
        return -1;
    }

    static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Every text that the view shows, one per line. */
    static String allText(View view)
    {
        if (view instanceof ViewGroup)
        {
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts.append(allText(((ViewGroup) view).getChildAt(i)));
            }
            return texts.toString();
        }
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
    }

    /** The screen's options menu, in its toolbar. */
    Menu menu()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * True if the screen holds the whole design's jobs, its options menu offering the modes: the
     * screens written for their manager and track info alone (issues 17, 18) offer only refresh.
     */
    boolean full()
    {
        return menu().findItem(R.id.shuffle_mode) != null;
    }

    /** The row's context menu, as a long press builds it. */
    ContextMenuBuilder contextMenu(int row)
    {
        layout(100000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** The entry titled with stringId in the row's context menu, or null. */
    MenuItem entry(int row, int stringId)
    {
        ContextMenuBuilder menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(stringId)))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the entry titled with stringId in the row's context menu and runs what it starts. */
    void select(int row, int stringId) throws InterruptedException
    {
        MenuItem item = entry(row, stringId);
        assertTrue("row " + row + " offers no " + screen.getString(stringId), item != null);
        screen.onContextItemSelected(item);
        drain();
    }

    /**
     * Turns on the ringtone, notification and alarm entries that a screen ships turned off: its
     * own boolean fields named for them, whatever the screen calls them.
     */
    void enableSounds() throws IllegalAccessException
    {
        for (Field field : type.getDeclaredFields())
        {
            if (field.getType() == boolean.class && !Modifier.isStatic(field.getModifiers())
                && field.getName().matches("(?i).*(ringtone|notification|alarm).*"))
            {
                field.setAccessible(true);
                field.setBoolean(screen, true);
            }
        }
    }

    /** Picks Track info on the row and waits for the track info dialog. */
    Dialog trackInfo(int row) throws Exception
    {
        Dialog dialog = trackInfoOrNone(row);
        assertTrue(dialog != null);
        return dialog;
    }

    /** Picks Track info on the row and waits until the track info dialog shows, or no dialog does (a screen that only closes its progress dialog on a failure). */
    Dialog trackInfoOrNone(int row) throws Exception
    {
        select(row, R.string.audio_context_menu_track_info);
        await(() -> ShadowDialog.getLatestDialog() != null && (!ShadowDialog.getLatestDialog().isShowing()
            || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    /** The local broadcasts with these actions, as they arrive. */
    List<Intent> receive(String... actions)
    {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static byte[] bytes(InputStream in) throws IOException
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

    /** Closes the screen; the IntentServices' runs have ended with each drain. */
    void close() throws Exception
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        // As Android ends them: their worker threads and players would otherwise outlive the test.
        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }
        stub.stop();
        AudioCacheService.registerMap("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    }
}
