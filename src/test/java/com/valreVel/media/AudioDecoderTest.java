/*
 * Checks two lifecycle rules of AudioDecoder on the short WAV written by TagEditorTest.writeWav. A
 * decoder that plays to COMPLETED must no longer hold its wake lock, and preparing again after
 * stop must clear the earlier codec's codecThread. preparedDecoder builds the decoder and waits
 * for PREPARED. waitFor moves it along by draining its ring buffer as a player would and by idling
 * the main looper.
 */
package com.valreVel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * AudioDecoder on a WAV file made here (demuxer stand-in through the DTMediaExtractor shadow),
 * read from its ring buffer as a player does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioDecoderTest {
    @Test
    public void aTrackPlayedToItsEndReleasesTheWakeLock() throws Exception {
        AudioDecoder decoder = preparedDecoder(true);
        decoder.start();
        waitFor(decoder, AudioDecoder.State.COMPLETED);
        // Idles the main looper so any work posted there at completion has run before the wake
        // lock is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The latest wake lock is the one requested through setWakeMode in preparedDecoder.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        decoder.release();
    }

    @Test
    public void preparingAgainAfterStopReleasesTheEarlierCodec() throws Exception {
        AudioDecoder decoder = preparedDecoder(false);
        // The first codec object is kept so its codecThread can be checked after the new prepare.
        Object first = ReflectionHelpers.getField(decoder, "codec");
        decoder.stop();
        decoder.prepareAsync();
        waitFor(decoder, AudioDecoder.State.PREPARED);

        // A null codecThread on the earlier codec shows it was released when the decoder prepared
        // again.
        assertNull(ReflectionHelpers.getField(first, "codecThread"));
        decoder.release();
    }

    /** A decoder prepared on a one-second WAV, holding a wake lock while it plays when asked. */
    private static AudioDecoder preparedDecoder(boolean wakeLock) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "short.wav");
        TagEditorTest.writeWav(file, 8000, 1);
        // An anonymous subclass with no overrides.
        AudioDecoder decoder = new AudioDecoder() {};
        if (wakeLock) decoder.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        decoder.setDataSource(context, Uri.fromFile(file), null);
        decoder.prepareAsync();
        waitFor(decoder, AudioDecoder.State.PREPARED);
        return decoder;
    }

    private static void waitFor(AudioDecoder decoder, AudioDecoder.State state) throws Exception {
        byte[] sink = new byte[8192];
        // Up to 3000 rounds, each reading up to 8192 bytes, then idling the looper 2 ms and
        // sleeping 2 ms; the ring buffer is null-checked because it may not exist yet.
        for (int i = 0; i < 3000 && decoder.getState() != state; i++) {
            AudioDecoder.RingBuffer ring = decoder.getRingBuffer();
            if (ring != null) {
                ring.read(sink, 0, sink.length);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            Thread.sleep(2);
        }
        // Fails, showing the state reached, if the target state never came.
        assertEquals(state, decoder.getState());
    }
}
