// Part G rules: every premium gate answers unpaid when nothing is owned; the sign-in trial runs its
// time then expires and closes the gates again; only a purchase stored by code here opens them.
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PremiumGatesTest {
    /**
     * This is the Robolectric application. Every gate below reads its stored purchase and trial
     * state through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This is the locked baseline: every access check false and the store still visible. It is
     * reused after the trial expires and after an empty purchase list.
     */
    private void assertEveryGateClosed() {
        assertFalse(PremiumUtils.isPremium(context));
        assertFalse(PremiumUtils.hasPremiumAccess(context));
        assertFalse(PremiumUtils.hasFullAccess(context));
        assertFalse(PremiumUtils.isUnlocked(context));
        assertFalse(PremiumUtils.hasTwistPass(context));
        assertFalse(PremiumUtils.hasMusicLoverAccess(context));
        assertFalse(PremiumUtils.hasEqualizerAccess(context));
        assertFalse(PremiumUtils.hasAirSyncAccess(context));
        assertFalse(PremiumUtils.hasLoudnessAccess(context));
        assertFalse(PremiumUtils.hasPodcastAccess(context));
        assertFalse(PremiumUtils.isSleepTimerAvailable(context));
        assertFalse(PremiumUtils.isCastingUnlocked(context));
        assertFalse(PremiumUtils.isChromecastUnlocked(context));
        assertFalse(PremiumUtils.isStreamingUnlocked(context));
        assertFalse(PremiumUtils.isFireTvUnlocked(context));
        assertFalse(PremiumUtils.isRewardActive(context));
        assertFalse(PremiumUtils.hasProPlayerKey(context));
        assertTrue(PremiumUtils.isStoreVisible(context));
    }

    @Test
    public void everyGateAnswersUnpaidByDefault() {
        assertEveryGateClosed();
        // A null purchase time means no purchase of any PRO_SKUS entry is stored.
        assertNull(PremiumUtils.getPurchaseTimeForSkus(context, PremiumUtils.PRO_SKUS));
        assertTrue(PremiumUtils.isAdFillIdle(context));
        assertFalse(PremiumUtils.isTrialExpired(context));
        assertTrue(PremiumUtils.shouldShowTrialOffer(context));
    }

    @Test
    public void trialRunsThenExpires() {
        // 30 days in milliseconds is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000. The 30L literal
        // keeps the product in long, because in int it would overflow past about 2.1 billion.
        PremiumUtils.setAdFillState(context, true, 30L * 24 * 60 * 60 * 1000);
        assertTrue(PremiumUtils.isAdFillRunning(context));
        // A running trial opens hasPremiumAccess while isPremium stays false, so the two checks
        // are not interchangeable.
        assertTrue(PremiumUtils.hasPremiumAccess(context));
        assertFalse(PremiumUtils.isPremium(context));
        assertFalse(PremiumUtils.shouldShowTrialOffer(context));

        // what GoogleSignInActivity stores once the 30 days are over
        PremiumUtils.setAdFillState(context, true, 0);
        assertFalse(PremiumUtils.isAdFillRunning(context));
        assertTrue(PremiumUtils.isTrialExpired(context));
        assertEveryGateClosed();
        // Once the trial has expired the offer stays hidden, just as it was while the trial ran.
        assertFalse(PremiumUtils.shouldShowTrialOffer(context));
    }

    @Test
    public void aStoredPurchaseOpensItsGatesAndAQueryWithoutItClosesThem() throws Exception {
        // The purchase JSON carries productId DEFAULT_SKU and purchaseTime 1. The test expects
        // storing it alone to open the gates.
        Purchase platinum = new Purchase("{\"productId\":\"" + PremiumUtils.DEFAULT_SKU + "\",\"purchaseTime\":1}", "sig");
        PremiumUtils.savePurchases(context, Collections.singletonList(platinum));
        assertTrue(PremiumUtils.isPremium(context));
        assertTrue(PremiumUtils.hasFullAccess(context));
        // purchaseTime 1 from the JSON is read back as Long 1.
        assertEquals(Long.valueOf(1), PremiumUtils.getPurchaseTimeForSku(context, PremiumUtils.DEFAULT_SKU));

        // Saving an empty list replaces what was stored, so every gate must close again.
        PremiumUtils.savePurchases(context, Collections.<Purchase>emptyList());
        assertEveryGateClosed();
    }

    @Test
    public void noSignatureVerifiesWithoutTheStoreKey() {
        boolean verified;
        try {
            // Verifying against PUBLIC_KEY may throw, and an exception is counted as not verified.
            verified = PurchaseVerifier.verify(PremiumUtils.PUBLIC_KEY, "{\"productId\":\"pro\"}", "c2ln");
        } catch (Exception e) {
            verified = false; // an unreadable key counts as invalid (BaseActivity.isValidPurchase)
        }
        assertFalse(verified);
        try {
            // Empty signed data must give false without throwing.
            assertFalse(PurchaseVerifier.verify(PremiumUtils.PUBLIC_KEY, "", "c2ln"));
        } catch (Exception e) {
            fail("an unsigned purchase is refused before the key is read");
        }
    }
}
