// Stand-in for the Zendesk SDK's configuration (not served here). It holds the identity the app sets;
// there is no Zendesk account on this host, so it is never initialised with one.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private Identity identity;
    private String zendeskUrl;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
    }

    public boolean isInitialized() {
        return zendeskUrl != null;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }
}
