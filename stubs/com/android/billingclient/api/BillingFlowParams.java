// Stand-in for Google Play Billing Library 1.x (not served here): what a purchase flow buys.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String skuType;
    private String oldSku;
    private String accountId;

    public String getSku() { return sku; }

    public String getSkuType() { return skuType; }

    public String getOldSku() { return oldSku; }

    public String getAccountId() { return accountId; }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) { params.sku = sku; return this; }

        public Builder setType(String type) { params.skuType = type; return this; }

        public Builder setOldSku(String oldSku) { params.oldSku = oldSku; return this; }

        public Builder setAccountId(String accountId) { params.accountId = accountId; return this; }

        public BillingFlowParams build() { return params; }
    }
}
