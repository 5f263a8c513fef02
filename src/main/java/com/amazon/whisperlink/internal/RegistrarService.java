/*
 * Implements the registrar for this device on top of a DiscoveryStore. Hosted services and
 * callbacks live in local maps keyed by sid, and serviceChannels records the internal channel each
 * one registered with; getInternalRoute combines the two to open a transport. Discovered devices
 * and services go into the store. Local registrations, explorer finds and losses, and search hits
 * go to a snapshot of the listeners, and each listener is called on a worker thread over its own
 * connection. The local maps are guarded by the instance lock. The discovery methods call the
 * store without holding it.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.ConnectionInfo;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.transport.TTransport;

/**
 * The registrar of this device: it keeps the services and callbacks hosted here (with the
 * internal channel each listens on), the devices and services discovery has found (in a
 * DiscoveryStore), and the registrar listeners, which it tells of services found and lost. The
 * service router asks it where to forward incoming connections.
 */
public class RegistrarService implements Registrar.Iface {

    private static final String TAG = "RegistrarService";
    /**
     * The explorer id reported to listeners for local registrations and for search hits. It is
     * also the only id getAvailableExplorers returns.
     */
    static final String LOCAL_EXPLORER = "local";

    /** Finds devices by the connections they make here; it knows no routes. */
    static final Explorer CONNECTION_EXPLORER = new Explorer() {
        @Override
        public String getExplorerIdentifier() {
            return "connection";
        }

        @Override
        public String[] getAssociatedTransportIdentifiers() {
            // It lists no transports, since a device found this way came with no route.
            return new String[0];
        }
    };

    private final DiscoveryStore store;
    private final Map<String, Description> localServices = new HashMap<String, Description>();
    private final Map<String, DeviceCallback> callbacks = new HashMap<String, DeviceCallback>();
    /**
     * Maps the sid of each hosted service and callback to its internal channel name. The value is
     * null when a service registered without listing any transport.
     */
    private final Map<String, String> serviceChannels = new HashMap<String, String>();
    /**
     * Listeners are notified in the order they were added, and a callback equal to one already
     * present is not added twice.
     */
    private final Set<DeviceCallback> listeners = new LinkedHashSet<DeviceCallback>();
    /**
     * Makes each callback sid unique within this instance. The first callback registered with
     * prefix "p" gets CALLBACK_SID_PREFIX + "p.1", and the next gets "p.2", whatever its prefix.
     */
    private final AtomicInteger callbackCounter = new AtomicInteger();

    public RegistrarService(DiscoveryStore store) {
        this.store = store;
    }

    private static Device localDevice() {
        return WhisperLinkUtil.getLocalDevice(true);
    }

    // ---- hosted services and callbacks ----

    @Override
    public synchronized Description registerService(Description description, List<String> internalTransportsSupported) {
        // Registering the same sid again replaces both the description and the channel. Only the
        // first listed transport is kept.
        this.localServices.put(description.getSid(), description);
        this.serviceChannels.put(description.getSid(), firstOrNull(internalTransportsSupported));
        Device local = localDevice();
        // While the local device is unknown, the service is kept here but is neither added to the
        // store nor announced to listeners.
        if (local != null) {
            this.store.addOrUpdateService(description, local);
            notifyListeners(true, local, description, LOCAL_EXPLORER);
        }
        return description;
    }

    @Override
    public void deregisterService(Description description) {
        Description removed;
        // Only the map removal runs under the lock; the store update and the listener calls happen
        // after it is released. An unknown sid changes nothing and notifies no one.
        synchronized (this) {
            removed = this.localServices.remove(description.getSid());
            this.serviceChannels.remove(description.getSid());
        }
        Device local = localDevice();
        if (removed != null && local != null) {
            this.store.removeService(local.getUuid(), removed.getSid());
            notifyListeners(false, local, removed, LOCAL_EXPLORER);
        }
    }

