package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
    @Test
    public void listsTheScreenByTitleAndOpensIt()
    {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(launcher.getString(R.string.Audio461322_activity_title), list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio461322.class.getName(), opened.getComponent().getClassName());
    }
}
