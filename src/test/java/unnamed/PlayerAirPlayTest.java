package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.media.MediaRouter;

import com.android.billingclient.api.Purchase;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.DownloadsActivity;
import com.valreVel.cloudPlayer.FileMediaDomain;
import com.valreVel.media.ShadowStandInALACEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInAirPlayPairing;
import standin.StandInAirPlayReceiver;
import standin.StandInMdnsResponder;

/**
 * H2 as the app joins it: a player screen lists the AirPlay receiver stand-in (found by the mDNS
 * browser of the provider AudioPlayerService registers); picking it asks for the receiver's PIN,
 * which pairs with it, sets up the session past its digest challenge (each request answered for its own
 * method and URI); the route's volume reaches the receiver, the player's queue plays to it (audio
 * packets arrive) and a pause flushes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInALACEncoder.class)
public class PlayerAirPlayTest {

    private interface Check {
        boolean ok();
    }

    private static void waitFor(String what, Check check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!check.ok() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, check.ok());
    }

    @After
    public void tearDown() {
        System.clearProperty("zeroconf.address");
    }

    @Test
    public void pickingTheReceiverPairsWithItsPinThenVolumeSongAndPauseReachIt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        try (final StandInAirPlayReceiver receiver = new StandInAirPlayReceiver()) {
            final StandInAirPlayPairing pairing = new StandInAirPlayPairing("4321");
            receiver.setHandler(pairing);
            receiver.requirePassword("4321"); // its RTSP session asks for a digest of the PIN, the password the app keeps
            Map<String, byte[]> txt = new HashMap<String, byte[]>();
            txt.put("am", "AppleTV5,3".getBytes("UTF-8"));
            txt.put("vs", "320.20".getBytes("UTF-8"));
            txt.put("sf", "0x8".getBytes("UTF-8")); // PIN pairing
            txt.put("md", "0,1,2".getBytes("UTF-8"));
            try (StandInMdnsResponder responder = new StandInMdnsResponder("_raop._tcp.local", Collections.singletonList(
                    new StandInMdnsResponder.Device("001122334455@Apple TV", receiver.getPort(), txt)))) {
                System.setProperty("zeroconf.address", responder.address());
                ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
                ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
                        new Intent(context, DownloadsActivity.class)).setup();
                final DownloadsActivity screen = controller.get();
                shadowOf(Looper.getMainLooper()).idle();
                // playing to other devices is paid: the test stores a purchase (after the screen's own query)
                PremiumUtils.savePurchases(context, Collections.singletonList(
                        new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));

                final MediaRouter router = MediaRouter.getInstance(context);
                final MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
                waitFor("the receiver is listed", new Check() {
                    public boolean ok() {
                        for (MediaRouter.RouteInfo route : router.getRoutes()) {
                            if ("Apple TV".equals(route.getName())) found[0] = route;
                        }
                        return found[0] != null;
                    }
                });
                found[0].select();
                waitFor("the PIN is asked", new Check() {
                    public boolean ok() {
                        return screen.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog") != null;
                    }
                });
                assertTrue(pairing.pinStarted);
                // the PIN field sends the code once its four digits are typed
                ((EditText) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog"))
                        .getDialog().findViewById(com.valreVel.cloudPlayer.R.id.input)).setText("4321");
                waitFor("paired and verified, the session is set up", new Check() {
                    public boolean ok() {
                        return pairing.verified && receiver.methods().contains("RECORD");
                    }
                });
                assertEquals(found[0].getId(), router.getSelectedRoute().getId());

                router.getSelectedRoute().requestSetVolume(10);
                waitFor("the volume reaches it", new Check() {
                    public boolean ok() {
                        return "-15.000000".equals(receiver.getVolume());
                    }
                });
                assertEquals(10, router.getSelectedRoute().getVolume());

                // the player's queue plays to the receiver, then the player pauses
                File song = new File(context.getFilesDir(), "song.wav"); // 20 s of a tone, 44.1 kHz stereo
                int bytes = 44100 * 2 * 2 * 20;
                ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
                wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                        .put("data".getBytes()).putInt(bytes);
                while (wav.hasRemaining()) wav.putShort((short) (wav.position() * 37));
                try (FileOutputStream out = new FileOutputStream(song)) {
                    out.write(wav.array());
                }
                service.get().setPlayQueue(ArrayPlayQueue.fromCollection(Collections.singletonList(Uri.fromFile(song).toString()),
                        FileMediaDomain.class), false);
                service.withIntent(new Intent("com.valreVel.player.play").setClass(context, AudioPlayerService.class)).startCommand(0, 1);
                final MediaControllerCompat session = new MediaControllerCompat(context, service.get().getSessionToken());
                waitFor("audio packets arrive, the route's status says playing", new Check() {
                    public boolean ok() {
                        synchronized (receiver.audioPackets) {
                            return receiver.audioPackets.size() >= 10
                                    && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
                        }
                    }
                });
                service.withIntent(new Intent("com.valreVel.player.pause").setClass(context, AudioPlayerService.class)).startCommand(0, 2);
                waitFor("the pause flushes it", new Check() {
                    public boolean ok() {
                        return receiver.methods().contains("FLUSH");
                    }
                });
                router.getDefaultRoute().select();
                controller.pause().stop().destroy();
                service.destroy();
            }
        }
    }
}
