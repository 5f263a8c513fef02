/*
 * Passes listening, closing and interrupting straight to another server transport, and runs each
 * connection it accepts through a subclass's wrap hook, so a protocol layer can sit on top of any
 * accepting transport.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/** A server transport that wraps each transport its delegate accepts. */
public abstract class TLayeredServerTransport extends TServerTransport {

    protected final TServerTransport delegate;

    public TLayeredServerTransport(TServerTransport delegate) {
        this.delegate = delegate;
    }

    public TServerTransport getUnderlying() {
        return this.delegate;
    }

    @Override
    public void listen() throws TTransportException {
        this.delegate.listen();
    }

    @Override
    public void close() {
        this.delegate.close();
    }

    @Override
    public void interrupt() {
        this.delegate.interrupt();
    }

    @Override
    protected TTransport acceptImpl() throws TTransportException {
        // The connection returned by the delegate's accept goes to wrap, and callers of accept
        // receive the wrapper, not the raw connection.
        return wrap(this.delegate.accept());
    }

    protected abstract TTransport wrap(TTransport accepted) throws TTransportException;
}
