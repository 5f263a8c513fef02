package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.AppPrefs;
import unnamed.PremiumUtils;

/** Audit of small faults in the screens' look, checked from the launcher as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class UiAuditTest {
    /** The store opened from the drawer: the pass's buy button shows its word, and a tap on it ends unpaid. */
    @Test
    public void storeBuyButtonShowsAndItsTapEndsUnpaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppPrefs.putBoolean(context, "DrawerDisplayed", true);
        Activity home = AppStartTest.start("ui-audit");
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_store, 0);
        LibraryScreensTest.settle();
        Intent next;
        do next = shadowOf(home).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(StoreActivity.class, next).setup().get();
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() < 2); i++) {
            LibraryScreensTest.settle();
            list = LibraryScreensTest.list(store);
        }
        Button buy = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.buy_button);
            if (button.getVisibility() == View.VISIBLE) buy = (Button) button;
        }
        assertEquals("Buy", buy.getText().toString()); // the subscription's row (the pass) offers it
        assertTrue(buy.getHeight() > 0);

        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean flowEndedUnpaid = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseActivity")) {
            flowEndedUnpaid |= item.msg.equals("billing flow error 3");
        }
        assertTrue(flowEndedUnpaid);
        assertFalse(PremiumUtils.hasPremiumAccess(context));
        assertFalse(store.isFinishing());
    }
}
