// Stand-in for the Zendesk SDK's feedback API (not served here): what a contact request carries besides
// the user's message.
package com.zendesk.sdk.feedback;

import java.io.Serializable;
import java.util.List;

public interface ZendeskFeedbackConfiguration extends Serializable {
    List<String> getTags();

    String getAdditionalInfo();

    String getRequestSubject();
}
