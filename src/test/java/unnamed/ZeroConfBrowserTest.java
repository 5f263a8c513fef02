/*
 * Checks that ZeroConfBrowser resolves both _raop._tcp devices that a StandInMdnsResponder
 * advertises, while the browser is bound to loopback and the zeroconf.address system property
 * names that responder. Each result must carry its name, port, TXT attribute and IPv4 address, and
 * the responder must have heard a PTR question for the type and an ANY question for one instance.
 * The test collects resolution callbacks by polling: it idles Robolectric's main looper until two
 * results arrive or five seconds pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import standin.StandInMdnsResponder;

/** H1 discovery: the mDNS browser finds the AirPlay stand-ins through the responder on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZeroConfBrowserTest {

    @After
    public void tearDown() {
        // The property outlives the test in the JVM; clearing it keeps the closed responder's
        // address from reaching a later test.
        System.clearProperty("zeroconf.address");
    }

    @Test
    public void resolvesEveryStandInDeviceOnce() throws Exception {
        Map<String, byte[]> tv = new HashMap<String, byte[]>();
        // TXT values go in as UTF-8 bytes, and the assertion on "am" below expects getAttribute to
        // return the decoded string.
        tv.put("am", "AppleTV5,3".getBytes("UTF-8"));
        tv.put("vs", "320.20".getBytes("UTF-8"));
        Map<String, byte[]> speaker = new HashMap<String, byte[]>();
        speaker.put("am", "AirPort10,115".getBytes("UTF-8"));
        // Instance names carry an identifier before '@', but the assertions look results up by the
        // part after it, so ServiceInfo.name must drop that prefix.
        List<StandInMdnsResponder.Device> devices = Arrays.asList(
                new StandInMdnsResponder.Device("001122334455@Living Room", 7001, tv),
                new StandInMdnsResponder.Device("66778899AABB@Kitchen", 7002, speaker));

        try (StandInMdnsResponder responder = new StandInMdnsResponder("_raop._tcp.local", devices)) {
            System.setProperty("zeroconf.address", responder.address());
            ZeroConfBrowser browser = new ZeroConfBrowser();
            final List<ZeroConfBrowser.ServiceInfo> found = new ArrayList<ZeroConfBrowser.ServiceInfo>();
            browser.addListener(new String[] {"_raop._tcp.local."}, new ZeroConfBrowser.ServiceListener() {
                @Override
                public void onServiceResolved(ZeroConfBrowser.ServiceInfo serviceInfo) {
                    found.add(serviceInfo);
                }
            });
            assertTrue(browser.bind(InetAddress.getLoopbackAddress()));

            // The five-second bound makes a browser that never resolves fail on the count check
            // below instead of hanging.
            long deadline = System.currentTimeMillis() + 5000;
            while (found.size() < 2 && System.currentTimeMillis() < deadline) {
                // Robolectric runs main-looper tasks only when the looper is idled, so any
                // listener callback posted there reaches found only through this call; the sleep
                // gives the network threads time between idles.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // Listeners are dropped and the browser unbound before any assertion, so a failed
            // assertion cannot leave them attached while the responder closes at the end of the
            // try.
            browser.removeAllListeners();
            browser.bind(null);

            assertEquals(2, found.size());
            Map<String, ZeroConfBrowser.ServiceInfo> byName = new HashMap<String, ZeroConfBrowser.ServiceInfo>();
            for (ZeroConfBrowser.ServiceInfo info : found) {
                byName.put(info.name, info);
            }
            ZeroConfBrowser.ServiceInfo living = byName.get("Living Room");
            assertEquals(7001, living.port);
            assertEquals("AppleTV5,3", living.getAttribute("am"));
            assertEquals("127.0.0.1", living.addresses[0].getHostAddress());
            // The type here lacks the ".local." suffix used when the listener was added, and
            // matching is still expected to succeed.
            assertTrue(living.matchesType("_raop._tcp"));
            assertEquals(7002, byName.get("Kitchen").port);
            // The responder records each question as its record type and the name without a
            // trailing dot.
            assertTrue(responder.questions.contains("PTR _raop._tcp.local"));
            assertTrue(responder.questions.contains("ANY 001122334455@Living Room._raop._tcp.local"));
        }
    }
}
