/*
 * Opens and keeps one client connection to a service on a device: it asks the transport manager
 * for a transport, opens it, and builds a client through the factory, then caches that client
 * until close. Every public connect variant runs through a metrics wrapper, then a retry loop,
 * then a single attempt in doConnectOnce. A failed attempt is sorted into a WPTException type,
 * checking network symptoms first and then the transport's response code. Retryable failures are
 * tried again on the same channel; some types instead exclude that channel and fail over to
 * another. All mutable state is guarded by the instance monitor, so connects on one instance run
 * one at a time.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.exception.RetryableException;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.SecureTransportFeature;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.transport.TTransportException;

/**
 * N is the client type handed to callers and T the factory's client type; every factory result is
 * cast to N without a check, so the two must match.
 */
public class Connection<N, T extends TServiceClient> {
    /**
     * Limits consecutive retryable failures on one channel; a failover resets the count, so each
     * transport gets at most two attempts.
     */
    private static final int MAX_ATTEMPTS_PER_TRANSPORT = 2;
    private static final String SOCKET_CONNECTION_REFUSED = "Connection refused";
    private static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    private static final String TAG = "Connection";
    /**
     * Each code is matched as a substring of an exception message, and the first one found in
     * array order is the one logged and counted.
     */
    private static final String[] DEVICE_UNREACHABLE_ERROR_CODES = {"ETIMEDOUT", "EHOSTUNREACH", "ECONNREFUSED"};
    @Concurrency.GuardedBy("this")
    protected String channel;
    @Concurrency.GuardedBy("this")
    protected N client;
    @Concurrency.GuardedBy("this")
    protected N dataChannelClient;
    @Concurrency.GuardedBy("this")
    protected Device device;
    @Concurrency.GuardedBy("this")
    protected TServiceClientFactory<T> factory;
    /**
     * Null when no channels were given, otherwise a copy of the caller's list; it is read only
     * when the options ask for FILTERED_CHANNELS.
     */
    private List<String> limitToChannels;
    private Log.LogHandler.MetricEventHolder metricEventHolder;
    @Concurrency.GuardedBy("this")
    protected String protocol;
    @Concurrency.GuardedBy("this")
    protected Description service;
    /**
     * The app id for callback services, otherwise the service sid; it appears in every metric
     * name.
     */
    private String serviceIdForMetrics;
    @Concurrency.GuardedBy("this")
    protected TTransport transport;
    @Deprecated
    protected DeviceCallback callback = null;

    /**
     * Receives either connectFail with the WPTException type or connectSuccess with the connected
     * client, never both for one call.
     */
    public interface ConnectCompleteHandler<N> {
        void connectFail(int i);

        void connectSuccess(N n) throws TException;
    }

