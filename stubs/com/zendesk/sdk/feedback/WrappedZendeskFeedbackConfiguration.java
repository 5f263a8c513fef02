// Stand-in for the Zendesk SDK's feedback API (not served here): a copy of a configuration that can go in
// an intent extra.
package com.zendesk.sdk.feedback;

import java.util.ArrayList;
import java.util.List;

public class WrappedZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
    private final ArrayList<String> tags;
    private final String additionalInfo;
    private final String requestSubject;

    public WrappedZendeskFeedbackConfiguration(ZendeskFeedbackConfiguration configuration) {
        List<String> t = configuration.getTags();
        this.tags = t == null ? new ArrayList<String>() : new ArrayList<>(t);
        this.additionalInfo = configuration.getAdditionalInfo();
        this.requestSubject = configuration.getRequestSubject();
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public String getRequestSubject() {
        return requestSubject;
    }
}
