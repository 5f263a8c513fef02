package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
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

    /** Settings' Scan a folder when no document picker answers: the folder chooser's Cancel and Confirm show their words. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderChoosersButtonsShowTheirWords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppPrefs.putBoolean(context, "DrawerDisplayed", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity home = AppStartTest.start("ui-audit");
        ((NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        LibraryScreensTest.settle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no document picker answers
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment"))
                .findPreference("scan_folder").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(DirectoryChooserActivity.class.getName(), next.getComponent().getClassName());
        Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, next).setup().get();
        LibraryScreensTest.settle();
        AppStartTest.show(chooser, new java.io.File("target/folder-chooser.png"));
        Button cancel = chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnCancel);
        Button confirm = chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm);
        assertEquals("Cancel Confirm", cancel.getText() + " " + confirm.getText());
        assertReadable(chooser.getWindow().getDecorView(), cancel, confirm);
    }

    /** Draws {@code root}: each text shows and contrasts (3:1) with the pixel at its right end (its background). */
    public static void assertReadable(View root, TextView... texts) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] origin = new int[2], at = new int[2];
        root.getLocationInWindow(origin);
        for (TextView text : texts) {
            text.getLocationInWindow(at);
            int background = shot.getPixel(at[0] - origin[0] + text.getWidth() - 3, at[1] - origin[1] + text.getHeight() / 2);
            assertTrue("'" + text.getText() + "' shows", text.isShown() && text.getText().length() > 0);
            assertTrue("'" + text.getText() + "' reads on its background", ColorUtils.calculateContrast(text.getCurrentTextColor(), background) >= 3);
        }
    }
}
