/*
 * Keeps one connection from this process to a service on a device and hands back a typed client
 * for it. Public connect calls go through a metrics wrapper into a retry loop, which calls
 * doConnectOnce to pick a transport, open it and bind the client. Failures are sorted into
 * WPTException types by throwIfNetworkError and throwUsingResponseCode. Those types decide whether
 * the loop retries the same transport, excludes it and fails over to another, or gives up. Client,
 * transport, channel, protocol and device are shared state guarded by the object's monitor. After
 * a successful connect, ConnectionManager tracks the connection, and setInUse and
 * checkAndAutoClose close it once it has been idle too long.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.exception.RetryableException;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.impl.ConnectionManager;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.ConnectionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import org.apache.thrift.TException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransportException;

/**
 * T is the client interface type. The factory built from clientClass produces T instances, which
 * are cast unchecked to T.
 */
public class ConnectionV2<T> {
    private static final String TAG = "ConnectionV2";
    /**
     * Upper bound checked by throwIfNoMoreRetryAllowed. Trace: the first RetryableException raises
     * the count to 1, so the loop tries again; a second one raises it to 2, and the check then
     * throws. One transport therefore gets two attempts before the loop gives up. A failover to
     * another transport resets the count to 0.
     */
    private static final int MAX_ATTEMPTS_PER_TRANSPORT = 2;
    /**
     * isDeviceUnreachable looks for these as substrings of an exception message. A match becomes
     * WPTException type 2, which canRecoverOnDifferentTransport accepts, so the transport is
     * excluded and another is tried.
     */
    private static final String[] DEVICE_UNREACHABLE_ERROR_CODES = { "ETIMEDOUT", "EHOSTUNREACH", "ECONNREFUSED" };
    /**
     * isCallbackUnreachableForLocalConnection looks for this substring in a TransportException
     * message to tell a refused local callback apart from other local socket failures.
     */
    private static final String SOCKET_CONNECTION_REFUSED = "Connection refused";
    /**
     * isSocketTimeout looks for this substring. A match only adds an extra metric counter and does
     * not change retry or failover behaviour.
     */
    private static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";

    /*
     * Concurrency handling
     *
     * We lock the methods which set or use any of underlying transport fields
     * (device, transport, etc.)
     */

    protected Class<T> clientClass;
    /**
     * Kept across connects. doConnect hands it back while its transport is open, and doConnectOnce
     * rebinds an existing client to a new protocol instead of building another one.
     */
    @Concurrency.GuardedBy("this")
    protected T client;
    /**
     * Non-null only when the transport is a TWhisperLinkTransport that reports an associated
     * transport protocol. Otherwise it stays at its last value or null.
     */
    @Concurrency.GuardedBy("this")
    protected T dataChannelClient;

    @Concurrency.GuardedBy("this")
    protected Description service;

    /**
     * Null stands for the local device. initialize maps a local device to null, and several checks
     * below treat null as a local connection.
     */
    @Concurrency.GuardedBy("this")
    protected Device device;

    @Concurrency.GuardedBy("this")
    protected ClientFactory<T> factory;

    /**
     * Transport picked by the latest attempt. Each attempt replaces it, a failed attempt closes
     * it, and isClosed and close read it.
     */
    @Concurrency.GuardedBy("this")
    protected TTransport transport;
    /**
     * commID of the latest selected transport, written by getTransport. It becomes part of every
     * metric name and is the key added to the excluded set on failover.
     */
    @Concurrency.GuardedBy("this")
    protected String channel;
    /**
     * Protocol for the current attempt. doConnect resets it to the caller's value, and a 501
     * response can replace it so the next loop iteration asks for a different protocol.
     */
    @Concurrency.GuardedBy("this")
    protected String protocol;

    private EndpointSerializer endpointSerializer;
    /**
     * Read together with lastUsedTime by checkAndAutoClose; while true, the idle close is skipped.
     */
    private volatile boolean isInUse = false;

    /**
     * Set when use ends or the system time changes, and compared against idleTimeout in
     * milliseconds.
     */
    private volatile long lastUsedTime;
    /**
     * Taken from the options on each doConnectOnce. It stays 0 when no options are given, so an
     * unused connection then closes on the first check after use ends.
     */
    private int idleTimeout;
    private int readTimeout;
    /**
     * reconnectTimeout and reconnectOptions are saved by every doConnect so that reconnect can
     * repeat the last connect with the same settings.
     */
    private int reconnectTimeout;
    private ConnectionOptions reconnectOptions;
    /**
     * Channels tried in order when options ask for FILTERED_CHANNELS. Null when no preference was
     * given.
     */
    private List<String> limitToChannels;

    /**
     * Identifies the service inside metric names. Callback services use the app id instead of the
     * sid.
     */
    private String serviceIdForMetrics;
    /**
     * Collects the metrics of one connect call. The private doConnect flushes them with a RECORD
     * entry when the call ends.
     */
    private Log.LogHandler.MetricEventHolder metricEventHolder;

