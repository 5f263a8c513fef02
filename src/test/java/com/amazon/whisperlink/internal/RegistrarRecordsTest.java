/*
 * JUnit tests, run under Robolectric, of a RegistrarService built on a fresh DiscoveryStore before
 * each test, and of a DiscoveryFilterRegistry on its own. setUp installs a PlatformCoreManager,
 * whose local device is "phone-1" and which has the LAN explorer, as the process-wide
 * PlatformManager, and only then builds the registrar. tearDown clears it, so no test inherits
 * another's platform. Each test adds services, callbacks, devices or filters, checks the lookups,
 * then removes them and checks that the lookups are empty again.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The registrar's records of hosted services and callbacks, of found devices, and the discovery filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegistrarRecordsTest {

    /**
     * Explorer through which the tests report found and lost devices: its id is "mdns", and it is
     * tied to the "inet" transport, the same key under which tv() stores its route.
     */
    private static final Explorer LAN = new Explorer() {
        @Override
        public String getExplorerIdentifier() {
            return "mdns";
        }

        @Override
        public String[] getAssociatedTransportIdentifiers() {
            return new String[] {"inet"};
        }
    };

    private RegistrarService registrar;

    @Before
    public void setUp() {
        Device local = new Device();
        local.setUuid("phone-1");
        // "memory" is the transport that the first test passes to registerService and
        // registerCallback.
        PlatformCoreManager platform = new PlatformCoreManager("com.example", local, "memory");
        platform.addExplorer(LAN);
        // Installed before the registrar is constructed on the next line; tearDown sets it back to
        // null.
        PlatformManager.setPlatformManager(platform);
        registrar = new RegistrarService(new DiscoveryStore());
    }

    @After
    public void tearDown() {
        PlatformManager.setPlatformManager(null);
    }

    /**
     * Builds a new Description on each call, so a test can pass an equal but separate instance, as
     * the deregistration does.
     */
    private static Description service(String sid) {
        Description d = new Description();
        d.setSid(sid);
        d.setAccessLevel(3);
        return d;
    }

    private static Device tv() {
        Device d = new Device();
        d.setUuid("tv-1");
        d.setFriendlyName("TV");
        Route r = new Route();
        r.setIpv4("127.0.0.1");
        r.setUnsecurePort(4000);
        d.putToRoutes("inet", r);
        return d;
    }

    @Test
    public void hostedServicesAndCallbacks() {
        registrar.registerService(service("amzn.thin.pl"), Collections.singletonList("memory"));
        assertEquals(1, registrar.getLocalRegisteredServices().size());
        assertEquals("amzn.thin.pl", registrar.getServiceDescription("amzn.thin.pl").getSid());

        // The callback is expected to belong to the local "phone-1" device. getServiceDescription
        // must return its callback service as the same object (assertSame), not as a copy.
        DeviceCallback cb = registrar.registerCallback("com.example", "memory", 3, (short) 1);
        String cbSid = cb.getCallbackService().getSid();
        assertTrue(WhisperLinkUtil.isCallback(cbSid));
        assertEquals("phone-1", cb.getDevice().getUuid());
        assertSame(cb.getCallbackService(), registrar.getServiceDescription(cbSid));
        // Callbacks are not listed as services.
        assertEquals(1, registrar.getLocalRegisteredServices().size());

        registrar.deregisterCallback(cb);
        assertNull(registrar.getServiceDescription(cbSid));
        // Passes a newly built Description with the same sid, not the instance that was
        // registered.
        registrar.deregisterService(service("amzn.thin.pl"));
        assertTrue(registrar.getLocalRegisteredServices().isEmpty());
    }

    @Test
    public void foundDevicesAndTheirServices() {
        // Reports the TV through the LAN explorer together with one service. The sid filter below
        // then finds the device by that service.
        registrar.servicesFound(LAN, tv(), Collections.singletonList(service("amzn.thin.pl")));

        // The device part of this filter is null, and the TV is still found by sid alone.
        DescriptionFilter bySid = new DescriptionFilter("amzn.thin.pl", null);
        List<Device> known = registrar.getKnownDevices(bySid);
        assertEquals(1, known.size());
        assertEquals("tv-1", known.get(0).getUuid());
        assertNotNull(registrar.getDevice("tv-1"));
        assertEquals(4000, registrar.getDevice("tv-1").getRoutes().get("inet").getUnsecurePort());

        // A new tv() instance, not the one that was reported, still selects the TV's one service.
        List<Description> onTv = registrar.getFilteredServices(new DescriptionFilter("amzn.thin.pl", tv()));
        assertEquals(1, onTv.size());
        assertTrue(registrar.getKnownDevices(new DescriptionFilter("other.sid", null)).isEmpty());

        // Connection info runs from the local device ("phone-1") as source to the named device as
        // destination.
        assertEquals("phone-1", registrar.getConnectionInfo("tv-1").getSource().getUuid());
        assertEquals("tv-1", registrar.getConnectionInfo("tv-1").getDestination().getUuid());

        registrar.deviceLost(LAN, tv());
        assertTrue(registrar.getKnownDevices(bySid).isEmpty());
    }

    @Test
    public void discoveryFilterRegistry() {
        // The registry keeps callbacks per filter: the filter stays listed while one callback
        // remains and is gone once the last is removed.
        DiscoveryFilterRegistry filters = new DiscoveryFilterRegistry();
        FilterMatcher players = new FilterMatcher();
        // The two callbacks differ only in their service sid, yet both are kept, so the registry
        // counts 2.
        DeviceCallback cb1 = new DeviceCallback(tv(), service("cb.a.1"));
        DeviceCallback cb2 = new DeviceCallback(tv(), service("cb.a.2"));
        filters.addFilter(players, cb1);
        filters.addFilter(players, cb2);
        assertTrue(filters.getFilters().contains(players));
        assertEquals(2, filters.getCallbacks(players).size());

        filters.removeFilter(players, cb1);
        assertEquals(1, filters.getCallbacks(players).size());
        filters.removeFilter(players, cb2);
        assertFalse(filters.getFilters().contains(players));
    }
}
