/*
 * Dagger factory that turns StorageModule.provideHelpCenterSessionCache into a Factory, calling
 * the module each time get runs.
 */
package com.zendesk.sdk.storage;

import dagger.internal.Factory;

import static dagger.internal.Preconditions.checkNotNull;

public final class StorageModule_ProvideHelpCenterSessionCacheFactory implements Factory<HelpCenterSessionCache> {
  private final StorageModule module;

  public StorageModule_ProvideHelpCenterSessionCacheFactory(StorageModule module) {
    this.module = module;
  }

  @Override
  public HelpCenterSessionCache get() {
    // Wraps the result in checkNotNull with a message saying a non-@Nullable @Provides method
    // returned null.
    return checkNotNull(module.provideHelpCenterSessionCache(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HelpCenterSessionCache> create(StorageModule module) {
    return new StorageModule_ProvideHelpCenterSessionCacheFactory(module);
  }

  /** Proxies {@code StorageModule.provideHelpCenterSessionCache()}. */
  public static HelpCenterSessionCache proxyProvideHelpCenterSessionCache(StorageModule instance) {
    // Calls the module straight through, without the null check that get applies.
    return instance.provideHelpCenterSessionCache();
  }
}
