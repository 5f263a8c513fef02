package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Device;

import org.apache.thrift.transport.TTransport;

/** An internal transport to a bridge service that forwards to the given (possibly remote) device. */
public class TBridgeTransport extends TLayeredTransport {

    private final Device device;

    public TBridgeTransport(TTransport delegate, Device device) {
        super(delegate);
        this.device = device;
    }

    public Device getDevice() {
        return this.device;
    }
}
