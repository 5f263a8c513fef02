/*
 * Accepts incoming connections on one server transport and routes each one to a locally registered
 * service or callback, then copies bytes between the two sides. serve runs the accept loop until
 * stop() sets the shared stopped_ flag and interrupts the transport. Each accepted connection
 * becomes a TransportConnection handed to a worker. That worker checks the target's Description
 * through the RegistrarService, gets an internal route, opens it and starts one TransportBridge
 * per direction on the TaskExecutor. Error paths set a numeric response code on the incoming
 * transport before throwing, and all connections of one serve call share a single
 * MetricEventHolder.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.services.ServiceInfo;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * One router serves one channel with one security setting. The server transport can be swapped
 * only while none is set or the router is stopped.
 */
public class TThreadPoolServiceRouter {
    /**
     * Limit on consecutive TransportException failures of accept. The counter resets on every
     * successful accept, so the sixth failure in a row ends serve.
     */
    private static final int MAX_ACCEPT_RETRIES = 5;
    /**
     * Passed to RegistrarService.startAndWait as the wait for a service to start: 30 seconds in
     * milliseconds, 30000.
     */
    private static long LAUNCHER_WAIT_TIME = TimeUnit.SECONDS.toMillis(30);
    private static final long TIMEOUT_BEFORE_FORCE = 2000;
    private static final long TOTAL_TIMEOUT = 5000;

    /**
     * Upper bound on tries per incoming connection to a service. A retry happens only after the
     * route fails with TransportException type 1 and the service was deregistered; callbacks get
     * one try.
     */
    static final int MAX_SERVICE_START_ATTEMPTS = 2;
    /**
     * Rebuilt in the constructor to include the channel, so log lines of routers on different
     * channels can be told apart.
     */
    private String TAG = "TThreadPoolServiceRouter";

    /**
     * Set in the constructor or through setServerTransport. It is interrupted on every path that
     * stops or fails serving.
     */
    private TServerTransport serverTransport_;
    /**
     * Runs the TransportBridge tasks only; TransportConnection workers come from ThreadUtils.
     */
    private TaskExecutor transportBridgePool;
    private final RegistrarService registrar;
    /**
     * Read by the accept loop on every turn and changed by start/stop from other threads, hence
     * atomic.
     */
    private final AtomicBoolean stopped_ = new AtomicBoolean();
    private final boolean isSecure;
    private final String channel;
    private boolean shutdownExecutor;

    public TThreadPoolServiceRouter(TServerTransport serverTransport,
            RegistrarService registrar, boolean isSecure, TaskExecutor taskExecutor, String channel) {
        // For example, channel "abc" gives "TThreadPoolServiceRouter: ABC: ", and a null channel
        // is shown as "null".
        this.TAG = String.format("%s: %s: ", this.TAG, null == channel ? "null" : channel.toUpperCase());
        this.isSecure = isSecure;
        shutdownExecutor = false;
        transportBridgePool = taskExecutor;
        this.registrar = registrar;
        this.serverTransport_ = serverTransport;
        this.channel = channel;
    }

    /**
     * Builds prefix + receiving app name + "_" + channel; for example, prefix P, app A and channel
     * C give "PA_C". Returns null for a null transport, and the bare simple class name, without
     * the prefix, for a non-WhisperLink transport. serve and TransportConnection.run build the
     * setup-timer name this way from the same transport, so START_TIMER and
     * STOP_TIMER/REMOVE_TIMER address one name.
     */
    private static String generateMetricName(TTransport clientTransport, String prefix) {
        if (null == clientTransport) {
            return null;
        }
        if (!(clientTransport instanceof TWhisperLinkTransport)) {
            return clientTransport.getClass().getSimpleName();
        }
        TWhisperLinkTransport wt = (TWhisperLinkTransport) clientTransport;
        String channel = wt.getChannel();
        String serviceName = wt.getServiceId();
        // The app name comes from the service id the connection targets, so metrics are grouped
        // per target app and channel.
        String receivingAppName = WhisperLinkUtil.extractPackageName(serviceName);
        String metricName = String.format("%s%s_%s", prefix, receivingAppName, channel);
        return metricName;
    }

    /**
     * Used only as a thread-name suffix. Non-WhisperLink transports have no connection id, so "?"
     * is used.
     */
    private static String generateTransportConnectionThreadName(TTransport clientTransport) {
        String s;
        if (clientTransport instanceof TWhisperLinkTransport) {
            s = "_ConnId=" + ((TWhisperLinkTransport) clientTransport).getConnectionIdentifier();
        } else {
            s = "_ConnId=" + "?";
        }
        return s;
    }

