/*
 * Forwards every transport operation to a wrapped transport. Subclasses override the byte methods
 * to add their own framing and then call these pass-throughs.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/** A transport that adds a layer over another one and passes the bytes through to it. */
public class TLayeredTransport extends TTransport {

    protected final TTransport delegate;

    public TLayeredTransport(TTransport delegate) {
        this.delegate = delegate;
    }

    public TTransport getUnderlying() {
        return this.delegate;
    }

    @Override
    public boolean isOpen() {
        return this.delegate.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        // Opening only when the delegate is closed lets a layer sit on a connection that is
        // already open, such as one a server transport just accepted, without opening it a second
        // time.
        if (!this.delegate.isOpen()) {
            this.delegate.open();
        }
    }

    @Override
    public void close() {
        this.delegate.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return this.delegate.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        this.delegate.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        this.delegate.flush();
    }
}
