/*
 * Contract for a deprecated mediation adapter with typed server and additional parameters:
 * requestInterstitialAd starts loading an interstitial and reports through the given listener, and
 * a separate later showInterstitial call displays it.
 */
package com.google.ads.mediation;

import android.app.Activity;

@Deprecated
public interface MediationInterstitialAdapter<ADDITIONAL_PARAMETERS extends NetworkExtras, SERVER_PARAMETERS extends MediationServerParameters> extends MediationAdapter<ADDITIONAL_PARAMETERS, SERVER_PARAMETERS> {
   void requestInterstitialAd(MediationInterstitialListener listener, Activity activity, SERVER_PARAMETERS serverParameters, MediationAdRequest mediationAdRequest, ADDITIONAL_PARAMETERS additionalParameters);

   void showInterstitial();
}
