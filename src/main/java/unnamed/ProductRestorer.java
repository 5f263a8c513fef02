/*
 * Fetches the products tied to an account from a web service and records each one not yet owned as
 * a purchased sku. restoreProducts starts a worker thread that gets an id token, calls
 * users/products up to three times, parses the returned JSON array and adds new skus through
 * PremiumUtils. Listener callbacks are posted to a Handler made on the calling thread, so results
 * and errors arrive on that thread's looper. The caller therefore needs a thread with a Looper,
 * such as the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductRestorer {

    /**
     * new Handler() binds to the calling thread's Looper. Any exception from the background work
     * is logged and passed to onError on that thread, including the error from the last failed
     * attempt.
     */
    public static void restoreProducts(final Context context, final String accountName, final RestoreListener listener) {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            public void run() {
                try {
                    requestAndRestoreProducts(context, accountName, handler, listener);
                } catch (final Exception e) {
                    Log.e("RestoreProductsTask", "doInBackground error", e);

                    if (listener != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onError(e);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It throws when no token is available or when every attempt fails,
     * and leaves the reporting to restoreProducts.
     */
    private static void requestAndRestoreProducts(Context context, String accountName, Handler handler, final RestoreListener listener) throws Exception {
        String idToken = WebserviceHelper.getAuthToken(context, accountName);
        if (idToken == null) throw new Exception("failed to get idToken for accountName=" + accountName);

        // A LinkedListMultimap keeps parameters in insertion order and allows repeated keys.
        Multimap<String, String> params = LinkedListMultimap.create();
        params.put("id_token", idToken);

        // The restore server is a setting, so that a local server can stand in for the placeholder host.
        WebserviceHelper ws = new WebserviceHelper(context, AppPrefs.getString(context, "ProductRestoreUrl", "https://cf.api-service.example/api/v1/"));

        Exception error = null;
        String text = null;

        // Each attempt either breaks out with the body of a successful response or leaves its
        // failure in error. Each failed attempt, the third included, is followed by a 3-second
        // pause, so three failures add about nine seconds of sleep.
        for (int tries = 0; tries < 3; tries++) {
            WebserviceHelper.WebserviceResponse response = null;

            try {
                response = ws.getWithParams("users/products", params);

                if (response == null) {
                    error = new Exception("null result");
                }
            } catch (Exception e) {
                error = e;
            }

            if (response != null) {
                String responseText = response.getText();
                if (response.isSuccess()) {
                    error = null;
                    text = responseText;
                    break;
                }

                // The status-code message is the fallback. If the body parses as
                // {"response":{"status":{"message","code"}}}, the server's code and message
                // replace it; a body that does not parse keeps the status-code error.
                error = new Exception("http error " + response.statusCode);

                if (!TextUtils.isEmpty(responseText)) {
                    try {
                        JSONObject jsonResult = new JSONObject(responseText);
                        JSONObject jsonstatus = jsonResult.getJSONObject("response").getJSONObject("status");

                        String message = jsonstatus.getString("message");
                        int code = jsonstatus.getInt("code");

                        error = new Exception("error code=" + code + " message: " + message);
                    } catch (Exception e) {
                        Log.e("RestoreProductsTask", "json error", e);
                    }
                }
            }

            if (error != null) {
                Log.e("RestoreProductsTask", "request attempt=" + tries + " error", error);
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
        }

        // text stays null only when no attempt succeeded, so the error from the latest attempt is
        // thrown.
        if (text == null) {
            throw error;
        }

        final ArrayList<String> restoredSkus = new ArrayList<>();

        JSONArray jarray = new JSONArray(text);

        for (int i = 0; i < jarray.length(); i++) {
            JSONObject jobj = jarray.getJSONObject(i);

            String sku = jobj.getString("sku");

            // The magic_radio sku counts only when its extra object has valid set to true; other
            // skus are taken as listed.
            if ("magic_radio".equals(sku)) {
                if (!jobj.getJSONObject("extra").getBoolean("valid")) continue;
            }

            // Skus already owned are skipped, so restoredSkus reports only newly added ones. For a
            // response of a and b with a already owned, only b is added and reported.
            if (!PremiumUtils.hasPurchasedSku(context, sku)) {
                PremiumUtils.addEqualizerSku(context, sku);
                restoredSkus.add(sku);
            }
        }

        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onProductsRestored(restoredSkus);
                }
            });
        }
    }

    public interface RestoreListener {
        void onProductsRestored(List<String> restoredSkus);
        void onError(Exception error);
    }
}
