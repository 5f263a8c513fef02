// Stand-in for the Zendesk SDK's model (com.zendesk:sdk, not served here): a push registration answer.
package com.zendesk.sdk.model.push;

public class PushRegistrationResponse {
    private String identifier;
    private String locale;

    public String getIdentifier() {
        return identifier;
    }

    public String getLocale() {
        return locale;
    }
}