    /** The callback's sid is the callback prefix plus the given id and a number unique here. */
    @Override
    public synchronized DeviceCallback registerCallback(String cbIdPrefix, String internalTransport, int accessLevel, short version) {
        Description service = new Description();
        service.setSid(WhisperLinkUtil.CALLBACK_SID_PREFIX + cbIdPrefix + "." + this.callbackCounter.incrementAndGet());
        service.setAccessLevel(accessLevel);
        service.setVersion(version);
        // The callback carries the local device, which may be null if the local device is not yet
        // known.
        DeviceCallback callback = new DeviceCallback(localDevice(), service);
        this.callbacks.put(service.getSid(), callback);
        this.serviceChannels.put(service.getSid(), internalTransport);
        return callback;
    }

    @Override
    public void deregisterCallback(DeviceCallback deviceCallback) {
        // A null callback, or one without a service, is ignored.
        if (deviceCallback != null && deviceCallback.getCallbackService() != null) {
            deregisterCallback(deviceCallback.getCallbackService().getSid());
        }
    }

    public synchronized void deregisterCallback(String sid) {
        this.callbacks.remove(sid);
        this.serviceChannels.remove(sid);
    }

    @Override
    public synchronized List<Description> getLocalRegisteredServices() {
        return new ArrayList<Description>(this.localServices.values());
    }

    /** The hosted service or callback with this sid, or null. */
    public synchronized Description getServiceDescription(String sid) {
        Description d = this.localServices.get(sid);
        // A hosted service wins over a callback with the same sid.
        if (d == null && this.callbacks.containsKey(sid)) {
            d = this.callbacks.get(sid).getCallbackService();
        }
        return d;
    }

    /** Services here run in this process as soon as they are registered, so there is nothing to launch. */
    public void startAndWait(String sid, long timeoutMs) {
    }

    /** A transport to the hosted service or callback over its internal channel, or null. */
    public TTransport getInternalRoute(String sid, int flags) {
        Description d;
        String channel;
        // Both values are read under one lock so they come from the same registration. The
        // transport is then built without holding the lock.
        synchronized (this) {
            d = getServiceDescription(sid);
            channel = this.serviceChannels.get(sid);
        }
        if (d == null) {
            return null;
        }
        // Returns null when the sid was never registered or no factory exists for its channel.
        TInternalCommunicationChannelFactory factory = TTransportManager.getTransportManager().getInternalChannel(channel);
        if (factory == null) {
            return null;
        }
        // Uses the secure transport only when the service's security setting requires internal
        // encryption.
        TTransport transport = WhisperLinkUtil.serviceRequiresInternalEncryption(d.getSecurity())
                ? factory.getSecureTransport(sid, 0) : factory.getTransport(sid, 0);
        if (transport == null) {
            return null;
        }
        Device local = localDevice();
        // The local device is passed as both ends of the route.
        return new TWhisperLinkTransport(transport, null, d, local, local, factory.getCommunicationChannelId(),
                null, null, 0, null, null, WhisperLinkUtil.getAmazonDeviceType(local));
    }

    /** A device that connected here is known from then on. */
    public void deviceFoundFromConnection(Device device, String servicesHash) {
        // Null devices and this device itself are never stored as discovered.
        if (device == null || WhisperLinkUtil.isLocalDevice(device)) {
            return;
        }
        this.store.addOrUpdateDevice(CONNECTION_EXPLORER, device);
        // A hash the store already knows lets the device's services be filled in from it. A hash
        // with no stored list adds only the device.
        if (servicesHash != null) {
            List<Description> services = this.store.getServicesByHash(servicesHash);
            if (services != null) {
                for (Description s : services) {
                    this.store.addOrUpdateService(s, device);
                }
            }
        }
    }

    // ---- discovery ----

