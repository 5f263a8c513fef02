/*
 * Streams through AirPlaySession to a StandInAirPlayReceiver on loopback and polls the receiver
 * for each effect. The session runs its work on a single-thread listening executor, which the test
 * shuts down in finally. addClient must finish before metadata, startStreaming and audio writes.
 * Audio is written in chunks until all of it is taken or five seconds pass. The test then waits
 * for at least ten packets, for a SET_PARAMETER carrying the metadata, for the volume string for
 * level 50, and for a FLUSH after finishStreaming. ALACEncoder's natives go through the encoder
 * shadow named in @Config.
 */
package com.valreVel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.AirPlaySession;
import unnamed.RtspStreamClient;
import unnamed.ZeroConfBrowser;
import standin.StandInAirPlayReceiver;

/** H2 through the session: it sets up the receiver stand-in, audio packets arrive, volume and pause reach it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowStandInALACEncoder.class)
public class AirPlaySessionTest {

    /**
     * A condition for waitFor to poll; the anonymous classes below read the receiver's state.
     */
    private interface Check {
        boolean ok();
    }

    /**
     * Polls every 20 ms for up to 5 s and returns a final check, so a condition that turns true
     * right at the deadline still passes; callers assert on the result.
     */
    private static boolean waitFor(Check check) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!check.ok() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return check.ok();
    }

    @Test
    public void streamsToTheReceiverStandIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        try (final StandInAirPlayReceiver receiver = new StandInAirPlayReceiver()) {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HashMap<String, byte[]> txt = new HashMap<String, byte[]>();
            txt.put("md", "0,1,2".getBytes("UTF-8"));
            ZeroConfBrowser.ServiceInfo info = new ZeroConfBrowser.ServiceInfo("_raop._tcp", "001122334455@Kitchen",
                    receiver.getPort(), new InetAddress[] {loopback}, txt);
            RtspStreamClient connection = new RtspStreamClient(info, loopback);
            connection.connect(5000);

            AirPlaySession session = new AirPlaySession(context, executor);
            // Blocks up to 10 s for the session to set the connection up; isOpen then confirms it
            // reached the open state.
            session.addClient("kitchen", connection).get(10, TimeUnit.SECONDS);
            assertTrue(connection.isOpen());

            android.os.Bundle metadata = new android.os.Bundle();
            // Keys are the android.media.metadata.* strings; duration is in milliseconds, so
            // 180000 is three minutes.
            metadata.putString("android.media.metadata.TITLE", "Song");
            metadata.putString("android.media.metadata.ARTIST", "Artist");
            metadata.putString("android.media.metadata.ALBUM_TITLE", "Album");
            metadata.putLong("android.media.metadata.DURATION", 180000L);
            session.setMetadata(metadata);
            session.startStreaming();
            // 352 * 4 * 40 = 56320 bytes, each set to i * 7 cut down to a byte.
            byte[] pcm = new byte[352 * 4 * 40];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (byte) (i * 7);
            }
            int written = 0;
            long deadline = System.currentTimeMillis() + 5000;
            while (written < pcm.length && System.currentTimeMillis() < deadline) {
                // written advances by what writeAudio reports, since it may take less than
                // offered; if every write is taken whole, this is 13 chunks of 4096 and a last one
                // of 3072.
                written += session.writeAudio(ByteBuffer.wrap(pcm, written, Math.min(4096, pcm.length - written)));
                Thread.sleep(5);
            }
            assertTrue("audio packets arrive", waitFor(new Check() {
                public boolean ok() {
                    // Read under the list's lock, because the receiver fills the list while the
                    // session is sending.
                    synchronized (receiver.audioPackets) {
                        return receiver.audioPackets.size() >= 10;
                    }
                }
            }));
            byte[] first;
            synchronized (receiver.audioPackets) {
                first = receiver.audioPackets.get(0);
            }
            // The byte is masked to compare it as an unsigned value with 0x80.
            assertEquals(0x80, first[0] & 0xff);
            assertTrue("metadata reaches it", waitFor(new Check() {
                public boolean ok() {
                    return receiver.methods().contains("SET_PARAMETER");
                }
            }));

            session.setVolume(50);
            assertTrue("volume reaches it", waitFor(new Check() {
                public boolean ok() {
                    // The receiver keeps the volume as a string, and level 50 must show as
                    // -15.000000, the same value RtspStreamClientTest expects.
                    return "-15.000000".equals(receiver.getVolume());
                }
            }));

            session.finishStreaming();
            assertTrue("pause flushes it", waitFor(new Check() {
                public boolean ok() {
                    return receiver.methods().contains("FLUSH");
                }
            }));
            // Inside the try, so the session is released before the receiver closes; the executor
            // is shut down in finally even if an assertion fails.
            session.release();
        } finally {
            executor.shutdownNow();
        }
    }
}
