// Stand-in for the Zendesk SDK's model (not served here): who talks to support.
package com.zendesk.sdk.model.access;

public interface Identity {
}
