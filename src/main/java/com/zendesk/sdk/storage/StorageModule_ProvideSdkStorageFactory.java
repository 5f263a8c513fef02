/*
 * Dagger factory around provideSdkStorage; it needs only the module and null-checks each returned
 * instance.
 */
package com.zendesk.sdk.storage;

import dagger.internal.Factory;

import static dagger.internal.Preconditions.checkNotNull;

public final class StorageModule_ProvideSdkStorageFactory implements Factory<SdkStorage> {
  private final StorageModule module;

  public StorageModule_ProvideSdkStorageFactory(StorageModule module) {
    this.module = module;
  }

  @Override
  public SdkStorage get() {
    // Every call returns a fresh ZendeskSdkStorage, since the module method builds one each time.
    return checkNotNull(module.provideSdkStorage(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SdkStorage> create(StorageModule module) {
    return new StorageModule_ProvideSdkStorageFactory(module);
  }

  /** Proxies {@code StorageModule.provideSdkStorage()}. */
  public static SdkStorage proxyProvideSdkStorage(StorageModule instance) {
    // No null check here, unlike get.
    return instance.provideSdkStorage();
  }
}
