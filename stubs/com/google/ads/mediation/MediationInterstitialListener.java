// Stand-in for the legacy Google AdMob mediation API (com.google.ads.mediation, not served here).
package com.google.ads.mediation;

import com.google.ads.AdRequest;

@Deprecated
public interface MediationInterstitialListener {
    void onReceivedAd(MediationInterstitialAdapter<?, ?> adapter);

    void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> adapter, AdRequest.ErrorCode errorCode);

    void onPresentScreen(MediationInterstitialAdapter<?, ?> adapter);

    void onDismissScreen(MediationInterstitialAdapter<?, ?> adapter);

    void onLeaveApplication(MediationInterstitialAdapter<?, ?> adapter);
}