    /**
     * Only interrupts the transport, so setServerTransport can later replace it once the router is
     * stopped.
     */
    private void stopServerTransport() {
        if (serverTransport_ != null) {
            Log.debug(TAG, "Server socket stopping :" + channel + ": is secure? :" + isSecure);
            serverTransport_.interrupt();
        } else {
            Log.debug(TAG, "Server socket null when stopping :" + channel + ": is secure? :" + isSecure);
        }
    }

    public String getChannel() {
        return channel;
    }

    public boolean hasTWhisperLinkTransport() {
        return serverTransport_ instanceof TWhisperLinkServerTransport;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public boolean isStopped() {
        return stopped_.get();
    }

    /**
     * Blocks the caller until the router is stopped or accept fails for good. The router must be
     * started and have a server transport, and listen is called once per serve.
     */
    public void serve() throws TTransportException {
        int acceptRetries = 0;

        // Interrupting first leaves the transport quiet even when the call is refused.
        if (stopped_.get() || serverTransport_ == null) {
            stopServerTransport();
            throw new IllegalStateException("Fail to serve the thread pool, stopped=" + stopped_.get() + ", serverTransport="
                    + serverTransport_);
        }
        // A listen failure also interrupts the transport before the wrapped exception leaves. The
        // caller can then recover with stop, setServerTransport and start.
        try {
            serverTransport_.listen();
        } catch (TTransportException e) {
            stopServerTransport();
            throw new TTransportException("Error occurred during listening", e);
        }

        // One holder per serve call. It is handed to every TransportConnection created below and
        // recorded in the finally block when serving ends.
        Log.LogHandler.MetricEventHolder MetricEventHolder = Log.createMetricEventHolder();
        try {
            while (!stopped_.get()) {
                TTransport accepted = null;
                String metricName = null;
                try {
                    try {
                        // Resetting here means only uninterrupted runs of failures count toward
                        // MAX_ACCEPT_RETRIES.
                        accepted = serverTransport_.accept();
                        acceptRetries = 0;
                    } catch (WPTException e) {
                        String erroCounterName = String.format("%s%s_%s", "ROUTER_WPTE_ERROR_CODE_", e.getType()
                                + "", channel);
                        Log.metric(MetricEventHolder, erroCounterName, Log.LogHandler.Metrics.COUNTER, 1.0);
                        Log.info(TAG, "Incoming connection exception. Code: " + e.getType() + " in " + channel + ": is secure? " + isSecure);
                        // Type 699, logged as the remote side closing early, gets only a debug
                        // line; other types are warnings. Neither case stops the loop or changes
                        // acceptRetries.
                        if (e.getType() == 699) {
                            Log.debug(TAG, "Remote side closed prematurely. Ignoring exception.");
                        } else {
                            Log.warning(TAG, "Incoming exception failed: ", e);
                        }
                        continue;
                    } catch (TTransportException e) {
                        String erroCounterName = String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_", e.getType() + "",
                                channel);
                        Log.metric(MetricEventHolder, erroCounterName, Log.LogHandler.Metrics.COUNTER, 1.0);
                        // The limit is checked before the counter is bumped. Failures 1 to 5 raise
                        // acceptRetries from 0 to 5, and the sixth consecutive failure finds it at
                        // 5 and ends serve.
                        if (acceptRetries == MAX_ACCEPT_RETRIES) {
                            stopServerTransport();
                            throw new TTransportException("Threadpool router server transport reaches maximum retry", e);
                        }

                        // Type 1, logged as the server socket not being open, ends serve at once
                        // whatever the retry count.
                        if (e.getType() == 1) {
                            Log.warning(TAG, "Server socket is not open, recover router and try again", e);
                            stopServerTransport();
                            throw new TTransportException("Threadpool router server transport is not open", e);
                        }

                        acceptRetries++;
                        continue;
                    }

                    // A connection accepted while the router was being
                    // stopped is closed and serving ends.
                    if (stopped_.get()) {
                        if (accepted != null && accepted.isOpen()) {
                            accepted.close();
                        }
                        return;
                    }

                    // The setup timer started here is stopped or removed by the
                    // TransportConnection, which uses the same holder and a name built the same
                    // way.
                    try {
                        metricName = generateMetricName(accepted, "SERVER_CONNECTION_SETUP_TIME_");
                        Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.START_TIMER, 0.0);
                        Log.metric(MetricEventHolder, generateMetricName(accepted, "ROUTER_ACCEPT_"), Log.LogHandler.Metrics.COUNTER, 1.0);
                        TransportConnection connection = new TransportConnection(accepted);
                        connection.setMetricEventHolder(MetricEventHolder);
                        // Handing the connection to a worker lets the loop return to accept while
                        // the service is started and routed.
                        ThreadUtils.runInWorker(TAG + TThreadPoolServiceRouter.generateTransportConnectionThreadName(accepted), connection);
                    } catch (RejectedExecutionException e) {
                        // The timer just started is dropped and the holder recorded, since no
                        // TransportConnection will do that for this connection.
                        Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0);
                        Log.metric(MetricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0);
                        Log.error(TAG, "Execution Rejected, this should not be possible if shutdowns are called correctly", e);
                        // The code is set before close, so the refused client gets 504 and not a
                        // bare disconnect; the loop then keeps accepting.
                        if (accepted instanceof TWhisperLinkTransport) {
                            ((TWhisperLinkTransport) accepted).setResponseCode(504);
                        }
                        if (accepted != null && accepted.isOpen()) {
                            accepted.close();
                        }
                    }
                } catch (Exception x) {
                    // Any other exception, including the limit and not-open cases thrown above, is
                    // logged and rethrown, ending the loop. The finally block still records
                    // metrics.
                    Log.warning(TAG, "Exception while Serving...", x);
                    throw x;
                }
            }
        } finally {
            try {
                // A metrics failure is logged and swallowed so it cannot replace the outcome of
                // serving.
                Log.metric(MetricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0);
            } catch (Exception e) {
                Log.error(TAG, "Metrics bug", e);
            }
        }
        if (shutdownExecutor) {
            transportBridgePool.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
        }
    }

    /**
     * Replacing a transport on a running router throws IllegalStateException. The expected order
     * is stop, setServerTransport, start, serve.
     */
    public void setServerTransport(TServerTransport serverTransport) {
        if (serverTransport_ == null || stopped_.get()) {
            serverTransport_ = serverTransport;
        } else {
            throw new IllegalStateException("Cannot reset an active server transport for channel :" + channel + ". is secure? :" + isSecure);
        }
    }

    /**
     * Only moves the flag from stopped to running; a new router is already not stopped.
     */
    public void start() {
        stopped_.compareAndSet(true, false);
    }

    /**
     * compareAndSet makes only the first call interrupt the transport, and later calls just log.
     * The accept loop sees the flag at its next check.
     */
    public void stop() {
        if (stopped_.compareAndSet(false, true)) {
            Log.debug(TAG, "stop(), secure=" + isSecure);
            stopServerTransport();
        } else {
            Log.debug(TAG, "stop(), server socket already closed, secure=" + isSecure);
        }
    }

    /**
     * Handles one accepted connection once. As an inner class it uses the router's registrar,
     * isSecure, channel and transportBridgePool.
     */
    class TransportConnection implements Runnable {

        private final TTransport client;
        private Log.LogHandler.MetricEventHolder MetricEventHolder = null;

        public TransportConnection(TTransport client) {
            this.client = client;
        }

        @Override
        public void run() {
            String currentServiceId = null;
            // This needs to be kept outside the try block so that we can
            // guarantee that it's closed under some conditions
            TTransport serviceTransport = null;
            boolean connectionExecuted = false;

            // Same name serve used to start the setup timer, so the calls below address that
            // timer.
            String metricName = generateMetricName(client, "SERVER_CONNECTION_SETUP_TIME_");
            try {
                // Routing needs the WhisperLink header data (service id, device, flags). Any other
                // transport type is closed by the catch block below.
                if (!(client instanceof TWhisperLinkTransport)) {
                    throw new TTransportException(
                            "Wrong TTransport returned from server.  Does not implement TWhisperLinkTransport.");
                }

                TWhisperLinkTransport inputTransport = (TWhisperLinkTransport) client;
                registrar.deviceFoundFromConnection(inputTransport.getDeviceFromHeader(), inputTransport.getServicesHash());
                String serviceId = inputTransport.getServiceId();
                currentServiceId = serviceId;

                Log.info(TAG, String.format("Forwarding connection to Service: %s from Device: %s Connection Id: %s Channel: %s", serviceId,
                        inputTransport.getUUID(), inputTransport.getConnectionIdentifier(), inputTransport.getChannel()));
                Description serviceDescription;
                // Throws, with a response code already set, when the target is missing or not
                // allowed. The description stays fixed for all attempts below.
                serviceDescription = validateServiceOrCallbackDescription(serviceId, inputTransport);

                // Callbacks are attempted only once
                boolean attemptConnection = true;
                // Counts down from MAX_SERVICE_START_ATTEMPTS, and attemptConnection limits a
                // callback to one pass. A pass ends on success (break) or on a throw, and loops
                // again only after a type 1 TransportException. For example, two service passes
                // that both fail with type 1 deregister twice and reach the 500 below.
                for (int serviceStartAttempt = MAX_SERVICE_START_ATTEMPTS; serviceStartAttempt > 0
                        && attemptConnection; serviceStartAttempt--) {
                    int serviceFlags = serviceDescription.getFlags();

                    TTransport associatedTransport = null;
                    // A callback is only looked up, never started. A service is started through
                    // the registrar on every pass, so a retry can bring back a service that was
                    // just deregistered.
                    if (WhisperLinkUtil.isCallback(serviceDescription)) {
                        serviceTransport = handleCallback(inputTransport, serviceId, serviceFlags);
                        attemptConnection = false;
                    } else {
                        serviceTransport = handleService(inputTransport, serviceId, serviceFlags);
                        // The associated route is looked up only when the incoming connection
                        // carries an associated transport.
                        if (inputTransport.hasAssociatedTransport()) {
                            associatedTransport = registrar.getInternalRoute(serviceId, serviceFlags);
                        }
                    }
                    try {
                        // checkAndWrite runs after the bridges are started. connectionExecuted is
                        // set only when both calls return.
                        executeConnection(inputTransport, serviceTransport, associatedTransport);
                        inputTransport.checkAndWrite();
                        connectionExecuted = true;
                        // Execution was successful
                        Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.STOP_TIMER, 0.0);
                        break;
                    } catch (WPTException e) {
                        String erroCounterName = String.format("%s%s_%s", "ROUTER_WPTE_ERROR_CODE_", e.getType() + "",
                                channel);
                        Log.metric(MetricEventHolder, erroCounterName, Log.LogHandler.Metrics.COUNTER, 1.0);
                        Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0);
                        // WPTException 1002 becomes response 503 and every other type 500; the
                        // exception then leaves the loop without retry. The 1001 thrown by
                        // executeConnection for a full pool falls in the 500 case.
                        if (e.getType() == 1002) {
                            inputTransport.setResponseCode(503);
                        } else {
                            inputTransport.setResponseCode(500);
                        }
                        throw e;
                    } catch (TTransportException e) {
                        String erroCounterName = String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_", e.getType() + "",
                                channel);
                        Log.metric(MetricEventHolder, erroCounterName, Log.LogHandler.Metrics.COUNTER, 1.0);
                        Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0);
                        // Type 1 drops the failing target from the registrar and lets the loop
                        // retry if passes remain. Any other type sets 500 and ends routing.
                        if (e.getType() == 1) {
                            Log.info(TAG, "Unable to connect to service, deregistering: " + serviceDescription);
                            if (WhisperLinkUtil.isCallback(serviceDescription)) {
                                registrar.deregisterCallback(serviceDescription.getSid());
                            } else {
                                registrar.deregisterService(serviceDescription);
                            }
                        } else {
                            inputTransport.setResponseCode(500);
                            throw e;
                        }
                    }
                }
                // Reached only when every pass ended in a type 1 failure.
                if (!connectionExecuted) {
                    inputTransport.setResponseCode(500);
                    throw new TTransportException("Can't connect to the service after retry, sid=" + currentServiceId);
                }
            } catch (Exception e) {
                Log.info(TAG, "Connection received but execution failed", e);
                // Try to guarantee that transports are closed
                if (serviceTransport != null) {
                    // Only the route from the last pass is held here. It is closed together with
                    // the client so a failed routing leaves neither side open.
                    serviceTransport.close();
                }
                if (null != client) {
                    client.close();
                }
            } finally {
                Log.metric(MetricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0);
            }
        }

        /**
         * Checks run in a fixed order, and the first failure sets its code and throws: unknown
         * service 404, symmetric discovery required but device unknown 505, local-access service
         * 404, encryption mismatch 404, direct app connection refused 506.
         */
        private Description validateServiceOrCallbackDescription(String serviceId, TWhisperLinkTransport trans) throws TTransportException {
            Description serviceDescription;
            serviceDescription = registrar.getServiceDescription(serviceId);
            // Fail if no service found
            if (serviceDescription == null) {
                trans.setResponseCode(404);
                throw new TTransportException("No runnable service found for sid=" + serviceId);
            }
            // Check if remote system is symmetric discovered
            ServiceInfo serviceInfo = new ServiceInfo(serviceDescription);
            String remoteUUID = trans.getUUID();
            // The remote device must already be known locally only when the service asks for
            // symmetric discovery.
            boolean symmetric = serviceInfo.requireSymmetricDiscovery();
            Log.debug(TAG, "Service: " + serviceInfo.getServiceId() + " requires symmetric discovery=" + symmetric);
            if (symmetric) {
                if (WhisperLinkUtil.getDevice(remoteUUID) == null) {
                    trans.setResponseCode(505);
                    throw new TTransportException("Incoming connection is from unknown device=" + remoteUUID);
                }
            }
            // Don't allow any connections to local services
            if (serviceInfo.isLocalAccessLevel()) {
                trans.setResponseCode(404);
                throw new TTransportException("Local service " + serviceId + " can't be executed from remote device!");
            }
            // do I require an external encrypted transport?
            boolean requiresEncryptedTransport = serviceInfo.requireExternalEncryption();
            // The test is equality, so it refuses both ways: a service requiring external
            // encryption on a non-secure router, and a service not requiring it on a secure
            // router.
            if (requiresEncryptedTransport != isSecure) {
                trans.setResponseCode(404);
                throw new TTransportException("This service requires a secure connection.");
            }
            // Check whether direct app connection is allowed
            if (trans.isDirectAppConnectionRequested() && !WhisperLinkUtil.serviceAllowsDirectConnection(serviceDescription.getFlags())) {
                trans.setResponseCode(506);
                throw new TTransportException("Service does not allow direct application connection");
            }
            return serviceDescription;
        }

        /**
         * A callback must already have a live internal route. When it has none, it is deregistered
         * and 404 is set.
         */
        private TTransport handleCallback(TWhisperLinkTransport trans, String serviceId, int serviceFlags) throws TTransportException {
            TTransport serviceTransport = registrar.getInternalRoute(serviceId, serviceFlags);

            // we have to deregister the callback if
            // serviceTransport returned null.
            if (serviceTransport == null) {
                registrar.deregisterCallback(serviceId);
                trans.setResponseCode(404);
                throw new TTransportException("No running callback found for connection, sid=" + serviceId);
            }
            return serviceTransport;
        }

        private TTransport handleService(TWhisperLinkTransport trans, String serviceId, int serviceFlags)
                throws InterruptedException, TTransportException {
            // The route is looked up after startAndWait returns, so a service that did not come up
            // yields null and 404. An InterruptedException from the wait reaches run's catch and
            // closes both transports.
            registrar.startAndWait(serviceId, LAUNCHER_WAIT_TIME);
            TTransport serviceTransport = registrar.getInternalRoute(serviceId, serviceFlags);
            if (serviceTransport == null) {
                Log.warning(TAG, "Service is null: " + serviceId);
                trans.setResponseCode(404);
                throw new TTransportException("No running service found for connection, sid=" + serviceId);
            }
            return serviceTransport;
        }

        /**
         * Order matters: connection headers go to a WhisperLink service transport before it is
         * opened. Response headers go back to the caller only after it is open, and only then are
         * the bridges started.
         */
        private void executeConnection(TWhisperLinkTransport trans, TTransport serviceTransport, TTransport associatedTransport)
                throws TTransportException {
            boolean isTWhisperLinkServiceTransport = serviceTransport instanceof TWhisperLinkTransport;
            if (isTWhisperLinkServiceTransport) {
                ((TWhisperLinkTransport) serviceTransport).writeConnectionHeaders(trans);
            }

            // Start the connection
            serviceTransport.open();
            try {
                if (isTWhisperLinkServiceTransport) {
                    trans.writeResponseHeaders((TWhisperLinkTransport) serviceTransport);
                }
                // Both bridges share the same pair of transports, one per direction, and each
                // closes both when it ends.
                transportBridgePool.execute("Ext-Svc:" + trans.getConnectionIdentifier(), new TransportBridge(trans, serviceTransport,
                        "External->Service Connection Id: " + trans.getConnectionIdentifier()));
                transportBridgePool.execute("Svc-Ext:" + trans.getConnectionIdentifier(), new TransportBridge(serviceTransport, trans,
                        "Service->External Connection Id: " + trans.getConnectionIdentifier()));

                // The associated route is opened and bridged one way only, from the caller's
                // associated transport to the service side.
                if (associatedTransport != null && trans.hasAssociatedTransport()) {
                    associatedTransport.open();
                    transportBridgePool.execute("Assoc-Svc:" + trans.getConnectionIdentifier(), new TransportBridge(
                            trans.getAssociatedTransport(), associatedTransport, "External(Associated)->Service"));
                }
            } catch (RejectedExecutionException e) {
                Log.error(TAG, "Transport bridge thread pool full. Connection Id: " + trans.getConnectionIdentifier() +
                             " Cannot execute connection :" + e.getMessage());
                if (associatedTransport != null && associatedTransport.isOpen()) {
                    associatedTransport.close();
                    if (trans.getAssociatedTransport() != null) {
                        trans.getAssociatedTransport().close();
                    }
                }
                // A full bridge pool is reported as WPTException 1001. run turns that into
                // response 500 and closes both transports.
                throw new WPTException(1001);
            }
        }

        public void setMetricEventHolder(Log.LogHandler.MetricEventHolder MetricEventHolder) {
            this.MetricEventHolder = MetricEventHolder;
        }
    }

    /**
     * Copies bytes one way from in_ to out_ until the input ends or fails, then closes both. It
     * keeps its own metric holder, recorded when the copy ends.
     */
    static class TransportBridge implements Runnable {
        private final static String TAG = "TThreadPoolServiceRouter.TransportBridge";
        private final Log.LogHandler.MetricEventHolder MetricEventHolder;
        private final String metricName;
        private final TTransport in_;
        private final TTransport out_;
        private final String ident_;

        public TransportBridge(TTransport in, TTransport out, String ident) {
            in_ = in;
            out_ = out;
            ident_ = ident;
            metricName = generateMetricName(in_, "SERVER_METHOD_CALL_PROCESSING_TIME_");
            MetricEventHolder = Log.createMetricEventHolder();
        }

        @Override
        public void run() {
            Log.debug(TAG, "Starting bridge " + ident_ + ", in=" + in_ + ", out_=" + out_);
            // A null side returns before the try, so nothing is closed and no metrics are
            // recorded.
            if (in_ == null || out_ == null) {
                return;
            }
            try {
                // Each read moves at most 4096 bytes, and a read returning 0 or less ends the
                // copy.
                byte[] buffer = new byte[4096];
                int bytes = -1;
                while ((bytes = in_.read(buffer, 0, buffer.length)) > 0) {
                    // The timer covers only the write and flush of each chunk, not the wait in
                    // read.
                    Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.START_TIMER, 0.0);
                    out_.write(buffer, 0, bytes);
                    out_.flush();
                    Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.STOP_TIMER, 0.0);
                }
            } catch (TTransportException x) {
                Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0);
                 // Type 4 (logged as EOF) and type 1 (logged as socket not open) end the bridge
                 // with a debug line; other types are logged as errors.
                 if (x.getType() == 4) {
                    Log.debug(TAG,  ident_ + " closed connection. EOF Reached. Message : " + x.getMessage());
                } else if (x.getType() == 1) {
                    Log.debug(TAG,  ident_ + " closed connection. Socket Not Open. Message : " + x.getMessage());
                } else {
                    Log.error(TAG, "Transport error on " + ident_, x);
                }
            } catch (Exception x) {
                Log.metric(MetricEventHolder, metricName, Log.LogHandler.Metrics.REMOVE_TIMER, 0.0);
                Log.error(TAG, "Error occurred during processing of message in " + ident_ + " message:" + x.getMessage(), x);
            } finally {
                // Make sure to close the connection, to release any resources
                // associated with it (i.e. socket connection)
                out_.close();
                // Both ends are closed whatever the outcome. Because the paired bridge uses the
                // same two transports, they are closed for it too.
                in_.close();
                Log.metric(MetricEventHolder, null, Log.LogHandler.Metrics.RECORD, 0.0);
            }
        }
    }
}
