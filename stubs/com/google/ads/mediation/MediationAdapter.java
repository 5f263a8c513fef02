// Stand-in for the legacy Google AdMob mediation API (com.google.ads.mediation, not served here).
package com.google.ads.mediation;

@Deprecated
public interface MediationAdapter<ADDITIONAL_PARAMETERS extends NetworkExtras, SERVER_PARAMETERS extends MediationServerParameters> {
    void destroy();

    Class<ADDITIONAL_PARAMETERS> getAdditionalParametersType();

    Class<SERVER_PARAMETERS> getServerParametersType();
}
