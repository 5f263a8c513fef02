// Stand-in for the Google Play Licensing Library (LVL, com.google.android.vending.licensing), which has no
// Maven artifact: the policy contract and its answer codes.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    void processServerResponse(int response, ResponseData rawData);

    boolean allowAccess();

    String getLicensingUrl();
}
