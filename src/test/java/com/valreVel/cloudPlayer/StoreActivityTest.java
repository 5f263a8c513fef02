// G2: the store opens from its intent, lists the products of its features file, the app's purchase
// query through the billing stand-in leaves everything unpaid, and a buy comes back unpaid with the
// gate holding; restore asks the restore server the ProductRestoreUrl setting names (a local one here).
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import unnamed.AppPrefs;
import unnamed.PremiumUtils;
import unnamed.PurchaseVerifier;

/**
 * Each test builds the store activity under Robolectric and reads the resulting entitlement
 * through PremiumUtils on the same application context. The last two tests install PaidStore and
 * its nested Signed shadow so that a purchase completes instead of ending unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    /**
     * Polls for up to 10 seconds, idling the main looper every 50 ms, until the adapter reports at
     * least count items. It then asserts that exactly count rows were laid out and that each is
     * visible and more than 10 px tall, so rows that exist in the adapter but are clipped off
     * screen fail. The list is returned so callers can click its rows.
     */
    private static RecyclerView awaitItems(StoreActivity activity, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        RecyclerView list = null;
        while (System.currentTimeMillis() < deadline) {
            // Robolectric's paused main looper runs posted work only when idled, so without this
            // call the adapter would never fill inside the loop.
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.recycler_view);
            // The view or its adapter may not exist yet while setup's posted work is still
            // pending, so both are null-checked before counting.
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        // If the deadline passes, the loop falls through with whatever it last found, and the
        // asserts below report the failure.
        assertNotNull(list);
        // the screen as drawn: each product's row is on it, under the toolbar
        assertEquals(count, list.getChildCount());
        for (int i = 0; i < count; i++) {
            Rect shown = new Rect();
            assertTrue("row " + i + " is on the screen", list.getChildAt(i).getGlobalVisibleRect(shown) && shown.height() > 10);
        }
        return list;
    }

    @Test
    public void storeListsProductsAndBuyComesBackUnpaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<StoreActivity> controller =
                Robolectric.buildActivity(StoreActivity.class, new Intent(context, StoreActivity.class)).setup();
        StoreActivity store = controller.get();

        // Platinum and the pass (its trial offer is open: no trial yet, no pass)
        RecyclerView list = awaitItems(store, 2);
        assertEquals(2, list.getAdapter().getItemCount());

        // the purchase query at start went through the billing stand-in: nothing owned
        assertFalse(PremiumUtils.isPremium(context));
        assertFalse(PremiumUtils.hasPremiumAccess(context));

        // buy Platinum: the stand-in's flow ends unpaid
        RecyclerView.ViewHolder platinum = list.findViewHolderForAdapterPosition(0);
        assertNotNull("the first product is shown", platinum);
        assertTrue(platinum.itemView.performClick());
        // Idling runs the click's billing call and its callback before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        // the flow reached the billing client and came back unavailable (3), with no purchase
        boolean flowEndedUnpaid = false;
        // The result is ORed over the whole log, so one matching message anywhere under the tag is
        // enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseActivity")) {
            flowEndedUnpaid |= item.msg.equals("billing flow error 3");
        }
        assertTrue(flowEndedUnpaid);
        assertFalse(PremiumUtils.isPremium(context));
        assertFalse(PremiumUtils.hasPurchasedSku(context, PremiumUtils.DEFAULT_SKU));
        assertFalse(PremiumUtils.hasFullAccess(context));
        assertFalse(PremiumUtils.isCastingUnlocked(context));
        assertFalse("the store stays open: nothing was bought", store.isFinishing());
        assertTrue(PremiumUtils.isStoreVisible(context));
        // Drives the activity through pause, stop and destroy so its lifecycle ends within this
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    public void restoreAsksTheLocalRestoreServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The handler runs on the HTTP server's thread while the test reads the list on its own
        // thread, hence a thread-safe list.
        final List<String> queries = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back when the setting is written.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/users/products", (HttpExchange exchange) -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "[]".getBytes(StandardCharsets.UTF_8); // nothing bought on this account
            // The exact body length is announced before the body is written, and close ends the
            // exchange so the client's read returns.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The base ends in /api/v1/, so a request reaches the handler above only if the app's
            // path under this base is users/products.
            AppPrefs.putString(context, "ProductRestoreUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
            // Adds a Google-type account to the simulated AccountManager, so the device has an
            // account that the sign-in can use.
            shadowOf(AccountManager.get(context)).addAccount(new Account("listener@example.com", "com.google"));
            ActivityController<StoreActivity> controller =
                    Robolectric.buildActivity(StoreActivity.class, new Intent(context, StoreActivity.class)).setup();
            StoreActivity store = controller.get();

            // sign in from the menu: the account picker answers with the device's account
            assertTrue(shadowOf(store).clickMenuItem(R.id.action_sign_in));
            Intent picker = shadowOf(store).getNextStartedActivity();
            assertNotNull(picker);
            // authAccount is the account-name key that an account picker returns, so this result
            // acts like the user choosing the added account.
            shadowOf(store).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "listener@example.com"));

            String expected = context.getString(R.string.verify_purchase_nothing);
            // The request and its toast may finish after any single idle. The loop therefore keeps
            // idling every 20 ms until the latest toast shows the nothing-to-restore text or 10
            // seconds pass.
            for (long end = System.currentTimeMillis() + 10000;
                 !expected.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
            // Exactly one request reached the server. Its query carries the id token as local:
            // followed by the account name.
            assertEquals(1, queries.size());
            assertEquals("id_token=local:listener@example.com", queries.get(0));
            assertFalse(PremiumUtils.isPremium(context));
            assertFalse(PremiumUtils.hasFullAccess(context));
            controller.pause().stop().destroy();
        } finally {
            // Stops the server immediately, even when an assert above has failed.
            server.stop(0);
        }
    }

    /** Test-only: the store takes the payment and signs the purchase with a key the app accepts. */
    @Implements(className = "com.android.billingclient.api.BillingClient$LocalBillingClient")
    public static class PaidStore {
        /**
         * Robolectric injects here the billing client instance whose method this class replaces.
         */
        @RealObject Object client;

        @Implementation
        protected int launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
            // The listener is a private field of the client, so it is read by reflection.
            PurchasesUpdatedListener listener = ReflectionHelpers.getField(client, "listener");
            listener.onPurchasesUpdated(0, java.util.Collections.singletonList(
                    new Purchase("{\"productId\":\"" + params.getSku() + "\",\"purchaseTime\":1}", "sig")));
            return 0;
        }

        @Implements(PurchaseVerifier.class)
        public static class Signed {
            /**
             * Returns true for any key, data and signature, so the "sig" purchase above passes the
             * app's verification.
             */
            @Implementation
            protected static boolean verify(String key, String data, String signature) {
                return true;
            }
        }
    }

    /** Buying TwistPass while signed out asks to sign in (the purchase is kept with the account), no thank-you toast. */
    @Test
    @Config(shadows = {PaidStore.class, PaidStore.Signed.class})
    public void boughtTwistPassAsksToSignIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<StoreActivity> controller =
                Robolectric.buildActivity(StoreActivity.class, new Intent(context, StoreActivity.class)).setup();
        // Position 1 is the pass's row, after Platinum at 0.
        awaitItems(controller.get(), 2).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PremiumUtils.hasTwistPass(context));
        // The sign-in screen must have been started for a result with request code 111.
        assertEquals(111, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        // No toast of any kind may have appeared, so the thank-you toast was not shown.
        assertNull(ShadowToast.getLatestToast());
        controller.pause().stop().destroy();
    }

    /** From the launcher once the trial is over: its dialog's Upgrade buys the product that opens the gates. */
    @Test
    @Config(shadows = {PaidStore.class, PaidStore.Signed.class})
    public void trialExpiredUpgradeBuysPlatinum() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Marks the first launch as shown so the launcher skips onboarding and reaches the
        // trial-expired dialog.
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        PremiumUtils.setAdFillState(context, true, 0);
        Activity home = AppStartTest.start("trial-expired");
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog expired = (androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
                ((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("TrialExpiredDialog")).getDialog();
        // With PaidStore installed, the positive button's purchase completes, and isPremium below
        // must then be true.
        expired.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PremiumUtils.isPremium(context));
    }
}
