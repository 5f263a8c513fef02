package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.valreVel.cloudPlayer.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the user owns and may use. The answers come only from what was stored here: the purchases
 * the store reported (signature-checked by BaseActivity before they get here), the products the
 * restore server confirmed (ProductRestorer), the pro key app being installed, the sign-in trial
 * (GoogleSignInActivity) and a rewarded ad. Nothing else opens a gate.
 */
public final class PremiumUtils {

    /** The premium product of the non-classic build. */
    public static final String DEFAULT_SKU = "cloudplayer_platinum";
    /** The pass subscriptions: [0] the monthly pass offered in the store, [1] the promo-region one. */
    public static final String[] TWISTPASS_SKUS = {"twistpass_monthly", "twistpass_mt"};
    public static final String[] PRO_SKUS = {"pro"};
    public static final String[] AIRSYNC_SKUS = {"airsync"};
    public static final String[] PODCAST_BUNDLE_SKUS = {"podcast_bundle"};
    /** The upgrade for owners of an older purchase, and the product it upgrades to; the non-classic build sells only its premium product. */
    public static final String UPGRADE = App.isClassicBuild ? "pro_upgrade" : DEFAULT_SKU;
    public static final String UPGRADE_PRODUCT = App.isClassicBuild ? "pro" : DEFAULT_SKU;
    /** The store's licensing key goes here; none is in the tree, so no signature ever verifies. */
    public static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /** Salt of the licence policy's obfuscator (a placeholder; the real one is not in the tree). */
    public static final byte[] ENCRYPTION_KEY = new byte[20];

    private static final String PREFS_NAME = "premium";
    private static final String PURCHASES_KEY = "Purchases";
    private static final String RESTORED_KEY = "RestoredSkus";
    private static final String TRIAL_STARTED_KEY = "AdFillStarted";
    private static final String TRIAL_EXPIRY_KEY = "AdFillExpiry";
    private static final String REWARD_EXPIRY_KEY = "RewardExpiry";
    private static final String REWARD_EXPIRED_PROMPT_KEY = "RewardExpiredPrompt";
    private static final String REWARDED_AD_PROMPT_KEY = "RewardedAdPrompt";
    private static final String UPGRADE_PROMPT_KEY = "UpgradePromptTime";
    private static final String PRO_KEY_PACKAGE = "com.valreVel.androidPlayerProKey";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** How long one watched rewarded ad unlocks the app. */
    private static final long REWARD_DURATION_MS = DAY_MS;
    /** Days after the first run before the free build asks for the upgrade, and between reminders. */
    private static final long UPGRADE_DUE_MS = 14 * DAY_MS;
    private static final long UPGRADE_REMINDER_MS = 7 * DAY_MS;
    /** Older pro purchases include loudness normalization (the store's own cut-off). */
    private static final long LOUDNESS_CUTOFF = 1505347200000L;

    private PremiumUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // PURCHASE STATE

