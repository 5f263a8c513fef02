/*
 * Checks RtspStreamClient's two authentication paths against StandInAirPlayReceiver on loopback.
 * In the PIN test, authenticate pairs and returns the receiver's key, which must equal the pairing
 * handler's public key, and handshake then verifies using that key. A wrong PIN on a fresh
 * connection must throw AuthRequiredException. In the password test, OPTIONS fails with an
 * IOException until setPassword is called, after which the request carries a Digest Authorization
 * header.
 */
package com.valreVel.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.RtspStreamClient;
import unnamed.ZeroConfBrowser;
import standin.StandInAirPlayPairing;
import standin.StandInAirPlayReceiver;

/** H2 pairing against the receiver stand-in: with a PIN (setup + verify), with a password (digest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AirPlayPairingTest {

    /**
     * Builds a _raop._tcp service record for the receiver's loopback port with empty TXT data and
     * connects with a 5000 ms timeout; each call opens a new connection.
     */
    private static RtspStreamClient connect(StandInAirPlayReceiver receiver) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ZeroConfBrowser.ServiceInfo info = new ZeroConfBrowser.ServiceInfo("_raop._tcp", "001122334455@Apple TV",
                receiver.getPort(), new InetAddress[] {loopback}, new HashMap<String, byte[]>());
        RtspStreamClient client = new RtspStreamClient(info, loopback);
        client.connect(5000);
        return client;
    }

    @Test
    public void pairsWithThePinAndVerifiesTheSession() throws Exception {
        try (StandInAirPlayReceiver receiver = new StandInAirPlayReceiver()) {
            StandInAirPlayPairing pairing = new StandInAirPlayPairing("4321");
            receiver.setHandler(pairing);
            RTSPClient.AuthToken token = RTSPClient.AuthToken.generate();
            // Checks that parsing a token's string form gives back the same string form.
            assertEquals(token.toString(), RTSPClient.AuthToken.parse(token.toString()).toString());

            RtspStreamClient client = connect(receiver);
            client.sendKeepAlive();
            byte[] receiverKey = client.authenticate(token, "4321");
            assertTrue(pairing.paired);
            assertArrayEquals(pairing.serverPublicKey(), receiverKey);
            // handshake takes the key that authenticate returned, so it must come after it.
            client.handshake(token, receiverKey);
            assertTrue(pairing.verified);
            client.disconnect();

            // a wrong PIN fails the SRP proof
            RtspStreamClient other = connect(receiver);
            try {
                other.authenticate(RTSPClient.AuthToken.generate(), "0000");
                fail("wrong PIN accepted");
            } catch (RTSPClient.AuthRequiredException expected) {
                // the receiver refused the proof
            }
            other.disconnect();
        }
    }

    @Test
    public void answersTheDigestChallengeWithThePassword() throws Exception {
        try (StandInAirPlayReceiver receiver = new StandInAirPlayReceiver()) {
            receiver.requirePassword("secret");
            RtspStreamClient client = connect(receiver);
            try {
                // The receiver was told to require a password before this connection was made, so
                // the first OPTIONS fails.
                client.queryOptions();
                fail("no password, yet accepted");
            } catch (java.io.IOException expected) {
                // 401 without a password
            }
            client.setPassword("secret");
            assertEquals(200, client.queryOptions().statusCode);
            // receiver.last returns the most recent OPTIONS, which is the one sent after
            // setPassword.
            assertTrue(receiver.last("OPTIONS").header("Authorization").startsWith("Digest "));
            client.disconnect();
        }
    }
}
