// Stand-in for the Zendesk SDK's configuration (not served here). It holds the identity the app sets;
// there is no Zendesk account on this host, so it is never initialised with one. The SDK's own storage
// (com.zendesk.sdk.storage, in the app's tree) keeps the identity and the ids of the requests sent.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.google.gson.Gson;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.storage.IdentityStorage;
import com.zendesk.sdk.storage.RequestStorage;
import com.zendesk.sdk.storage.StorageModule;
import com.zendesk.sdk.storage.StorageModule_ProvideIdentityStorageFactory;
import com.zendesk.sdk.storage.StorageModule_ProvideRequestStorageFactory;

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

    public IdentityStorage identityStorage(Context context) {
        return StorageModule_ProvideIdentityStorageFactory.proxyProvideIdentityStorage(new StorageModule(), context.getApplicationContext(), new Gson());
    }

    public RequestStorage requestStorage(Context context) {
        return StorageModule_ProvideRequestStorageFactory.proxyProvideRequestStorage(new StorageModule(), context.getApplicationContext(), new Gson());
    }
}
