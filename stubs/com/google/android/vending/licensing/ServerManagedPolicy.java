// Stand-in for the Google Play Licensing Library (LVL, not served here): the policy that follows the
// licence server's last answer. Access is allowed only after a LICENSED answer; none ever comes here.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int lastResponse = RETRY;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    @Override
    public String getLicensingUrl() {
        return null;
    }
}
