package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.DownloadsActivity;
import com.valreVel.media.ShadowStandInALACEncoder;
import java.net.InetAddress;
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

/** Audit of playing to other devices (H) through the player screens, the route chooser and its dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInALACEncoder.class)
public class RoutesAuditTest {

    @After
    public void tearDown() {
        System.clearProperty("zeroconf.address");
    }

    /** Types a password into the AirPlay password dialog shown now (not {@code previous}) and taps OK. */
    private static void typePassword(final FragmentManager fragments, final Fragment previous, String password) throws Exception {
        PlayerAirPlayTest.waitFor("the password is asked", new PlayerAirPlayTest.Check() {
            public boolean ok() {
                Fragment shown = fragments.findFragmentByTag("AirPlayPassDialog");
                return shown != null && shown != previous;
            }
        });
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("AirPlayPassDialog")).getDialog();
        ((EditText) dialog.findViewById(com.valreVel.cloudPlayer.R.id.input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A password receiver that announces its key: a wrong password is asked for again, the right one
     * plays to it and is kept. Once the receiver takes another password, picking it again with the
     * kept one is refused by its session: the player goes back to the phone instead of "playing" to it.
     */
    @Test
    public void aRefusedAirPlayPasswordAsksAgainOrLeavesTheReceiver() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        try (final StandInAirPlayReceiver receiver = new StandInAirPlayReceiver()) {
            final StandInAirPlayPairing pairing = new StandInAirPlayPairing("secret");
            receiver.setHandler(pairing);
            receiver.requirePassword("secret");
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            Map<String, byte[]> txt = new HashMap<String, byte[]>();
            txt.put("am", "AppleTV5,3".getBytes("UTF-8"));
            txt.put("vs", "320.20".getBytes("UTF-8"));
            txt.put("sf", "0x80".getBytes("UTF-8"));
            txt.put("pk", RtspStreamClient.bytesToHex(pairing.serverPublicKey()).getBytes("UTF-8"));
            try (StandInMdnsResponder responder = new StandInMdnsResponder("_raop._tcp.local", Collections.singletonList(
                    new StandInMdnsResponder.Device("001122334455@Apple TV", receiver.getPort(), txt)))) {
                System.setProperty("zeroconf.address", responder.address());
                ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
                ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class,
                        new Intent(context, DownloadsActivity.class)).setup();
                FragmentManager fragments = controller.get().getSupportFragmentManager();
                final MediaRouter router = MediaRouter.getInstance(context);
                MediaRouter.RouteInfo route = PlayerAirPlayTest.listed(context);
                route.select();
                typePassword(fragments, null, "wrong");
                typePassword(fragments, fragments.findFragmentByTag("AirPlayPassDialog"), "secret");
                PlayerAirPlayTest.waitFor("the right password plays to it", new PlayerAirPlayTest.Check() {
                    public boolean ok() {
                        return receiver.methods().contains("RECORD");
                    }
                });
                router.getDefaultRoute().select();

                receiver.requirePassword("changed");
                route.select();
                PlayerAirPlayTest.waitFor("the refused session leaves the receiver", new PlayerAirPlayTest.Check() {
                    public boolean ok() {
                        return router.getSelectedRoute().isDefault();
                    }
                });
                assertTrue(receiver.methods().lastIndexOf("OPTIONS") > receiver.methods().lastIndexOf("RECORD"));
                controller.pause().stop().destroy();
                service.destroy();
            }
        }
    }
}
