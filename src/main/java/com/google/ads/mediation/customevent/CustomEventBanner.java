/*
 * Deprecated custom-event contract for requesting a banner of a given AdSize, passing the label,
 * server parameter and an extra object, with results reported to the listener.
 */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import unnamed.AdSize;
import unnamed.MediationAdRequest;
import unnamed.CustomEvent;
import unnamed.MediationBannerListener;

@Deprecated
public interface CustomEventBanner extends CustomEvent {
    void requestBannerAd(MediationBannerListener listener, Activity activity, String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra);
}
