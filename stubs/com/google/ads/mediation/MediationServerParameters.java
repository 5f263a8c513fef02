// Stand-in for the legacy Google AdMob mediation API (com.google.ads.mediation, not served here): the
// parameters the ad server sends an adapter.
package com.google.ads.mediation;

import java.util.Map;

@Deprecated
public abstract class MediationServerParameters {
    public void load(Map<String, String> parameters) {
    }

}
