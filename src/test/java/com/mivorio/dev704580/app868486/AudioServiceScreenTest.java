package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev704580.app868486.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Audio461322's playback controls with AudioService bound as Android binds it; every track lasts
 * 61 seconds to the host's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceScreenTest
{
    private Application app;
    private StubServer stub;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    
    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        bindable(AudioCacheService.class, "com.mivorio.dev704580.app868486.AudioCache.action.START");
        stub = new StubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(Playlist.PREF_SERVER_URL, stub.url()).commit();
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
    public void tearDown()
    {
        stub.stop();
    }
    
    /** Hands the screen the service's binder for the intent it binds with in onStart. */
    private void bindable(Class<? extends Service> type, String action)
    {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        Intent bind = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
            service.get().onBind(bind));
    }
    
    /** What Android does with startService: creates each service once and hands it the intents. */
    private void runServices() throws Exception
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
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    private RecyclerView openWithList(Audio461322 screen) throws Exception
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++)
        {
            runServices();
            Thread.sleep(20);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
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
        runServices();
    }
    
    @Test
    public void controlsPlayPauseAndMoveThroughTheList() throws Exception
    {
        bindable(AudioService.class, "com.mivorio.dev704580.app868486.audio.action.START");
        Audio461322 screen = Robolectric.buildActivity(Audio461322.class, new Intent(app, Audio461322.class)).setup().get();
        RecyclerView list = openWithList(screen);
        
        // A row plays its track
        list.getChildAt(1).performClick();
        runServices();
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
        Audio461322 screen = Robolectric.buildActivity(Audio461322.class, new Intent(app, Audio461322.class)).setup().get();
        RecyclerView list = openWithList(screen);
        
        list.getChildAt(1).performClick();
        click(screen, R.id.play);
        click(screen, R.id.next);
        
        assertTrue(services.get(AudioService.class.getName()) == null);
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }
}