    /**
     * Device, service and factory must be non-null; channels may be null or empty, which means no
     * channel filtering.
     */
    public Connection(@NotNull Device dev, @NotNull Description serv, @NotNull TServiceClientFactory<T> factoryInput, List<String> channels) {
        if (dev == null) {
            throw new IllegalArgumentException("Input Device is null");
        }
        if (serv == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (factoryInput == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        initialize(dev, serv, factoryInput, channels);
    }

    public Connection(@NotNull Device dev, @NotNull Description serv, @NotNull TServiceClientFactory<T> factoryInput) {
        this(dev, serv, factoryInput, null);
    }

    /**
     * With no device given, the stored device is null, so the connection is treated as local.
     */
    public Connection(@NotNull Description serv, @NotNull TServiceClientFactory<T> factoryInput) {
        if (serv == null) {
            throw new IllegalArgumentException("Input Description is null");
        }
        if (factoryInput == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        initialize(null, serv, factoryInput, null);
    }

    /**
     * The device and service both come from the callback, and no channel filter is set.
     */
    public Connection(@NotNull DeviceCallback callB, @NotNull TServiceClientFactory<T> factoryInput) {
        if (callB == null) {
            throw new IllegalArgumentException("Input DeviceCallback is null");
        }
        if (callB.getCallbackService() == null) {
            throw new IllegalArgumentException("Input DeviceCallback has null description");
        }
        if (factoryInput == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        }
        initialize(callB.getDevice(), callB.getCallbackService(), factoryInput, null);
    }

    /**
     * Returns null when the transport has no associated protocol, so callers must allow for a
     * missing data channel client.
     */
    private N createDataChannelClient(TWhisperLinkTransport wpTransport) {
        TProtocol dataChannelProtocol;
        N client = null;
        if ((dataChannelProtocol = wpTransport.getAssociatedTransportProtocol()) != null) {
            client = (N) getFactory().getClient(dataChannelProtocol);
        }
        return client;
    }

    /**
     * Each call starts with an empty excluded set that the retry loop fills on failover. On
     * failure it counts a failure metric for every excluded channel plus the last channel tried,
     * then rethrows. The RECORD call in finally runs on success and on failure alike.
     */
    private synchronized N doConnect(String externalChannel, boolean shouldRetry, String protocol, int expectedVersion, ConnectionOptions options) throws TException {
        N connectedClient;
        Set<String> excludedTransports = new HashSet<>();
        try {
            try {
                Log.metric(this.metricEventHolder, "CONNECTION_ATTEMPTS_" + this.serviceIdForMetrics, Log.LogHandler.Metrics.COUNTER, 1.0d);
                connectedClient = doConnect(externalChannel, shouldRetry, protocol, expectedVersion, options, excludedTransports);
                Log.metric(this.metricEventHolder, String.format("%s%s_%s", "CONNECTION_SUCCESS_", this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.COUNTER, 1.0d);
            } catch (TException exception) {
                if (!excludedTransports.isEmpty()) {
                    for (String excludedTransport : excludedTransports) {
                        Log.metric(this.metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAILURE_", this.serviceIdForMetrics, excludedTransport), Log.LogHandler.Metrics.COUNTER, 1.0d);
                    }
                }
                Log.metric(this.metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAILURE_", this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.COUNTER, 1.0d);
                throw exception;
            }
        } finally {
            Log.metric(this.metricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0d);
        }
        return connectedClient;
    }

    /**
     * A WPTException goes to the handler as connectFail with its type and is not rethrown. Any
     * other ProtocolException reaches the caller, and success passes the client cached by the
     * connect to connectSuccess.
     */
    private void doConnect(ConnectCompleteHandler<N> handler, String externalChannel, boolean shouldRetry, String protocol, int expectedVersion) throws TException {
        synchronized (this) {
            if (handler == null) {
                throw new IllegalArgumentException("Handler can't be null.");
            }
            try {
                doConnect(externalChannel, shouldRetry, protocol, expectedVersion, null);
            } catch (WPTException e) {
                handler.connectFail(e.getType());
                return;
            }
            handler.connectSuccess(this.client);
        }
    }

    /**
     * For an object-cache transport the client is the processor looked up for that transport's
     * service, so no socket is opened. For any other transport this returns the current client,
     * which is null at this point, and the caller then opens the transport.
     */
    private N getClientFromObjectCachedTransport() {
        if (this.transport instanceof TWpObjectCacheTransport) {
            Log.debug("Connection", "Returning a cache transport for " + this.service.getSid());
            this.client = (N) TWpObjectCacheTransport.getProcessor(((TWpObjectCacheTransport) this.transport).getService());
            if (this.client == null) {
                Log.LogHandler.MetricEventHolder metricEventHolder = this.metricEventHolder;
                Object[] objArr = new Object[3];
                objArr[0] = Log.CLIENT_TWPOCTRANSPORT_ERROR;
                objArr[1] = this.serviceIdForMetrics;
                objArr[2] = this.channel;
                Log.metric(metricEventHolder, String.format("%s%s_%s", objArr), Log.LogHandler.Metrics.COUNTER, 1.0d);
                Log.warning("Connection", "Unable to get client for TWpObjectCacheTransport: " + ((TWpObjectCacheTransport) this.transport).getService());
            }
        }
        return this.client;
    }

    private Device getCurrentDevice(Device staleDevice, String externalChannel) {
        if (staleDevice != null) {
            Device dev = getDeviceFromRegistrar(staleDevice.getUuid());
            if (dev != null && dev.getRoutesSize() != 0 && (StringUtil.isEmpty(externalChannel) || dev.getRoutes().containsKey(externalChannel))) {
                return dev;
            }
            return null;
        }
        return null;
    }

    /**
     * Walks the comma-separated list in order and returns the first trimmed entry that is
     * supported and differs from the current protocol. With protocol "a" and input "a, b", where b
     * is supported, the result is "b". Returns null on empty input or when nothing qualifies.
     */
    private String getNextSupportedProtocol(String availProts) {
        if (StringUtil.isEmpty(availProts)) {
            return null;
        }
        for (String p : availProts.split(",")) {
            String p2 = p.trim();
            if (isProtocolSupported(p2) && !p2.equals(this.protocol)) {
                return p2;
            }
        }
        return null;
    }

    /**
     * Updates channel as a side effect before returning, so later metrics and failover exclusion
     * refer to the channel just chosen.
     */
    private TTransport getTransport(ConnectionParams params, String protocol, int expectedVersion, Set<String> excludeTransports) throws TTransportException {
        TTransportManager.TTransportExtended twpTrans = getTTransportManager().getTransportWithChannel(params.getDevice(), params.getService(), params.getChannel(), protocol, expectedVersion, params.getOptions(), excludeTransports);
        this.channel = twpTrans.commID;
        return twpTrans.transport;
    }

    /**
     * A caller-supplied channel turns off failover in the retry loop, since another transport
     * would break the caller's choice.
     */
    private boolean hasPreDefinedExternalChannel(String externalChannel) {
        return !StringUtil.isEmpty(externalChannel);
    }

    /**
     * Resets client and transport so the next connect builds a fresh connection.
     */
    private void initialize(@Nullable Device dev, @NotNull Description serv, @NotNull TServiceClientFactory<T> factoryInput, List<String> channels) {
        this.client = null;
        this.transport = null;
        this.factory = factoryInput;
        this.device = (dev == null || WhisperLinkUtil.isLocalDevice(dev)) ? null : dev;
        this.service = serv;
        if (channels == null || channels.isEmpty()) {
            this.limitToChannels = null;
        } else {
            // Copied so that later changes to the caller's list do not change which channels are
            // tried.
            this.limitToChannels = new ArrayList<>(channels);
        }
        this.serviceIdForMetrics = WhisperLinkUtil.isCallback(serv) ? PlatformManager.getPlatformManager().getAppId() : serv.getSid();
        this.metricEventHolder = Log.createMetricEventHolder();
    }

    /**
     * Returns true on the first error code found in the message, logging it and counting a metric
     * that names that code. A null message is never treated as unreachable.
     */
    private boolean isDeviceUnreachable(Exception e) {
        String errMsg = e.getMessage();
        if (errMsg != null) {
            String[] strArr = DEVICE_UNREACHABLE_ERROR_CODES;
            int length = strArr.length;
            for (int i = 0; i < length; i++) {
                String errorCode = strArr[i];
                if (errMsg.contains(errorCode)) {
                    Log.warning("Connection", "Could not reach service :" + this.service + ", on device :" + WhisperLinkUtil.getFormattedDeviceUuid(this.device) + ". Error code :" + errorCode + ". Message :" + errMsg);
                    Log.LogHandler.MetricEventHolder metricEventHolder = this.metricEventHolder;
                    Object[] objArr = {"CLIENT_WPTE_ERROR_CODE_", errorCode, this.serviceIdForMetrics, this.channel};
                    Log.metric(metricEventHolder, String.format("%s%s_%s_%s", objArr), Log.LogHandler.Metrics.COUNTER, 1.0d);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Type 1 is also the type doConnectOnce throws when no transport is returned, so that case is
     * reported as no route.
     */
    private boolean isRouteUnavailable(Exception e) {
        if ((e instanceof WPTException) && ((WPTException) e).getType() == 1) {
            Log.warning("Connection", "No route to service :" + this.service + ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(this.device));
            return true;
        }
        return false;
    }

    private void printTransportInfo() {
        if (this.transport instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport closingTransport = (TWhisperLinkTransport) this.transport;
            Log.info("Connection", String.format("Closing connection to Service: %s on Device: %s Connection Id: %s Channel: %s", closingTransport.getServiceId(), closingTransport.getUUID(), closingTransport.getConnectionIdentifier(), closingTransport.getChannel()));
        }
    }

    /**
     * Throws once retry is off or the count reaches two: the first retryable failure gives count 1
     * and another try, the second gives count 2 and a WPTException of type -1 wrapping the
     * underlying exception, so the underlying type is not kept.
     */
    private void throwIfNoMoreRetryAllowed(boolean shouldRetry, int attemptCount, RetryableException e) throws WPTException {
        Log.info("Connection", "Attempts per channel :" + attemptCount + ": channel :" + this.channel + ": should Retry :" + shouldRetry);
        if (!shouldRetry || attemptCount >= MAX_ATTEMPTS_PER_TRANSPORT) {
            throw new WPTException(-1, e.getUnderlyingException());
        }
    }

    /**
     * Type 2 is thrown for an unreachable device and 1012 for a remote transport socket error;
     * only these move the retry loop to another channel.
     */
    boolean canRecoverOnDifferentTransport(WPTException e) {
        return e.getType() == 2 || e.getType() == 1012;
    }

    /**
     * Safe to call repeatedly; clearing client and dataChannelClient makes the next connect build
     * a new connection instead of returning the old client.
     */
    public void close() {
        synchronized (this) {
            if (this.transport != null) {
                printTransportInfo();
                this.transport.close();
                this.transport = null;
            }
            this.client = null;
            this.dataChannelClient = null;
        }
    }

    /**
     * Retries on, no fixed channel, caller's protocol null and version 0.
     */
    public N connect() throws TException {
        N doConnect;
        synchronized (this) {
            doConnect = doConnect(null, true, null, 0, null);
        }
        return doConnect;
    }

    public N connect(int expectedVersion) throws TException {
        N doConnect;
        synchronized (this) {
            doConnect = doConnect(null, true, null, expectedVersion, null);
        }
        return doConnect;
    }

    public synchronized N connect(ConnectionOptions options) {
        return connect(options, 0);
    }

    /**
     * Holds the monitor for the whole call, so limited channels are tried one after another
     * without interleaving with other connects on this instance.
     */
    public N connect(ConnectionOptions options, int expectedVersion) {
        try {
            N doConnect;
            synchronized (this) {
                if (options != null) {
                    // Filtering applies only when the options request FILTERED_CHANNELS and this
                    // connection was built with a channel list.
                    if ("FILTERED_CHANNELS".equals(options.getCommunicationChannels()) && this.limitToChannels != null && !this.limitToChannels.isEmpty()) {
                        TException finalException = null;
                        // Channels are tried in list order and the first success is returned. Each
                        // is passed as a fixed channel, so it gets retries but no failover, and
                        // the last failure is the one rethrown.
                        for (String limitedChannel : this.limitToChannels) {
                            try {
                                return doConnect(limitedChannel, true, null, expectedVersion, options);
                            } catch (TException e) {
                                Log.warning("Connection", String.format("Connection with %s fails", limitedChannel), e);
                                finalException = e;
                            }
                        }
                        if (finalException != null) {
                            throw finalException;
                        }
                        throw new TException("Cannot make connection");
                    }
                    // Options without filtering connect with no fixed channel, so failover stays
                    // possible.
                    return doConnect(null, true, null, expectedVersion, options);
                }
                // Null options reduce to the version-only connect.
                doConnect = connect(expectedVersion);
            }
            return doConnect;
        } catch (TException e) {
            // this method declares no checked exceptions, so the failure is rethrown unchecked
            throw sneakyThrow(e);
        }
    }

    public N connect(String externalChannel) throws TException {
        N connect;
        synchronized (this) {
            connect = connect(externalChannel, null, 0);
        }
        return connect;
    }

    /**
     * A null protocol is passed on to the transport manager as is.
     */
    public synchronized N connect(String externalChannel, String protocol, int expectedVersion) throws TException {
        return doConnect(externalChannel, true, protocol, expectedVersion, null);
    }

    public void connect(ConnectCompleteHandler<N> handler) throws TException {
        synchronized (this) {
            doConnect(handler, null, true, null, 0);
        }
    }

    @Deprecated
    public void connect(ConnectCompleteHandler<N> handler, String externalChannel) throws TException {
        synchronized (this) {
            doConnect(handler, externalChannel, true, null, 0);
        }
    }

    /**
     * Runs the connect on a worker thread and returns at once; the result reaches the caller only
     * through the handler.
     */
    public void connectAsync(final ConnectCompleteHandler<N> handler) {
        connectAsync(handler, null);
    }

    public void connectAsync(final ConnectCompleteHandler<N> handler, final String extChannel) {
        ThreadUtils.runInWorker("Connection_Cnct", new Runnable() {
            @Override
            public void run() {
                try {
                    Connection.this.doConnect(handler, extChannel, true, null, 0);
                } catch (TException e) {
                }
            }
        });
    }

    /**
     * Each turn makes one attempt. A RetryableException counts toward the per-channel limit and
     * repeats the attempt, possibly with a protocol changed by a 501. A WPTException either
     * excludes the current channel and resets the count, or is rethrown.
     */
    synchronized N doConnect(String externalChannel, boolean retry, String protocol, int expectedVersion, ConnectionOptions options, Set<String> excludeTransports) throws WPTException {
        if (this.client != null) {
            return this.client;
        }
        // Stored in the field rather than kept local because the response-code handling may
        // replace it, and every turn reads the field.
        this.protocol = protocol;
        int failureCount = 0;
        while (true) {
            Log.debug("Connection", "Connection Attempt #:" + failureCount + ": Excluded transports :" + excludeTransports);
            // the connection is closed again unless this attempt succeeds
            boolean resetRequired = true;
            try {
                this.client = doConnectOnce(externalChannel, this.protocol, expectedVersion, options, excludeTransports);
                resetRequired = false;
                return this.client;
            } catch (RetryableException retryException) {
                if (retryException.getUnderlyingException() instanceof WPTException) {
                    WPTException exception2 = (WPTException) retryException.getUnderlyingException();
                    // Counts the wrapped WPTException type so retryable failures appear in the
                    // same per-type metrics as fatal ones.
                    Log.metric(this.metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", Integer.valueOf(exception2.getType()), this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.COUNTER, 1.0d);
                }
                failureCount++;
                throwIfNoMoreRetryAllowed(retry, failureCount, retryException);
            } catch (WPTException exception) {
                Log.metric(this.metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", Integer.valueOf(exception.getType()), this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.COUNTER, 1.0d);
                if (isSocketTimeout(exception)) {
                    // Socket timeouts are counted a second time under type 1007 in addition to
                    // their own type.
                    Log.metric(this.metricEventHolder, String.format("%s%d_%s_%s", "CLIENT_WPTE_ERROR_CODE_", 1007, this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.COUNTER, 1.0d);
                }
                Log.warning("Connection", "Exception in connection. Exception code :" + exception.getType());
                // Fails over only when no channel was fixed by the caller, the type allows
                // recovery, and a channel was actually chosen, since that channel is what gets
                // excluded.
                if (hasPreDefinedExternalChannel(externalChannel) || !canRecoverOnDifferentTransport(exception) || this.channel == null) {
                    throw exception;
                }
                Log.info("Connection", "Excluded transport :" + this.channel);
                Log.metric(this.metricEventHolder, String.format("%s%s_%s", "CONNECTION_FAIL_OVER_", this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.COUNTER, 1.0d);
                excludeTransports.add(this.channel);
                // The next channel starts with a full set of attempts.
                failureCount = 0;
            } finally {
                if (resetRequired) {
                    // Runs for every failed attempt, so the next turn starts with no transport and
                    // a null client.
                    close();
                }
            }
        }
    }

    /**
     * Gets a transport for the current parameters, then takes the client from an object-cache
     * transport or opens the transport and builds the client through the factory. Any failure is
     * turned into a WPTException or RetryableException.
     */
    N doConnectOnce(String externalChannel, String protocol, int expectedVersion, ConnectionOptions options, Set<String> excludeTransports) throws WPTException, RetryableException {
        N n;
        synchronized (this) {
            Log.debug("Connection", "doConnectOnce, device=" + WhisperLinkUtil.getFormattedDeviceUuidAndRoutes(this.device) + ", service=" + this.service + ", protocol=" + protocol + ", channel=" + externalChannel + "; excluded=" + excludeTransports);
            try {
                ConnectionParams params = getConnectionParams(externalChannel, options);
                // Also updates channel, which the metrics and failover below rely on.
                this.transport = getTransport(params, protocol, expectedVersion, excludeTransports);
                if (this.transport == null) {
                    // Caught just below and sorted as a missing route, so it leaves as type 1
                    // wrapping this exception.
                    throw new WPTException(1);
                }
                this.client = getClientFromObjectCachedTransport();
                if (this.client == null) {
                    // The setup timer is started only when a transport must be opened; it is
                    // stopped on success and removed in the catch.
                    Log.metric(this.metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.START_TIMER, 0.0d);
                    this.transport.open();
                    if (this.transport instanceof TWhisperLinkTransport) {
                        TWhisperLinkTransport wpTransport = (TWhisperLinkTransport) this.transport;
                        this.client = (N) getFactory().getClient(wpTransport.getClientProtocol());
                        // Built after open, because the associated protocol is read from the
                        // opened transport.
                        this.dataChannelClient = createDataChannelClient(wpTransport);
                    } else {
                        this.client = (N) getFactory().getClient(WhisperLinkUtil.getDefaultProtocol(this.transport));
                    }
                    Log.metric(this.metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.STOP_TIMER, 0.0d);
                }
            } catch (Exception e) {
                Log.debug("Connection", "Exception in connection: " + e.getMessage(), e);
                Log.metric(this.metricEventHolder, String.format("%s%s_%s", "CONNECTION_SETUP_TIME_", this.serviceIdForMetrics, this.channel), Log.LogHandler.Metrics.REMOVE_TIMER, 0.0d);
                // Network symptoms are checked first, then the transport's response code; if
                // neither throws, a generic type -1 follows.
                throwIfNetworkError(e);
                // Returns without throwing for a transport that is not a WhisperLink transport,
                // which leads to the generic error below.
                throwUsingResponseCode(this.transport, protocol, e);
                throw new WPTException(-1, "Unknown error, can't create a valid client in connection");
            }
            // Catches a factory that returned null without throwing.
            if (this.client == null) {
                throw new WPTException(-1, "Connection client is null");
            }
            n = this.client;
        }
        return n;
    }

    public String getChannel() {
        String str;
        synchronized (this) {
            str = this.channel;
        }
        return str;
    }

    public N getClient() {
        N n;
        synchronized (this) {
            n = this.client;
        }
        return n;
    }

    /**
     * Options are dropped for callback services, so a callback is always reached without the
     * caller's options.
     */
    ConnectionParams getConnectionParams(String externalChannel, ConnectionOptions options) {
        ConnectionParams connectionParams;
        synchronized (this) {
            ConnectionOptions adjustedOptions = options;
            if (WhisperLinkUtil.isCallback(this.service)) {
                adjustedOptions = null;
            }
            connectionParams = new ConnectionParams(this.device, this.service, externalChannel, adjustedOptions);
        }
        return connectionParams;
    }

    public synchronized N getDataChannelClient() {
        return this.dataChannelClient;
    }

    public synchronized Device getDevice() {
        // Returns a deep copy so callers cannot change the device this connection uses.
        return this.device == null ? null : this.device.deepCopy();
    }

    Device getDeviceFromRegistrar(String deviceId) {
        return WhisperLinkUtil.getDevice(deviceId);
    }

    synchronized TServiceClientFactory<T> getFactory() {
        return this.factory;
    }

    /**
     * Returns -1 when the transport cannot give a response code and logs an error for that case.
     */
    int getResponseCode(TWhisperLinkTransport wpLinkTransport) {
        int responseCode = -1;
        try {
            responseCode = wpLinkTransport.getResponseCode();
            Log.debug("Connection", "Error code obtained from response :" + responseCode);
        } catch (TTransportException e) {
            Log.debug("Connection", "ErrorType: " + e.getType() + " " + e);
        }
        if (responseCode == -1) {
            Log.error("Connection", "Could not get response code for connection failure to :" + this.service + ": on device :" + WhisperLinkUtil.getFormattedDeviceUuid(this.device));
        }
        return responseCode;
    }

    TTransportManager getTTransportManager() {
        return TTransportManager.getTransportManager();
    }

    /**
     * Throws instead of returning null when the current transport is missing or of another type.
     */
    public TWhisperLinkTransport getWhisperLinkTransport() {
        TWhisperLinkTransport tWhisperLinkTransport;
        synchronized (this) {
            if (this.transport instanceof TWhisperLinkTransport) {
                tWhisperLinkTransport = (TWhisperLinkTransport) this.transport;
            } else {
                throw new IllegalArgumentException("Invalid tranport class in getWhisperLinkTransport");
            }
        }
        return tWhisperLinkTransport;
    }

    /**
     * Applies only to callback services on the local device; a "Connection refused" transport
     * error there is reported as type 1006 instead of 1011.
     */
    boolean isCallbackUnreachableForLocalConnection(Exception e) {
        if (!(e instanceof TTransportException)) {
            return false;
        }
        String errMsg = e.getMessage();
        if (WhisperLinkUtil.isCallback(this.service) && (this.device == null || WhisperLinkUtil.isLocalDevice(this.device))) {
            return errMsg != null && errMsg.contains(SOCKET_CONNECTION_REFUSED);
        }
        return false;
    }

    boolean isProtocolSupported(String testProtocol) {
        return WhisperLinkUtil.isProtocolSupported(testProtocol);
    }

    /**
     * 401 revokes auth tokens for the remote device and retries, 505 retries only if exchanging
     * services succeeds, and 501 retries with the next protocol the server lists. Every other code
     * returns false. A local (null) device never retries on 401 or 505.
     */
    synchronized boolean isRetryNeededAndSleepIfBusy(TWhisperLinkTransport wpLinkTransport, String protocolForRetry, int responseCode) {
        boolean retry = false;
        switch (responseCode) {
            case 401:
                Log.info("Connection", "Unable to authenticate with other device, clearing tokens and retrying (once).");
                if (this.device == null) {
                    return false;
                }
                // Tokens are revoked before the retry so the next attempt authenticates again.
                revokeAuthenticationToken(this.device);
                return true;
            case 505:
                if (this.device != null) {
                    Log.info("Connection", "Service requires symmetric discovery but the local device is unknown on destination device");
                    // getChannel takes the same monitor again, which is allowed because Java
                    // monitors are reentrant.
                    if (ConnectionUtil.exchangeServices(this.device, getChannel())) {
                        retry = true;
                    }
                }
                break;
            case 501:
                // The response header holds the server's comma-separated protocol list.
                String supportedProtocols = wpLinkTransport.getResponse("x-amzn-avail-prots");
                Log.info("Connection", "supported headers :" + supportedProtocols);
                String newProtocol = getNextSupportedProtocol(supportedProtocols);
                if (StringUtil.isEmpty(newProtocol)) {
                    return false;
                }
                Log.info("Connection", "Specified protocol " + protocolForRetry + " is not supported, attempting connection again with new protocol: " + newProtocol);
                // The retry loop reads this field on its next turn, so the retried attempt uses
                // the new protocol.
                this.protocol = newProtocol;
                return true;
            default:
                break;
        }
        Log.debug("Connection", "Error code is not recognized, code=" + responseCode);
        return retry;
    }

    /**
     * Any TransportException on a local connection counts, whatever its type.
     */
    boolean isSocketExceptionForLocalConnection(Exception e) {
        return (this.device == null || WhisperLinkUtil.isLocalDevice(this.device)) && (e instanceof TTransportException);
    }

    /**
     * Only transport error types 1 and 3 on a remote device count; they become type 1012, which
     * allows failover.
     */
    boolean isSocketExceptionForRemoteConnection(Exception e) {
        if (this.device != null && !WhisperLinkUtil.isLocalDevice(this.device) && (e instanceof TTransportException)) {
            int type = ((TTransportException) e).getType();
            return type == 1 || type == 3;
        }
        return false;
    }

    boolean isSocketTimeout(Exception e) {
        String errMsg = e.getMessage();
        return !StringUtil.isEmpty(errMsg) && errMsg.contains(SOCKET_TIMEOUT_EXCEPTION);
    }

    /**
     * Does nothing when the platform lacks the secure transport feature.
     */
    void revokeAuthenticationToken(Device deviceForToken) {
        if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
            PlatformManager.getPlatformManager().getFeature(SecureTransportFeature.class).revokeAuthTokensFor(deviceForToken.getUuid());
        }
    }

    synchronized void setCallback(DeviceCallback cBack) {
        this.device = cBack.getDevice();
        this.service = cBack.getCallbackService();
    }

    synchronized void setDevice(Device dev) {
        this.device = dev;
    }

    void setTransport(TTransport connectionTransport) {
        synchronized (this) {
            this.transport = connectionTransport;
        }
    }

    /**
     * Checks run in a fixed order and the first match decides the type: no route gives 1,
     * unreachable gives 2, a local socket error gives 1006 or 1011, a remote one gives 1012.
     * Returns normally when none match.
     */
    void throwIfNetworkError(Exception e) throws WPTException {
        if (isRouteUnavailable(e)) {
            throw new WPTException(1, e);
        }
        if (isDeviceUnreachable(e)) {
            // Connectivity to the device is checked before the failure is reported as type 2.
            WhisperLinkUtil.verifyConnectivity(Arrays.asList(this.device));
            throw new WPTException(2, e);
        } else if (isSocketExceptionForLocalConnection(e)) {
            if (isCallbackUnreachableForLocalConnection(e)) {
                throw new WPTException(1006, e);
            }
            throw new WPTException(1011, e);
        } else if (isSocketExceptionForRemoteConnection(e)) {
            throw new WPTException(1012, e);
        }
    }

    /**
     * For a WhisperLink transport this always throws: a missing response code rethrows the
     * original failure, a code that allows a retry gives a RetryableException wrapping the mapped
     * exception, and any other code throws the mapped exception.
     */
    void throwUsingResponseCode(TTransport connTransport, String protocolForRetry, Exception e) throws WPTException, RetryableException {
        if (connTransport instanceof TWhisperLinkTransport) {
            TWhisperLinkTransport wpLinkTransport = (TWhisperLinkTransport) connTransport;
            int responseCode = getResponseCode(wpLinkTransport);
            if (responseCode == -1) {
                // Always throws, so a -1 code never reaches the mapping below.
                throwWPTException(e);
            }
            WPTException wptEx = TWhisperLinkTransport.getWPTExceptionByErrorCode(responseCode);
            boolean performRetry = isRetryNeededAndSleepIfBusy(wpLinkTransport, protocolForRetry, responseCode);
            Log.debug("Connection", "Error code obtained from response=" + responseCode + ", performRetry=" + performRetry);
            if (performRetry) {
                throw new RetryableException("Connection retry is possible", wptEx);
            }
            throw wptEx;
        }
    }

    /**
     * Keeps a WPTException with a nonzero type as is; anything else, including type 0, is wrapped
     * as type -1.
     */
    void throwWPTException(Exception e) throws WPTException {
        if ((e instanceof WPTException) && ((WPTException) e).getType() != 0) {
            throw ((WPTException) e);
        }
        throw new WPTException(-1, e);
    }

    /**
     * E is inferred as RuntimeException at the call site and the cast is erased, so a checked
     * exception passes through a method that declares none; the return type only lets callers
     * write throw.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Immutable snapshot of device, service, channel and options, taken under the monitor so the
     * transport manager gets one consistent set of values.
     */
    static final class ConnectionParams {
        private final String channel;
        private final Device device;
        private final ConnectionOptions options;
        private final Description service;

        public ConnectionParams(@Nullable Device inputDevice, @NotNull Description inputService, @Nullable String inputChannel, @Nullable ConnectionOptions inputOptions) {
            this.device = inputDevice;
            this.service = inputService;
            this.channel = inputChannel;
            this.options = inputOptions;
        }

        public String getChannel() {
            return this.channel;
        }

        public Device getDevice() {
            return this.device;
        }

        public ConnectionOptions getOptions() {
            return this.options;
        }

        public Description getService() {
            return this.service;
        }
    }
}
