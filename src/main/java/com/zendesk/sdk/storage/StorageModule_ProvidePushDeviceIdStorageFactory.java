/*
 * Dagger factory that produces PushRegistrationResponseStorage through providePushDeviceIdStorage,
 * pulling Context and Gson from its providers each time get runs. The static create wraps the
 * constructor, and the proxy method calls the module without the null check.
 */
package com.zendesk.sdk.storage;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import static dagger.internal.Preconditions.checkNotNull;

public final class StorageModule_ProvidePushDeviceIdStorageFactory implements Factory<PushRegistrationResponseStorage> {
  private final StorageModule module;
  private final Provider<Context> contextProvider;
  /**
   * Held as providers so each get asks them again rather than caching one value.
   */
  private final Provider<Gson> gsonProvider;

  public StorageModule_ProvidePushDeviceIdStorageFactory(StorageModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public PushRegistrationResponseStorage get() {
    // Context is fetched before Gson, matching the argument order; the result is passed to
    // checkNotNull with its message.
    return checkNotNull(module.providePushDeviceIdStorage(contextProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PushRegistrationResponseStorage> create(StorageModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    return new StorageModule_ProvidePushDeviceIdStorageFactory(module, contextProvider, gsonProvider);
  }

  /** Proxies {@code StorageModule.providePushDeviceIdStorage(android.content.Context, Gson)}. */
  public static PushRegistrationResponseStorage proxyProvidePushDeviceIdStorage(StorageModule instance, Context context, Gson gson) {
    return instance.providePushDeviceIdStorage(context, gson);
  }
}
