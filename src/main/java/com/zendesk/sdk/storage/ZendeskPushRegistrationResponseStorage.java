/*
 * Persists one push registration response as a JSON string in a private SharedPreferences file,
 * using Gson to convert it in both directions. A null context leaves storage null, and every
 * method then does nothing or reports no value. A stored string that fails to parse is deleted on
 * read, so a corrupt entry yields null once and is gone afterwards. Clearing user data and
 * removing the response both wipe the whole file.
 */
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendesk.sdk.model.push.PushRegistrationResponse;
import com.zendesk.util.StringUtils;

/*package*/ class ZendeskPushRegistrationResponseStorage implements PushRegistrationResponseStorage {

    private static final String PUSH_ID_PREFS_NAME = "zendesk-push-token";
    private static final String PUSH_REG_RESPONSE_IDENTIFIER = "pushRegResponseIdentifier";

    private final SharedPreferences storage;
    private final Gson gson;

    /*package*/ ZendeskPushRegistrationResponseStorage(Context context, Gson gson) {
        // A null context is tolerated, and each method checks storage before using it.
        storage = (context == null) ? null : context.getSharedPreferences(PUSH_ID_PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    @Override
    public void clearUserData() {
        removePushRegistrationResponse();
    }

    @Override
    public String getCacheKey() {
        return PUSH_ID_PREFS_NAME;
    }

    @Override
    public PushRegistrationResponse getPushRegistrationResponse() {
        if (storage != null) {
            String responseString = storage.getString(PUSH_REG_RESPONSE_IDENTIFIER, null);

            if (StringUtils.hasLength(responseString)) {
                try {
                    return gson.fromJson(responseString, PushRegistrationResponse.class);
                } catch (JsonSyntaxException | NumberFormatException e) {
                    // Drops the unreadable entry so later reads and
                    // hasStoredPushRegistrationResponse stop reporting it; the method then falls
                    // through to return null.
                    removePushRegistrationResponse();
                }
            }
        }

        return null;
    }

    @Override
    public boolean hasStoredPushRegistrationResponse() {
        // Checks only that the key exists, not that its JSON parses, so this can be true while
        // getPushRegistrationResponse returns null.
        return (storage != null) && storage.contains(PUSH_REG_RESPONSE_IDENTIFIER);
    }

    @Override
    public void removePushRegistrationResponse() {
        if (storage != null) {
            // clear() removes every key in the file, not just the response key; the shown code
            // writes only that one key.
            storage.edit()
                    .clear()
                    .apply();
        }
    }

    @Override
    public void storePushRegistrationResponse(PushRegistrationResponse pushRegistrationResponse) {
        // A null response is ignored rather than erasing the stored one;
        // removePushRegistrationResponse does the erasing.
        if ((pushRegistrationResponse != null) && (storage != null)) {
            String responseString = gson.toJson(pushRegistrationResponse);

            // Save settings to storage
            storage.edit()
                    .putString(PUSH_REG_RESPONSE_IDENTIFIER, responseString)
                    .apply();
        }
    }
}
