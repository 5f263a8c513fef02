// Stand-in for Google Play Billing Library 1.x (com.android.billingclient:billing), which is not served here.
// There is no Play Store on this host: the connection sets up, every query answers with no purchases and
// no product details, and a purchase flow ends as unavailable. Purchases therefore always come back unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class BillingClient {
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract int isFeatureSupported(String feature);

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);

    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new LocalBillingClient(listener);
        }
    }

    /** The client of this host: no store, so nothing is ever owned. */
    static final class LocalBillingClient extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean ready = false;

        LocalBillingClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public int isFeatureSupported(String feature) {
            if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
            // Any feature string answers OK once the client is ready, whereas Play Billing asks
            // the store and can answer FEATURE_NOT_SUPPORTED.
            return BillingResponse.OK;
        }

        @Override
        public void startConnection(final BillingClientStateListener stateListener) {
            if (ready) {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ready = true;
                    stateListener.onBillingSetupFinished(BillingResponse.OK);
                }
            });
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
            // no store to take the payment: the flow ends at once, unpaid
            final int code = BillingResponse.BILLING_UNAVAILABLE;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(code, null);
                }
            });
            return code;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!ready) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
            final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    detailsListener.onSkuDetailsResponse(code, new ArrayList<SkuDetails>());
                }
            });
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
            final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    historyListener.onPurchaseHistoryResponse(code, new ArrayList<Purchase>());
                }
            });
        }

        @Override
        public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
            // This answers ITEM_NOT_OWNED even before startConnection has finished, whereas Play
            // Billing gives SERVICE_DISCONNECTED to a client that is not ready.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
                }
            });
        }
    }
}
