// Stand-in for the legacy Google AdMob mediation API (com.google.ads.mediation.customevent, not served here).
package com.google.ads.mediation.customevent;

import android.view.View;

@Deprecated
public interface CustomEventBannerListener extends CustomEventListener {
    void onReceivedAd(View view);

    void onClick();
}
