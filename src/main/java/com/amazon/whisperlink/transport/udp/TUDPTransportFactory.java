package com.amazon.whisperlink.transport.udp;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

public class TUDPTransportFactory implements TExternalCommunicationChannelFactory {
    public static final int INVALID_PORT = -1;
    private static final String TAG = "TUDPTransportFactory";

    @Override
    public void start() {
        Log.debug(TAG, "UDP Transport factory started");
    }

    @Override
    public TTransport getSecureTransport(TransportOptions transportOptions) {
        // No separate secure UDP transport exists, so the secure request gets the same reader or
        // writer.
        return getTransport(transportOptions);
    }

    @Override
    public TServerTransport getSecureServerTransport() {
        return null;
    }

    @Override
    public TTransport getTransport(TransportOptions transportOptions) {
        Route route;
        if (transportOptions == null) {
            route = null;
        } else {
            route = transportOptions.getConnInfo();
        }
        // Without a route the transport only receives; with one it sends to that address.
        if (route == null) {
            return new TUdpReader();
        }
        String ipv4 = route.ipv4;
        String ipv6 = route.ipv6;
        // A route with neither address gives null rather than an exception.
        if (StringUtil.isEmpty(ipv4) && StringUtil.isEmpty(ipv6)) {
            return null;
        }
        // IPv4 takes precedence. For a route carrying both addresses, the writer targets the IPv4
        // one, and IPv6 is used only when IPv4 is empty.
        if (!StringUtil.isEmpty(ipv4)) {
            return new TUdpWriter(ipv4, route.getUnsecurePort());
        }
        if (StringUtil.isEmpty(ipv6)) {
            return null;
        }
        return new TUdpWriter(ipv6, route.getUnsecurePort());
    }

    @Override
    public TServerTransport getServerTransport() {
        return null;
    }

    @Override
    public boolean isChannelReady() {
        return false;
    }

    @Override
    public String getCommunicationChannelId() {
        return "udp";
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        // These features, data channel support true and reliability support false, are also what
        // compareTo ranks by.
        return new TransportFeatures().setDataChannelSupport(true).setDataChannelReliabilitySupport(false);
    }

    @Override
    public boolean isDiscoverable() {
        return false;
    }

    @Override
    public boolean isAvailableOnSleep() {
        return false;
    }

    @Override
    public boolean supportInterface(String interfaceName) {
        return false;
    }

    @Override
    public void onNetworkDisconnected() {
    }

    @Override
    public void stop() {
        Log.debug(TAG, "UDP Transport factory stopped");
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public Route parseRoute(String routeString) throws TTransportException {
        // An empty or null string gives null and not an error.
        if (StringUtil.isEmpty(routeString)) {
            return null;
        }
        // URI.create throws IllegalArgumentException, not TransportException, on a malformed
        // string.
        URI uri = URI.create(routeString);
        if (getCommunicationChannelId().equals(uri.getScheme())) {
            String host = uri.getHost();
            Device device = WhisperLinkUtil.getDevice(host);
            // The URI host is used as the device lookup key. A device that is unknown, has no
            // routes or has no "inet" route is reported as unreachable.
            if (device == null || device.getRoutes() == null || !device.getRoutes().containsKey("inet")) {
                throw new TTransportException("Device :" + host + " is not reacheable");
            }
            Route route = device.getRoutes().get("inet");
            Route newRoute = new Route(route);
            newRoute.setUnsecurePort(uri.getPort());
            newRoute.setSecurePort(-1);
            return newRoute;
        }
        throw new TTransportException("Communication channel id :" + uri.getScheme() + " is not supported by " + this);
    }

    @Override
    public Route getLocalConnInfo() {
        return null;
    }

    @Override
    public Route getRouteFromConnectionMetadata(String metadata, TTransport connectionTransport) {
        return null;
    }

    @Override
    public String getConnectionMetadata(Route route) {
        return null;
    }

    @Override
    public String getServerTransportConnInfo(TServerTransport serverConnectionTransport, boolean z) {
        throw new UnsupportedOperationException("Operation not yet implemented");
    }

    @Override
    public String getLocalTransportConnInfo(TTransport connectionTransport) throws TTransportException {
        try {
            // Only readers have a bound local port to publish. Writers and null are rejected.
            if (connectionTransport == null || !(connectionTransport instanceof TUdpReader)) {
                throw new TTransportException("Unsupported class as param");
            }
            int port = ((TUdpReader) connectionTransport).getPort();
            // -1 is the INVALID_PORT value. DatagramSocket.getLocalPort returns it for a closed
            // socket, so a closed reader is rejected here.
            if (port != -1) {
                return new URI(getCommunicationChannelId(), null, WhisperLinkUtil.getLocalDeviceUUID(), port, null, null, null).toString();
            }
            throw new TTransportException("Transport doesn't contain a valid port");
        } catch (URISyntaxException e) {
            throw new TTransportException("Could not create a String connection info", e);
        }
    }

    @Override
    public int compareTo(TCommunicationChannelFactory factory) {
        return getTransportFeatures().compareTo(factory.getTransportFeatures());
    }
}