    /** A device and its services as an explorer found them; listeners hear of each service. */
    public void servicesFound(Explorer explorer, Device device, List<Description> services) {
        this.store.addOrUpdateDevice(explorer, device);
        String explorerId = explorer.getExplorerIdentifier();
        for (Description s : services) {
            // Listeners hear only of services for which the store's add-or-update returns true.
            if (this.store.addOrUpdateService(s, device)) {
                notifyListeners(true, device, s, explorerId);
            }
        }
    }

    /** A device an explorer lost; listeners hear of each of its services. */
    public void deviceLost(Explorer explorer, Device device) {
        // The device's services are copied before removeDevice runs, so listeners can still be
        // told which services went away.
        DeviceServicesRecord record = this.store.getDeviceServicesRecord(device.getUuid());
        List<Description> services = record == null ? new ArrayList<Description>() : new ArrayList<Description>(record.getServices());
        this.store.removeDevice(explorer, device);
        String explorerId = explorer.getExplorerIdentifier();
        for (Description s : services) {
            notifyListeners(false, device, s, explorerId);
        }
    }

    @Override
    public synchronized void addRegistrarListener(DeviceCallback deviceCallback) {
        if (deviceCallback != null) {
            this.listeners.add(deviceCallback);
        }
    }

    @Override
    public synchronized void removeRegistrarListener(DeviceCallback deviceCallback) {
        this.listeners.remove(deviceCallback);
    }

    /** Tells the listeners of every known device that has the service, then that the search is done. */
    @Override
    public void search(Description sd, List<String> explorerIds) {
        // The same as searchAll with accountOnly false.
        searchAll(sd, explorerIds, false);
    }

    @Override
    public void searchAll(final Description sd, List<String> explorerIds, boolean accountOnly) {
        final String sid = sd == null ? null : sd.getSid();
        for (Device device : this.store.getDevices(sid, true)) {
            // This device's own services are never reported as search hits.
            if (WhisperLinkUtil.isLocalDevice(device)) {
                continue;
            }
            Description found = this.store.getEnabledService(device.getUuid(), sid);
            if (found != null) {
                // Hits are reported under LOCAL_EXPLORER, whichever explorer first found the
                // device.
                notifyListeners(true, device, found, LOCAL_EXPLORER);
            }
        }
        // searchComplete is queued for every listener after the hit notifications. Each runs on a
        // worker, so the order they arrive in depends on ThreadUtils.
        for (final DeviceCallback cb : listenerSnapshot()) {
            callListener(cb, new ListenerCall() {
                @Override
                public void call(RegistrarCb.Iface client) throws Exception {
                    client.searchComplete(sid);
                }
            });
        }
    }

    @Override
    public void cancelSearch(List<String> explorerIds) {
    }

    // ---- lookups ----

    @Override
    public List<Device> getKnownDevices(DescriptionFilter descriptionFilter) {
        String sid = descriptionFilter == null ? null : descriptionFilter.getSid();
        // A null filter or a filter without a sid returns every known device.
        return sid == null ? this.store.getDevices(true) : this.store.getDevices(sid, true);
    }

    @Override
    public void verifyConnectivity(List<Device> devices) {
    }

    @Override
    public List<Description> getFilteredServices(DescriptionFilter filter) {
        List<Description> result = new ArrayList<Description>();
        // A null filter returns an empty list, never null.
        if (filter == null) {
            return result;
        }
        Device device = filter.getDevice();
        // A filter without a device means this device, and its services come from the local map
        // rather than the store.
        if (device == null || WhisperLinkUtil.isLocalDevice(device)) {
            synchronized (this) {
                for (Description d : this.localServices.values()) {
                    // A null sid in the filter matches every hosted service.
                    if (filter.getSid() == null || filter.getSid().equals(d.getSid())) {
                        result.add(d);
                    }
                }
            }
            return result;
        }
        if (filter.getSid() != null) {
            // When a sid is given for a remote device, a service is returned only if the store
            // reports it enabled.
            Description d = this.store.getEnabledService(device.getUuid(), filter.getSid());
            if (d != null) {
                result.add(d);
            }
        } else {
            DeviceServicesRecord record = this.store.getDeviceServicesRecord(device.getUuid());
            if (record != null) {
                result.addAll(record.getServices());
            }
        }
        return result;
    }

