/*
 * Drives PlatinumRouteProvider against the StandInRenderers registry, which is reset before each
 * test. A discovery request on the remote-playback category fills the provider's descriptor with
 * routes, which the test checks. A route controller for one renderer is then selected and sent
 * play, pause, seek, volume and stop, with the renderer's recorded state checked after each step.
 * settle advances the main looper and real time together so the provider's background work can
 * finish.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.lanbevex.platinum.StandInRenderers;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** H3: the DLNA provider finds the stand-in renderers and drives one: open, play, pause, seek, volume, stop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlatinumRouteProviderTest {
    /**
     * Id of the route the test selects and drives.
     */
    private static final String UUID = "uuid:standin-renderer-1";

    /**
     * Holds the bundle from the last onResult so the anonymous callback can pass it back. The play
     * result supplies the item id that seek needs.
     */
    private final Bundle[] lastResult = new Bundle[1];
    private final MediaRouter.ControlRequestCallback callback = new MediaRouter.ControlRequestCallback() {
        @Override
        public void onResult(Bundle data) {
            lastResult[0] = data;
        }
    };

    @Before
    public void setUp() {
        StandInRenderers.reset();
    }

    /**
     * Each pass runs the main looper 250 ms ahead, then sleeps 20 ms of real time, until the
     * wall-clock deadline passes. At least one pass runs even for a tiny wait.
     */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static Intent request(String action) {
        Intent intent = new Intent(action);
        // Matches the category in the discovery selector, so requests are built for the
        // remote-playback kind of route.
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        return intent;
    }

    @Test
    public void discoversAndDrivesAStandInRenderer() throws Exception {
        PlatinumRouteProvider provider = new PlatinumRouteProvider(RuntimeEnvironment.getApplication());
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        provider.onDiscoveryRequestChanged(new MediaRouteDiscoveryRequest(selector, true));
        settle(500);

        List<MediaRouteDescriptor> routes = provider.getDescriptor().getRoutes();
        assertEquals(2, routes.size());
        // Route order is not fixed, so the route is picked by id.
        MediaRouteDescriptor tv = routes.get(0).getId().equals(UUID) ? routes.get(0) : routes.get(1);
        assertEquals("Stand-in TV", tv.getName());
        assertEquals("DLNA", tv.getDescription());
        assertEquals(50, tv.getVolumeMax());
        assertEquals(25, tv.getVolume());

        MediaRouteProvider.RouteController route = provider.onCreateRouteController(UUID);
        assertNotNull(route);
        // Selects the route before any control request is sent to it.
        route.onSelect();

        java.io.File wav = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "song.wav"); // 60 s, 8 kHz mono
        // Writes a 60 s file, long enough for the seek to 30 s further on.
        com.valreVel.cloudPlayer.MediaLibraryScanTest.writeWav(wav, 8000, 60);
        standin.PodcastFeedStandIn files = new standin.PodcastFeedStandIn(); // a web server the renderer fetches from
        // putFile returns the URL the renderer is told to fetch.
        String song = files.putFile("/song.wav", "audio/wav", java.nio.file.Files.readAllBytes(wav.toPath()));
        Intent play = request(MediaControlIntent.ACTION_PLAY);
        play.setDataAndType(Uri.parse(song), "audio/wav");
        assertTrue(route.onControlRequest(play, callback));
        String itemId = lastResult[0].getString(MediaControlIntent.EXTRA_ITEM_ID);
        // Waits longer here so the renderer can fetch the file and start playing.
        settle(1600);
        files.stop();
        StandInRenderers.Renderer renderer = StandInRenderers.get(UUID);
        assertEquals(song, renderer.getUri());
        assertEquals("PLAYING", renderer.getState());

        assertTrue(route.onControlRequest(request(MediaControlIntent.ACTION_PAUSE), callback));
        settle(100);
        assertEquals("PAUSED_PLAYBACK", renderer.getState());

        Intent seek = request(MediaControlIntent.ACTION_SEEK);
        seek.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        // The position is given in milliseconds, here 30000 ms.
        seek.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 30000L);
        assertTrue(route.onControlRequest(seek, callback));
        settle(100);
        // 30000 ms reaches the renderer as 0 hours, 0 minutes and 30 seconds in H:MM:SS form.
        assertTrue(renderer.received.contains("seek 0:00:30"));

        route.onSetVolume(20);
        settle(100);
        // Route volume 20 arrives as 40 on the renderer, twice the route value.
        assertEquals(40, renderer.getVolume());

        assertTrue(route.onControlRequest(request(MediaControlIntent.ACTION_STOP), callback));
        settle(100);
        assertEquals("STOPPED", renderer.getState());
    }
}
