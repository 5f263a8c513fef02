/*
 * Dagger factory that assembles a StorageStore from seven part providers. The constructor only
 * stores the module and providers; nothing is built until get, which asks every provider in turn
 * and hands the results to provideStorageStore. Each part is therefore resolved afresh per get, so
 * two StorageStore objects need not share parts unless the bound providers return shared
 * instances.
 */
package com.zendesk.sdk.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

import static dagger.internal.Preconditions.checkNotNull;

public final class StorageModule_ProvideStorageStoreFactory implements Factory<StorageStore> {
  private final StorageModule module;
  /**
   * One provider per parameter of provideStorageStore; they are kept unresolved so building the
   * factory triggers no storage construction.
   */
  private final Provider<SdkStorage> sdkStorageProvider;
  private final Provider<IdentityStorage> identityStorageProvider;
  private final Provider<RequestStorage> requestStorageProvider;
  private final Provider<SdkSettingsStorage> sdkSettingsStorageProvider;
  private final Provider<HelpCenterSessionCache> helpCenterSessionCacheProvider;
  private final Provider<PushRegistrationResponseStorage> pushRegistrationResponseStorageProvider;
  private final Provider<ArticleVoteStorage> articleVoteStorageProvider;

  /**
   * Parameter order must line up with create and with the field assignments; swapping two
   * providers would fail to compile because each has a distinct type argument.
   */
  public StorageModule_ProvideStorageStoreFactory(StorageModule module, Provider<SdkStorage> sdkStorageProvider, Provider<IdentityStorage> identityStorageProvider, Provider<RequestStorage> requestStorageProvider, Provider<SdkSettingsStorage> sdkSettingsStorageProvider, Provider<HelpCenterSessionCache> helpCenterSessionCacheProvider, Provider<PushRegistrationResponseStorage> pushRegistrationResponseStorageProvider, Provider<ArticleVoteStorage> articleVoteStorageProvider) {
    this.module = module;
    this.sdkStorageProvider = sdkStorageProvider;
    this.identityStorageProvider = identityStorageProvider;
    this.requestStorageProvider = requestStorageProvider;
    this.sdkSettingsStorageProvider = sdkSettingsStorageProvider;
    this.helpCenterSessionCacheProvider = helpCenterSessionCacheProvider;
    this.pushRegistrationResponseStorageProvider = pushRegistrationResponseStorageProvider;
    this.articleVoteStorageProvider = articleVoteStorageProvider;
  }

  @Override
  public StorageStore get() {
    // Arguments are evaluated left to right, so SdkStorage is obtained first and
    // ArticleVoteStorage last; if any provider throws, the later ones are never called and no
    // StorageStore is built.
    return checkNotNull(module.provideStorageStore(sdkStorageProvider.get(), identityStorageProvider.get(), requestStorageProvider.get(), sdkSettingsStorageProvider.get(), helpCenterSessionCacheProvider.get(), pushRegistrationResponseStorageProvider.get(), articleVoteStorageProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static shortcut for the constructor, with the same argument order.
   */
  public static Factory<StorageStore> create(StorageModule module, Provider<SdkStorage> sdkStorageProvider, Provider<IdentityStorage> identityStorageProvider, Provider<RequestStorage> requestStorageProvider, Provider<SdkSettingsStorage> sdkSettingsStorageProvider, Provider<HelpCenterSessionCache> helpCenterSessionCacheProvider, Provider<PushRegistrationResponseStorage> pushRegistrationResponseStorageProvider, Provider<ArticleVoteStorage> articleVoteStorageProvider) {
    return new StorageModule_ProvideStorageStoreFactory(module, sdkStorageProvider, identityStorageProvider, requestStorageProvider, sdkSettingsStorageProvider, helpCenterSessionCacheProvider, pushRegistrationResponseStorageProvider, articleVoteStorageProvider);
  }

  /** Proxies {@code StorageModule.provideStorageStore(SdkStorage, IdentityStorage, RequestStorage, SdkSettingsStorage, HelpCenterSessionCache, PushRegistrationResponseStorage, ArticleVoteStorage)}. */
  public static StorageStore proxyProvideStorageStore(StorageModule instance, SdkStorage sdkStorage, IdentityStorage identityStorage, RequestStorage requestStorage, SdkSettingsStorage sdkSettingsStorage, HelpCenterSessionCache helpCenterSessionCache, PushRegistrationResponseStorage pushRegistrationResponseStorage, ArticleVoteStorage articleVoteStorage) {
    // Forwards already-resolved parts straight to the module, with no null check on the result.
    return instance.provideStorageStore(sdkStorage, identityStorage, requestStorage, sdkSettingsStorage, helpCenterSessionCache, pushRegistrationResponseStorage, articleVoteStorage);
  }
}
