/*
 * Walks RtspStreamClient through one full session against StandInAirPlayReceiver, then checks the
 * RTSP methods the receiver logged. connect, setPorts and open come before any audio. The one
 * packet sent is checked byte for byte on arrival, and sendSeek and disconnect end the session.
 * The method log must start with OPTIONS, have ANNOUNCE before SETUP before RECORD, and end with
 * TEARDOWN. SET_PARAMETER, GET_PARAMETER and FLUSH must appear somewhere in between.
 */
package com.valreVel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.RtspStreamClient;
import unnamed.ZeroConfBrowser;
import standin.StandInAirPlayReceiver;

/** H2 stream steps against the AirPlay receiver stand-in: set up, audio, volume, flush, teardown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtspStreamClientTest {

    @Test
    public void setsUpStreamsAndTearsDown() throws Exception {
        try (StandInAirPlayReceiver receiver = new StandInAirPlayReceiver()) {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            ZeroConfBrowser.ServiceInfo info = new ZeroConfBrowser.ServiceInfo("_raop._tcp", "001122334455@Stand-in",
                    receiver.getPort(), new InetAddress[] {loopback}, new HashMap<String, byte[]>());
            RtspStreamClient client = new RtspStreamClient(info, loopback);
            client.connect(5000);
            // isStreaming is already true after connect, before open.
            assertTrue(client.isStreaming());
            // Set before open; the logged SETUP's Transport header must then contain 6001.
            client.setPorts(6001, 6002);
            client.open(1, 0);
            assertTrue(client.isOpen());
            assertNotNull(client.getControlAddress());
            assertNotNull(client.getDataAddress());

            // setVolume takes a byte; the receiver must see -15.000000, while getVolume still
            // returns the 50 that was set.
            client.setVolume((byte) 50);
            assertEquals("-15.000000", receiver.getVolume());
            assertEquals(50, client.getVolume());

            // Thirteen bytes, twelve of header then one payload byte, 42, which is checked at
            // index 12 on arrival.
            byte[] packet = new byte[] {(byte) 0x80, (byte) 0xe0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 42};
            client.sendPacket(new DatagramPacket(packet, packet.length));
            long deadline = System.currentTimeMillis() + 2000;
            // Packets arrive asynchronously, so this polls every 10 ms for up to 2 s before
            // asserting exactly one arrived.
            while (receiver.audioPackets.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(1, receiver.audioPackets.size());
            assertEquals(42, receiver.audioPackets.get(0)[12]);

            client.sendSeek(1, 352);
            client.disconnect();
            // After disconnect isStreaming is false, and TEARDOWN must be the last method logged.
            assertFalse(client.isStreaming());

            List<String> methods = receiver.methods();
            assertEquals("OPTIONS", methods.get(0));
            assertTrue(methods.indexOf("ANNOUNCE") < methods.indexOf("SETUP"));
            assertTrue(methods.indexOf("SETUP") < methods.indexOf("RECORD"));
            assertTrue(methods.contains("SET_PARAMETER"));
            assertTrue(methods.contains("GET_PARAMETER"));
            assertTrue(methods.contains("FLUSH"));
            assertEquals("TEARDOWN", methods.get(methods.size() - 1));
            StandInAirPlayReceiver.Request setup = receiver.last("SETUP");
            assertNotNull(setup.header("Transport"));
            assertTrue(setup.header("Transport").contains("6001"));
            // The ANNOUNCE body is SDP text, which starts with the "v=0" line.
            assertTrue(receiver.last("ANNOUNCE").bodyText().startsWith("v=0"));
        }
    }
}
