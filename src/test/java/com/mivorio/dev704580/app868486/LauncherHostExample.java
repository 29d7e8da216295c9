package com.mivorio.dev704580.app868486;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program under Robolectric (its host), left out of the default test run:
 *   mvn -B test -Dtest=LauncherHostExample -Dscreen=Audio461322
 * Does the host's part only (ScreenHost): starts the launcher and prints what it lists, opens the
 * screen named by -Dscreen (class name or listed title) by clicking its row, binds the services
 * and runs those the screen starts, then prints the screen's list. The stubs/ server stands in
 * for the remote server.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHostExample
{
    @Test
    public void run() throws Exception
    {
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

        ScreenHost host = new ScreenHost(LauncherActivity.SCREENS[chosen]);
        Activity screen = host.open();
        System.out.println("Opened " + screen.getTitle() + ":");
        for (int i = 0; i < host.list.getChildCount(); i++)
        {
            StringBuilder row = new StringBuilder();
            texts(host.list.getChildAt(i), row);
            System.out.println("  " + (i + 1) + ". " + row.toString().trim());
        }
        host.close();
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
