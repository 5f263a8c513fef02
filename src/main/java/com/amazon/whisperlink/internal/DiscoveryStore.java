/*
 * Keeps an in-memory map from device UUID to DeviceServicesRecord, seeded with the local device,
 * that discovery explorers update as devices and services appear or disappear. Lookups filter
 * records by enabled state, service id and the device's hinted access level, and the local UUID is
 * always answered with a fresh local device instead of the stored one. A platform
 * HashServicesProvider, when the PersistentDiscoveryFeature provides one, stores service lists
 * under a short snapshot hash built from the services sorted by sid. A repeating task started by
 * the constructor prunes disabled map entries and the hash store until cleanUp sets the interval
 * to zero. All map access goes through this object's monitor.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PersistentDiscoveryFeature;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DiscoveryStore {
    private static final int HASH_LENGTH = 10;
    private static final String TAG = "DiscoveryStore";
    /**
     * The no-argument constructor passes literals equal to these two sizes rather than the
     * constants.
     */
    private static final int DEFAULT_DEVICE_CACHE_SIZE = 300;
    private static final int DEFAULT_HASH_CACHE_SIZE = 2000;
    /**
     * Used as both the first delay and the repeat period of the purge task.
     */
    private static final long DEFAULT_PURGE_INTERVAL = 43200000;
    private static final long INVALID_ID = -1;
    /**
     * Shared and stateless, so one instance serves every sort.
     */
    private static ServiceComparator serviceComparator = new ServiceComparator();
    /**
     * Guarded by this object's monitor; every read or write of the map happens inside a
     * synchronized method or block.
     */
    private final Map<String, DeviceServicesRecord> deviceServicesMap;
    /**
     * Not a hard limit: entries are only pruned by purgeDisabledEntries once the map grows past
     * this count.
     */
    private final int maxDeviceCacheSize;
    /**
     * Passed to the hash provider's countAndPurge on every purge cycle.
     */
    private final int maxHashCacheSize;
    /**
     * Volatile because cleanUp writes it on a caller's thread while the purge task reads it on the
     * WP thread.
     */
    private volatile long purgeInterval;

    public DiscoveryStore() {
        this(300, 2000, DEFAULT_PURGE_INTERVAL);
    }

    public DiscoveryStore(final int initialDeviceCacheSize, int maxHashCacheSize, long purgeInterval) {
        this.maxDeviceCacheSize = initialDeviceCacheSize;
        this.maxHashCacheSize = maxHashCacheSize;
        this.purgeInterval = purgeInterval;
        // The local record is inserted before the purge task is scheduled, so the first purge
        // already sees it.
        this.deviceServicesMap = new HashMap(initialDeviceCacheSize);
        this.deviceServicesMap.put(WhisperLinkUtil.getLocalDeviceUUID(), new DeviceServicesRecord(WhisperLinkUtil.getLocalDevice(true)));
        ThreadUtils.postDelayedToWPThread("DiscoveryStore_purge", new Runnable() {
            public void run() {
                // A zero interval is the stop signal from cleanUp; the task throws instead of
                // purging.
                if (DiscoveryStore.this.purgeInterval == 0) {
                    throw new RuntimeException("cancel");
                }
                // Map pruning runs before the hash store is counted and purged on each cycle.
                DiscoveryStore.this.purgeDisabledEntries();
                DiscoveryStore.this.purgeDatabase();
            }
        }, purgeInterval, purgeInterval);
    }

    /**
     * Removes the local device record too, unlike clearExternalDevices.
     */
    public synchronized void clear() {
        this.deviceServicesMap.clear();
    }

    private void purgeDatabase() {
        PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
        if (platformManager != null) {
            // The feature is cast and dereferenced directly; only the provider it returns is
            // checked for null.
            HashServicesProvider hashServices = platformManager.getFeature(PersistentDiscoveryFeature.class).getHashServicesProvider();
            if (hashServices != null) {
                hashServices.countAndPurge(this.maxHashCacheSize);
            }
        }
    }

    /**
     * Returns -1 when there is no platform manager or no hash provider, otherwise whatever
     * addHashServices returns.
     */
    private static long saveHashServicesToDB(String snapshotHash, List<Description> services) {
        PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
        if (platformManager != null) {
            HashServicesProvider hashServices = platformManager.getFeature(PersistentDiscoveryFeature.class).getHashServicesProvider();
            if (hashServices != null) {
                return hashServices.addHashServices(snapshotHash, services);
            }
            Log.debug(TAG, "hash service provider doesn't exist");
        }
        return -1;
    }

    /**
     * Answers false when no provider exists, so callers cannot tell a missing store from a missing
     * hash.
     */
    public boolean hasHash(String hash) {
        PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
        if (platformManager != null) {
            HashServicesProvider hashServices = platformManager.getFeature(PersistentDiscoveryFeature.class).getHashServicesProvider();
            if (hashServices != null) {
                return hashServices.hasHash(hash);
            }
            Log.debug(TAG, "hash service provider doesn't exist");
        }
        return false;
    }

    /**
     * Returns a new list holding only services within the device's hinted auth level; null input
     * yields null rather than an empty list.
     */
    public static List<Description> getExposedServices(List<Description> services, Device device) {
        if (services == null) {
            return null;
        }
        List<Description> exposedServices = new ArrayList<>();
        int level = WhisperLinkUtil.getHintedAuthLevel(device);
        for (Description service : services) {
            if (WhisperLinkUtil.isServiceWithinAccessLevel(service, level)) {
                exposedServices.add(service);
            }
        }
        return exposedServices;
    }

    /**
     * Returns true if the record is new or if updateDevice reports a change.
     */
    public synchronized boolean addOrUpdateDevice(Explorer explorer, Device device) {
        boolean result;
        String uuid = device.getUuid();
        result = false;
        DeviceServicesRecord record = this.deviceServicesMap.get(uuid);
        if (record == null) {
            record = new DeviceServicesRecord(device);
            this.deviceServicesMap.put(uuid, record);
            result = true;
        }
        // The non-short-circuit | ensures updateDevice runs for a freshly created record as well,
        // so the explorer is registered on it.
        return record.updateDevice(explorer, device) | result;
    }

    /**
     * Returns false for an empty sid without touching the map; a new device gets a record created
     * with both the device and this service and reports true.
     */
    public synchronized boolean addOrUpdateService(Description service, Device device) {
        String uuid = device.getUuid();
        if (StringUtil.isEmpty(service.getSid())) {
            Log.warning(TAG, "Empty service id from " + uuid + " is not supported");
            return false;
        }
        if (this.deviceServicesMap.containsKey(uuid)) {
            return this.deviceServicesMap.get(uuid).updateService(service);
        }
        this.deviceServicesMap.put(uuid, new DeviceServicesRecord(device, service));
        return true;
    }

    public synchronized void clearExternalDevices() {
        String localId = WhisperLinkUtil.getLocalDeviceUUID();
        // The local record is taken out before clearing and put back after, so only external
        // devices are dropped.
        DeviceServicesRecord localInfo = this.deviceServicesMap.remove(localId);
        this.deviceServicesMap.clear();
        this.deviceServicesMap.put(localId, localInfo);
    }

    /**
     * Each record's removeDevice is told which explorer lost the device; records stay in the map
     * and are only pruned later by purgeDisabledEntries.
     */
    public void disableAllDevices(Explorer explorer) {
        synchronized (this) {
            for (Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
                DeviceServicesRecord deviceServices = entry.getValue();
                if (deviceServices != null) {
                    deviceServices.removeDevice(explorer);
                }
            }
        }
    }

    /**
     * Records whose device is not enabled are skipped; the local device is always included through
     * getEnabledDevice.
     */
    public synchronized List<DeviceServices> getAllDeviceServices() {
        List<DeviceServices> result;
        result = new ArrayList<>();
        for (Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
            Device device = getEnabledDevice(entry);
            if (device != null) {
                result.add(new DeviceServices(device, entry.getValue().getServices()));
            }
        }
        return result;
    }

    public synchronized List<DeviceServices> getAllExposedDeviceServices() {
        List<DeviceServices> result;
        result = new ArrayList<>();
        for (Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
            Device device = getEnabledDevice(entry);
            if (device != null) {
                // Same as getAllDeviceServices except each service list is filtered by the
                // device's hinted access level.
                result.add(new DeviceServices(device, getExposedServices(entry.getValue().getServices(), device)));
            }
        }
        return result;
    }

    /**
     * Returns the live record, not a copy, so callers that mutate it do so outside this lock.
     */
    public DeviceServicesRecord getDeviceServicesRecord(String deviceId) {
        DeviceServicesRecord deviceServicesRecord;
        synchronized (this) {
            deviceServicesRecord = this.deviceServicesMap.get(deviceId);
        }
        return deviceServicesRecord;
    }

    /**
     * An empty id gives null; the local UUID bypasses the map and returns a freshly built local
     * device.
     */
    public synchronized Device getDevice(String deviceId, boolean isEnabled) {
        if (StringUtil.isEmpty(deviceId)) {
            return null;
        } else if (deviceId.equals(WhisperLinkUtil.getLocalDeviceUUID())) {
            return WhisperLinkUtil.getLocalDevice(true);
        } else {
            DeviceServicesRecord deviceServices = getDeviceServicesRecord(deviceId);
            if (deviceServices == null) {
                return null;
            }
            // With isEnabled false any stored record answers; with isEnabled true a disabled
            // record yields null.
            if ((isEnabled && deviceServices.isEnabled()) || !isEnabled) {
                return deviceServices.getDevice(isEnabled);
            }
            return null;
        }
    }

    /**
     * Same rules as the id-based getDevice but works on a map entry, so iteration avoids a second
     * lookup; null key, empty key or null record yields null.
     */
    public synchronized Device getDevice(Entry<String, DeviceServicesRecord> entry, boolean isEnabled) {
        if (entry == null) {
            return null;
        }
        String id = entry.getKey();
        DeviceServicesRecord info = entry.getValue();
        if (!StringUtil.isEmpty(id) && info != null) {
            if (WhisperLinkUtil.getLocalDeviceUUID().equals(id)) {
                return WhisperLinkUtil.getLocalDevice(true);
            }
            if (isEnabled && !info.isEnabled()) {
                return null;
            }
            return info.getDevice(isEnabled);
        }
        return null;
    }

    public synchronized Device getEnabledDevice(Entry<String, DeviceServicesRecord> entry) {
        return getDevice(entry, true);
    }

    /**
     * The list is presized to the map size since at most one device comes from each entry.
     */
    public synchronized List<Device> getDevices(boolean isEnabled) {
        List<Device> result;
        result = new ArrayList<>(this.deviceServicesMap.size());
        for (Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
            Device device = getDevice(entry, isEnabled);
            if (device != null) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Collects devices whose record has the service sid, honoring the isEnabled filter through the
     * record-based getDevice.
     */
    public synchronized List<Device> getDevices(String sid, boolean isEnabled) {
        List<Device> result;
        result = new ArrayList<>();
        for (Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
            Device device = getDevice(entry.getValue(), entry.getKey(), sid, isEnabled);
            if (device != null) {
                result.add(device);
            }
        }
        return result;
    }

    public synchronized List<Device> getDevices(String sid) {
        return getDevices(sid, true);
    }

    /**
     * Returns null when the record is null or lacks sid; a local id returns a fresh local device,
     * any other id the record's device for isEnabled.
     */
    public Device getDevice(DeviceServicesRecord deviceServices, String deviceId, String sid, boolean isEnabled) {
        synchronized (this) {
            if (deviceServices == null) {
                return null;
            } else if (!deviceServices.hasService(sid)) {
                return null;
            } else if (!WhisperLinkUtil.isLocalDevice(deviceId)) {
                return deviceServices.getDevice(isEnabled);
            } else {
                Device localDevice = WhisperLinkUtil.getLocalDevice(true);
                return localDevice;
            }
        }
    }

    /**
     * Monitor is reentrant, so nesting getDeviceServicesRecord inside this lock is allowed.
     */
    public Device getDevice(String deviceId, String sid, boolean isEnabled) {
        Device device;
        synchronized (this) {
            device = getDevice(getDeviceServicesRecord(deviceId), deviceId, sid, isEnabled);
        }
        return device;
    }

    /**
     * With an empty sid every device the record yields for isEnabled is listed; otherwise the
     * record must hold sid and that service must be within the device's hinted auth level.
     */
    public List<Device> getDevicesWithExposedService(String sid, boolean isEnabled) {
        List<Device> result;
        result = new ArrayList<>();
        synchronized (this) {
            for (Entry<String, DeviceServicesRecord> entry : this.deviceServicesMap.entrySet()) {
                DeviceServicesRecord deviceServices = entry.getValue();
                Device enabledDevice = deviceServices.getDevice(isEnabled);
                if (enabledDevice != null) {
                    if (StringUtil.isEmpty(sid)) {
                        result.add(enabledDevice);
                    } else {
                        Description service = deviceServices.getService(isEnabled, sid);
                        if (service != null && WhisperLinkUtil.isServiceWithinAccessLevel(service, WhisperLinkUtil.getHintedAuthLevel(enabledDevice))) {
                            result.add(enabledDevice);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Despite the parameter name, the argument is used as a device id key; an unknown id gives an
     * empty immutable list.
     */
    public synchronized List<Description> getServices(String serviceId) {
        DeviceServicesRecord deviceServices;
        deviceServices = getDeviceServicesRecord(serviceId);
        return deviceServices != null ? deviceServices.getServices() : Collections.emptyList();
    }

    /**
     * Does nothing until the map exceeds maxDeviceCacheSize, then drops every disabled record, not
     * just enough to reach the limit; with a limit of 300 and 301 entries of which 50 are
     * disabled, 251 remain, while at 300 entries none are removed.
     */
    public void purgeDisabledEntries() {
        synchronized (this) {
            if (this.deviceServicesMap.size() > this.maxDeviceCacheSize) {
                Iterator<Entry<String, DeviceServicesRecord>> iterator = this.deviceServicesMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    DeviceServicesRecord info = (DeviceServicesRecord) ((Entry) iterator.next()).getValue();
                    if (info != null && !info.isEnabled()) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the loop.
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns false for an unknown device; otherwise the record decides whether the explorer's
     * removal changed it.
     */
    public boolean removeDevice(Explorer explorer, Device device) {
        boolean removeDevice;
        synchronized (this) {
            String uuid = device.getUuid();
            if (!this.deviceServicesMap.containsKey(uuid)) {
                return false;
            }
            removeDevice = this.deviceServicesMap.get(uuid).removeDevice(explorer);
        }
        return removeDevice;
    }

    /**
     * Stores the local public services under their snapshot hash and returns that same list, which
     * is now sorted by sid.
     */
    public List<Description> addSelfToHashServiceMap() {
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        List<Description> services = getPublicServicesOnLocalDevice();
        addToHashServiceMap(localDevice.getUuid(), services);
        return services;
    }

    public static void addToHashServiceMap(String uuid, List<Description> services) {
        if (services == null || services.isEmpty()) {
            Log.warning(TAG, "services is in valid, don't save to database");
            return;
        }
        // getSnapshotHash sorts the caller's list in place before hashing.
        String snapshotHash = getSnapshotHash(services);
        if (StringUtil.isEmpty(snapshotHash)) {
            Log.error(TAG, "services are not empty, but snapshot hash is empty");
            return;
        }
        Log.debug(TAG, String.format("Adding hash %s for services from device %s", new Object[]{snapshotHash, uuid}));
        // Only the -1 result counts as failure; the hash is not returned to the caller either way.
        if (saveHashServicesToDB(snapshotHash, services) == -1) {
            Log.error(TAG, "Fail to save hash services pair into database");
        }
    }

    /**
     * Sorts in place by sid; null only logs an error.
     */
    public static void sortServices(List<Description> services) {
        if (services == null) {
            Log.error(TAG, "Invalid input null services, can't sort");
        } else {
            Collections.sort(services, serviceComparator);
        }
    }

    /**
     * Sorting by sid first makes the hash depend on the set of services, not the order they
     * arrived in.
     */
    public static String getSnapshotHash(List<Description> serviceDescriptionList) {
        if (serviceDescriptionList == null || serviceDescriptionList.isEmpty()) {
            // A null or empty list hashes an empty string and skips the truncation below.
            return EncryptionUtil.oneWayHash("");
        }
        Collections.sort(serviceDescriptionList, serviceComparator);
        // The hash input is the list's toString, so any field that Description.toString prints
        // changes the hash.
        String completeHash = EncryptionUtil.oneWayHash(serviceDescriptionList.toString());
        int length = completeHash.length();
        // Keeps at most ten leading characters: a 40-character hash becomes its first 10, while a
        // shorter hash is returned whole.
        if (length >= 10) {
            length = 10;
        }
        return completeHash.substring(0, length);
    }

    /**
     * The record for deviceId is dereferenced directly, so the device must already be in the map.
     */
    public boolean removeService(String deviceId, String sid) {
        boolean removeService;
        synchronized (this) {
            removeService = getDeviceServicesRecord(deviceId).removeService(sid);
        }
        return removeService;
    }

    /**
     * Returns null when the device is unknown or its record is disabled, otherwise the record's
     * service for sid, which may itself be null.
     */
    public synchronized Description getEnabledService(String deviceId, String sid) {
        Description description;
        DeviceServicesRecord deviceRecord = getDeviceServicesRecord(deviceId);
        if (deviceRecord == null || !deviceRecord.isEnabled()) {
            description = null;
        } else {
            description = deviceRecord.getService(sid);
        }
        return description;
    }

    public synchronized List<Description> getPublicServicesOnLocalDevice() {
        // Relies on the local record seeded in the constructor and kept by clearExternalDevices.
        return getDeviceServicesRecord(WhisperLinkUtil.getLocalDeviceUUID()).getPublicServices(true);
    }

    public synchronized String getLocalSnapshotHash() {
        return getSnapshotHash(getPublicServicesOnLocalDevice());
    }

    /**
     * An empty hash, missing manager or provider, or a null lookup result all give an empty
     * immutable list.
     */
    public List<Description> getServicesByHash(String snapshotHash) {
        List<Description> services;
        if (StringUtil.isEmpty(snapshotHash)) {
            return Collections.emptyList();
        }
        PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
        if (platformManager != null) {
            HashServicesProvider hashServices = platformManager.getFeature(PersistentDiscoveryFeature.class).getHashServicesProvider();
            if (hashServices != null && (services = hashServices.getServicesByHash(snapshotHash)) != null) {
                return services;
            }
        }
        return Collections.emptyList();
    }

    public void cleanUp() {
        // The purge task checks this on its next run and throws rather than purging again.
        this.purgeInterval = 0;
    }

    /**
     * Orders descriptions by sid using String.compareTo, which is case-sensitive.
     */
    public static class ServiceComparator implements Comparator<Description> {
        public int compare(Description description1, Description description2) {
            return description1.getSid().compareTo(description2.getSid());
        }
    }
}