    public ConnectionV2(@NotNull Device device, @NotNull Description service,
                        @NotNull Class<T> clientClass, List<String> channelPreference,
                        EndpointSerializer endpointSerializer) {
        // These checks make device, service and clientClass required for public callers, even
        // though initialize itself accepts a null device.
        if (device == null) {
            throw new IllegalArgumentException("Input Device is null");
        }
        if (service == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (clientClass == null) {
            throw new IllegalArgumentException("Input client interface is null");
        }

        initialize(device, service, clientClass, channelPreference, endpointSerializer);
    }

    private void initialize(@Nullable Device device, @NotNull Description service,
                            @NotNull Class<T> clientClass, List<String> channelPreference,
                            EndpointSerializer endpointSerializer) {
        client = null;
        transport = null;
        this.clientClass = clientClass;
        // Picks the client factory from the interface class. getFactory hands it to every client
        // build that follows.
        factory = ClientFactory.createClientFactory(clientClass);

        // Remote devices are kept and local ones become null. For example, passing this process's
        // own device leaves device null, so local-connection error handling applies.
        this.device = device == null || WhisperLinkUtil.isLocalDevice(device) ? null : device;
        this.service = service;

        // Copied so later changes to the caller's list have no effect. An empty list becomes null,
        // which turns off the FILTERED_CHANNELS path in connect.
        limitToChannels = channelPreference == null || channelPreference.isEmpty()
                 ? null : new ArrayList<>(channelPreference);

        serviceIdForMetrics = WhisperLinkUtil.isCallback(service)
                ? PlatformManager.getPlatformManager().getAppId()
                : service.getSid();

        this.endpointSerializer = endpointSerializer;
        this.metricEventHolder = Log.createMetricEventHolder();
    }

    /**
     * Wraps the retry loop with metrics. Each call starts with an empty excluded-transport set, so
     * failover exclusions never carry over from one connect call to the next.
     */
    private synchronized T doConnect(String extChannel, boolean performRetry, String requestedProtocol, int timeout,
            ConnectionOptions options) throws TException {
        Set<String> excludedTransports = new HashSet<>();
        try {
            Log.metric(metricEventHolder, "CONNECTION_ATTEMPTS_" + serviceIdForMetrics,
                    Log.LogHandler.Metrics.COUNTER, 1.0);
            T ret = doConnect(extChannel, performRetry, requestedProtocol, timeout, options, excludedTransports);
            // channel now holds the transport that succeeded, so the success count is recorded per
            // channel.
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SUCCESS_", serviceIdForMetrics, channel),
                       Log.LogHandler.Metrics.COUNTER, 1.0);
            return ret;
        } catch (TException connectException) {
            // Every transport that was excluded during failover gets its own failure count, and
            // then the channel of the final failure gets one too.
            if (!excludedTransports.isEmpty()) {
                for (String excludedTransport : excludedTransports) {
                    Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAILURE_",
                                serviceIdForMetrics, excludedTransport), Log.LogHandler.Metrics.COUNTER, 1.0);
                }
            }
            Log.metric(metricEventHolder,
                    String.format("%s%s_%s", "CONNECTION_FAILURE_", serviceIdForMetrics, channel),
                    Log.LogHandler.Metrics.COUNTER, 1.0);
            throw connectException;
        } finally {
            // Runs on both success and failure, so each call's metrics are flushed once.
            Log.metric(metricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0);
        }
    }

    /**
     * Retry and failover loop. It ends by returning a client or throwing a WPTException. Retryable
     * errors repeat the same transport up to MAX_ATTEMPTS_PER_TRANSPORT. Errors of type 2 or 1012
     * add the current channel to excludedTransportsList and start over on another transport.
     * Anything else is thrown at once.
     */
    synchronized T doConnect(String extChannel, boolean performRetry, String requestedProtocol,
                             int reconnectTimeout, ConnectionOptions reconnectOptions, Set<String> excludedTransportsList) throws WPTException {
        this.reconnectTimeout = reconnectTimeout;
        this.reconnectOptions = reconnectOptions;
        // Fast path: a client whose transport is still open is returned without contacting the
        // device again.
        if (client != null && !isClosed()) {
            return client;
        }

        protocol = requestedProtocol;
        RetryableException lastException = null;
        int numAttemptsForTransport = 0;
        // The finally block closes the transport after every attempt except a successful one.
        // Without this, each failed attempt would leave its transport open.
        boolean keepTransport = false;
        while (true) {
            Log.debug(TAG, "Connection Attempt #:" + numAttemptsForTransport + ": Excluded transports :" + excludedTransportsList);
            try {
                // The first attempt is never checked; later iterations check only after a
                // RetryableException has been recorded.
                if (numAttemptsForTransport > 0 && lastException != null) {
                    throwIfNoMoreRetryAllowed(performRetry, numAttemptsForTransport, lastException);
                }
                // Checked on every iteration. Its WPTException 1013 lands in the catch below, and
                // because 1013 is not recoverable it is thrown straight to the caller.
                serviceAllowsDirectConnectionIfRequested(reconnectOptions);
                client = doConnectOnce(extChannel, protocol, reconnectTimeout, reconnectOptions, excludedTransportsList);
                keepTransport = true;
                // Only successful connections are registered with ConnectionManager, which ties
                // them into idle tracking.
                ConnectionManager.getInstance().startTracking(this, reconnectOptions);
                return client;
            } catch (RetryableException retryableException) {
                lastException = retryableException;
                if (lastException.getUnderlyingException() instanceof WPTException) {
                    WPTException wptException = (WPTException) lastException.getUnderlyingException();
                    Log.metric(metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", wptException.getType(),
                            serviceIdForMetrics, channel), Log.LogHandler.Metrics.COUNTER, 1.0);
                }
                numAttemptsForTransport++;
            } catch (WPTException wptException) {
                Log.metric(metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", wptException.getType(), serviceIdForMetrics, channel),
                        Log.LogHandler.Metrics.COUNTER, 1.0);
                // A timeout also counts under code 1007, on top of the counter for the exception's
                // own type.
                if (isSocketTimeout(wptException)) {
                    Log.metric(metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", 1007,
                            serviceIdForMetrics, channel), Log.LogHandler.Metrics.COUNTER, 1.0);
                }
                Log.warning(TAG, "Exception in connection. Exception code :" + wptException.getType());
                // Failover is not allowed when the caller named the channel, when the type is not
                // 2 or 1012, or when no transport was ever selected.
                if ( (hasPreDefinedExternalChannel(extChannel) || !canRecoverOnDifferentTransport(wptException)) || channel == null) {
                    throw wptException;
                }
                Log.info(TAG, "Excluded transport :" + channel);
                Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAIL_OVER_",
                                   serviceIdForMetrics, channel), Log.LogHandler.Metrics.COUNTER, 1.0);
                excludedTransportsList.add(channel);
                numAttemptsForTransport = 0;
            } finally {
                if (!keepTransport) {
                    close();
                }
            }
        }
    }

    /**
     * Makes one connection attempt. It selects a transport, opens it (or takes a cached in-process
     * client), and creates or rebinds the client. Every exception is turned into a WPTException or
     * a RetryableException by the catch block. When the exclusions leave getTransport with no
     * transport, the WPTException(1) thrown here becomes route unavailable and ends the loop.
     */
    synchronized T doConnectOnce(String extChannel, String requestedProtocol, int timeout,
            ConnectionOptions options, Set<String> excludedTransportsList) throws WPTException, RetryableException {
        Log.debug(TAG, "doConnectOnce, device=" + WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(device) + ", service=" + service +
                ", protocol=" + requestedProtocol + ", channel=" + extChannel + "; excluded=" + excludedTransportsList);
        try {
            // Idle and read timeouts change only when options are given; otherwise values from an
            // earlier connect stay in place.
            if (options != null) {
                readTimeout = options.getReadTimeout();
                idleTimeout = options.getIdleTimeout();
            }

            ConnectionParams connParams = getConnectionParams(extChannel, options);
            // Besides returning the transport, this sets the channel field, which the metrics and
            // failover below rely on.
            transport = getTransport(connParams, requestedProtocol, timeout,
                                     excludedTransportsList);

            if (transport == null) {
                throw new WPTException(1);
            }

            // An object cache transport supplies the client directly
            if (client == null) {
                // Only tried when no client exists yet. A cached processor is returned right away,
                // without opening the transport or starting the setup timer.
                client = getClientFromObjectCachedTransport();
                if (client != null) {
                    return client;
                }
            }
            // The timer is stopped after the client is bound and removed in the catch, so only
            // successful setups record a duration.
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceIdForMetrics, channel),
                    Log.LogHandler.Metrics.START_TIMER, 0.0);
            transport.open();
            if (transport instanceof TWhisperLinkTransport) {
                TWhisperLinkTransport whisperLinkTransport = (TWhisperLinkTransport) transport;
                // For a direct app connection, the transport just opened is swapped for a second
                // transport to the address the server reports.
                if (options != null && options.isDirectAppConnectionRequested()) {
                    whisperLinkTransport = (TWhisperLinkTransport) getDirectApplicationConnectedTransport(whisperLinkTransport,
                            connParams, requestedProtocol, timeout, excludedTransportsList);
                }
                // A new client is built on the transport's protocol. An existing one is rebound to
                // the new protocol so callers holding the old reference keep working.
                if (client == null) {
                    client = getFactory().getClient(whisperLinkTransport.getClientProtocol());
                } else {
                    ((ClientFactory.Client) client).setClientProtocol_(clientClass, whisperLinkTransport.getClientProtocol(),
                            whisperLinkTransport.getClientProtocol());
                }

                dataChannelClient = createDataChannelClient(whisperLinkTransport);
            } else {
                if (client == null) {
                    client = getFactory().getClient(WhisperLinkUtil.getDefaultProtocol(transport));
                } else {
                    ((ClientFactory.Client) client).setClientProtocol_(clientClass, WhisperLinkUtil.getDefaultProtocol(transport),
                            WhisperLinkUtil.getDefaultProtocol(transport));
                }
            }
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceIdForMetrics, channel),
                       Log.LogHandler.Metrics.STOP_TIMER, 0.0);
        } catch (Exception e) {
            Log.debug(TAG, "Exception in connection: " + e.getMessage(), e);
            Log.metric(metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", serviceIdForMetrics, channel),
                    Log.LogHandler.Metrics.REMOVE_TIMER, 0.0);

            throwIfNetworkError(e);
            throwUsingResponseCode(transport, requestedProtocol, e);
            throw new WPTException(-1,
                                   "Unknown error, can't create a valid client in connection");
        }

        // Reached when no exception occurred, so a factory that returned null still fails here.
        if (client == null) {
            throw new WPTException(-1, "Connection client is null");
        }
        return client;
    }

    /**
     * Builds a second client on the protocol of the transport's associated data channel. It
     * returns null when the transport reports none.
     */
    private T createDataChannelClient(TWhisperLinkTransport whisperLinkTransport) {
        T dataClient = null;
        TProtocol apProtocol = whisperLinkTransport.getAssociatedTransportProtocol();
        if (apProtocol != null) {
            dataClient = getFactory().getClient(apProtocol);
        }
        return dataClient;
    }

    synchronized ClientFactory<T> getFactory() {
        return factory;
    }

    /**
     * Only the "inet" channel is accepted. The first transport is closed and the server's
     * direct-connection info is read from it as a URI. The URI's scheme selects an external
     * channel factory, which parses a route from it. A fresh transport is then selected with that
     * route and opened. Parse, factory and missing-info failures raise 1013, and a missing
     * transport raises 1.
     */
    private TTransport getDirectApplicationConnectedTransport(TTransport connTransport,
            ConnectionParams connParams, String requestedProtocol, int timeout,
            Set<String> excludedTransportsList) throws TTransportException {
        TTransport result = transport;
        if (!isChannelSupportedForDirectAppConnection(channel)) {
            throw new WPTException(1013, "Direct application for connection for channel: "
                    + channel + " not supported");
        }
        connTransport.close();
        String serverDirConnectionInfo = ((TWhisperLinkTransport) connTransport).getDirectAppConnectionInfo();
        if (serverDirConnectionInfo != null) {
            Log.info(TAG, "Direct application connection info: " + serverDirConnectionInfo);
            URI serverDirConnectionInfoUri = URI.create(serverDirConnectionInfo);
            // This local variable hides the channel field. The URI scheme becomes the channel
            // requested for the second transport, and getTransport then overwrites the field with
            // the selected commID.
            String channel = serverDirConnectionInfoUri.getScheme();
            TExternalCommunicationChannelFactory channelFactory = PlatformManager.getPlatformManager().
                            getExternalChannel(channel);
            if (channelFactory != null) {
                Route directConnectionRoute;
                try {
                    Log.debug(TAG, "Parsing direct connection information for channel: " + this.channel);
                    directConnectionRoute = channelFactory.parseRoute(serverDirConnectionInfo);
                    Log.debug(TAG, "Direct application connection route: " + directConnectionRoute.toString());
                } catch (TTransportException e) {
                    throw new WPTException(1013, "Failed to parse direct connection info");
                }

                if (serverDirConnectionInfo != null) {
                    ConnectionOptions options = connParams.getOptions();
                    ConnectionOptions.Builder builder = new ConnectionOptions.Builder();
                    builder.dataChannel(options.isDataChannelRequested());
                    // Cleared so the options passed for the second transport do not ask for
                    // another direct connection.
                    builder.directAppConnection(false);
                    builder.communicationChannels(options.getCommunicationChannels());
                    builder.readTimeout(options.getReadTimeout());
                    builder.idleTimeout(options.getIdleTimeout());
                    builder.directConnectionRoute(directConnectionRoute);
                    connParams = getConnectionParams(channel, builder.build());
                    // Replaces the transport field as well, so close and isClosed act on the
                    // direct connection from here on.
                    transport = result = getTransport(connParams, requestedProtocol, timeout, excludedTransportsList);
                    if (transport != null) {
                        transport.open();
                    } else {
                        throw new WPTException(1, "No route for direct application connection");
                    }
                } else {
                    throw new WPTException(1013, "Failed to get route for direct connection info: " +
                            serverDirConnectionInfo);
                }
            } else {
                throw new WPTException(1013, "Failed to obtain communication channel factory for: " +
                        serverDirConnectionInfoUri.getScheme());
            }
        } else {
            throw new WPTException(1013, "Failed to get direct connection information from server, check server logs");
        }
        return result;
    }

    private boolean isChannelSupportedForDirectAppConnection(@NotNull String channel) {
        if ("inet".equals(channel)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs before every attempt. When options ask for a direct connection, the service's flags
     * must allow it; otherwise WPTException 1013 is thrown.
     */
    private void serviceAllowsDirectConnectionIfRequested(@Nullable ConnectionOptions options) throws WPTException {
        if (options != null && options.isDirectAppConnectionRequested()) {
            if (WhisperLinkUtil.serviceAllowsDirectConnection(service.getFlags())) {
                Log.debug(TAG, "Direct application connection requested and allowed");
            } else {
                throw new WPTException(1013, "Service does not allow direct connection: " + service.getSid());
            }
        }
    }

    /**
     * Asks the transport manager for a transport outside the excluded set. The returned commID is
     * stored in channel as a side effect, and the transport itself may be null.
     */
    private TTransport getTransport(ConnectionParams connParams, String requestedProtocol,
                                             int timeout, Set<String> excludedTransportsList) throws TTransportException {
        TTransport selectedTransport;
        TTransportManager.TTransportExtended selectedTransportWithChannel = getTTransportManager().
                getTransportWithChannel(connParams.getDevice(), connParams.getService(),
                        connParams.getChannel(), requestedProtocol, timeout, connParams.getOptions(),
                        excludedTransportsList);
        channel = selectedTransportWithChannel.commID;
        selectedTransport = selectedTransportWithChannel.transport;
        return selectedTransport;
    }

    /**
     * For an object cache transport, the client is the in-process processor registered for the
     * service. On a miss the method counts a metric, logs, and returns null, so the normal open
     * path continues.
     */
    private T getClientFromObjectCachedTransport() {
        if (transport instanceof TWpObjectCacheTransport) {
            client = (T) TWpObjectCacheTransport.getProcessor(((TWpObjectCacheTransport) transport)
                    .getService());
            if (client == null) {
                Log.metric(metricEventHolder, String.format("%s%s_%s", Log.CLIENT_TWPOCTRANSPORT_ERROR, serviceIdForMetrics, channel),
                        Log.LogHandler.Metrics.COUNTER, 1.0);
                Log.warning(TAG, "Unable to get client for TWpObjectCacheTransport: "
                        + ((TWpObjectCacheTransport) transport).getService());
            }
        }
        return client;
    }

    /**
     * connect(), connect(int) and the channel overloads all enable retries and pass null options.
     * A timeout of 0 is passed through unchanged to transport selection.
     */
    public synchronized T connect() throws TException {
        return doConnect(null, true, null, 0, null);
    }

    public synchronized T connect(int timeout) throws TException {
        return doConnect(null, true, null, timeout, null);
    }

    public synchronized T connect(ConnectionOptions options) {
        return connect(options, 0);
    }

    /**
     * With FILTERED_CHANNELS and a channel preference, each preferred channel is passed in turn as
     * an explicit channel, which turns off failover inside each try. The first success is
     * returned, and otherwise the last failure is rethrown. Without a preference, this is a plain
     * connect with the given options.
     */
    public synchronized T connect(ConnectionOptions options, int timeout) {
        // TException is not declared here, so it is passed on unchecked
        try {
            if (options != null && "FILTERED_CHANNELS".equals(options.getCommunicationChannels())
                    && limitToChannels != null && !limitToChannels.isEmpty()) {
                T ret = null;
                TException lastException = null;
                for (String s : limitToChannels) {
                    String channel = s;
                    try {
                        ret = doConnect(channel, true, null, timeout, options);
                        return ret;
                    } catch (TException e) {
                        Log.warning(TAG, String.format("Connection with %s fails", channel), e);
                        lastException = e;
                    }
                }
                if (lastException != null) {
                    throw lastException;
                }
                throw new TException("Cannot make connection");
            } else {
                return doConnect(null, true, null, timeout, options);
            }
        } catch (TException e) {
            // TException is checked but not declared here, so sneakyThrow passes it out unchanged.
            throw sneakyThrow(e);
        }
    }

    public synchronized T connect(String extChannel) throws TException {
        return connect(extChannel, null, 0);
    }

    public synchronized T connect(String channel, String protocol, int timeout) throws TException {
        return doConnect(channel, true, protocol, timeout, null);
    }

    public void connectAsync(final ConnectCompleteHandler<T> handler) {
        connectAsync(handler, null);
    }

    /**
     * Runs the connect on a worker thread. Outcomes reach the handler: connectFail receives the
     * WPTException type and connectSuccess receives the client.
     */
    public void connectAsync(final ConnectCompleteHandler<T> handler, final String externalChannel) {
        ThreadUtils.runInWorker("ConnectionV2_Connect", new Runnable() {
            @Override
            public void run() {
                try {
                    doConnect(handler, externalChannel, true, null, 0);
                } catch (TException ignored) {
                    // connection failures are reported through the handler
                }
            }
        }
                                   );
    }


    public synchronized void connect(final ConnectCompleteHandler<T> handler) throws TException {
        doConnect(handler, null, true, null, 0);
    }

    @Deprecated
    public void connect(final ConnectCompleteHandler<T> handler, String channel) throws TException {
        synchronized (this) {
            doConnect(handler, channel, true, null, 0);
        }
    }

    /**
     * The connect and the handler callbacks both run while holding this object's monitor, so a
     * callback that blocks also blocks every other synchronized method here.
     */
    private void doConnect(final ConnectCompleteHandler<T> handler, String channel, boolean performRetry,
                           String protocol, int timeout) throws TException {
        synchronized (this) {
            if (handler == null) {
                throw new IllegalArgumentException("Handler can't be null.");
            }
            try {
                doConnect(channel, performRetry, protocol, timeout, null);
            } catch (WPTException we) {
                handler.connectFail(we.getType());
                return;
            }
            handler.connectSuccess(client);
        }
    }

    /**
     * Receives the result of a handler-based connect: either the connected client or the
     * WPTException type of the failure.
     */
    public interface ConnectCompleteHandler<T> {
        void connectSuccess(T client);

        void connectFail(int error);
    }

    /**
     * For callback services, only read and idle timeouts are carried over. Channel lists, direct
     * connection, route and data channel settings are dropped before transport selection.
     */
    ConnectionParams getConnectionParams(String channel, ConnectionOptions options) {
        synchronized (this) {
            ConnectionOptions newOptions = options;
            if (WhisperLinkUtil.isCallback(service) && options != null) {
                newOptions = new ConnectionOptions.Builder().
                        readTimeout(options.getReadTimeout()).idleTimeout(options.getIdleTimeout()).build();
            }

            return new ConnectionParams(device, service, channel, newOptions);
        }
    }

    /**
     * Type 1 is the code doConnectOnce throws when no transport was found.
     */
    private boolean isRouteUnavailable(Exception exception) {
        if (exception instanceof WPTException && ((WPTException) exception).getType() == 1) {
            Log.warning(TAG, "No route to service :" + service +
                    ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
            return true;
        }
        return false;
    }

    /**
     * Returns true on the first code from DEVICE_UNREACHABLE_ERROR_CODES found in the message, and
     * counts a metric named after that code. A null message never matches.
     */
    private boolean isDeviceUnreachable(Exception exception) {
        final String errorMsg = exception.getMessage();
        if (errorMsg != null) {
            for (String errorCode : DEVICE_UNREACHABLE_ERROR_CODES) {
                if (errorMsg.contains(errorCode)) {
                    Log.warning(TAG, "Could not reach service :" + service +
                            ", on device :" + WhisperLinkUtil.getFormattedDeviceUuid(device) + ". Error code :" + errorCode +
                            ". Message :" + errorMsg);
                    Log.metric(metricEventHolder, String.format("%s%s_%s_%s", "CLIENT_WPTE_ERROR_CODE_",
                            errorCode, serviceIdForMetrics, channel), Log.LogHandler.Metrics.COUNTER,
                            1.0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the connection to a local callback failed because the connection was refused.
     *
     * @param exception caught, not null
     * @return true if callback unreachable because refused connection, false otherwise
     */
    boolean isCallbackUnreachableForLocalConnection(Exception exception) {
        boolean isCallbackUnreachableForLocalConnection = false;

        if (exception instanceof TTransportException) {
            final String errorMsg = exception.getMessage();
            // All three must hold: the service is a callback, the device is local (null or local),
            // and the message contains "Connection refused".
            isCallbackUnreachableForLocalConnection = WhisperLinkUtil.isCallback(service) &&
                    (device == null || WhisperLinkUtil.isLocalDevice(device)) && errorMsg != null
                    && errorMsg.contains(SOCKET_CONNECTION_REFUSED);
        }

        return isCallbackUnreachableForLocalConnection;
    }

    /**
     * A null or empty message counts as no timeout.
     */
    boolean isSocketTimeout(Exception exception) {
        final String errorMsg = exception.getMessage();
        return !StringUtil.isEmpty(errorMsg) && errorMsg.contains(SOCKET_TIMEOUT_EXCEPTION);
    }

    /**
     * Any TransportException on a local connection qualifies, whatever its type.
     */
    boolean isSocketExceptionForLocalConnection(Exception exception) {
        return (device == null || WhisperLinkUtil.isLocalDevice(device)) && (exception instanceof TTransportException);
    }

    /**
     * Only TransportException types 1 and 3 on a remote device qualify. Other types fall through,
     * so throwIfNetworkError does not throw for them.
     */
    boolean isSocketExceptionForRemoteConnection(Exception exception) {
        if (device != null && !WhisperLinkUtil.isLocalDevice(device)) {
            if (exception instanceof TTransportException) {
                int transportExceptionCode = ((TTransportException) exception).getType();
                return transportExceptionCode == 1 ||
                        transportExceptionCode == 3;
            }
        }
        return false;
    }

    /**
     * Checked in this order: route unavailable gives 1, device unreachable gives 2, a local socket
     * error gives 1006 or 1011, and a remote socket error gives 1012. Of these, only 2 and 1012
     * allow failover in doConnect. When nothing matches, the method returns and the caller goes on
     * to the response code.
     */
    void throwIfNetworkError(Exception exception) throws WPTException {
        if (isRouteUnavailable(exception)) {
            throw new WPTException(1, exception);
        } else if (isDeviceUnreachable(exception)) {
            // Connectivity to the device is rechecked before the unreachable error is thrown.
            WhisperLinkUtil.verifyConnectivity(Arrays.asList(device));
            throw new WPTException(2, exception);
        } else if (isSocketExceptionForLocalConnection(exception)) {
            if (isCallbackUnreachableForLocalConnection(exception)) {
                // local callback unreachable
                throw new WPTException(1006, exception);
            } else {
                // local service unavailable
                throw new WPTException(1011, exception);
            }
        } else if (isSocketExceptionForRemoteConnection(exception)) {
            throw new WPTException(1012, exception);
        }
        //anything else don't throw an exception
    }

    /**
     * A WPTException with a non-zero type is rethrown as is; anything else, including type 0, is
     * wrapped as type -1.
     */
    void throwWPTException(Exception exception) throws WPTException {
        if (exception instanceof WPTException && ((WPTException) exception).getType() != 0) {
            throw (WPTException) exception;
        } else {
            throw new WPTException(-1, exception);
        }
    }

    /**
     * Acts only on TWhisperLinkTransport; for other transports it returns without throwing. With
     * no response code, the original exception is rethrown or wrapped. Otherwise the code is
     * mapped to a WPTException, which is wrapped in RetryableException when
     * isRetryNeededAndSleepIfBusy agrees.
     */
    void throwUsingResponseCode(TTransport transport, String requestedProtocol, Exception requestException)
            throws WPTException, RetryableException {
        if (transport instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport wpTransport = (TWhisperLinkTransport) transport;
            int errorCode = getResponseCode(wpTransport);
            if (errorCode == -1) {
                throwWPTException(requestException);
            }
            WPTException wptException = TWhisperLinkTransport.getWPTExceptionByErrorCode(errorCode);
            boolean performRetry = isRetryNeededAndSleepIfBusy(wpTransport, requestedProtocol, errorCode);
            Log.debug(TAG, "Error code obtained from response=" + errorCode + ", performRetry=" + performRetry);
            if (performRetry) {
                throw new RetryableException("Connection retry is possible", wptException);
            } else {
                throw wptException;
            }
        }
    }

    /**
     * -1 means no code was available, either because the transport threw or because it returned -1
     * itself.
     */
    int getResponseCode(TWhisperLinkTransport transport) {
        int errorCode = -1;
        try {
            errorCode = transport.getResponseCode();
            Log.debug(TAG, "Error code obtained from response :" + errorCode);
        } catch (TTransportException e) {
            Log.debug(TAG, "ErrorType: " + e.getType() + " " + e);
        }
        if (errorCode == -1) {
            Log.error(TAG, "Could not get response code for connection failure to :" + service +
                    ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(device));
        }
        return errorCode;
    }

    /**
     * Gives up when the caller turned off retries or when MAX_ATTEMPTS_PER_TRANSPORT attempts are
     * used up. The retryable cause is rethrown as type -1.
     */
    private void throwIfNoMoreRetryAllowed(boolean performRetry, int numAttemptsForTransport,
                                           RetryableException lastAttemptException) throws WPTException {
        Log.info(TAG, "Attempts per channel :" + numAttemptsForTransport + ": channel :" + channel +
                ": should Retry :" + performRetry);
        if (!performRetry || numAttemptsForTransport >= MAX_ATTEMPTS_PER_TRANSPORT) {
            throw new WPTException(-1, lastAttemptException.getUnderlyingException());
        }
    }

    /**
     * Splits a comma-separated header and trims each entry. It returns the first supported entry
     * that differs from the current protocol. Example: "p1, p2" with protocol "p1" gives "p2" if
     * p2 is supported. An empty header or no candidate gives null.
     */
    private String getNextSupportedProtocol(String headers) {
        String nextProtocol = null;
        if (!StringUtil.isEmpty(headers)) {
            String[] prots = headers.split(",");
            for (String prot : prots) {
                prot = prot.trim();
                if (isProtocolSupported(prot) && !prot.equals(protocol)) {
                    nextProtocol = prot;
                    break;
                }
            }
        }
        return nextProtocol;
    }

    boolean isProtocolSupported(String protocol) {
        return WhisperLinkUtil.isProtocolSupported(protocol);
    }

    /**
     * Checks the response code and returns whether the connection should be retried.
     * Switches to another supported protocol, revokes authentication tokens or exchanges
     * services with the device where the code calls for it.
     * @param errorCode response code of the failed connection
     * @return true in case we should retry the connection
     */
    synchronized boolean isRetryNeededAndSleepIfBusy(TWhisperLinkTransport transport, String requestedProtocol, int errorCode) {
        boolean performRetry = false;
        switch (errorCode) {
        // With no other supported protocol listed, nothing is retried. Otherwise the protocol
        // field is replaced, and doConnect passes the new one on its next iteration.
        case 501:
            String availProtocols = transport.getResponse("x-amzn-avail-prots");
            Log.info(TAG, "supported headers :" + availProtocols);
            String nextProtocol = getNextSupportedProtocol(availProtocols);
            if (StringUtil.isEmpty(nextProtocol)) {
                break;
            }
            Log.info(TAG, "Specified protocol " + requestedProtocol + " is not supported, "
                    + "attempting connection again with new protocol: " + nextProtocol);
            protocol = nextProtocol;
            performRetry = true;
            break;
        // Tokens are revoked only for a remote device; when the device is local (null), nothing is
        // retried. Retries after this are limited by MAX_ATTEMPTS_PER_TRANSPORT.
        case 401:
            Log.info(TAG, "Unable to authenticate with other device, clearing tokens and retrying (once).");
            if (device == null) {
                break;
            }
            revokeAuthenticationToken(device);
            performRetry = true;
            break;
        // Tries to exchange service descriptions with the device over the current channel and
        // retries only if that exchange succeeds. Control then falls through to default, so the
        // debug line is logged here too.
        case 505:
            if (device != null) {
                Log.info(TAG, "Service requires symmetric discovery but the local device is unknown on destination device");
                boolean isExchangedDescriptionSuccess = ConnectionUtil.exchangeServices(
                        device, getChannel());
                if (isExchangedDescriptionSuccess) {
                    performRetry = true;
                }
            }
            // falls through
        default:
            Log.debug(TAG, "Error code is not recognized, code=" + errorCode);
            break;
        }
        return performRetry;
    }

    /**
     * Only types 2 (device unreachable) and 1012 (remote socket error) allow doConnect to exclude
     * the channel and try another transport.
     */
    boolean canRecoverOnDifferentTransport(final WPTException wptException) {
        return wptException.getType() == 2 || wptException.getType() == 1012;
    }

    /**
     * Does nothing on platforms without SecureTransportFeature.
     */
    void revokeAuthenticationToken(Device device) {
        if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            SecureTransportFeature secureTransportFeature = PlatformManager.getPlatformManager().
                    getFeature(SecureTransportFeature.class);
            secureTransportFeature.revokeAuthTokensFor(device.getUuid());
        }
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized T getClient() {
        return client;
    }

    /**
     * Returns a deep copy, so callers cannot change the device this connection uses.
     */
    public Device getDevice() {
        synchronized (this) {
            return device == null ? null : device.deepCopy();
        }
    }

    public EndpointSerializer getEndpointSerializer() {
        return endpointSerializer;
    }

    /**
     * Throws for any other transport type, including no transport at all.
     */
    public synchronized TWhisperLinkTransport getWhisperLinkTransport() {
        if (transport instanceof TWhisperLinkTransport) {
            return (TWhisperLinkTransport) transport;
        } else {
            throw new IllegalArgumentException("Invalid tranport class in getWhisperLinkTransport");
        }
    }

    /**
     * lastUsedTime changes only on a true-to-false change, so the idle period is measured from the
     * moment use ended.
     */
    public void setInUse(boolean inUse) {
        synchronized (this) {
            boolean wasInUse = isInUse;
            isInUse = inUse;
            if (wasInUse && !inUse) {
                lastUsedTime = System.currentTimeMillis();
            }
        }
    }

    public void checkAndAutoClose() {
        synchronized (this) {
            Log.debug(TAG, "checkAndAutoClose checking connection, current time:"
                    + System.currentTimeMillis() + "; lastUsedTime:" + lastUsedTime + "; idleTimeout:" + idleTimeout);
            // Example: with lastUsedTime 1000 and idleTimeout 5000, the connection closes on the
            // first check after time 6000, and only if it is not in use.
            if (!isInUse && System.currentTimeMillis() > lastUsedTime + idleTimeout) {
                close();
            }
        }
    }

    /**
     * Restarts the idle clock so that a jump in system time does not set off or delay an idle
     * close.
     */
    public void handleSystemTimeChange() {
        synchronized (this) {
            lastUsedTime = System.currentTimeMillis();
        }
    }

    /**
     * Requires an earlier connect that left both a transport and a client. It repeats that connect
     * with the saved options and timeout, which returns right away while the transport is still
     * open, and then registers for tracking again.
     */
    public void reconnect() throws TException {
        synchronized (this) {
            if (transport != null) {
                if (client != null) {
                    connect(reconnectOptions, reconnectTimeout);
                } else {
                    throw new WPTException(-1, "Connection client is null");
                }
                ConnectionManager.getInstance().startTracking(this, reconnectOptions);
            } else {
                throw new TException("reconnect without a valid transport");
            }
        }
    }

    /**
     * Closes the transport but keeps the client and transport fields. isClosed then reports true,
     * and the next connect rebinds the kept client. Tracking is stopped even when there is no
     * transport.
     */
    public void close() {
        synchronized (this) {
            if (transport != null) {
                printTransportInfo();
                transport.close();
            }
            ConnectionManager.getInstance().stopTracking(this);
        }
    }

    /**
     * Logs identifiers only for WhisperLink transports; other transport types close without this
     * log line.
     */
    private void printTransportInfo() {
        if (transport instanceof TWhisperLinkTransport) {
            final TWhisperLinkTransport wpTransport = (TWhisperLinkTransport) transport;
            Log.info(TAG, String.format("Closing connection to Service: %s on Device: %s Connection Id: %s Channel: %s",
                                        wpTransport.getServiceId(), wpTransport.getUUID(),
                                        wpTransport.getConnectionIdentifier(), wpTransport.getChannel()));
        }
    }

    /**
     * A missing transport counts as not closed; only an existing transport that is not open counts
     * as closed.
     */
    public synchronized boolean isClosed() {
        return transport != null && !transport.isOpen();
    }

    public synchronized T getDataChannelClient() {
        return dataChannelClient;
    }

    Device getDeviceFromRegistrar(String uuid) {
        return WhisperLinkUtil.getDevice(uuid);
    }

    private Device getCurrentDevice(Device originalDevice, String channel) {
        Device newDevice = null;
        if (originalDevice != null) {
            Device updatedDevice = getDeviceFromRegistrar(originalDevice.getUuid());

            if (updatedDevice != null && updatedDevice.getRoutesSize() != 0) {
                if ((StringUtil.isEmpty(channel) || updatedDevice.getRoutes().containsKey(channel))) {
                    newDevice = updatedDevice;
                }
            }
        }
        return newDevice;
    }

    void setDevice(Device newDevice) {
        synchronized (this) {
            device = newDevice;
        }
    }

    /**
     * Gets the transport manager through this method rather than calling the singleton directly at
     * each use.
     */
    TTransportManager getTTransportManager() {
        return TTransportManager.getTransportManager();
    }

    void setTransport(TTransport transport) {
        synchronized (this) {
            this.transport = transport;
        }
    }

    /**
     * A non-empty explicit channel means the caller chose the transport, so doConnect never fails
     * over from it.
     */
    private boolean hasPreDefinedExternalChannel(String externalChannel) {
        return !StringUtil.isEmpty(externalChannel);
    }

    /**
     * Type erasure makes the cast to E unchecked, so any Throwable, checked ones included, is
     * thrown without being declared. The method never returns; its return type only lets callers
     * write throw at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }


    /**
     * Immutable bundle of device, service, channel and options handed to the transport manager.
     * The device and channel may be null, as for a local device or no explicit channel.
     */
    final static class ConnectionParams {
        private final Device device;
        private final Description service;
        private final String channel;
        private final ConnectionOptions options;

        public ConnectionParams(@Nullable Device device, @NotNull Description service, @Nullable String channel,
                @Nullable ConnectionOptions options) {
            this.device = device;
            this.service = service;
            this.channel = channel;
            this.options = options;
        }

        public String getChannel() {
            return channel;
        }

        public Device getDevice() {
            return device;
        }

        public ConnectionOptions getOptions() {
            return options;
        }

        public Description getService() {
            return service;
        }
    }
}
