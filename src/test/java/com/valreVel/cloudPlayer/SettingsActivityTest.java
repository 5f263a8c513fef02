// G1: the settings screen opens from its intent; a switch it shows sets what the app reads back, and
// a premium-only switch (lock player) sends an unpaid user to the store and stays off.
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.SettingsUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void switchSetsWhatTheAppReadsBackAndPremiumSwitchHolds() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity settings = controller.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        assertNotNull(fragment);

        TwoStatePreference portraitLock = fragment.findPreference("portrait_lock");
        assertNotNull("the screen shows the portrait lock switch", portraitLock);
        assertFalse(portraitLock.isChecked());
        assertFalse(SettingsUtils.getPortraitLock(context));
        portraitLock.performClick();
        assertTrue(portraitLock.isChecked());
        assertTrue(SettingsUtils.getPortraitLock(context));
        portraitLock.performClick();
        assertFalse(SettingsUtils.getPortraitLock(context));

        // lock player needs full access: unpaid, the store opens and the switch stays off
        TwoStatePreference lockPlayer = fragment.findPreference("lock_player");
        assertNotNull(lockPlayer);
        lockPlayer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lockPlayer.isChecked());
        assertFalse(SettingsUtils.getLockPlayer(context));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull("the store is opened", next);
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
