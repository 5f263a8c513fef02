/*
 * Tracks discovery filters: for each filter matcher it keeps the callbacks registered with it and
 * the last list of service endpoints stored for it. Adding and removing callbacks lock on the
 * callback map, so the check, the change and the removal of an emptied entry happen together.
 * Reads go through the concurrent maps without that lock. Once a filter's last callback is
 * removed, its entry and its snapshot are both dropped.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryFilterRegistry {
    private static final String TAG = "DiscoveryFilterRegistry";
    /**
     * Callback lists are CopyOnWriteArrayLists, so a list returned by getCallbacks can be iterated
     * while callbacks are added or removed.
     */
    private ConcurrentMap<FilterMatcher, List<DeviceCallback>> filterToCallbacksMap = new ConcurrentHashMap();
    private ConcurrentMap<FilterMatcher, List<ServiceEndpointData>> filterToServiceEndpointSnapshot = new ConcurrentHashMap();

    /**
     * Returns true when the filter has no callbacks left, either because it had no entry or
     * because this removal emptied it; the caller then clears the snapshot.
     */
    private boolean removeCallback(@NotNull FilterMatcher filter, @NotNull DeviceCallback callback) {
        synchronized (this.filterToCallbacksMap) {
            List<DeviceCallback> currentCallbacks = (List) this.filterToCallbacksMap.get(filter);
            if (currentCallbacks == null) {
                return true;
            }
            currentCallbacks.remove(callback);
            Log.debug(TAG, String.format("removeCallback: %s, removing %s, has %d", new Object[]{filter, WhisperLinkUtil.getFormattedDeviceCallback(callback), Integer.valueOf(currentCallbacks.size())}));
            if (currentCallbacks.isEmpty()) {
                this.filterToCallbacksMap.remove(filter);
                Log.debug(TAG, String.format("removeCallback, removed entry: %s", new Object[]{filter}));
                return true;
            }
            return false;
        }
    }

    void addFilter(@NotNull FilterMatcher filter, @NotNull DeviceCallback callback) {
        Log.debug(TAG, String.format("addFilter: %s, %s", new Object[]{filter, WhisperLinkUtil.getFormattedDeviceCallback(callback)}));
        synchronized (this.filterToCallbacksMap) {
            List<DeviceCallback> currentCallbacks = (List) this.filterToCallbacksMap.get(filter);
            if (currentCallbacks == null) {
                Log.debug(TAG, String.format("addFilter: creating new list for %s", new Object[]{filter}));
                currentCallbacks = new CopyOnWriteArrayList();
                this.filterToCallbacksMap.put(filter, currentCallbacks);
            }
            // Adding a callback that is already registered does nothing, so a callback appears at
            // most once per filter.
            if (!currentCallbacks.contains(callback)) {
                currentCallbacks.add(callback);
            }
            Log.debug(TAG, String.format("addFilter: %s, adding %s, has %d", new Object[]{filter, WhisperLinkUtil.getFormattedDeviceCallback(callback), Integer.valueOf(currentCallbacks.size())}));
        }
    }

    void clearSnapshot(@NotNull FilterMatcher filterMatcher) {
        this.filterToServiceEndpointSnapshot.remove(filterMatcher);
    }

    /**
     * Returns the stored list itself rather than a copy, or an empty list when the filter has no
     * entry.
     */
    List<DeviceCallback> getCallbacks(@NotNull FilterMatcher filter) {
        List<DeviceCallback> callbacks = (List) this.filterToCallbacksMap.get(filter);
        if (callbacks == null) {
            return Collections.emptyList();
        }
        return callbacks;
    }

    Set<FilterMatcher> getFilters() {
        // A key-set view of the concurrent map, so it reflects filters added or removed
        // afterwards.
        return this.filterToCallbacksMap.keySet();
    }

    List<ServiceEndpointData> getSnapshot(@NotNull FilterMatcher matcher) {
        // Returns null when no snapshot has been stored for the matcher.
        return (List) this.filterToServiceEndpointSnapshot.get(matcher);
    }

    void removeFilter(@NotNull FilterMatcher filter, @NotNull DeviceCallback callback) {
        Log.debug(TAG, String.format("removeFilter: %s, %s", new Object[]{filter, WhisperLinkUtil.getFormattedDeviceCallback(callback)}));
        synchronized (this.filterToCallbacksMap) {
            // The snapshot is kept while other callbacks remain on the same filter; the lock is
            // reentrant, so removeCallback can take it again.
            if (removeCallback(filter, callback)) {
                this.filterToServiceEndpointSnapshot.remove(filter);
            }
        }
    }

    void updateSnapshot(@NotNull FilterMatcher matcher, @NotNull List<ServiceEndpointData> snapshot) {
        this.filterToServiceEndpointSnapshot.put(matcher, snapshot);
    }
}
