/*
 * Gives a hosted service a description built from its sid, plus a per-interface registry of remote
 * DeviceCallbacks that listeners are added to and removed from. invokeCallback takes a snapshot of
 * one interface's callbacks and queues one task per callback on a single-thread executor. Each
 * task connects, hands the client to the completion handler and closes the connection. register
 * swaps in the description the registrar returns. onServerStop shuts the executor down and empties
 * the registry, and a later invokeCallback builds a new executor.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Connection.ConnectCompleteHandler;
import com.amazon.whisperlink.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

/**
 * Base of a hosted service with the given sid. It keeps the remote callbacks registered per
 * callback interface and delivers to each of them on its executor.
 */
public abstract class DefaultService implements WPService {

    private static final String TAG = "DefaultService";

    protected Description description;

    /**
     * Final and created with the service, so it exists before any listener is added; onServerStop
     * clears it instead of replacing it.
     */
    protected final DeviceCallbackRegistry deviceCallbackRegistry = new DeviceCallbackRegistry();

    /**
     * Created lazily by initExecutor and set back to null on server stop; in this class it is read
     * and written only under this object's lock.
     */
    protected ExecutorService executor;

    /** The remote callbacks registered per callback interface. */
    public static class DeviceCallbackRegistry {
        /**
         * Each interface maps to a set, so adding an equal DeviceCallback twice keeps a single
         * entry, as decided by DeviceCallback's equals and hashCode.
         */
        private final Map<Class<?>, Set<DeviceCallback>> callbacks = new HashMap<Class<?>, Set<DeviceCallback>>();

        public synchronized void addDeviceCallback(Class<?> callbackInterface, DeviceCallback cb) {
            Set<DeviceCallback> set = this.callbacks.get(callbackInterface);
            // A set is created on the first add for an interface, and removal never deletes a set
            // that becomes empty.
            if (set == null) {
                set = new HashSet<DeviceCallback>();
                this.callbacks.put(callbackInterface, set);
            }
            set.add(cb);
        }

        public synchronized boolean removeDeviceCallback(Class<?> callbackInterface, DeviceCallback cb) {
            Set<DeviceCallback> set = this.callbacks.get(callbackInterface);
            // False when the interface has no set or the callback was not in it.
            return set != null && set.remove(cb);
        }

        public synchronized boolean hasDeviceCallback(Class<?> callbackInterface, DeviceCallback cb) {
            Set<DeviceCallback> set = this.callbacks.get(callbackInterface);
            return set != null && set.contains(cb);
        }

        /** A copy, so callers may iterate while callbacks come and go. */
        public synchronized Set<DeviceCallback> getDeviceCallbacks(Class<?> callbackInterface) {
            Set<DeviceCallback> set = this.callbacks.get(callbackInterface);
            // With no set, the result is the shared immutable empty set, so callers must not add
            // to it.
            return set == null ? Collections.<DeviceCallback>emptySet() : new HashSet<DeviceCallback>(set);
        }

        public synchronized void clear() {
            this.callbacks.clear();
        }
    }

    protected DefaultService(String sid) {
        this.description = new Description();
        this.description.setSid(sid);
        this.description.setFriendlyName(sid);
        // LOCAL and ALL access levels are OR-ed together, and security and flags start at 0.
        this.description.setAccessLevel(AccessLevel.LOCAL.getValue() | AccessLevel.ALL.getValue());
        this.description.setSecurity(0);
        this.description.setFlags(0);
        this.description.setVersion((short) 1);
    }

    @Override
    public Description getDescription() {
        return this.description;
    }

    /** The callback interfaces whose listeners this service delivers to. */
    protected Class<?>[] getCallbackInterfaces() {
        // Returns an empty array by default; subclasses override it to name their interfaces.
        return new Class<?>[0];
    }

    /** One delivery thread, so callbacks hear status changes in the order they happened. */
    protected synchronized void initExecutor() {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor();
        }
    }

    protected void addListener(Class<?> callbackInterface, DeviceCallback cb) {
        this.deviceCallbackRegistry.addDeviceCallback(callbackInterface, cb);
    }

    protected void removeListener(Class<?> callbackInterface, DeviceCallback cb) {
        this.deviceCallbackRegistry.removeDeviceCallback(callbackInterface, cb);
    }

    /** Connects to every callback registered for the interface and hands the client to cch. */
    protected synchronized <N, T extends TServiceClient> void invokeCallback(final Class<?> callbackInterface,
            final TServiceClientFactory<T> factory, final ConnectCompleteHandler<N> cch) {
        // Each call snapshots the registry. A callback added after this point gets no task for
        // this event, and one removed after it still gets its queued task.
        initExecutor();
        for (final DeviceCallback cb : this.deviceCallbackRegistry.getDeviceCallbacks(callbackInterface)) {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    Connection<N, T> connection = new Connection<N, T>(cb, factory);
                    try {
                        // connect's result goes to connectSuccess. Any exception from connect or
                        // from connectSuccess itself is logged and reported as connectFail(-1).
                        cch.connectSuccess(connection.connect());
                    } catch (Exception e) {
                        Log.warning(TAG, "Callback delivery failed", e);
                        cch.connectFail(-1);
                    } finally {
                        // The connection is closed whether delivery succeeded or failed.
                        connection.close();
                    }
                }
            });
        }
    }

    @Override
    public void register(Registrar.Iface registrar, List<String> channels) throws TException {
        // If the registrar returns null, the current description, from the constructor or an
        // earlier registration, is kept.
        Description registered = registrar.registerService(this.description, channels);
        if (registered != null) {
            this.description = registered;
        }
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory transportFactory) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public synchronized void onServerStop() {
        if (this.executor != null) {
            // shutdown lets deliveries already queued run but accepts no new ones; setting the
            // field to null makes the next invokeCallback create a fresh executor.
            this.executor.shutdown();
            this.executor = null;
        }
        this.deviceCallbackRegistry.clear();
    }
}
