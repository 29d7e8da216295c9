package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Audio461322's playback controls with AudioService bound as Android binds it; every track lasts
 * 61 seconds to the host's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceScreenTest
{
    private Audio461322Host host;
    private Application app;
    
    @Before
    public void setUp() throws Exception
    {
        host = new Audio461322Host(true);
        app = host.app;
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public MediaInfo get(DataSource source)
            {
                return new MediaInfo(61000, 0);
            }
        });
    }
    
    @After
    public void tearDown() throws Exception
    {
        host.close();
    }
    
    private static String text(Audio461322 screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
    
    private static boolean shown(Audio461322 screen, int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
    
    private void click(Audio461322 screen, int id) throws Exception
    {
        screen.findViewById(id).performClick();
        host.drain();
    }
    
    @Test
    public void controlsPlayPauseAndMoveThroughTheList() throws Exception
    {
        host.bindAudioService();
        Audio461322 screen = host.open();
        RecyclerView list = host.list;
        
        // A row plays its track
        list.getChildAt(1).performClick();
        host.drain();
        assertEquals("Tone B", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        assertEquals("1:01", text(screen, R.id.time_total));
        assertNull(shadowOf(app).getNextStartedActivity());
        
        // The seek bar follows the track
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(screen, R.id.time_current));
        
        // Pause, then play resumes
        click(screen, R.id.pause);
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        click(screen, R.id.play);
        assertTrue(shown(screen, R.id.pause));
        assertEquals("0:02", text(screen, R.id.time_current));
        
        // Next and previous
        click(screen, R.id.next);
        assertEquals("Remote tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("Tone A", text(screen, R.id.track_title));
        
        // Stop
        click(screen, R.id.stop);
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        assertEquals("0:00", text(screen, R.id.time_current));
    }
    
    @Test
    public void withoutTheServiceNothingPlays() throws Exception
    {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        Audio461322 screen = host.open();
        RecyclerView list = host.list;
        
        list.getChildAt(1).performClick();
        click(screen, R.id.play);
        click(screen, R.id.next);
        
        assertTrue(host.services.get(AudioService.class.getName()) == null);
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }
}
