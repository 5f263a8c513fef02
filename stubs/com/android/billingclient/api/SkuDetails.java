// Stand-in for Google Play Billing Library 1.x (not served here): a product's store listing, read from
// its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getSku() { return parsedJson.optString("productId"); }

    public String getType() { return parsedJson.optString("type"); }

    public String getPrice() { return parsedJson.optString("price"); }

    public long getPriceAmountMicros() { return parsedJson.optLong("price_amount_micros"); }

    public String getPriceCurrencyCode() { return parsedJson.optString("price_currency_code"); }

    public String getOriginalPrice() { return parsedJson.optString("original_price", getPrice()); }

    public String getTitle() { return parsedJson.optString("title"); }

    public String getDescription() { return parsedJson.optString("description"); }

    public String getSubscriptionPeriod() { return parsedJson.optString("subscriptionPeriod"); }

    public String getFreeTrialPeriod() { return parsedJson.optString("freeTrialPeriod"); }

    public String getIntroductoryPrice() { return parsedJson.optString("introductoryPrice"); }

    public String getIntroductoryPricePeriod() { return parsedJson.optString("introductoryPricePeriod"); }

    public String getOriginalJson() { return originalJson; }

    @Override
    public String toString() { return "SkuDetails: " + originalJson; }
}
