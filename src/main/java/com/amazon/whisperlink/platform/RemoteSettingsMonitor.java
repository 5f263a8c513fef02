package com.amazon.whisperlink.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings the platform can change remotely. Without a remote source the value asked for is the
 * platform default given by the caller, delivered at once.
 */
public class RemoteSettingsMonitor {

    public enum Namespace {
        AppLocal
    }

    public interface Listener {
        void onValueRetrieved(Namespace namespace, String key, String value);
    }

    private final Map<String, String> defaults = new HashMap<String, String>();

    private static String key(Namespace namespace, String key) {
        return namespace + "/" + key;
    }

    /** The platform's own default for a setting; null when it has none. */
    public synchronized String getPlatformSpecificDefault(Namespace namespace, String key) {
        return this.defaults.get(key(namespace, key));
    }

    public synchronized void setPlatformSpecificDefault(Namespace namespace, String key, String value) {
        this.defaults.put(key(namespace, key), value);
    }

    public void requestValue(Namespace namespace, String key, String defaultValue, Listener listener, boolean monitor) {
        listener.onValueRetrieved(namespace, key, defaultValue);
    }

    public void deregisterListener(Namespace namespace, String key, Listener listener) {
    }

    /** The service ids, comma separated, that may hold one connection per remote device. */
    public Set<String> parseConnectionPolicyOnePerRemoteDevice(String value) {
        Set<String> services = new HashSet<String>();
        if (value == null) {
            return services;
        }
        for (String s : value.split(",")) {
            if (s.trim().length() > 0) {
                services.add(s.trim());
            }
        }
        return services;
    }
}
