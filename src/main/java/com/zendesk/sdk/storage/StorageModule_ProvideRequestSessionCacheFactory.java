/*
 * Dagger factory around provideRequestSessionCache with no dependencies beyond the module; each
 * get calls the module again and null-checks the result.
 */
package com.zendesk.sdk.storage;

import dagger.internal.Factory;

import static dagger.internal.Preconditions.checkNotNull;

public final class StorageModule_ProvideRequestSessionCacheFactory implements Factory<RequestSessionCache> {
  private final StorageModule module;

  public StorageModule_ProvideRequestSessionCacheFactory(StorageModule module) {
    this.module = module;
  }

  @Override
  public RequestSessionCache get() {
    // Each call reaches an unscoped provider method, so repeated get calls return distinct
    // ZendeskRequestSessionCache instances.
    return checkNotNull(module.provideRequestSessionCache(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RequestSessionCache> create(StorageModule module) {
    return new StorageModule_ProvideRequestSessionCacheFactory(module);
  }

  /** Proxies {@code StorageModule.provideRequestSessionCache()}. */
  public static RequestSessionCache proxyProvideRequestSessionCache(StorageModule instance) {
    // Direct module call, with no null check.
    return instance.provideRequestSessionCache();
  }
}
