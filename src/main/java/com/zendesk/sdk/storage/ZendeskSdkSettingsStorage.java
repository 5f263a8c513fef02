/*
 * Caches mobile settings as Gson JSON in a private SharedPreferences file together with the time
 * they were saved. setStoredSettings writes both values in one edit, areSettingsUpToDate compares
 * the saved time with a caller-given maximum age, and getStoredSettings always wraps its result,
 * possibly null, in SafeMobileSettings. A stored string that fails to parse is deleted on read,
 * which also removes the timestamp.
 */
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.settings.MobileSettings;
import com.zendesk.sdk.model.settings.SafeMobileSettings;

import java.util.concurrent.TimeUnit;

/*package*/ class ZendeskSdkSettingsStorage implements SdkSettingsStorage {

    private static final String LOG_TAG = SdkSettingsStorage.class.getSimpleName();
    private static final String MOBILE_SETTINGS_KEY = "mobileconfiguration";
    private static final String MOBILE_SETTINGS_TIMESTAMP_KEY = "mobileconfigurationtimestamp";

    /*package*/ static final String PREFERENCES_FILE = "ZendeskConfigStorage";

    private final Gson gson;
    private final SharedPreferences sharedPreferences;

    /*package*/ ZendeskSdkSettingsStorage(Context context, Gson gson) {
        // Unlike the other storages in this package, a null context is not accepted here.
        this.sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    /**
     * For example, settings saved 90 seconds ago checked with interval 1 and TimeUnit.MINUTES
     * compare 90000 ms against 60000 ms, so the result is false.
     */
    @Override
    public boolean areSettingsUpToDate(long interval, TimeUnit unit) {
        // -1 means never saved; deleteStoredSettings removes the timestamp too, so after deletion
        // settings always count as stale.
        Long timestamp = sharedPreferences.getLong(MOBILE_SETTINGS_TIMESTAMP_KEY, -1);

        //No timestamp found, settings are not available
        if (timestamp == -1) {
            return false;
        }

        //Get current time
        long currentTimestamp = System.currentTimeMillis();

        //Get difference between now and save timestamp
        long diff = currentTimestamp - timestamp;

        //Return true if diff is smaller than given interval, else false.
        return diff < TimeUnit.MILLISECONDS.convert(interval, unit);
    }

    @Override
    public void deleteStoredSettings() {
        Logger.d(LOG_TAG, "Deleting stored settings");
        sharedPreferences.edit().clear().apply();
    }

    @Override
    public SafeMobileSettings getStoredSettings() {
        MobileSettings settings = null;

        final String mobileSettingsJson = sharedPreferences.getString(MOBILE_SETTINGS_KEY, null);

        if (mobileSettingsJson != null) {
            Logger.d(LOG_TAG, "Found stored settings");
            try {
                settings = gson.fromJson(mobileSettingsJson, MobileSettings.class);
                Logger.d(LOG_TAG, "Successfully deserialised settings from storage");
            } catch (JsonSyntaxException | NumberFormatException e) {
                Logger.e(LOG_TAG, "Error deserialising MobileSettings from storage, going to remove stored settings");
                // Wipes the whole file including the timestamp, so areSettingsUpToDate also
                // returns false afterwards.
                deleteStoredSettings();
            }
        } else {
            Logger.w(LOG_TAG, "No stored configuration was found, returning null settings");
        }

        // Wrapped even when null, so callers always receive a non-null SafeMobileSettings and
        // check its contents instead.
        return new SafeMobileSettings(settings);
    }

    @Override
    public boolean hasStoredSdkSettings() {
        // Both checks are needed because the key may hold JSON that fails to parse; in that case
        // getStoredSettings also deletes it as a side effect.
        return sharedPreferences.contains(MOBILE_SETTINGS_KEY) && (this.getStoredSettings().getMobileSettings() != null);
    }

    @Override
    public void setStoredSettings(SafeMobileSettings settings) {
        if (settings == null) {
            Logger.e(LOG_TAG, "Not going to save null MobileSettings, use deleteStoredSettings()");
            return;
        }

        // The JSON and its timestamp are put in one editor so they are applied together.
        String json = gson.toJson(settings.getMobileSettings());

        //Save settings to storage
        sharedPreferences.edit().putString(MOBILE_SETTINGS_KEY, json).
                putLong(MOBILE_SETTINGS_TIMESTAMP_KEY, System.currentTimeMillis()).
                apply();

        Logger.d(LOG_TAG, "Successfully saved settings to storage");
    }
}
