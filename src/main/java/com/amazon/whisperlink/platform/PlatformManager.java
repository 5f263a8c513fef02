/*
 * Holds one process-wide instance in a static field behind the class lock, plus this instance's
 * identity, channel registries, features and settings monitor. Channel factories are keyed by
 * their channel id in insertion order, so a later factory with the same id replaces the earlier
 * one. Features are keyed by the exact class they were added under, and lookups must use that same
 * class. The registry methods lock the instance, and the collection getters return copies.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The WhisperLink platform this process runs on: the app's id, the local device, the
 * communication channels and the optional features. One instance is installed with
 * setPlatformManager when the platform starts.
 */
public class PlatformManager {

    /**
     * Read and written only through the static synchronized methods, so every thread sees the
     * latest install.
     */
    private static PlatformManager sInstance;

    private final String appId;
    private final Device localDevice;
    private final String defaultInternalChannel;
    private final Map<String, TInternalCommunicationChannelFactory> internalChannels =
            new LinkedHashMap<String, TInternalCommunicationChannelFactory>();
    private final Map<String, TExternalCommunicationChannelFactory> externalChannels =
            new LinkedHashMap<String, TExternalCommunicationChannelFactory>();
    /**
     * Keyed by the class passed to addFeature, not by the feature's runtime class. Asking with the
     * implementing class or a parent interface finds nothing.
     */
    private final Map<Class<?>, PlatformFeature> features = new HashMap<Class<?>, PlatformFeature>();
    private final RemoteSettingsMonitor remoteSettingsMonitor = new RemoteSettingsMonitor();

    public PlatformManager(String appId, Device localDevice, String defaultInternalChannel) {
        this.appId = appId;
        this.localDevice = localDevice;
        this.defaultInternalChannel = defaultInternalChannel;
    }

    /** The installed platform, or null before the platform starts. */
    public static synchronized PlatformManager getPlatformManager() {
        return sInstance;
    }

    public static PlatformManager getPlatform() {
        return getPlatformManager();
    }

    public static synchronized void setPlatformManager(PlatformManager manager) {
        // Installing null uninstalls the platform, and isPlatformStarted then returns false.
        sInstance = manager;
    }

    public static synchronized boolean isPlatformStarted() {
        return sInstance != null;
    }

    public String getAppId() {
        return this.appId;
    }

    public Device getLocalDevice() {
        return this.localDevice;
    }

    public String getDefaultInternalChannel() {
        return this.defaultInternalChannel;
    }

    public synchronized void addInternalChannel(TInternalCommunicationChannelFactory factory) {
        this.internalChannels.put(factory.getCommunicationChannelId(), factory);
    }

    public synchronized void addExternalChannel(TExternalCommunicationChannelFactory factory) {
        this.externalChannels.put(factory.getCommunicationChannelId(), factory);
    }

    /** The named internal channel (the default one for a null name); the service does not matter here. */
    public synchronized TInternalCommunicationChannelFactory getInternalChannel(Description description, String name) {
        // An unregistered name returns null. So does a null name when no channel was registered
        // under the default name.
        return this.internalChannels.get(name == null ? this.defaultInternalChannel : name);
    }

    public synchronized TExternalCommunicationChannelFactory getExternalChannel(String name) {
        // Unlike internal channels, there is no default here: a null name returns null.
        return name == null ? null : this.externalChannels.get(name);
    }

    public synchronized Collection<TInternalCommunicationChannelFactory> getAllInternalChannels() {
        // A copy, so callers can iterate without the lock and their changes never reach the
        // registry.
        return new ArrayList<TInternalCommunicationChannelFactory>(this.internalChannels.values());
    }

    public synchronized Collection<TExternalCommunicationChannelFactory> getAllExternalChannels() {
        return new ArrayList<TExternalCommunicationChannelFactory>(this.externalChannels.values());
    }

    public synchronized <T extends PlatformFeature> void addFeature(Class<T> featureClass, T feature) {
        // Adding again under the same class replaces the earlier feature.
        this.features.put(featureClass, feature);
    }

    public synchronized boolean isFeatureSupported(Class<?> featureClass) {
        return this.features.containsKey(featureClass);
    }

    public synchronized <T extends PlatformFeature> T getFeature(Class<T> featureClass) {
        // An absent feature returns null, since casting null succeeds. addFeature's generic
        // signature makes each stored value an instance of its key class.
        return featureClass.cast(this.features.get(featureClass));
    }

    public RemoteSettingsMonitor getRemoteSettingsMonitor() {
        // One monitor per manager, created with it and never replaced.
        return this.remoteSettingsMonitor;
    }
}
