package com.mivorio.dev704580.app868486;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev704580.app868486.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * The program under Robolectric (its host), left out of the default test run:
 *   mvn -B test -Dtest=LauncherHostExample -Dscreen=Audio461322
 * Does the host's part only: starts the launcher and prints what it lists, opens the screen named
 * by -Dscreen (class name or listed title), binds the services and runs those the screen
 * starts, then prints the screen's list. The stubs/ server stands in for the remote server.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHostExample
{
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = new StubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(Playlist.PREF_SERVER_URL, server.url()).commit();
        bindable(app, AudioService.class, "com.mivorio.dev704580.app868486.audio.action.START");
        bindable(app, AudioCacheService.class, "com.mivorio.dev704580.app868486.AudioCache.action.START");

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String wanted = System.getProperty("screen", "Audio461322");
        int chosen = -1;
        System.out.println("Launcher lists:");
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            String title = (String) list.getAdapter().getItem(i);
            System.out.println("  " + title + "  (" + LauncherActivity.SCREENS[i].getSimpleName() + ")");
            if (title.equals(wanted) || LauncherActivity.SCREENS[i].getSimpleName().equals(wanted))
            {
                chosen = i;
            }
        }
        if (chosen < 0)
        {
            throw new AssertionError("No screen named " + wanted);
        }

        list.performItemClick(null, chosen, chosen);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
            LauncherActivity.SCREENS[chosen].asSubclass(Activity.class), opened).setup().get();
        RecyclerView rows = find(screen.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < 250 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++)
        {
            runStartedServices(app);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, rows.getMeasuredHeight());
        System.out.println("Opened " + screen.getTitle() + ":");
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            StringBuilder row = new StringBuilder();
            texts(rows.getChildAt(i), row);
            System.out.println("  " + (i + 1) + ". " + row.toString().trim());
        }
        server.stop();
    }

    /** What Android does with bindService: creates the service once and hands its binder over. */
    private void bindable(Application app, Class<? extends Service> type, String action)
    {
        Intent intent = new Intent(action, null, app, type);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service.get().onBind(intent));
    }

    /** What Android does with startService: creates each service once and hands it the intents. */
    private void runStartedServices(Application app) throws ClassNotFoundException
    {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
        {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null)
            {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                services.put(name, service);
            }
            service.withIntent(started).startCommand(0, 1);
        }
    }

    private static <T> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
        {
            return type.cast(view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
            && ((TextView) view).getText().length() > 0)
        {
            out.append(((TextView) view).getText()).append("  | ");
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
