/*
 * Dagger factory for IdentityStorage: it holds the module and the Context and Gson providers, and
 * on each get resolves both providers before calling provideIdentityStorage. The static create and
 * the constructor are equivalent ways to build it.
 */
package com.zendesk.sdk.storage;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import static dagger.internal.Preconditions.checkNotNull;

public final class StorageModule_ProvideIdentityStorageFactory implements Factory<IdentityStorage> {
  private final StorageModule module;
  /**
   * Providers, not values, are kept so Context and Gson are fetched at get time rather than at
   * construction.
   */
  private final Provider<Context> contextProvider;
  private final Provider<Gson> gsonProvider;

  public StorageModule_ProvideIdentityStorageFactory(StorageModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public IdentityStorage get() {
    return checkNotNull(module.provideIdentityStorage(contextProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IdentityStorage> create(StorageModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    return new StorageModule_ProvideIdentityStorageFactory(module, contextProvider, gsonProvider);
  }

  /** Proxies {@code StorageModule.provideIdentityStorage(android.content.Context, Gson)}. */
  public static IdentityStorage proxyProvideIdentityStorage(StorageModule instance, Context context, Gson gson) {
    // Skips the null check in get; the caller supplies Context and Gson directly.
    return instance.provideIdentityStorage(context, gson);
  }
}
