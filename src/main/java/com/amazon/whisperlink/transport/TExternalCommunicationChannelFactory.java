/*
 * Extends a communication channel with what connections to other devices need. It provides plain
 * and secure client and server transports and hooks for readiness and network state. It also
 * converts between Route values and their string and connection-metadata forms.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/** A channel to other devices: transports are addressed by a Route. */
public interface TExternalCommunicationChannelFactory extends TCommunicationChannelFactory {

    /**
     * The plain and secure getters mirror each other, and each reports with TTransportException
     * that no transport could be made.
     */
    TTransport getTransport(TransportOptions transportOptions) throws TTransportException;

    TTransport getSecureTransport(TransportOptions transportOptions) throws TTransportException;

    TServerTransport getServerTransport() throws TTransportException;

    TServerTransport getSecureServerTransport() throws TTransportException;

    boolean isChannelReady();

    boolean isAvailableOnSleep();

    boolean supportInterface(String interfaceName);

    void onNetworkConnected();

    void onNetworkDisconnected();

    /**
     * Turns a route string back into a Route and throws TTransportException when it cannot.
     */
    Route parseRoute(String routeString) throws TTransportException;

    Route getLocalConnInfo();

    /**
     * Works in the opposite direction to getConnectionMetadata, using the transport the metadata
     * arrived on.
     */
    Route getRouteFromConnectionMetadata(String metadata, TTransport connectionTransport);

    String getConnectionMetadata(Route route);

    String getServerTransportConnInfo(TServerTransport serverTransport, boolean secure) throws TTransportException;

    String getLocalTransportConnInfo(TTransport connectionTransport) throws TTransportException;
}
