/*
 * One place to reach every storage and cache part of the SDK, as bundled by ZendeskStorageStore.
 */
package com.zendesk.sdk.storage;

public interface StorageStore {

    SdkStorage sdkStorage();

    IdentityStorage identityStorage();

    RequestStorage requestStorage();

    SdkSettingsStorage sdkSettingsStorage();

    HelpCenterSessionCache helpCenterSessionCache();

    PushRegistrationResponseStorage pushStorage();

    ArticleVoteStorage voteStorage();
}
