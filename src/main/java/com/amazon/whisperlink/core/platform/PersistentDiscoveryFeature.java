package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.platform.PlatformFeature;

/** Discovery results kept across restarts: service lists stored under their hash. */
public interface PersistentDiscoveryFeature extends PlatformFeature {

    HashServicesProvider getHashServicesProvider();
}
