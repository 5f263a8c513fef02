/*
 * Persists SDK settings; areSettingsUpToDate takes a freshness window as a duration and a
 * TimeUnit, such as 1 and HOURS, and this type is not a UserStorage.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.settings.SafeMobileSettings;

import java.util.concurrent.TimeUnit;

public interface SdkSettingsStorage {

    public void setStoredSettings(SafeMobileSettings settings);

    public SafeMobileSettings getStoredSettings();

    public boolean areSettingsUpToDate(long duration, TimeUnit timeUnit);

    public boolean hasStoredSdkSettings();

    public void deleteStoredSettings();
}
