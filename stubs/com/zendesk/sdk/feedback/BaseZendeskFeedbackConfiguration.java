// Stand-in for the Zendesk SDK's feedback API (not served here): a configuration with no tags or extra info.
package com.zendesk.sdk.feedback;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {
    @Override
    public List<String> getTags() {
        return new ArrayList<>();
    }

    @Override
    public String getAdditionalInfo() {
        return null;
    }
}
