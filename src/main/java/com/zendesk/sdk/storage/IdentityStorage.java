/*
 * Declares user-scoped storage for the access token, identity, user id and a UUID, with the token
 * readable raw or as a bearer string; as a UserStorage it also has clearUserData.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.access.AccessToken;
import com.zendesk.sdk.model.access.Identity;

public interface IdentityStorage extends SdkStorage.UserStorage {

    public void storeAccessToken(AccessToken accessToken);

    public AccessToken getStoredAccessToken();

    @Deprecated
    public Identity anonymiseIdentity();

    public void storeIdentity(Identity identity);

    public Identity getIdentity();

    public Long getUserId();

    public void storeUserId(Long userId);

    public String getStoredAccessTokenAsBearerToken();

    String getUUID();
}