    @Override
    public List<DeviceServices> getAllServices() {
        return this.store.getAllExposedDeviceServices();
    }

    @Override
    public List<Description> getServicesByDevice(Device device) {
        // A filter with a null sid, so the device's whole service list is returned.
        DescriptionFilter filter = new DescriptionFilter(null, device);
        return getFilteredServices(filter);
    }

    @Override
    public Device getDevice(String uuid) {
        return this.store.getDevice(uuid, true);
    }

    @Override
    public ConnectionInfo getConnectionInfo(String uuid) {
        ConnectionInfo info = new ConnectionInfo();
        info.setSource(localDevice());
        info.setDestination(getDevice(uuid));
        info.setSourceServicesHash(this.store.getLocalSnapshotHash());
        info.setConnectionInfoVersion(1);
        return info;
    }

    @Override
    public void clearDiscoveredCache() {
        // Only discovered external devices are cleared; hosted services and callbacks stay.
        this.store.clearExternalDevices();
    }

    @Override
    public List<String> getAvailableExplorers() {
        // The list always holds exactly one id.
        List<String> ids = new ArrayList<String>();
        ids.add(LOCAL_EXPLORER);
        return ids;
    }

    @Override
    public void setDiscoverable(boolean isDiscoverable, int timeout, List<String> explorerIds) {
    }

    @Override
    public void registerDataExporter(Description dataExporter, List<String> supportedServices) {
    }

    @Override
    public void deregisterDataExporter(Description description) {
    }

    @Override
    public void whisperlinkConsumerInit(String id) {
    }

    /** Every service here belongs to this app. */
    @Override
    public String getAppId(String sid) {
        // The sid is ignored. Returns null before the platform starts.
        PlatformManager pm = PlatformManager.getPlatformManager();
        return pm == null ? null : pm.getAppId();
    }

    // ---- listener calls ----

    interface ListenerCall {
        void call(RegistrarCb.Iface client) throws Exception;
    }

    /**
     * Copied under the lock so the notification loops run without it; listeners added or removed
     * meanwhile do not change the current pass.
     */
    private synchronized List<DeviceCallback> listenerSnapshot() {
        return new ArrayList<DeviceCallback>(this.listeners);
    }

    private void notifyListeners(final boolean added, final Device device, final Description service, final String explorerId) {
        for (DeviceCallback cb : listenerSnapshot()) {
            callListener(cb, new ListenerCall() {
                @Override
                public void call(RegistrarCb.Iface client) throws Exception {
                    if (added) {
                        client.serviceAdded(device, service, explorerId);
                    } else {
                        client.serviceRemoved(device, service, explorerId);
                    }
                }
            });
        }
    }

    private void callListener(final DeviceCallback cb, final ListenerCall call) {
        // Each call runs on a worker, so no caller waits on a remote listener, and a failure is
        // only logged.
        ThreadUtils.runInWorker("Registrar_notify", new Runnable() {
            @Override
            public void run() {
                // A new connection for every call, closed in the finally block even when
                // connecting or the call itself fails.
                Connection<RegistrarCb.Iface, RegistrarCb.Client> conn =
                        new Connection<RegistrarCb.Iface, RegistrarCb.Client>(cb, new RegistrarCb.Client.Factory());
                try {
                    call.call(conn.connect());
                } catch (Exception e) {
                    Log.warning(TAG, "Registrar listener " + WhisperLinkUtil.getFormattedDeviceCallback(cb) + " failed", e);
                } finally {
                    conn.close();
                }
            }
        });
    }

    /**
     * A null or empty list returns null.
     */
    private static String firstOrNull(List<String> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
