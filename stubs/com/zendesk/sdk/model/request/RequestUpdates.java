// Stand-in for the Zendesk SDK's model (not served here): unread comment counts per request id.
package com.zendesk.sdk.model.request;

import java.util.HashMap;
import java.util.Map;

public class RequestUpdates {
    private final Map<String, Integer> requestsWithUpdates;

    public RequestUpdates(Map<String, Integer> requestsWithUpdates) {
        this.requestsWithUpdates = requestsWithUpdates == null ? new HashMap<String, Integer>() : requestsWithUpdates;
    }

    public Map<String, Integer> getRequestsWithUpdates() {
        return requestsWithUpdates;
    }

    public boolean hasUpdatedRequests() {
        return !requestsWithUpdates.isEmpty();
    }

    public boolean isRequestUnread(String requestId) {
        return requestsWithUpdates.containsKey(requestId);
    }

    public int requestCount() {
        return requestsWithUpdates.size();
    }
}
