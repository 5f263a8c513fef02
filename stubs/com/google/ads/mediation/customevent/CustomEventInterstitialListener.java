// Stand-in for the legacy Google AdMob mediation API (com.google.ads.mediation.customevent, not served here).
package com.google.ads.mediation.customevent;

@Deprecated
public interface CustomEventInterstitialListener extends CustomEventListener {
    void onReceivedAd();
}
