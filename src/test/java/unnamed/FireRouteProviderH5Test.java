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
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperplay.fling.media.receiver.impl.LoopbackFireTv;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * H5: the stand-in Fire TV on loopback is discovered by the Fire route provider and appears as a
 * route; a song routed to it is set, played, paused, sought and stopped there, and its status
 * comes back to the route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FireRouteProviderH5Test {

    private interface Check {
        boolean ok();
    }

    private LoopbackFireTv tv;
    private FireRouteProvider provider;

    private static void waitFor(String what, Check check) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static Intent control(String action, String itemId) {
        Intent intent = new Intent(action);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        if (itemId != null) {
            intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, itemId);
        }
        return intent;
    }

    private boolean hasTvRoute() {
        MediaRouteProviderDescriptor d = provider.getDescriptor();
        if (d == null) {
            return false;
        }
        for (MediaRouteDescriptor r : d.getRoutes()) {
            if (LoopbackFireTv.UUID.equals(r.getId())) {
                return true;
            }
        }
        return false;
    }

    @After
    public void tearDown() {
        if (provider != null) {
            provider.onDiscoveryRequestChanged(null);
        }
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void songPlaysOnLoopbackFireTv() throws Exception {
        provider = new FireRouteProvider(RuntimeEnvironment.getApplication());
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
        provider.onDiscoveryRequestChanged(new MediaRouteDiscoveryRequest(selector, true));

        waitFor("the WhisperLink platform", new Check() {
            @Override
            public boolean ok() {
                return WhisperLinkPlatform.getRegistrar() != null;
            }
        });
        tv = new LoopbackFireTv();
        tv.start();
        waitFor("the Fire TV route", new Check() {
            @Override
            public boolean ok() {
                return hasTvRoute();
            }
        });

        MediaRouteController rc = (MediaRouteController) provider.onCreateRouteController(LoopbackFireTv.UUID);
        assertNotNull(rc);
        final LoopbackFireTv.Player player = tv.getPlayer();

        final String[] itemId = new String[1];
        Intent play = control(MediaControlIntent.ACTION_PLAY, null);
        play.setDataAndType(Uri.parse("http://127.0.0.1/music/song.mp3"), "audio/mpeg");
        Bundle metadata = new Bundle();
        metadata.putString("android.media.metadata.TITLE", "Song");
        play.putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata);
        assertTrue(rc.onControlRequest(play, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                itemId[0] = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
            }
        }));
        assertNotNull(itemId[0]);
        waitFor("playing on the TV", new Check() {
            @Override
            public boolean ok() {
                return player.getState() == MediaState.Playing;
            }
        });
        assertEquals("http://127.0.0.1/music/song.mp3", player.getSource());

        rc.onControlRequest(control(MediaControlIntent.ACTION_PAUSE, itemId[0]), null);
        waitFor("paused on the TV", new Check() {
            @Override
            public boolean ok() {
                return player.getState() == MediaState.Paused;
            }
        });

        Intent seek = control(MediaControlIntent.ACTION_SEEK, itemId[0]);
        seek.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 30000L);
        assertTrue(rc.onControlRequest(seek, null));
        waitFor("sought on the TV", new Check() {
            @Override
            public boolean ok() {
                return player.getPosition() == 30000L;
            }
        });

        // The TV's status comes back: the route reports the pause it pushed.
        final int[] state = new int[1];
        waitFor("paused status on the route", new Check() {
            @Override
            public boolean ok() {
                rc.onControlRequest(control(MediaControlIntent.ACTION_GET_STATUS, itemId[0]),
                        new MediaRouter.ControlRequestCallback() {
                            @Override
                            public void onResult(Bundle data) {
                                MediaItemStatus s = MediaItemStatus.fromBundle(
                                        data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS));
                                state[0] = s.getPlaybackState();
                            }
                        });
                return state[0] == MediaItemStatus.PLAYBACK_STATE_PAUSED;
            }
        });

        rc.onControlRequest(control(MediaControlIntent.ACTION_STOP, itemId[0]), null);
        waitFor("stopped on the TV", new Check() {
            @Override
            public boolean ok() {
                return player.getState() == MediaState.Finished;
            }
        });
    }
}
