package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio461322 as the launcher opens it, with its playlist manager run on the intents the screen
 * sends and the stub server behind the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio461322ScreenTest
{
    private Audio461322Host host;
    private Application app;
    
    @Before
    public void setUp() throws Exception
    {
        host = new Audio461322Host(false);
        host.bindAudioService();
        app = host.app;
    }
    
    @After
    public void tearDown() throws Exception
    {
        host.close();
    }
    
    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
    
    private static Menu optionsMenu(Audio461322 screen)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }
    
    private static List<String> titles(Menu menu)
    {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++)
        {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }
    
    @Test
    public void listShowsTheTracksFromItsArrays() throws Exception
    {
        Audio461322 screen = host.open();
        RecyclerView list = host.list;
        
        String[] titles = app.getResources().getStringArray(R.array.Audio461322_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio461322_track_descriptions);
        // The last array entry is a remote playlist, replaced by its entries.
        for (int i = 0; i < titles.length - 1; i++)
        {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.description));
        }
        assertEquals(screen.getString(R.string.Audio461322_activity_title),
            ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Up leads to the launcher, the parent named in activity_000_classes.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(screen.getString(R.string.no_track), text(screen.findViewById(R.id.music_controls), R.id.track_title));
    }
    
    @Test
    public void menusOfferTheirItems() throws Exception
    {
        Audio461322 screen = host.open();
        RecyclerView list = host.list;
        
        Menu menu = optionsMenu(screen);
        for (int id : new int[] { R.id.refresh, R.id.share, R.id.goto_current_track })
        {
            assertNotNull(menu.findItem(id));
        }
        assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        
        // A long press on a row asks the screen for the context menu.
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
        list.getChildAt(1).createContextMenu(contextMenu);
        assertEquals(app.getResources().getStringArray(R.array.Audio461322_track_titles)[1], contextMenu.getHeaderTitle().toString());
        // The screen keeps its ringtone, notification and alarm entries turned off.
        assertEquals(Arrays.asList(screen.getString(R.string.audio_context_menu_track_info),
            screen.getString(R.string.audio_context_menu_share)), titles(contextMenu));
        MenuItem share = contextMenu.getItem(1);
        assertTrue(screen.onContextItemSelected(share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(screen.getString(R.string.listening_to, "Tone B")));
    }
    
    @Test
    public void stateSurvivesRecreation() throws Exception
    {
        Audio461322 screen = host.open();
        RecyclerView list = host.list;
        
        // Modes from the menu
        optionsMenu(screen).performIdentifierAction(R.id.shuffle_mode_on, 0);
        optionsMenu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
        
        // List scrolled so that row 2 is the first fully shown
        int height = list.getChildAt(0).getHeight() * 2;
        host.layout(height);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        host.layout(height);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        
        // Track info of an asset track, as chosen from its context menu
        ContextMenuBuilder contextMenu = new ContextMenuBuilder(screen);
        list.getChildAt(0).createContextMenu(contextMenu);
        screen.onContextItemSelected(contextMenu.getItem(titles(contextMenu).indexOf(screen.getString(R.string.audio_context_menu_track_info))));
        host.await(() -> screen.showingTrackInfo);
        assertTrue(screen.showingTrackInfo);
        String shownTitle = screen.trackInfoTitle;
        
        host.controller.recreate();
        Audio461322 recreated = host.controller.get();
        RecyclerView newList = host.show(recreated, height);
        
        assertEquals(2, ((LinearLayoutManager) newList.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(shownTitle, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        Menu menu = optionsMenu(recreated);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }
}
