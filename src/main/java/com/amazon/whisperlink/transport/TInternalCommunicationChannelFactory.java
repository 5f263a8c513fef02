/*
 * Declares the internal-channel form of the channel factory, where client and server transports
 * are requested by a service string and an int timeout instead of by route options.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/** A channel inside this device: transports are addressed by service id. */
public interface TInternalCommunicationChannelFactory extends TCommunicationChannelFactory {

    TTransport getTransport(String service, int timeout);

    /**
     * The secure methods take the same arguments as the plain ones; only the two server-transport
     * methods declare TTransportException.
     */
    TTransport getSecureTransport(String service, int timeout);

    TServerTransport getServerTransport(String service, int timeout) throws TTransportException;

    TServerTransport getSecureServerTransport(String service, int timeout) throws TTransportException;
}
