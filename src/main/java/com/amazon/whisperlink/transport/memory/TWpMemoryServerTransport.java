/*
 * Accepts in-memory connections for one service name. listen sets the running flag and registers
 * this transport with the shared manager. Client transports then push their peer ends into a
 * bounded queue through addIncomingConnection. acceptImpl takes a peer off the queue, gives it
 * this server's timeout and opens it. close unregisters, clears the flag and queues a sentinel so
 * that a thread blocked in take returns null instead of waiting on. Accepting only works between
 * listen and close.
 */
package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

public class TWpMemoryServerTransport extends TServerTransport {
    private static final int BACKLOG_CAPACITY = 200;
    private static final long CONNECTION_OFFER_POLL_TIMEOUT = 1000;
    private static final String TAG = "TWpMemoryServerTransport";
    // Sentinel offered on close to wake up a blocked accept.
    private static final TWpMemoryTransport POISON_TRANSPORT = new TWpMemoryTransport((TWpMemoryServerTransportManager) null, "poison", 0, false);
    private final TWpMemoryServerTransportManager serverTransportManager;
    private final String service;
    /**
     * Holds at most 200 pending peers. When the queue is full, addIncomingConnection waits up to
     * one second for space and then fails with a busy error.
     */
    private BlockingQueue<TWpMemoryTransport> incomingConnections = new LinkedBlockingQueue<>(200);
    private int readWriteTimeout;
    private volatile boolean isRunning = false;

    TWpMemoryServerTransport(TWpMemoryServerTransportManager serverTransportManager, String service, int readWriteTimeout) {
        this.serverTransportManager = serverTransportManager;
        this.service = service;
        this.readWriteTimeout = readWriteTimeout;
    }

    @Override
    public void listen() {
        this.isRunning = true;
        this.serverTransportManager.addListeningServerTransport(this);
    }

    @Override
    protected TTransport acceptImpl() throws TTransportException {
        if (this.isRunning) {
            try {
                TWpMemoryTransport transport = this.incomingConnections.take();
                // The running flag is checked again after take because close may have run while
                // this thread was blocked. In that case, or when the sentinel was taken, any peers
                // still queued are discarded and null is returned.
                if (this.isRunning && transport != POISON_TRANSPORT) {
                    // The accepted peer takes the server's timeout in place of the client's value
                    // it was created with.
                    transport.setReadWriteTimeout(this.readWriteTimeout);
                    transport.open();
                    return transport;
                }
                this.incomingConnections.clear();
                return null;
            } catch (InterruptedException e) {
                Log.info(TAG, "Server socket interrupted");
                return null;
            }
        }
        throw new TTransportException(1, "Server socket is not running");
    }

    @Override
    public void interrupt() {
        close();
    }

    @Override
    public void close() {
        if (this.isRunning) {
            Log.debug(TAG, "Closing server transport " + this.service);
            this.serverTransportManager.removeListeningServerTransport(this);
            this.isRunning = false;
            // A thread blocked in take means the queue is empty, so this non-blocking offer is
            // enough to wake it.
            this.incomingConnections.offer(POISON_TRANSPORT);
        }
    }

    public String getService() {
        return this.service;
    }

    /**
     * Called by the manager while it holds its own lock. A stopped server rejects the peer at
     * once.
     */
    public void addIncomingConnection(TWpMemoryTransport transport) throws TTransportException {
        if (this.isRunning) {
            try {
                if (!this.incomingConnections.offer(transport, 1000, TimeUnit.MILLISECONDS)) {
                    throw new TTransportException("Connection failed. Server transport is busy.");
                }
            } catch (InterruptedException e) {
                throw new TTransportException("Interrupted when making connection");
            } catch (NullPointerException e) {
                throw new TTransportException("Transport is null");
            }
        } else {
            throw new TTransportException(1, "Server socket is not running");
        }
    }
}
