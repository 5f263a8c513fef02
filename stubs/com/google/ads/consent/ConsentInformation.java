// Stand-in for Google's EU Consent SDK (not served here). There is no consent server: an update of the
// consent information fails, the user's location stays unknown (so it may be in the EEA, as the SDK
// answers before any update), and the status is what the app last set (UNKNOWN at first), kept in the
// app's preferences as the SDK does.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;

    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation(context);
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToUpdateConsentInfo("Could not reach the consent server.");
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString("consent_status", consentStatus.name()).apply();
    }

    public void addTestDevice(String deviceId) {
    }

    public boolean isTaggedForUnderAgeOfConsent() {
        return prefs.getBoolean("tag_for_under_age_of_consent", false);
    }

    public void setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
        prefs.edit().putBoolean("tag_for_under_age_of_consent", underAgeOfConsent).apply();
    }

    public void reset() {
        prefs.edit().clear().apply();
    }
}
