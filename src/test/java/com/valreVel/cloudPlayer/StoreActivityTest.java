// G2: the store opens from its intent, lists the products of its features file, the app's purchase
// query through the billing stand-in leaves everything unpaid, and a buy comes back unpaid with the
// gate holding.
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import unnamed.PremiumUtils;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    private static RecyclerView awaitItems(StoreActivity activity, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        RecyclerView list = null;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.recycler_view);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= count) {
                break;
            }
            Thread.sleep(50);
        }
        assertNotNull(list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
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
        shadowOf(Looper.getMainLooper()).idle();

        // the flow reached the billing client and came back unavailable (3), with no purchase
        boolean flowEndedUnpaid = false;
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
        controller.pause().stop().destroy();
    }
}
