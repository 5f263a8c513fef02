// Stand-in for the Zendesk SDK's model (not served here): an access token of the SDK's API.
package com.zendesk.sdk.model.access;

public class AccessToken {
    private String accessToken;
    private String userId;

    public AccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserId() {
        return userId;
    }
}
