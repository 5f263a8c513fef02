/*
 * Dagger factory for RequestStorage: get resolves Context and Gson from their providers and passes
 * them to provideRequestStorage, then null-checks the returned store.
 */
package com.zendesk.sdk.storage;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import static dagger.internal.Preconditions.checkNotNull;

public final class StorageModule_ProvideRequestStorageFactory implements Factory<RequestStorage> {
  private final StorageModule module;
  private final Provider<Context> contextProvider;
  /**
   * Kept as a Provider so Gson is looked up on every get, not once when the factory is built.
   */
  private final Provider<Gson> gsonProvider;

  public StorageModule_ProvideRequestStorageFactory(StorageModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public RequestStorage get() {
    // Because provideRequestStorage constructs a new ZendeskRequestStorage, two get calls yield
    // two separate objects.
    return checkNotNull(module.provideRequestStorage(contextProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RequestStorage> create(StorageModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    return new StorageModule_ProvideRequestStorageFactory(module, contextProvider, gsonProvider);
  }

  /** Proxies {@code StorageModule.provideRequestStorage(android.content.Context, Gson)}. */
  public static RequestStorage proxyProvideRequestStorage(StorageModule instance, Context context, Gson gson) {
    // Bypasses the null check applied in get.
    return instance.provideRequestStorage(context, gson);
  }
}
