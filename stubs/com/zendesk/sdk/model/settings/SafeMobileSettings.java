// Stand-in for the Zendesk SDK's model (not served here): settings that answer defaults when absent.
package com.zendesk.sdk.model.settings;

public class SafeMobileSettings {
    private final MobileSettings mobileSettings;

    public SafeMobileSettings(MobileSettings mobileSettings) {
        this.mobileSettings = mobileSettings;
    }

    public MobileSettings getMobileSettings() {
        return mobileSettings;
    }

    public boolean isConversationsEnabled() {
        return mobileSettings != null && mobileSettings.isConversationsEnabled();
    }

    public boolean isHelpCenterEnabled() {
        return mobileSettings != null && mobileSettings.isHelpCenterEnabled();
    }

    public boolean isAttachmentsEnabled() {
        return mobileSettings != null && mobileSettings.isAttachmentsEnabled();
    }
}
