/*
 * Drives EqualizerActivity and VideoPlayerActivity through Robolectric activity controllers and
 * checks the stored settings and player state after user-like actions. The equalizer is tested
 * twice: with no purchase, where the upgrade dialog blocks the screen, and with a purchase saved
 * partway through the lifecycle, so that bands, switch and presets can be used. The video test
 * gives the player a generated WAV file and checks its duration, controls, playing and pausing.
 * Time moves only through idle and idleFor on the main looper, and waitFor polls with real sleeps
 * so background player work can advance.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;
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
import java.util.Collections;
import java.util.concurrent.Callable;

import unnamed.AppPrefs;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;

/** D6 (equalizer behind its gate, and paid) and D8 (video player) from their screens. */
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
        // setup() takes the screen through create to visible, and idle then runs its posted work,
        // including the access check.
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("UpgradeDialog");
        assertNotNull(dialog);
        // Not cancelable, so back or an outside touch cannot dismiss it; exit is the way out
        // tested here.
        assertFalse(dialog.isCancelable());
        ((EqualizerActivity.UpgradeDialog) dialog).onNegativeClick();
        assertTrue(activity.isFinishing());
    }

    /** D6, paid: a band moved by the user, the on/off switch and a chosen preset each change the stored equalizer. */
    @Test
    public void paidEqualizerBandsSwitchAndPresetsChangeTheStoredSettings() throws Exception {
        // Stops short of resume, so a purchase can be stored after the screen's first query and
        // before the step that must see it.
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).create().start().postCreate(null);
        idle(); // the screen's own purchase query: the billing stand-in answers unpaid
        // A purchase whose JSON names DEFAULT_SKU; the assertion below requires resuming to pick
        // it up and skip the dialog.
        PremiumUtils.savePurchases(context, Collections.singletonList(
                new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig")));
        EqualizerActivity activity = controller.resume().visible().get();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UpgradeDialog"));
        View screen = activity.getWindow().getDecorView();
        SwitchCompat onOff = screen.findViewById(R.id.switchForActionBar);
        Spinner presets = (Spinner) find(screen, Spinner.class);
        assertNotNull("on/off switch", onOff);
        assertNotNull("preset list", presets);

        // the preset chosen from the list: its gains are stored
        int rock = -1;
        // Finds the list position whose preset id is 8; rock stays -1 if no entry matches.
        for (int i = 0; i < presets.getCount(); i++) if (((EqualizerActivity.EqPreset) presets.getItemAtPosition(i)).getPresetId() == 8) rock = i;
        presets.setSelection(rock);
        idleFor(1000); // the bars move to the preset's gains
        assertEquals(8, AppPrefs.getInt(context, "SelectedEqPreset", -1));
        // The ten band gains of preset 8, in the order the stored config returns them.
        assertArrayEquals(new double[] {4, 3, 1.5, 2.25, -1.5, -1.5, 0, 1.5, 3, 3.75}, SettingsUtils.getSuperSoundConfig(context).getEqBandGains(), 0.001);

        // the 32 Hz band moved a step up by the user: the gain is stored, the equalizer is on, the curve becomes the custom preset
        ViewGroup band = screen.findViewById(R.id.band1);
        assertEquals("32", ((TextView) band.findViewById(R.id.label)).getText().toString());
        SeekBar bar = (SeekBar) find(band, SeekBar.class);
        // One key step raises the progress by the key increment; onKeyDown returns true when the
        // bar handles the key.
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // The stored gain must be the preset's 4 plus a tenth of the increment, e.g. 4.1 for an
        // increment of 1.
        assertEquals(4 + bar.getKeyProgressIncrement() / 10.0, SettingsUtils.getSuperSoundConfig(context).getEqBandGains()[0], 0.001);
        assertTrue(SettingsUtils.isEqEnabled(context));
        assertTrue(onOff.isChecked());
        // Gain and switch are checked at once, but the move to custom preset id 0 is only checked
        // after 1.5 s of looper time.
        idleFor(1500);
        assertEquals(0, AppPrefs.getInt(context, "SelectedEqPreset", -1));
        // The stored presets string must now hold an entry with id 0.
        assertTrue(AppPrefs.getString(context, "EqPresets", "").contains("\"id\":0"));

        // the switch turns it off
        onOff.performClick();
        assertFalse(SettingsUtils.isEqEnabled(context));
        controller.pause().stop().destroy();
    }

    private static View find(View view, Class<?> type) {
        // Depth-first, parent before children: the first view of the type is returned, or null if
        // there is none.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** D8: the video player opens a file it is given, shows only its own controls, plays it, and its play/pause button pauses. */
    @Test
    public void videoPlayerPlaysAFileAndPauses() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File file = new File(context.getFilesDir(), "clip.wav");
        // A 20-second audio-only WAV at 8000 Hz is enough for the player to report a duration and
        // a moving position.
        writeWav(file, 8000, 20);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(context, VideoPlayerActivity.class)).setup();
        VideoPlayerActivity activity = controller.get();
        // The player is a private field, set once the activity prepares it, so it is polled by
        // reflection until non-null.
        waitFor(() -> ReflectionHelpers.getField(activity, "player") != null);
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        waitFor(() -> player.getDuration() > 0);
        // 20 seconds within a 50 ms margin.
        assertEquals(20000, player.getDuration(), 50);
        com.google.android.exoplayer2.ui.PlayerView picture = activity.findViewById(R.id.player_view);
        assertFalse(picture.getUseController()); // not the picture's built-in controller over the screen's own
        assertFalse(picture.isControllerVisible());
        assertTrue(activity.findViewById(R.id.play_pause_button).isShown());
        // Autoplay is not assumed: if the player is not set to play, the button starts it.
        if (!player.getPlayWhenReady()) {
            activity.findViewById(R.id.play_pause_button).performClick();
        }
        // Playback must advance at least one second before the pause is tested.
        waitFor(() -> player.getCurrentPosition() >= 1000);

        activity.findViewById(R.id.play_pause_button).performClick();
        // The click pauses at once; this is checked without idling.
        assertFalse(player.getPlayWhenReady());
        long paused = player.getCurrentPosition();
        idleFor(1000);
        // Over one second of looper time the position may drift by at most 100 ms.
        assertEquals(paused, player.getCurrentPosition(), 100);
        controller.pause().stop().destroy();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 3000 rounds of 20 ms, 60 s of looper time, with short real sleeps so the player's
        // own threads progress.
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

    /**
     * Writes 16-bit mono PCM with a 44-byte header and rate*2 bytes per second; 8000 Hz for 20 s
     * gives 160000 frames and 320044 bytes.
     */
    private static void writeWav(File file, int rate, int seconds) throws Exception {
        int frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 header bytes plus the data bytes; the fmt chunk gives PCM format 1, one
        // channel, rate, byte rate, block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine at amplitude 8000.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
