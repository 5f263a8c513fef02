package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.media.MediaRouter;

import com.android.billingclient.api.Purchase;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.DownloadsActivity;
import com.valreVel.cloudPlayer.FileMediaDomain;
import com.valreVel.cloudPlayer.PodcastsActivity;
import com.valreVel.media.ShadowStandInALACEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInAirPlayPairing;
import standin.StandInAirPlayReceiver;
import standin.StandInMdnsResponder;

/**
 * H2 as the app joins it: a player screen lists the AirPlay receiver stand-in (found by the mDNS
 * browser of the provider AudioPlayerService registers); picking it asks for the receiver's PIN,
 * which pairs with it, sets up the session past its digest challenge (each request answered for its own
 * method and URI); the route's volume reaches the receiver, the player's queue plays to it (audio
 * packets arrive) and a pause flushes it. A password-protected receiver asks for its password instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInALACEncoder.class)
public class PlayerAirPlayTest {

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws InterruptedException {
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

    /** The phone on Wi-Fi (this machine's loopback) and the receiver stand-in announced over mDNS with these pairing flags. */
    static StandInMdnsResponder announce(Context context, StandInAirPlayReceiver receiver, String sf, String... moreTxt) throws Exception {
        return announce(context, new StandInAirPlayReceiver[] {receiver}, sf, moreTxt);
    }

    /** As above for several receivers, named "Apple TV", "Apple TV 2", ... */
    static StandInMdnsResponder announce(Context context, StandInAirPlayReceiver[] receivers, String sf, String... moreTxt) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Map<String, byte[]> txt = new HashMap<String, byte[]>();
        txt.put("am", "AppleTV5,3".getBytes("UTF-8"));
        txt.put("vs", "320.20".getBytes("UTF-8"));
        txt.put("sf", sf.getBytes("UTF-8"));
        txt.put("md", "0,1,2".getBytes("UTF-8"));
        for (int i = 0; i < moreTxt.length; i += 2) txt.put(moreTxt[i], moreTxt[i + 1].getBytes("UTF-8"));
        List<StandInMdnsResponder.Device> devices = new ArrayList<StandInMdnsResponder.Device>();
        for (int i = 0; i < receivers.length; i++) {
            devices.add(new StandInMdnsResponder.Device("00112233445" + i + "@Apple TV" + (i > 0 ? " " + (i + 1) : ""), receivers[i].getPort(), txt));
        }
        StandInMdnsResponder responder = new StandInMdnsResponder("_raop._tcp.local", devices);
        System.setProperty("zeroconf.address", responder.address());
        return responder;
    }

    /** Playing to other devices is paid: the test stores a purchase (after the screen's own query); then the receiver is listed. */
    static MediaRouter.RouteInfo listed(Context context) throws Exception {
        return listed(context, "Apple TV");
    }

    static MediaRouter.RouteInfo listed(Context context, final String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        final MediaRouter router = MediaRouter.getInstance(context);
        final MediaRouter.RouteInfo[] found = new MediaRouter.RouteInfo[1];
        waitFor("the receiver is listed", new Check() {
            public boolean ok() {
                for (MediaRouter.RouteInfo route : router.getRoutes()) {
                    if (name.equals(route.getName())) found[0] = route;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The player's queue, 20 s of a tone, plays to the receiver: audio packets arrive, the route's status says playing. */
    static void playTone(Context context, ServiceController<AudioPlayerService> service, final StandInAirPlayReceiver receiver) throws Exception {
        File song = new File(context.getFilesDir(), "song.wav"); // 44.1 kHz stereo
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
    }

    @Test
    public void pickingTheReceiverPairsWithItsPinThenVolumeSongAndPauseReachIt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        try (final StandInAirPlayReceiver receiver = new StandInAirPlayReceiver()) {
            final StandInAirPlayPairing pairing = new StandInAirPlayPairing("4321");
            receiver.setHandler(pairing);
            receiver.requirePassword("4321"); // its RTSP session asks for a digest of the PIN, the password the app keeps
            try (StandInMdnsResponder responder = announce(context, receiver, "0x8")) { // PIN pairing
                ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
                ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
                        new Intent(context, DownloadsActivity.class)).setup();
                final DownloadsActivity screen = controller.get();
                MediaRouter.RouteInfo found = listed(context);
                final MediaRouter router = MediaRouter.getInstance(context);
                found.select();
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
                assertEquals(found.getId(), router.getSelectedRoute().getId());

                router.getSelectedRoute().requestSetVolume(10);
                waitFor("the volume reaches it", new Check() {
                    public boolean ok() {
                        return "-15.000000".equals(receiver.getVolume());
                    }
                });
                assertEquals(10, router.getSelectedRoute().getVolume());

                // the player's queue plays to the receiver, then the player pauses
                playTone(context, service, receiver);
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

    /** Two receivers paired with their codes (no PIN flag: the app keeps their keys) are both kept in the saved preferences file. */
    @Test
    public void twoReceiversPairedWithTheirCodesAreBothSaved() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final StandInAirPlayPairing[] pairings = {new StandInAirPlayPairing("1111"), new StandInAirPlayPairing("2222")};
        try (StandInAirPlayReceiver tv1 = new StandInAirPlayReceiver(); StandInAirPlayReceiver tv2 = new StandInAirPlayReceiver();
                StandInMdnsResponder responder = announce(context, new StandInAirPlayReceiver[] {tv1, tv2}, "0x4")) {
            tv1.setHandler(pairings[0]);
            tv2.setHandler(pairings[1]);
            Robolectric.buildService(AudioPlayerService.class).create();
            final DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class,
                    new Intent(context, DownloadsActivity.class)).setup().get();
            for (int i = 0; i < 2; i++) {
                final int tv = i;
                listed(context, i == 0 ? "Apple TV" : "Apple TV 2").select();
                waitFor("the code is asked", () -> screen.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog") != null);
                ((EditText) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog"))
                        .getDialog().findViewById(com.valreVel.cloudPlayer.R.id.input)).setText(i == 0 ? "1111" : "2222");
                waitFor("paired", () -> pairings[tv].verified
                        && screen.getSupportFragmentManager().findFragmentByTag("AirPlayCodeDialog") == null);
                // its session is set up before the next pick or the end, so no late failure reaches another test
                waitFor("the session is set up", () -> (tv == 0 ? tv1 : tv2).methods().contains("RECORD"));
            }
            MediaRouter.getInstance(context).getDefaultRoute().select();
        }
        android.app.QueuedWork.waitToFinish();
        String saved = new String(Files.readAllBytes(new File(context.getDataDir(), "shared_prefs/.cloudPlayer.xml").toPath()));
        for (StandInAirPlayPairing pairing : pairings) {
            assertTrue(saved, saved.contains(RtspStreamClient.bytesToHex(pairing.serverPublicKey())));
        }
    }

    /**
     * A password-protected receiver that announces its key: picking it shows the password dialog with its field
     * and OK on screen (saved as target/airplay-password.png); a wrong password is asked for again, the right one
     * pairs, the queue plays to it and the password is kept. Once the receiver takes another password, picking it
     * with the kept one is refused by its session: the player goes back to the phone instead of "playing" to it.
     * The Podcasts screen's Add by URL dialog uses the same layout and shows its field too.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPasswordReceiverAsksForItInAFieldWithOkAndTheRightOnePlays() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        try (final StandInAirPlayReceiver receiver = new StandInAirPlayReceiver()) {
            final StandInAirPlayPairing pairing = new StandInAirPlayPairing("secret");
            receiver.setHandler(pairing);
            receiver.requirePassword("secret");
            try (StandInMdnsResponder responder = announce(context, receiver, "0x80", // password pairing
                    "pk", RtspStreamClient.bytesToHex(pairing.serverPublicKey()))) {
                ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
                ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
                        new Intent(context, DownloadsActivity.class)).setup();
                final DownloadsActivity screen = controller.get();
                final MediaRouter.RouteInfo route = listed(context);
                route.select();
                AlertDialog dialog = passwordDialog(screen, null);
                EditText password = shown(dialog, new File("target/airplay-password.png"));
                password.setText("wrong");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                dialog = passwordDialog(screen, dialog);
                ((EditText) dialog.findViewById(com.valreVel.cloudPlayer.R.id.input)).setText("secret");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                waitFor("paired with the password, the session is set up", new Check() {
                    public boolean ok() {
                        return pairing.verified && receiver.methods().contains("RECORD");
                    }
                });
                playTone(context, service, receiver);
                final MediaRouter router = MediaRouter.getInstance(context);
                router.getDefaultRoute().select();

                receiver.requirePassword("changed");
                route.select();
                waitFor("the refused session leaves the receiver", new Check() {
                    public boolean ok() {
                        return router.getSelectedRoute().isDefault();
                    }
                });
                assertTrue(receiver.methods().lastIndexOf("OPTIONS") > receiver.methods().lastIndexOf("RECORD"));
                controller.pause().stop().destroy();
                service.destroy();
            }
        }

        ActivityController<PodcastsActivity> podcasts = Robolectric.buildActivity(PodcastsActivity.class).setup();
        podcasts.get().onOptionsItemSelected(new RoboMenuItem(2131296594)); // Add by URL
        shadowOf(Looper.getMainLooper()).idle();
        shown((AlertDialog) ((DialogFragment) podcasts.get().getSupportFragmentManager().findFragmentByTag("SubscribeUrlDialog"))
                .getDialog(), new File("target/podcast-add-url.png"));
        podcasts.pause().stop().destroy();
    }

    /** The password dialog the screen shows now (not {@code previous}). */
    private static AlertDialog passwordDialog(final DownloadsActivity screen, final AlertDialog previous) throws Exception {
        waitFor("the password is asked", new Check() {
            public boolean ok() {
                DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AirPlayPassDialog");
                return shown != null && shown.getDialog() != null && shown.getDialog() != previous;
            }
        });
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("AirPlayPassDialog")).getDialog();
    }

    /** The dialog as drawn on a 1080x1920 screen: its input field has room and OK is on screen. Returns the field. */
    private static EditText shown(AlertDialog dialog, File png) throws Exception {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditText input = dialog.findViewById(com.valreVel.cloudPlayer.R.id.input);
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Rect field = new Rect(0, 0, input.getWidth(), input.getHeight());
        Rect ok = new Rect(0, 0, button.getWidth(), button.getHeight());
        ((ViewGroup) root).offsetDescendantRectToMyCoords(input, field);
        ((ViewGroup) root).offsetDescendantRectToMyCoords(button, ok);
        assertTrue("the field has room: " + field, input.isShown() && field.height() > 0);
        assertTrue("OK is on screen under it: " + ok, button.isShown() && ok.top >= field.bottom && ok.bottom <= root.getHeight());
        return input;
    }
}
