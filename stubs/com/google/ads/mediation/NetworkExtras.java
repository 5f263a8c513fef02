// Stand-in for the legacy Google AdMob mediation API (com.google.ads.mediation, not served here).
package com.google.ads.mediation;

@Deprecated
public interface NetworkExtras {
}
