/*
 * Persists the identity, the SDK access token, the user id and a per-install UUID in a private
 * SharedPreferences file; the identity and token go through Gson as JSON. The identity is stored
 * with its class name so that it is read back as the type it was stored as. A null context leaves
 * storage null, and every method then does nothing or reports no value.
 */
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendesk.sdk.model.access.AccessToken;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.util.StringUtils;

import java.util.UUID;

/*package*/ class ZendeskIdentityStorage implements IdentityStorage {

    private static final String PREFS_NAME = "zendesk-identity";
    private static final String IDENTITY_KEY = "zendesk-identity";
    private static final String IDENTITY_TYPE_KEY = "zendesk-identity-type";
    private static final String TOKEN_KEY = "stored_token";
    private static final String USER_ID_KEY = "user_id";
    private static final String UUID_KEY = "uuid";

    private final SharedPreferences storage;
    private final Gson gson;

    /*package*/ ZendeskIdentityStorage(Context context, Gson gson) {
        storage = (context == null) ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    @Override
    public void clearUserData() {
        if (storage != null) {
            // The install UUID survives, everything tied to the user goes.
            String uuid = storage.getString(UUID_KEY, null);
            SharedPreferences.Editor editor = storage.edit().clear();
            if (uuid != null) {
                editor.putString(UUID_KEY, uuid);
            }
            editor.apply();
        }
    }

    @Override
    public String getCacheKey() {
        return PREFS_NAME;
    }

    @Override
    public void storeAccessToken(AccessToken accessToken) {
        if ((storage != null) && (accessToken != null)) {
            storage.edit().putString(TOKEN_KEY, gson.toJson(accessToken)).apply();
        }
    }

    @Override
    public AccessToken getStoredAccessToken() {
        if (storage == null) {
            return null;
        }
        String json = storage.getString(TOKEN_KEY, null);
        if (!StringUtils.hasLength(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, AccessToken.class);
        } catch (JsonSyntaxException e) {
            storage.edit().remove(TOKEN_KEY).apply();
            return null;
        }
    }

    @Deprecated
    @Override
    public Identity anonymiseIdentity() {
        // Replaces the stored identity with an anonymous one that has no identifiers; the
        // identity that was stored before is returned.
        Identity previous = getIdentity();
        if (storage != null) {
            storage.edit().remove(TOKEN_KEY).remove(USER_ID_KEY).apply();
        }
        storeIdentity(new AnonymousIdentity.Builder().build());
        return previous;
    }

    @Override
    public void storeIdentity(Identity identity) {
        if ((storage != null) && (identity != null)) {
            storage.edit()
                    .putString(IDENTITY_KEY, gson.toJson(identity))
                    .putString(IDENTITY_TYPE_KEY, identity.getClass().getName())
                    .apply();
        }
    }

    @Override
    public Identity getIdentity() {
        if (storage == null) {
            return null;
        }
        String json = storage.getString(IDENTITY_KEY, null);
        String type = storage.getString(IDENTITY_TYPE_KEY, null);
        if (!StringUtils.hasLength(json) || !StringUtils.hasLength(type)) {
            return null;
        }
        try {
            Class<?> identityClass = Class.forName(type);
            if (!Identity.class.isAssignableFrom(identityClass)) {
                return null;
            }
            return (Identity) gson.fromJson(json, identityClass);
        } catch (ClassNotFoundException | JsonSyntaxException e) {
            storage.edit().remove(IDENTITY_KEY).remove(IDENTITY_TYPE_KEY).apply();
            return null;
        }
    }

    @Override
    public Long getUserId() {
        if ((storage == null) || !storage.contains(USER_ID_KEY)) {
            return null;
        }
        return storage.getLong(USER_ID_KEY, -1L);
    }

    @Override
    public void storeUserId(Long userId) {
        if ((storage != null) && (userId != null)) {
            storage.edit().putLong(USER_ID_KEY, userId).apply();
        }
    }

    @Override
    public String getStoredAccessTokenAsBearerToken() {
        AccessToken token = getStoredAccessToken();
        return (token == null || token.getAccessToken() == null) ? null : "Bearer " + token.getAccessToken();
    }

    @Override
    public String getUUID() {
        if (storage == null) {
            return "";
        }
        String uuid = storage.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            storage.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }
}
