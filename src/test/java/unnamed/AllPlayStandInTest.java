package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * H4 against the AllPlay stand-in speakers: a route session plays to a zone, pause and volume reach
 * it, the dialog's controller groups both speakers and sets the group volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AllPlayStandInTest {

    private interface Check {
        boolean ok();
    }

    private static void waitFor(Check check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!check.ok() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsToAZoneThenGroupsBothSpeakers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final PlayerManager playerManager = PlayerManager.getInstance(context);
        ZoneController.getInstance().attach(context, playerManager);
        playerManager.setControllerEventListener(ZoneController.getInstance());
        playerManager.start();
        waitFor(new Check() {
            public boolean ok() {
                return AllPlayController.getInstance().getZones().size() == 2;
            }
        });
        final List<Zone> zones = AllPlayController.getInstance().getZones();
        assertEquals(2, zones.size());
        final Zone zone = zones.get(0);

        // play: the route session hands the item to the zone through AllPlayPlayer
        PlaybackSession session = new PlaybackSession("mrp");
        AllPlayPlayer player = new AllPlayPlayer();
        session.addListener(player);
        player.setProperty(zone.getID(), zone);
        Bundle metadata = new Bundle();
        metadata.putString("android.media.metadata.TITLE", "Song");
        metadata.putString("android.media.metadata.ARTIST", "Artist");
        MediaItem4 item = session.enqueue(Uri.parse("http://127.0.0.1:8080/song.mp3"), new HashMap<String, String>(),
                "audio/mpeg", metadata, 0, null);
        assertNotNull(item);
        waitFor(new Check() {
            public boolean ok() {
                return zone.getPlayerState() == PlayerState.PLAYING;
            }
        });
        assertEquals(PlayerState.PLAYING, zone.getPlayerState());
        assertEquals("http://127.0.0.1:8080/song.mp3", zone.getPlaylist().getCurrentItem().getUrl());
        assertEquals("Song", zone.getPlaylist().getCurrentItem().getTitle());

        // pause and volume
        session.pause();
        waitFor(new Check() {
            public boolean ok() {
                return zone.getPlayerState() == PlayerState.PAUSED;
            }
        });
        assertEquals(PlayerState.PAUSED, zone.getPlayerState());
        player.setState(35);
        assertEquals(35, player.getDuration());
        session.stop();
        player.setPlaying(true);

        // group both speakers from the dialog's controller, then set the group volume
        List<Player> players = new ArrayList<Player>(AllPlayController.getInstance().getPlayers());
        assertEquals(2, players.size());
        assertEquals(2, AllPlayController.getInstance().getInterruptiblePlayers().size());
        assertTrue(AllPlayController.getInstance().createZone(players));
        waitFor(new Check() {
            public boolean ok() {
                return AllPlayController.getInstance().getZones().size() == 1;
            }
        });
        final Zone group = AllPlayController.getInstance().getZones().get(0);
        assertEquals(2, group.getPlayers().size());

        AllPlayController.getInstance().selectZone(group, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AllPlayController.getInstance().hasCurrentZone());
        AllPlayController.getInstance().getVolumeControl().setVolume(60);
        for (Player p : group.getPlayers()) {
            assertEquals(60, p.getVolume());
        }
        assertEquals(60, AllPlayController.getInstance().getVolumeControl().getVolume());
    }
}
