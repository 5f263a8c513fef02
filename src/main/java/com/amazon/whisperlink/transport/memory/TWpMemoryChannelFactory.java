/*
 * Creates in-process transports for the "memory" channel. Every factory instance shares one static
 * server transport manager, so a client transport from one instance can reach a server transport
 * listening through another instance in the same class loader. Each getter builds a new transport
 * object. The secure getters return the same plain transports. start and stop do nothing.
 */
package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TServerTransport;

public class TWpMemoryChannelFactory implements TInternalCommunicationChannelFactory {
    private static final String COMM_CHANNEL_ID = "memory";
    private static final int DEFAULT_READ_WRITE_TIMEOUT = 10800000;
    private static final int PRIORITY = 1;
    private static final TWpMemoryServerTransportManager serverTransportManager = new TWpMemoryServerTransportManager();

    @Override
    public void start() {
    }

    @Override
    public TTransport getSecureTransport(String service, int i) {
        return getTransport(service, i);
    }

    @Override
    public TServerTransport getSecureServerTransport(String service, int i) {
        return getServerTransport(service, i);
    }

    @Override
    public TServerTransport getServerTransport(String service, int i) {
        // A timeout of zero or less is replaced by the default. For example,
        // getServerTransport("svc", 0) gives a server transport whose accepted connections wait up
        // to 10800000 ms on each read or write.
        if (i <= 0) {
            i = DEFAULT_READ_WRITE_TIMEOUT;
        }
        return new TWpMemoryServerTransport(serverTransportManager, service, i);
    }

    @Override
    public TTransport getTransport(String service, int i) {
        if (i <= 0) {
            i = DEFAULT_READ_WRITE_TIMEOUT;
        }
        // The final true marks this as the client end, so opening it creates a peer and hands that
        // peer to the listening server for the same service.
        return new TWpMemoryTransport(serverTransportManager, service, i, true);
    }

    @Override
    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        TransportFeatures transportFeatures = new TransportFeatures();
        // compareTo below ranks factories only by the features built here.
        transportFeatures.setPriority(1);
        return transportFeatures;
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public int compareTo(TCommunicationChannelFactory factory) {
        return getTransportFeatures().compareTo(factory.getTransportFeatures());
    }
}
