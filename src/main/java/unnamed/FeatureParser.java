/*
 * Turns a JSON feed into StoreProduct objects. parseStream reads the whole stream into one string
 * and parses it as an object. parseFeatures walks its "results" array, and parseFeature fills one
 * product field by field. Every field is optional: a missing or mistyped value leaves that field
 * unchanged instead of failing the product. Whole-feed failures and empty feeds both come back as
 * null.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureParser {
    /**
     * Any read or JSON error is logged and turns into a null result; the finally block closes the
     * reader, which closes the wrapped stream, on both success and failure.
     */
    public static ArrayList<StoreProduct> parseStream(InputStream inputStream) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with no separator between
                // them.
                sb.append(s);
            }
            return parseFeatures(new JSONObject(sb.toString()));
        } catch (Exception e) {
            Log.e("FeatureFetcher", "error parsing stream", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    Log.e("FeatureFetcher", "close error", e);
                }
            }
        }

        return null;
    }

    /**
     * A missing "results" key or a non-object entry stops the whole parse with null, so one bad
     * entry drops the entire feed.
     */
    private static ArrayList<StoreProduct> parseFeatures(JSONObject data) {
        try {
            ArrayList<StoreProduct> newFeatures = new ArrayList<StoreProduct>();
            JSONArray features = data.getJSONArray("results");
            int N = features.length();
            for (int i = 0; i < N; i++) {
                JSONObject feature = features.getJSONObject(i);
                StoreProduct product = parseFeature(feature);
                if (product != null) {
                    newFeatures.add(product);
                }
            }

            // An empty list is reported as null, so callers cannot tell an empty feed from a parse
            // failure.
            return (newFeatures.size() > 0) ? newFeatures : null;
        } catch (Exception e) {
            Log.e("FeatureFetcher", "json error", e);
        }

        return null;
    }

    /**
     * Every key is read in its own try, so for example a feed entry with only "name" still gives a
     * product, with all other fields left at StoreProduct's defaults.
     */
    private static StoreProduct parseFeature(JSONObject json) {
        StoreProduct feature = new StoreProduct();
        try {
            feature.mType = json.getInt("type");
        } catch (JSONException e) {
        }

        feature.mPackageName = optString(json, "packageName");
        feature.mPackageVersion = optString(json, "packageVersion");
        feature.mShortDescription = optString(json, "shortDescription");
        feature.mLongDescription = optString(json, "longDescription");
        feature.mProductId = optString(json, "productId");
        feature.mIcon = optString(json, "icon");
        feature.mName = optString(json, "name");
        try {
            feature.mThirdParty = json.getBoolean("thirdParty");
        } catch (JSONException e) {
        }
        try {
            feature.mIconId = json.getInt("iconId");
        } catch (JSONException e) {
        }
        try {
            feature.mOnSale = json.getBoolean("onSale");
        } catch (JSONException e) {
        }
        try {
            feature.mPercentOff = json.getInt("percentOff");
        } catch (JSONException e) {
        }
        try {
            feature.mPrice = json.getDouble("price");
        } catch (JSONException e) {
        }
        feature.mPriceReadable = optString(json, "priceReadable");
        feature.mPriceOnSaleReadable = optString(json, "priceOnSaleReadable");
        feature.mDiscount = optString(json, "discount");
        // An entry that fails to read is skipped on its own, as are empty strings; a missing array
        // leaves mTextFeatures unset rather than empty.
        try {
            List<String> itemList = new ArrayList<String>();
            JSONArray itemArray = json.getJSONArray("textFeatures");
            int N = itemArray.length();
            for (int i = 0; i < N; ++i) {
                try {
                    String item = itemArray.getString(i);
                    if (!TextUtils.isEmpty(item)) {
                        itemList.add(item);
                    }
                } catch (JSONException e) {
                }
            }
            feature.mTextFeatures = itemList;
        } catch (JSONException e) {
        }
        // Screenshots and campaign URLs go through optStringAt, so entries reading as "null" are
        // dropped as well as empty ones.
        try {
            List<String> itemList = new ArrayList<String>();
            JSONArray itemArray = json.getJSONArray("screenshots");
            int N = itemArray.length();
            for (int i = 0; i < N; ++i) {
                String item = optStringAt(itemArray, i);
                if (!TextUtils.isEmpty(item)) {
                    itemList.add(item);
                }
            }
            feature.mScreenshots = itemList;
        } catch (JSONException e) {
        }

        try {
            List<String> itemList = new ArrayList<String>();
            JSONArray itemArray = json.getJSONArray("gaCampaignUrls");
            int N = itemArray.length();
            for (int i = 0; i < N; ++i) {
                String item = optStringAt(itemArray, i);
                if (!TextUtils.isEmpty(item)) {
                    itemList.add(item);
                }
            }
            feature.mGaCampaignUrls = itemList;
        } catch (JSONException e) {
        }

        return feature;
    }

    /**
     * Returns null for a missing key, or for a value that reads as "null" in any letter case; for
     * example "NULL" and "Null" both become null, so a literal string "null" counts as absent.
     */
    private static String optString(JSONObject json, String key) {
        try {
            String ret = json.getString(key);
            return (ret.toLowerCase().equals("null")) ? null : ret;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Same rule as optString, applied by array index; an index that fails to read also gives null.
     */
    private static String optStringAt(JSONArray json, int index) {
        try {
            String ret = json.getString(index);
            return (ret.toLowerCase().equals("null")) ? null : ret;
        } catch (JSONException e) {
        }
        return null;
    }
}
