package com.amazon.whisperlink.platform.feature;

import com.amazon.whisperlink.platform.PlatformFeature;

/** Lets an app tell the platform which account and device name this device goes by. */
public interface AccountSpecifier extends PlatformFeature {

    class AccountFields {
        public String account;
        public String deviceName;
    }

    void setAccountFields(AccountFields fields);
}
