package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/** What a service's description asks of the connections made to it. */
public class ServiceInfo {

    private final Description description;

    public ServiceInfo(Description description) {
        this.description = description;
    }

    public String getServiceId() {
        return this.description.getSid();
    }

    /** The calling device must be known here (flag REQUIRE_DEVICE). */
    public boolean requireSymmetricDiscovery() {
        return ThriftEnumBitFieldUtil.contains(this.description.getFlags(), Flags.REQUIRE_DEVICE);
    }

    /** Only this device may use the service: its access level is LOCAL alone. */
    public boolean isLocalAccessLevel() {
        return this.description.getAccessLevel() == AccessLevel.LOCAL.getValue();
    }

    public boolean requireExternalEncryption() {
        return WhisperLinkUtil.connectionRequiresEncryption(this.description.getSecurity());
    }
}
