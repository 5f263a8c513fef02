package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The server side of an object-cache service: it accepts nothing, since callers reach the
 * service object directly; accept blocks until the transport is closed or interrupted.
 */
public class TWpObjectCacheServerTransport extends TServerTransport {

    private final String service;
    private boolean closed;

    public TWpObjectCacheServerTransport(String service) {
        this.service = service;
    }

    public String getService() {
        return this.service;
    }

    @Override
    public void listen() {
        synchronized (this) {
            this.closed = false;
        }
    }

    @Override
    public synchronized void close() {
        this.closed = true;
        notifyAll();
    }

    @Override
    public void interrupt() {
        close();
    }

    @Override
    protected synchronized TTransport acceptImpl() throws TTransportException {
        while (!this.closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new TTransportException(TTransportException.END_OF_FILE, "Server transport closed");
    }
}
