/*
 * Keeps a registry of discovery explorers, keyed by identifier, on top of the process-wide
 * platform manager. The static accessors cast whatever PlatformManager was installed, so they
 * expect a PlatformCoreManager to have been set.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Device;

import java.util.LinkedHashMap;
import java.util.Map;

/** The platform as the WhisperLink core sees it: PlatformManager plus the discovery explorers. */
public class PlatformCoreManager extends PlatformManager {

    /**
     * Kept in insertion order; adding a second explorer with the same identifier replaces the
     * first.
     */
    private final Map<String, Explorer> explorers = new LinkedHashMap<String, Explorer>();

    public PlatformCoreManager(String appId, Device localDevice, String defaultInternalChannel) {
        super(appId, localDevice, defaultInternalChannel);
    }

    public static PlatformCoreManager getPlatformManager() {
        // Returns null before any manager is installed, and throws ClassCastException if the
        // installed one is a plain PlatformManager.
        return (PlatformCoreManager) PlatformManager.getPlatformManager();
    }

    public static PlatformCoreManager getPlatform() {
        return getPlatformManager();
    }

    public synchronized void addExplorer(Explorer explorer) {
        this.explorers.put(explorer.getExplorerIdentifier(), explorer);
    }

    public synchronized Explorer getExplorer(String explorerId) {
        // A null id returns null without looking in the map.
        return explorerId == null ? null : this.explorers.get(explorerId);
    }
}