    /** SKU to purchase time of everything owned: store purchases and restored products. */
    private static Map<String, Long> ownedSkus(Context context) {
        Map<String, Long> owned = new HashMap<>();
        SharedPreferences prefs = prefs(context);
        for (String key : new String[] {PURCHASES_KEY, RESTORED_KEY}) {
            try {
                JSONObject json = new JSONObject(prefs.getString(key, "{}"));
                java.util.Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String sku = it.next();
                    long time = json.optLong(sku);
                    Long known = owned.get(sku);
                    owned.put(sku, known == null ? time : Math.min(known, time));
                }
            } catch (JSONException e) {
                Log.e("PremiumUtils", "stored purchases unreadable", e);
            }
        }
        return owned;
    }

    /** A product bought on sale has its own id, the product's id plus ".percent" (e.g. "pro.30"). */
    private static boolean matches(String ownedSku, String sku) {
        return ownedSku.equals(sku) || ownedSku.startsWith(sku + ".");
    }

    /** Replaces the stored store purchases with this list (the answer of a purchases query). */
    public static void savePurchases(Context context, List<Purchase> purchases) {
        JSONObject json = new JSONObject();
        try {
            for (Purchase purchase : purchases) {
                json.put(purchase.getSku(), purchase.getPurchaseTime());
            }
        } catch (JSONException e) {
            Log.e("PremiumUtils", "error saving purchases", e);
            return;
        }
        prefs(context).edit().putString(PURCHASES_KEY, json.toString()).apply();
    }

    /** Adds or replaces one store purchase (the result of a purchase flow). */
    public static void replacePurchase(Context context, Purchase purchase) {
        SharedPreferences prefs = prefs(context);
        try {
            JSONObject json = new JSONObject(prefs.getString(PURCHASES_KEY, "{}"));
            json.put(purchase.getSku(), purchase.getPurchaseTime());
            prefs.edit().putString(PURCHASES_KEY, json.toString()).apply();
        } catch (JSONException e) {
            Log.e("PremiumUtils", "error replacing purchase", e);
        }
    }

    /** Records a product the restore server confirmed as owned. */
    public static void addEqualizerSku(Context context, String sku) {
        SharedPreferences prefs = prefs(context);
        try {
            JSONObject json = new JSONObject(prefs.getString(RESTORED_KEY, "{}"));
            if (!json.has(sku)) {
                json.put(sku, System.currentTimeMillis());
                prefs.edit().putString(RESTORED_KEY, json.toString()).apply();
            }
        } catch (JSONException e) {
            Log.e("PremiumUtils", "error adding restored product", e);
        }
    }

    /** Reports a completed purchase to analytics. */
    public static void reportInAppPurchase(Context context, Purchase purchase) {
        Bundle params = new Bundle();
        params.putString("item_id", purchase.getSku());
        App.logEvent(context, "ecommerce_purchase", params);
    }

    public static boolean hasPurchasedSku(Context context, String sku) {
        return getPurchaseTimeForSku(context, sku) != null;
    }

    public static boolean hasPurchasedAnySku(Context context, String[] skus) {
        return getPurchaseTimeForSkus(context, skus) != null;
    }

    /** When the product was bought, or null if it is not owned. */
    public static Long getPurchaseTimeForSku(Context context, String sku) {
        return getPurchaseTimeForSkus(context, new String[] {sku});
    }

    /** When the first of these products was bought, or null if none is owned. */
    public static Long getPurchaseTimeForSkus(Context context, String[] skus) {
        Long first = null;
        for (Map.Entry<String, Long> owned : ownedSkus(context).entrySet()) {
            for (String sku : skus) {
                if (sku != null && matches(owned.getKey(), sku)) {
                    first = first == null ? owned.getValue() : Math.min(first, owned.getValue());
                }
            }
        }
        return first;
    }

    /** The legacy pro key is a separate app; having it installed counts as owning it. */
    public static boolean hasProPlayerKey(Context context) {
        return PackageUtils.isPackageInstalled(context, PRO_KEY_PACKAGE);
    }

    // TRIAL (started by signing in, see GoogleSignInActivity)

    /** Starts (running) or ends the sign-in trial; remainingMs is the time it has left. */
    public static void setAdFillState(Context context, boolean running, long remainingMs) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean(TRIAL_STARTED_KEY, true);
        editor.putLong(TRIAL_EXPIRY_KEY, running ? System.currentTimeMillis() + Math.max(0, remainingMs) : 0L);
        editor.apply();
    }

    /** No trial was ever started. */
    public static boolean isAdFillIdle(Context context) {
        return !prefs(context).getBoolean(TRIAL_STARTED_KEY, false);
    }

    public static boolean isAdFillRunning(Context context) {
        return !isAdFillIdle(context) && System.currentTimeMillis() < prefs(context).getLong(TRIAL_EXPIRY_KEY, 0L);
    }

    public static boolean isTrialExpired(Context context) {
        return !isAdFillIdle(context) && !isAdFillRunning(context);
    }

    /** The pass's trial is offered to those who never had a trial and own no pass. */
    public static boolean shouldShowTrialOffer(Context context) {
        return isAdFillIdle(context) && !hasTwistPass(context);
    }

    // REWARDED ADS

    public static void grantReward(Context context) {
        prefs(context).edit().putLong(REWARD_EXPIRY_KEY, System.currentTimeMillis() + REWARD_DURATION_MS).apply();
    }

    public static boolean isRewardActive(Context context) {
        return System.currentTimeMillis() < prefs(context).getLong(REWARD_EXPIRY_KEY, 0L);
    }

    public static void markRewardExpiredPrompt(Context context) {
        prefs(context).edit().putLong(REWARD_EXPIRED_PROMPT_KEY, System.currentTimeMillis()).apply();
    }

    public static void markRewardedAdPrompt(Context context) {
        prefs(context).edit().putLong(REWARDED_AD_PROMPT_KEY, System.currentTimeMillis()).apply();
    }

    // ACCESS

    public static boolean hasTwistPass(Context context) {
        return hasPurchasedAnySku(context, TWISTPASS_SKUS);
    }

    /** Paid for: a premium product (or the pass) is owned. */
    public static boolean isPremium(Context context) {
        if (hasTwistPass(context)) {
            return true;
        }
        if (App.isClassicBuild) {
            return hasPurchasedAnySku(context, PRO_SKUS) || hasPurchasedSku(context, UPGRADE);
        }
        return hasPurchasedSku(context, DEFAULT_SKU);
    }

    /** Paid for, or within the sign-in trial. */
    public static boolean hasPremiumAccess(Context context) {
        return isPremium(context) || isAdFillRunning(context);
    }

    /** Every feature of the app: premium access, the pro key, or a rewarded ad's unlock. */
    public static boolean hasFullAccess(Context context) {
        return hasPremiumAccess(context) || (App.isClassicBuild && hasProPlayerKey(context)) || isRewardActive(context);
    }

    public static boolean isUnlocked(Context context) {
        return hasFullAccess(context);
    }

    public static boolean hasMusicLoverAccess(Context context) {
        return hasTwistPass(context);
    }

    public static boolean hasEqualizerAccess(Context context) {
        return hasFullAccess(context);
    }

    public static boolean hasAirSyncAccess(Context context) {
        return hasFullAccess(context) || hasPurchasedAnySku(context, AIRSYNC_SKUS) || hasProPlayerKey(context);
    }

    public static boolean hasPodcastAccess(Context context) {
        return hasPurchasedAnySku(context, PODCAST_BUNDLE_SKUS);
    }

    /** Classic: bought on its own, or came with pro bought before the cut-off; else premium access. */
    public static boolean hasLoudnessAccess(Context context) {
        if (!App.isClassicBuild) {
            return hasPremiumAccess(context);
        }
        if (hasPurchasedSku(context, "loudness_normalization")) {
            return true;
        }
        Long proTime = getPurchaseTimeForSkus(context, PRO_SKUS);
        Long upgradeTime = getPurchaseTimeForSku(context, UPGRADE);
        return (proTime != null && proTime < LOUDNESS_CUTOFF) || (upgradeTime != null && upgradeTime < LOUDNESS_CUTOFF);
    }

    public static boolean isArtworkEnabled(Context context) {
        return !App.isClassicBuild || hasMusicLoverAccess(context);
    }

    public static boolean isSleepTimerAvailable(Context context) {
        return hasFullAccess(context);
    }

    // ROUTES (BasePlayerActivity: a route is undone and the store shown when its unlock is missing)

    /** AirPlay, Cast, DLNA and UPnP routes: every feature, or the classic build's "chromecast" product. */
    public static boolean isCastingUnlocked(Context context) {
        return hasFullAccess(context) || hasPurchasedSku(context, "chromecast");
    }

    /** Cast on its own, where the build unlocks routes separately (App.separateUnlocks). */
    public static boolean isChromecastUnlocked(Context context) {
        return isCastingUnlocked(context);
    }

    public static boolean isStreamingUnlocked(Context context) {
        return hasFullAccess(context);
    }

    public static boolean isFireTvUnlocked(Context context) {
        return hasFullAccess(context);
    }

    // STORE AND PROMPTS

    public static boolean isStoreVisible(Context context) {
        return !isPremium(context);
    }

    public static boolean isAccountHeaderEnabled(Context context) {
        return !App.isClassicBuild || hasTwistPass(context);
    }

    public static boolean showsBadge(Context context) {
        return hasTwistPass(context);
    }

    /** No promotion region is set up in this build. */
    public static boolean isInPromoRegion(Context context) {
        return false;
    }

    /** The first upgrade prompt: due once, 14 days after the first run, for those who did not pay. */
    public static boolean isUpgradeDue(Context context) {
        SharedPreferences prefs = prefs(context);
        if (isPremium(context) || prefs.contains(UPGRADE_PROMPT_KEY)) {
            return false;
        }
        long firstRun = PackageUtils.getFirstRunTime(context);
        if (firstRun <= 0 || System.currentTimeMillis() - firstRun < UPGRADE_DUE_MS) {
            return false;
        }
        prefs.edit().putLong(UPGRADE_PROMPT_KEY, System.currentTimeMillis()).apply();
        return true;
    }

    /** Later prompts: every 7 days after the last one. */
    public static boolean isUpgradeReminderDue(Context context) {
        SharedPreferences prefs = prefs(context);
        if (isPremium(context) || !prefs.contains(UPGRADE_PROMPT_KEY)) {
            return false;
        }
        if (System.currentTimeMillis() - prefs.getLong(UPGRADE_PROMPT_KEY, 0L) < UPGRADE_REMINDER_MS) {
            return false;
        }
        prefs.edit().putLong(UPGRADE_PROMPT_KEY, System.currentTimeMillis()).apply();
        return true;
    }
}
