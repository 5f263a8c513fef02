package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;

/** The server side of a bridge service: accepted transports are bridge transports. */
public class TBridgeServerTransport extends TLayeredServerTransport {

    public TBridgeServerTransport(TServerTransport delegate) {
        super(delegate);
    }

    @Override
    protected TTransport wrap(TTransport accepted) {
        return new TBridgeTransport(accepted, null);
    }
}
