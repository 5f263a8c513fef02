/*
 * Bundles the SDK's storage objects into one immutable holder: the constructor takes each instance
 * and each accessor returns it unchanged, so the store adds no behaviour of its own. Any argument
 * may be null and is then returned as null. Because the fields are final, replacing one storage
 * means building a new store.
 */
package com.zendesk.sdk.storage;

/**
 * An encapsulation of various individual storage system instances used through the SDK.
 */
class ZendeskStorageStore implements StorageStore {

    /**
     * When this is a ZendeskSdkStorage, its clearUserData wipes every registered UserStorage and
     * empties its set.
     */
    private final SdkStorage sdkStorage;
    private final IdentityStorage identityStorage;
    private final RequestStorage requestStorage;
    private final SdkSettingsStorage sdkSettingsStorage;
    private final HelpCenterSessionCache helpCenterSessionCache;
    private final PushRegistrationResponseStorage pushRegistrationResponseStorage;
    private final ArticleVoteStorage articleVoteStorage;

    /**
     * Create a new StorageStore, containing the supplied references.
     *
     * @param sdkStorage                    the {@link SdkStorage} to store
     * @param identityStorage               the {@link IdentityStorage} to use
     * @param requestStorage                the {@link RequestStorage} to use
     * @param sdkSettingsStorage            the {@link SdkSettingsStorage} to use
     * @param helpCenterSessionCache        the {@link HelpCenterSessionCache} to use
     * @param pushRegistrationResponseStorage the {@link PushRegistrationResponseStorage} to use
     * @param articleVoteStorage            the {@link ArticleVoteStorage} to use
     */
    /*package*/ ZendeskStorageStore(SdkStorage sdkStorage,
                                    IdentityStorage identityStorage,
                                    RequestStorage requestStorage,
                                    SdkSettingsStorage sdkSettingsStorage,
                                    HelpCenterSessionCache helpCenterSessionCache,
                                    PushRegistrationResponseStorage pushRegistrationResponseStorage,
                                    ArticleVoteStorage articleVoteStorage
    ) {

        // No null checks are made; each reference is kept exactly as given.
        this.sdkStorage = sdkStorage;
        this.identityStorage = identityStorage;
        this.requestStorage = requestStorage;
        this.sdkSettingsStorage = sdkSettingsStorage;
        this.helpCenterSessionCache = helpCenterSessionCache;
        this.pushRegistrationResponseStorage = pushRegistrationResponseStorage;
        this.articleVoteStorage = articleVoteStorage;
    }

    @Override
    public HelpCenterSessionCache helpCenterSessionCache() {
        return helpCenterSessionCache;
    }

    @Override
    public IdentityStorage identityStorage() {
        return identityStorage;
    }

    @Override
    public PushRegistrationResponseStorage pushStorage() {
        // The accessor name differs from the field: pushStorage returns the
        // PushRegistrationResponseStorage.
        return pushRegistrationResponseStorage;
    }

    @Override
    public RequestStorage requestStorage() {
        return requestStorage;
    }

    @Override
    public SdkSettingsStorage sdkSettingsStorage() {
        return sdkSettingsStorage;
    }

    @Override
    public SdkStorage sdkStorage() {
        return sdkStorage;
    }

    @Override
    public ArticleVoteStorage voteStorage() {
        // voteStorage likewise returns the ArticleVoteStorage field under a shorter name.
        return articleVoteStorage;
    }
}
