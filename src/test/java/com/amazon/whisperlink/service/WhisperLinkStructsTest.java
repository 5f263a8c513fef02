/*
 * Round-trip tests of thrift-generated structs. Each test writes one or more structs into a single
 * in-memory buffer through TBinaryProtocol, then reads them back into empty instances in the same
 * order and compares. Reads must follow write order because both sides share one sequential
 * stream. Other tests check that deepCopy does not share the nested routes, and that the
 * player-state enum maps its wire values back to its constants.
 */
package com.amazon.whisperlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.service.fling.media.SimplePlayerCondition;
import com.amazon.whisperlink.service.fling.media.SimplePlayerError;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import com.amazon.whisperlink.service.fling.media.SimplePlayerState;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;

/** The WhisperLink thrift structs survive a write and read through the binary protocol. */
public class WhisperLinkStructsTest {

    /**
     * One buffer per test, written first and then drained by the reads from the same protocol
     * object.
     */
    private static TProtocol buffer() {
        return new TBinaryProtocol(new TMemoryBuffer(256));
    }

    /**
     * Fills in nested kinds of data (a routes map, an extended-info struct and its capabilities
     * dictionary), so the round trip covers nested maps and structs, not only plain fields.
     */
    private static Device tv() {
        Device d = new Device();
        d.setUuid("tv-1");
        d.setFriendlyName("Living room");
        d.setDeviceType(7);
        Route inet = new Route();
        inet.setIpv4("127.0.0.1");
        inet.setUnsecurePort(4567);
        d.putToRoutes("inet", inet);
        Dictionary caps = new Dictionary();
        caps.setEntries(new HashMap<String, String>(Collections.singletonMap("FlingSDKVersion", "1.3.1")));
        d.setExInfo(new ExtendedInfo("Amazon", "AFTM", caps));
        return d;
    }

    @Test
    public void deviceAndDescriptionRoundTrip() throws TException {
        TProtocol p = buffer();
        Device d = tv();
        Description s = new Description();
        s.setSid("amzn.thin.pl");
        s.setAccessLevel(3);
        s.setVersion((short) 2);
        // The device goes first, then the description; the reads below take them back in that
        // order.
        d.write(p);
        s.write(p);

        Device d2 = new Device();
        d2.read(p);
        Description s2 = new Description();
        s2.read(p);
        assertEquals(d, d2);
        assertEquals(4567, d2.getRoutes().get("inet").getUnsecurePort());
        assertEquals("1.3.1", d2.getExInfo().getCapabilities().getEntries().get("FlingSDKVersion"));
        assertEquals(s, s2);
        // A compareTo of 0 agrees with equals for the instance read back.
        assertEquals(0, d.compareTo(d2));
        // Unset optional fields stay unset on the far side.
        assertFalse(s2.isSetFlags());
        assertNull(d2.getAccountHint());
    }

    @Test
    public void deepCopyIsIndependent() {
        Device d = tv();
        // Changing the copy's nested route must leave the original at 4567, which shows that the
        // route was copied and not shared.
        Device copy = d.deepCopy();
        copy.getRoutes().get("inet").setUnsecurePort(1);
        assertEquals(4567, d.getRoutes().get("inet").getUnsecurePort());
    }

    @Test
    public void callbackAndServicesRoundTrip() throws TException {
        TProtocol p = buffer();
        Description cbService = new Description();
        cbService.setSid("cb.app.1");
        DeviceCallback cb = new DeviceCallback(tv(), cbService);
        ArrayList<Description> list = new ArrayList<Description>();
        list.add(cbService);
        // tv() is called again, so the services hold a second, equal device rather than the
        // callback's instance.
        DeviceServices services = new DeviceServices(tv(), list);
        cb.write(p);
        services.write(p);

        DeviceCallback cb2 = new DeviceCallback();
        cb2.read(p);
        DeviceServices services2 = new DeviceServices();
        services2.read(p);
        assertEquals(cb, cb2);
        // Equal structs must also give equal hash codes, or they would be lost in hashed
        // collections.
        assertEquals(cb.hashCode(), cb2.hashCode());
        assertEquals(1, services2.getServicesSize());
        assertEquals("cb.app.1", services2.getServices().get(0).getSid());
    }

    @Test
    public void playerStatusAndErrorRoundTrip() throws TException {
        TProtocol p = buffer();
        // Volume is set and mute is not. After the read, isSetVolume is true and isSetMute is
        // false, so an unset optional field stays unset.
        SimplePlayerStatus st = new SimplePlayerStatus(SimplePlayerState.PAUSED, SimplePlayerCondition.WARN_BANDWIDTH);
        st.setVolume(0.25);
        // The exception is written as a struct, just like the status, and is never thrown.
        new SimplePlayerException(SimplePlayerError.ILLEGAL_STATE, "no source").write(p);
        st.write(p);

        SimplePlayerException e = new SimplePlayerException();
        e.read(p);
        SimplePlayerStatus st2 = new SimplePlayerStatus();
        st2.read(p);
        assertSame(SimplePlayerError.ILLEGAL_STATE, e.getError());
        assertEquals("no source", e.getMessage());
        assertSame(SimplePlayerState.PAUSED, st2.getState());
        assertSame(SimplePlayerCondition.WARN_BANDWIDTH, st2.getCondition());
        assertTrue(st2.isSetVolume());
        assertFalse(st2.isSetMute());
        // A delta of 0.0 demands the exact double. 0.25 is exactly representable in binary, so it
        // comes back unrounded.
        assertEquals(0.25, st2.getVolume(), 0.0);
    }

    @Test
    public void enumsFindTheirWireValues() {
        for (SimplePlayerState s : SimplePlayerState.values()) {
            assertSame(s, SimplePlayerState.findByValue(s.getValue()));
        }
        // 99 matches no constant, so findByValue gives null rather than throwing.
        assertNull(SimplePlayerState.findByValue(99));
    }
}
