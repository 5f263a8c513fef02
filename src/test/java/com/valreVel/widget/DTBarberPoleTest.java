/*
 * Checks that DTBarberPole keeps a frame message (what 0) pending on its animationHandler only
 * while it is attached to a window. The test attaches it, detaches it and attaches it again, and
 * after each step advances the main looper's clock by 100 ms before checking for that message.
 */
package com.valreVel.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The barber pole animates while in a window and stops posting frames once removed from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DTBarberPoleTest {
    @Test
    public void removingTheAnimatingPoleStopsItsFramesAndAddingItBackResumesThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        DTBarberPole pole = new DTBarberPole(activity);
        pole.setBackgroundResource(unnamed.R.drawable.barberpole);
        parent.addView(pole);
        pole.setVisibility(View.VISIBLE);
        // Advancing the paused main looper by 100 ms runs any frames that are due. A message still
        // queued afterwards means the pole has scheduled its next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(pole.animationHandler.hasMessages(0));

        parent.removeView(pole);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(pole.animationHandler.hasMessages(0));

        parent.addView(pole);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(pole.animationHandler.hasMessages(0));
    }
}
