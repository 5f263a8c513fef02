// Stand-in for the Zendesk SDK's model (not served here): the account's mobile SDK settings.
package com.zendesk.sdk.model.settings;

public class MobileSettings {
    private boolean conversationsEnabled;
    private boolean helpCenterEnabled;
    private boolean attachmentsEnabled;

    public boolean isConversationsEnabled() {
        return conversationsEnabled;
    }

    public boolean isHelpCenterEnabled() {
        return helpCenterEnabled;
    }

    public boolean isAttachmentsEnabled() {
        return attachmentsEnabled;
    }
}
