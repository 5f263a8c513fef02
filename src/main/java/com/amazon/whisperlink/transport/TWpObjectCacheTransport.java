/*
 * Keeps a process-wide map from service id to implementation object. Services add and remove
 * themselves with the static methods, and a transport opens only while its service id has an
 * entry. Reading and writing always throw, because callers take the object from getProcessor
 * instead.
 */
package com.amazon.whisperlink.transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A "transport" to a service in this same process: no bytes move, the caller gets the service's
 * processor implementation object itself, looked up by service id.
 */
public class TWpObjectCacheTransport extends TTransport {

    /**
     * Shared by every instance and thread. ConcurrentHashMap rejects null keys and values, which
     * the null guards in the static methods keep out.
     */
    private static final Map<String, Object> PROC_IMPLS = new ConcurrentHashMap<String, Object>();

    private final String service;
    private boolean open;

    public TWpObjectCacheTransport(String service) {
        this.service = service;
    }

    public static void setProcImpl(String sid, Object impl) {
        // Null ids or objects are ignored, and registering an id again replaces the earlier
        // object.
        if (sid != null && impl != null) {
            PROC_IMPLS.put(sid, impl);
        }
    }

    public static void removeProcImpl(String sid) {
        if (sid != null) {
            PROC_IMPLS.remove(sid);
        }
    }

    public static Object getProcessor(String sid) {
        return sid == null ? null : PROC_IMPLS.get(sid);
    }

    public String getService() {
        return this.service;
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    @Override
    public void open() throws TTransportException {
        // The registry is checked only at open; removing an entry later does not close transports
        // that are already open.
        if (getProcessor(this.service) == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No local service: " + this.service);
        }
        this.open = true;
    }

    @Override
    public void close() {
        this.open = false;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        throw new TTransportException("Object cache transport carries no bytes");
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        throw new TTransportException("Object cache transport carries no bytes");
    }
}
