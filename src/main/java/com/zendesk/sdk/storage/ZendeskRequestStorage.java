/*
 * Keeps per-user request state in one private SharedPreferences file: the list of request ids as
 * one CSV string, a comment count per request under its own key, and a Gson-serialised
 * RequestUpdates with the time it was saved. setRequestUpdates writes both the updates and the
 * timestamp, while markRequestAsRead rewrites only the updates, so the timestamp keeps marking the
 * last full save. Most methods skip their work when storage is null, and clearUserData wipes every
 * key at once.
 */
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.request.RequestUpdates;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stores request related info
 */
class ZendeskRequestStorage implements RequestStorage {

    private static final String LOG_TAG = "ZendeskRequestStorage";

    private static final String PREFS_NAME = "zendesk-authorization";
    private static final String PREFS_COMMENT_COUNT_KEY_PREFIX = "request-id-cc";
    private static final String REQUEST_UPDATES_RESPONSE_KEY = "requestUpdatesIdentifier";
    private static final String REQUEST_UPDATES_TIMESTAMP_KEY = "requestUpdatesTimestamp";
    private static final String REQUEST_KEY = "stored_requests";

    private final Gson gson;
    private final SharedPreferences storage;

    ZendeskRequestStorage(Context context, Gson gson) {
        storage = (context == null) ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (storage == null) {
            Logger.w(LOG_TAG, "Storage was not initialised, requests will not be stored.");
        }

        this.gson = gson;
    }

    /**
     * Builds one key per request by joining the prefix and id with a hyphen, e.g. id "42" gives
     * "request-id-cc-42"; Locale.US keeps the formatting independent of the device locale.
     */
    private String getCommentCountKey(final String requestId) {
        return String.format(Locale.US, "%s-%s", PREFS_COMMENT_COUNT_KEY_PREFIX, requestId);
    }

    /**
     * Uses storage directly, so callers check it for null first, as setRequestUpdates and
     * markRequestAsRead (through getRequestUpdates) do.
     */
    private void storeRequestUpdates(RequestUpdates requestUpdates) {
        String requestUpdatesString = gson.toJson(requestUpdates);

        storage.edit()
                .putString(REQUEST_UPDATES_RESPONSE_KEY, requestUpdatesString)
                .apply();
    }

    private void storeTimestamp() {
        storage.edit()
                .putLong(REQUEST_UPDATES_TIMESTAMP_KEY, System.currentTimeMillis())
                .apply();
    }

    @Override
    public void clearUserData() {
        if (storage != null) {
            //clear all info so update checks etc. no longer work
            storage.edit()
                    .clear()
                    .apply();
        }
    }

    @Override
    public String getCacheKey() {
        return PREFS_NAME;
    }

    @Override
    public Integer getCommentCount(String requestId) {
        // An empty or null id returns null, the same result as a request whose count was never
        // stored.
        if (!StringUtils.hasLength(requestId)) {
            Logger.d(LOG_TAG, "Invalid requestId provided");
            return null;
        }

        final String key = getCommentCountKey(requestId);

        // -1 stands for "never stored"; setCommentCount rejects negatives, so a real count can
        // never collide with it.
        int storedCount = storage.getInt(key, -1);

        return storedCount == -1 ? null : storedCount;
    }

    @Override
    public RequestUpdates getRequestUpdates() {
        RequestUpdates requestUpdates = null;

        if (storage != null) {
            String requestUpdatesString = storage.getString(REQUEST_UPDATES_RESPONSE_KEY, null);
            if (StringUtils.hasLength(requestUpdatesString)) {
                requestUpdates = gson.fromJson(requestUpdatesString, RequestUpdates.class);
            }
        }

        return requestUpdates;
    }

    @Override
    public long getRequestUpdatesTimestamp() {
        // Returns -1 when setRequestUpdates has never run or after clearUserData has wiped the
        // file.
        return storage.getLong(REQUEST_UPDATES_TIMESTAMP_KEY, -1);
    }

    @Override
    public List<String> getStoredRequestIds() {
        // Always returns a fresh mutable list, empty when nothing is stored, so storeRequestId can
        // append to it before writing it back.
        List<String> storedRequestIds = new ArrayList<>();

        if (storage != null) {
            String requestIds = storage.getString(REQUEST_KEY, "");

            if (StringUtils.hasLength(requestIds)) {
                storedRequestIds.addAll(StringUtils.fromCsv(requestIds));
            }
        }

        return storedRequestIds;
    }

    @Override
    public boolean hasStoredRequestUpdates() {
        return (storage != null) && storage.contains(REQUEST_UPDATES_RESPONSE_KEY);
    }

    @Override
    public void markRequestAsRead(String requestId) {
        if (!StringUtils.hasLength(requestId)) {
            return;
        }

        RequestUpdates currentUpdates = getRequestUpdates();
        if (currentUpdates == null) {
            return;
        }

        Map storedRequestUpdates = currentUpdates.getRequestsWithUpdates();
        // An id with no pending update leaves storage untouched, avoiding a needless write.
        if (!currentUpdates.getRequestsWithUpdates().containsKey(requestId)) {
            return;
        }

        // Copies the map before removing the id so the deserialised RequestUpdates is not changed
        // in place; the saved timestamp is left as it was.
        Map newRequestUpdates = new HashMap<>(storedRequestUpdates);
        newRequestUpdates.remove(requestId);

        RequestUpdates newRequestUpdatesBody = new RequestUpdates(newRequestUpdates);
        storeRequestUpdates(newRequestUpdatesBody);
    }

    @Override
    public void setCommentCount(String requestId, int commentCount) {
        // Zero is allowed; only negative counts are rejected, which keeps -1 free as the absence
        // marker read by getCommentCount.
        if (!StringUtils.hasLength(requestId) || commentCount < 0) {
            Logger.d(LOG_TAG, "Invalid requestId or commentCount provided");
            return;
        }

        final String key = getCommentCountKey(requestId);

        storage.edit()
                .putInt(key, commentCount)
                .apply();
    }

    @Override
    public void setRequestUpdates(RequestUpdates requestUpdates) {
        if ((storage == null) || (requestUpdates == null)) {
            return;
        }

        // Add requestUpdates
        storeRequestUpdates(requestUpdates);
        // Stamps the current time alongside the updates so getRequestUpdatesTimestamp reflects
        // this save.
        storeTimestamp();
    }

    @Override
    public void storeRequestId(String requestId) {
        if ((storage != null) && StringUtils.hasLength(requestId)){
            final List<String> storedRequestIds = getStoredRequestIds();

            // Duplicate ids are skipped, so the list keeps each id once in first-stored order;
            // storing ids 1, 2, 1 leaves the list as [1, 2].
            if (!storedRequestIds.contains(requestId)) {
                // Add requestId
                storedRequestIds.add(requestId);
                String updatedRequestIds = StringUtils.toCsvString(storedRequestIds);

                // Save all requestIds
                storage.edit()
                        .putString(REQUEST_KEY, updatedRequestIds)
                        .apply();
            }
        }
    }
}
