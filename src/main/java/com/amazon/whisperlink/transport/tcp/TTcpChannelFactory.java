/*
 * Turns inet routes into Thrift sockets, and socket endpoints back into route strings. The client
 * path takes the IPv4 address, or else the IPv6 one, and the unsecure port from a Route. The
 * server path creates one TServerSocket on first use; getLocalConnInfo reads its port, and stop
 * closes and clears it so the next getServerTransport binds again. getConnectionMetadata and the
 * connInfo methods build route strings that parseRoute reads back, with uriHost bracketing IPv6
 * hosts so the two agree.
 */
package com.amazon.whisperlink.transport.tcp;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "inet" channel: plain TCP connections to a device's inet route (address and unsecure port).
 * Its server transport listens on the given address and port (0 picks a free port); its routes
 * are written "inet://host:port". There is no secure variant here.
 */
public class TTcpChannelFactory implements TExternalCommunicationChannelFactory {

    public static final String CHANNEL_ID = "inet";
    private static final String TAG = "TTcpChannelFactory";
    /**
     * Used by the TransportFeatures ordering, where lower values rank first.
     */
    private static final int PRIORITY = 2;

    private final String bindAddress;
    private final int bindPort;
    /**
     * Only the synchronized methods stop, getServerTransport and getLocalConnInfo read or replace
     * this field, so stop cannot clear it while another thread is mid-way through one of them.
     */
    private TServerSocket serverSocket;

    public TTcpChannelFactory(String bindAddress, int bindPort) {
        this.bindAddress = bindAddress;
        this.bindPort = bindPort;
    }

    @Override
    public void start() {
        Log.debug(TAG, "inet channel started on " + this.bindAddress);
    }

    @Override
    public synchronized void stop() {
        if (this.serverSocket != null) {
            this.serverSocket.close();
            this.serverSocket = null;
        }
    }

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        return new TransportFeatures().setDataChannelSupport(true).setDataChannelReliabilitySupport(true)
                .setPriority(PRIORITY);
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory factory) {
        // Ranking is left to TransportFeatures, so this channel orders against any factory by
        // priority 2 and then by reliability.
        return getTransportFeatures().compareTo(factory.getTransportFeatures());
    }

    @Override
    public TTransport getTransport(TransportOptions options) throws TTransportException {
        Route route = options == null ? null : options.getConnInfo();
        if (route == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No inet route");
        }
        // IPv4 wins when both addresses are set, and an empty string counts as missing.
        String host = !StringUtil.isEmpty(route.getIpv4()) ? route.getIpv4() : route.getIpv6();
        if (StringUtil.isEmpty(host)) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Route has no address");
        }
        // The socket is returned unopened for the caller to open. The read timeout becomes the
        // socket timeout, and the connect timeout set next applies when it opens.
        TSocket socket = new TSocket(host, route.getUnsecurePort(), options.getReadTimeout());
        socket.setConnectTimeout(options.getConnectTimeout());
        return socket;
    }

    @Override
    public TTransport getSecureTransport(TransportOptions options) throws TTransportException {
        throw new TTransportException(TTransportException.NOT_OPEN, "No secure inet transport");
    }

    /** The one listening socket of this channel, opened on first use. */
    @Override
    public synchronized TServerTransport getServerTransport() throws TTransportException {
        if (this.serverSocket == null) {
            // Building a TServerSocket binds the address. A bindPort of 0 lets the system pick a
            // free port, which getLocalConnInfo reads back from the bound socket.
            this.serverSocket = new TServerSocket(new InetSocketAddress(this.bindAddress, this.bindPort));
        }
        return this.serverSocket;
    }

    @Override
    public TServerTransport getSecureServerTransport() {
        // There is no secure server socket for this channel, so this returns null rather than
        // throwing as getSecureTransport does.
        return null;
    }

    @Override
    public synchronized boolean isChannelReady() {
        return true;
    }

    @Override
    public boolean isAvailableOnSleep() {
        return false;
    }

    @Override
    public boolean supportInterface(String interfaceName) {
        return true;
    }

    @Override
    public void onNetworkConnected() {
    }

    @Override
    public void onNetworkDisconnected() {
    }

    /** The route of this channel's listening socket, or null before it listens. */
    @Override
    public synchronized Route getLocalConnInfo() {
        if (this.serverSocket == null) {
            return null;
        }
        Route route = new Route();
        route.setIpv4(this.bindAddress);
        // The port comes from the bound socket, so a bindPort of 0 is reported as the port that
        // was actually chosen.
        route.setUnsecurePort(this.serverSocket.getServerSocket().getLocalPort());
        return route;
    }

    @Override
    public Route parseRoute(String routeString) throws TTransportException {
        if (StringUtil.isEmpty(routeString)) {
            return null;
        }
        try {
            // URI.create throws IllegalArgumentException on a malformed string; the catch below
            // turns that into a TTransportException.
            URI uri = URI.create(routeString);
            if (!CHANNEL_ID.equals(uri.getScheme())) {
                throw new TTransportException("Not an inet route: " + routeString);
            }
            Route route = new Route();
            String host = uri.getHost();
            // URI.getHost keeps the brackets around an IPv6 literal, so they are stripped here.
            // Any other host goes into the IPv4 field.
            if (host != null && host.startsWith("[") && host.endsWith("]")) {
                route.setIpv6(host.substring(1, host.length() - 1));
            } else {
                route.setIpv4(host);
            }
            // A route string with no port gives -1, which URI.getPort returns when no port is
            // present.
            route.setUnsecurePort(uri.getPort());
            return route;
        } catch (IllegalArgumentException e) {
            throw new TTransportException("Bad inet route: " + routeString, e);
        }
    }

    @Override
    public String getConnectionMetadata(Route route) {
        if (route == null) {
            return null;
        }
        String host = !StringUtil.isEmpty(route.getIpv4()) ? route.getIpv4() : route.getIpv6();
        return CHANNEL_ID + "://" + uriHost(host) + ":" + route.getUnsecurePort();
    }

    @Override
    public Route getRouteFromConnectionMetadata(String metadata, TTransport connectionTransport) {
        try {
            // Any parse failure becomes null; the connection transport is not used.
            return parseRoute(metadata);
        } catch (TTransportException e) {
            return null;
        }
    }

    @Override
    public String getServerTransportConnInfo(TServerTransport serverTransport, boolean secure) {
        // Only a TServerSocket has a local port to report, so any other server transport gives
        // null. The secure flag is ignored.
        if (!(serverTransport instanceof TServerSocket)) {
            return null;
        }
        return CHANNEL_ID + "://" + uriHost(this.bindAddress) + ":" + ((TServerSocket) serverTransport).getServerSocket().getLocalPort();
    }

    @Override
    public String getLocalTransportConnInfo(TTransport transport) {
        if (!(transport instanceof TSocket)) {
            return null;
        }
        java.net.Socket s = ((TSocket) transport).getSocket();
        // Reports the local end of a connected socket; uriHost brackets an IPv6 local address.
        return CHANNEL_ID + "://" + uriHost(s.getLocalAddress().getHostAddress()) + ":" + s.getLocalPort();
    }

    /** An IPv6 address goes in brackets in a URI, as parseRoute reads it back. */
    private static String uriHost(String host) {
        // A host already in brackets, or one without a colon, is returned unchanged, and null
        // stays null.
        return host != null && host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
    }
}
