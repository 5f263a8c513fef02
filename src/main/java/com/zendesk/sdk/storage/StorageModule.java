/*
 * Dagger module that builds every storage and cache type by constructing its Zendesk
 * implementation; the persisted stores take an Android Context and a Gson, while the session
 * caches and SdkStorage need neither. provideStorageStore then bundles all seven parts into one
 * StorageStore.
 */
package com.zendesk.sdk.storage;

import android.content.Context;

import com.google.gson.Gson;

import dagger.Module;
import dagger.Provides;

@Module
public class StorageModule {

    /**
     * Without a scope annotation Dagger invokes this method, and each provider below, for every
     * request, so each injection point gets a new instance.
     */
    @Provides
    SdkStorage provideSdkStorage() {
        return new ZendeskSdkStorage();
    }

    @Provides
    IdentityStorage provideIdentityStorage(final Context context, final Gson gson) {
        return new ZendeskIdentityStorage(context, gson);
    }

    @Provides
    RequestStorage provideRequestStorage(final Context context, final Gson gson) {
        return new ZendeskRequestStorage(context, gson);
    }

    @Provides
    SdkSettingsStorage provideSdkSettingsStorage(final Context context, final Gson gson) {
        return new ZendeskSdkSettingsStorage(context, gson);
    }

    @Provides
    HelpCenterSessionCache provideHelpCenterSessionCache() {
        return new ZendeskHelpCenterSessionCache();
    }

    @Provides
    PushRegistrationResponseStorage providePushDeviceIdStorage(final Context context, final Gson gson) {
        return new ZendeskPushRegistrationResponseStorage(context, gson);
    }

    @Provides
    ArticleVoteStorage provideArticleVoteStorage(final Context context, final Gson gson) {
        return new ZendeskArticleVoteStorage(context, gson);
    }

    /**
     * Receives each part from the provider methods above and passes them in the fixed order the
     * ZendeskStorageStore constructor takes.
     */
    @Provides
    StorageStore provideStorageStore(SdkStorage sdkStorage,
                                     IdentityStorage identityStorage,
                                     RequestStorage requestStorage,
                                     SdkSettingsStorage sdkSettingsStorage,
                                     HelpCenterSessionCache helpCenterSessionCache,
                                     PushRegistrationResponseStorage pushRegistrationResponseStorage,
                                     ArticleVoteStorage articleVoteStorage) {
        return new ZendeskStorageStore(
                sdkStorage,
                identityStorage,
                requestStorage,
                sdkSettingsStorage,
                helpCenterSessionCache,
                pushRegistrationResponseStorage,
                articleVoteStorage);
    }

    @Provides
    RequestSessionCache provideRequestSessionCache() {
        return new ZendeskRequestSessionCache();
    }
}
