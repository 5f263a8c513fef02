/*
 * Checks that creating AudioPlayerService and adding a MediaRouter callback with active scanning
 * yields routes of three kinds, grouped by route description. An mDNS responder answers for two
 * "_raop._tcp.local" instances, and the zeroconf.address property points the app at it. The test
 * polls the router until the expected routes appear, then asserts each kind's route names in
 * sorted order and the provider class behind them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.lanbevex.platinum.StandInRenderers;
import com.valreVel.cloudPlayer.AudioPlayerService;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInMdnsResponder;

/**
 * H1 as the app joins it: with AudioPlayerService created, the route providers it registers
 * (AirPlay, DLNA through Platinum, AllPlay) publish the stand-in devices as MediaRouter routes once
 * a screen asks for routes with the player's selector. AirPlay devices answer the mDNS browser from
 * the stand-in responder on loopback (the device's Wi-Fi address is loopback here).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRouteDiscoveryTest {

    /**
     * Runs even when the test fails, so later tests in the same JVM do not pick up the responder's
     * address.
     */
    @After
    public void tearDown() {
        System.clearProperty("zeroconf.address");
    }

    /** Route name by description ("AirPlay", "DLNA", "AllPlay") of the routes the router lists. */
    private static Map<String, TreeMap<String, String>> routesByKind(MediaRouter router) {
        // Maps each description to a TreeMap of route name to provider class name. TreeMap sorts
        // by name, which makes the keySet order asserted below deterministic, e.g. Kitchen before
        // Living Room; routes sharing a description and name overwrite each other, so a duplicate
        // counts once.
        Map<String, TreeMap<String, String>> kinds = new HashMap<String, TreeMap<String, String>>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            // String.valueOf turns a null description into the text "null" instead of throwing.
            String kind = String.valueOf(route.getDescription());
            if (!kinds.containsKey(kind)) {
                kinds.put(kind, new TreeMap<String, String>());
            }
            kinds.get(kind).put(route.getName(), route.getProvider().getComponentName().getClassName());
        }
        return kinds;
    }

    @Test
    public void playerPublishesStandInDevicesAsRoutes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the renderer registry's static state so routes from earlier tests do not add to
        // the DLNA count.
        StandInRenderers.reset();
        // the user turned AllPlay on in the settings
        AppPrefs.putBoolean(context, "AllPlaySupport", true);
        // on Wi-Fi, whose address is this machine's loopback
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // Each device's TXT record carries a model string under key "am".
        Map<String, byte[]> tv = new HashMap<String, byte[]>();
        tv.put("am", "AppleTV5,3".getBytes("UTF-8"));
        Map<String, byte[]> speaker = new HashMap<String, byte[]>();
        speaker.put("am", "AirPort10,115".getBytes("UTF-8"));
        // Instance names are an identifier, '@', then a name; the routes asserted below are named
        // by the part after '@'.
        try (StandInMdnsResponder responder = new StandInMdnsResponder("_raop._tcp.local", Arrays.asList(
                new StandInMdnsResponder.Device("001122334455@Living Room", 7001, tv),
                new StandInMdnsResponder.Device("66778899AABB@Kitchen", 7002, speaker)))) {
            // Set before the service is created so its mDNS browsing goes to the responder's
            // address.
            System.setProperty("zeroconf.address", responder.address());

            ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();

            // a player screen shows the route button: the player's selector, active scan
            MediaRouter router = MediaRouter.getInstance(context);
            MediaRouteSelector selector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast("CAST_APP_ID"))
                    .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                    .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
                    .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                    .build();
            // Empty on purpose: the callback exists only to make the router scan, not to observe
            // changes.
            MediaRouter.Callback callback = new MediaRouter.Callback() {
            };
            // With CALLBACK_FLAG_PERFORM_ACTIVE_SCAN the router asks its providers for active
            // discovery, which starts the searches that publish routes.
            router.addCallback(selector, callback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

            Map<String, TreeMap<String, String>> kinds = routesByKind(router);
            // Polls for up to 10 seconds, running main-looper work in 250 ms virtual steps, and
            // stops early once there are two AirPlay routes, two DLNA routes and any AllPlay
            // route. On timeout it falls through and the assertions print the last map.
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                kinds = routesByKind(router);
                if (kinds.containsKey("AirPlay") && kinds.get("AirPlay").size() == 2
                        && kinds.containsKey("DLNA") && kinds.get("DLNA").size() == 2
                        && kinds.containsKey("AllPlay")) {
                    break;
                }
                Thread.sleep(20);
            }

            assertTrue("AirPlay routes: " + kinds, kinds.containsKey("AirPlay"));
            assertEquals(Arrays.asList("Kitchen", "Living Room"), Arrays.asList(kinds.get("AirPlay").keySet().toArray()));
            assertEquals(AirPlayRouteProvider.class.getName(), kinds.get("AirPlay").get("Kitchen"));
            // The responder logged a PTR query for the service type, showing the routes came from
            // browsing for it.
            assertTrue(responder.questions.contains("PTR _raop._tcp.local"));

            assertTrue("DLNA routes: " + kinds, kinds.containsKey("DLNA"));
            assertEquals(Arrays.asList("Stand-in Receiver", "Stand-in TV"), Arrays.asList(kinds.get("DLNA").keySet().toArray()));
            assertEquals(PlatinumRouteProvider.class.getName(), kinds.get("DLNA").get("Stand-in TV"));

            assertTrue("AllPlay routes: " + kinds, kinds.containsKey("AllPlay"));
            // The number of AllPlay routes is not fixed; each must carry the expected name prefix
            // and come from AllPlayManager.
            for (Map.Entry<String, String> zone : kinds.get("AllPlay").entrySet()) {
                assertTrue(zone.getKey(), zone.getKey().startsWith("Stand-in Speaker"));
                assertEquals(AllPlayManager.class.getName(), zone.getValue());
            }

            // Removing the callback withdraws its active-scan request before the service is
            // destroyed.
            router.removeCallback(callback);
            service.destroy();
        }
    }
}
