/*
 * Plays a four-second mono WAV, written here, through ManyMediaSource in a SimpleExoPlayer under
 * Robolectric, and checks the reported duration, that the position advances, a seek and the ended
 * state. setUp builds a fresh player for each test and tearDown releases it. The test writes the
 * file, gives the source to the player and then polls conditions with waitFor, which moves the
 * main looper's clock on between checks.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * D11's path for a local file: the service's ManyMediaSource (demuxer natives, here the stand-in
 * through the DTMediaExtractor shadow) feeding ExoPlayer with a WAV file made here; the position
 * advances, a seek lands, and the end is reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ManyMediaSourcePlaybackTest {
    private Context context;
    private SimpleExoPlayer player;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).build();
    }

    @After
    public void tearDown() {
        player.release();
    }

    @Test
    public void aWavFilePlaysSeeksAndEnds() throws Exception {
        File file = new File(context.getFilesDir(), "tone.wav");
        // 8000 frames a second for 4 seconds gives 32000 frames, so the player should report about
        // 4000 ms, which is checked below with 50 ms of slack.
        writeWav(file, 8000, 4);
        player.setMediaSource(new ManyMediaSource(context, Uri.fromFile(file), null));
        player.prepare();
        player.play();
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(4000, player.getDuration(), 50);
        waitFor(() -> player.getCurrentPosition() >= 1000);

        // The wait after the seek requires a position of at least 2500, which can only be met once
        // the seek has landed.
        player.seekTo(2500);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() >= 2500);
        waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        // 3900 allows the position to be up to 100 ms short of the 4000 ms length when the ended
        // state is seen.
        assertTrue(player.getCurrentPosition() >= 3900);
    }

    /**
     * Polls up to 3000 times. Each miss moves the main looper's clock on by 20 ms and sleeps 2 ms
     * of real time so threads other than the main one get to run. The wait is therefore bounded at
     * about 60 s of looper time.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        throw new AssertionError("condition not reached");
    }

    private static void writeWav(File file, int rate, int seconds) throws Exception {
        int frames = rate * seconds;
        // The buffer holds 44 header bytes plus 2 bytes per 16-bit mono frame, so rate 8000 for 4
        // s gives 44 + 64000. RIFF fields are little-endian, hence the byte order.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte header: 36 more header bytes plus
        // the sample data.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, the rate, a byte rate of rate*2, a
        // block align of 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the signed 16-bit range.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
