// Stand-in for Google's EU Consent SDK (com.google.android.ads.consent:consent-library), not served here.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
