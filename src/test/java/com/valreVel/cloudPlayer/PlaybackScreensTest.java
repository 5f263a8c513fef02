package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Callable;

/** D6 (equalizer behind its gate) and D8 (video player) from their screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreensTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** D6: without equalizer access (the billing stand-in answers unpaid) the upgrade prompt covers the screen; exit closes it. */
    @Test
    public void equalizerAsksForTheUpgradeAndExitCloses() {
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UpgradeDialog");
        assertNotNull(dialog);
        assertFalse(dialog.isCancelable());
        ((EqualizerActivity.UpgradeDialog) dialog).onNegativeClick();
        assertTrue(activity.isFinishing());
    }

    /** D8: the video player opens a file it is given, plays it, and its play/pause button pauses. */
    @Test
    public void videoPlayerPlaysAFileAndPauses() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(context.getFilesDir(), "clip.wav");
        writeWav(file, 8000, 20);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(context, VideoPlayerActivity.class)).setup();
        VideoPlayerActivity activity = controller.get();
        waitFor(() -> ReflectionHelpers.getField(activity, "player") != null);
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        waitFor(() -> player.getDuration() > 0);
        assertEquals(20000, player.getDuration(), 50);
        if (!player.getPlayWhenReady()) {
            activity.findViewById(R.id.play_pause_button).performClick();
        }
        waitFor(() -> player.getCurrentPosition() >= 1000);

        activity.findViewById(R.id.play_pause_button).performClick();
        assertFalse(player.getPlayWhenReady());
        long paused = player.getCurrentPosition();
        idleFor(1000);
        assertEquals(paused, player.getCurrentPosition(), 100);
        controller.pause().stop().destroy();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            if (condition.call()) {
                return;
            }
            idleFor(20);
            Thread.sleep(2);
        }
        throw new AssertionError("condition not reached");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void writeWav(File file, int rate, int seconds) throws Exception {
        int frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
