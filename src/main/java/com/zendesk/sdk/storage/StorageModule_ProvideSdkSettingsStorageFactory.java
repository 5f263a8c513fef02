/*
 * Dagger factory for SdkSettingsStorage that, on each get, resolves the Context and Gson
 * providers, calls provideSdkSettingsStorage and passes the result through checkNotNull. The
 * static create is a shortcut for the constructor.
 */
package com.zendesk.sdk.storage;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

import static dagger.internal.Preconditions.checkNotNull;

public final class StorageModule_ProvideSdkSettingsStorageFactory implements Factory<SdkSettingsStorage> {
  private final StorageModule module;
  private final Provider<Context> contextProvider;
  /**
   * Held as a Provider so the Gson instance is requested on every get instead of once at
   * construction.
   */
  private final Provider<Gson> gsonProvider;

  public StorageModule_ProvideSdkSettingsStorageFactory(StorageModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public SdkSettingsStorage get() {
    // Each call constructs a new ZendeskSdkSettingsStorage via the module, since the module method
    // is unscoped.
    return checkNotNull(module.provideSdkSettingsStorage(contextProvider.get(), gsonProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SdkSettingsStorage> create(StorageModule module, Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    return new StorageModule_ProvideSdkSettingsStorageFactory(module, contextProvider, gsonProvider);
  }

  /** Proxies {@code StorageModule.provideSdkSettingsStorage(android.content.Context, Gson)}. */
  public static SdkSettingsStorage proxyProvideSdkSettingsStorage(StorageModule instance, Context context, Gson gson) {
    // Calls the module with the given arguments and no null check.
    return instance.provideSdkSettingsStorage(context, gson);
  }
}
