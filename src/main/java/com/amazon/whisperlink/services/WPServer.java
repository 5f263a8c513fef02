/*
 * Runs a set of service and callback processors as one multi-threaded server. The constructor
 * works out which local internal channels each processor accepts and sizes a shared TaskExecutor
 * from that count. start() or serve() registers every processor with the registrar and launches
 * one accept loop (ServerTransportRunnable) per processor and channel; each accepted client
 * becomes a WorkerProcess that runs the processor's message loop on the same pool. A remote
 * setting names services allowed one connection per remote device, and every accept loop re-reads
 * it on change. stop() and dispose() unsubscribe from that setting, interrupt the loops, drop
 * cached external transports, shut the pool down and then notify the processors.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheServerTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Lifecycle for WhisperPlay service. Offers a method to register the service. A Thread with a server
 * Transport is setup for every supported communication channel in a particular WhisperPlay service. The number of
 * worker threads is the larger of the configured maximum and the total number of supported communication
 * channels plus one. This thread pool is shared between the ServerTransport Threads that
 * accept() incoming client and the worker threads that handle these requests.
 */
public class WPServer extends TServer implements Executor {
    /**
     * The one key used three ways: start() reads its platform default and subscribes the listener
     * with it, and the listener falls back to the same default when a value fails to parse.
     */
    public static final String SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE = "whisperplay.conn_policy_one_per_remote_device";
    private static final String TAG = "WPServer";
    /**
     * Total shutdown wait in milliseconds used by dispose(), which passes half of it as the force
     * timeout: 3000 gives a forceTimeout of 1500.
     */
    private static final long DEFAULT_DISPOSE_TIMEOUT = 3000;
    /**
     * Total shutdown wait used by stop() with no arguments (force timeout 10000). The private stop
     * also falls back to it when it is given a negative timeout.
     */
    private static final long DEFAULT_SHUTDOWN_TIMEOUT = 20000;
    private static final String NULL_VALUE = "NULL";
    /**
     * Tracks the active client connections per device, per service, per channel.
     */
    private List<ConnectionInfo> connectionInfoList = Collections.synchronizedList(new ArrayList<ConnectionInfo>());
    // Holds the client transport of the connection handled on the current thread.
    private static ThreadLocal<TTransport> mThreadTransport = new ThreadLocal<TTransport>();
    /**
     * Taken as-is from Args.mmHandlers. Null entries are skipped with a warning by
     * populateSupportedChannels and register.
     */
    private final List<WPProcessor> mProcessors;
    /**
     * Filled once by populateSupportedChannels during construction and only read afterwards by
     * register(). A processor whose channel list threw while being built has no entry here.
     */
    private final Map<WPProcessor, List<String>> processorSupportedChannels;
    /**
     * One pool runs both the accept loops and the per-client workers, which is why numThreads must
     * leave room for every accept loop plus at least one worker.
     */
    private final TaskExecutor taskExecutor;
    private final int numThreads;
    /**
     * Volatile because accept loops and worker loops read it on pool threads, while start(),
     * serve() and stop() write it.
     */
    private volatile boolean mStopped;
    /**
     * Created by init(), filled by register() and later by retrieveExternalServerTransport and
     * notifyExit, and set to null by stop(). Code that runs after stop must expect null.
     */
    private List<ServerTransportRunnable> mServerTransportListeners;
    /**
     * Service ids whose processor was installed straight into the object-cache transport instead
     * of getting an accept loop. cleanObjectCache uses it to remove those installs on stop.
     */
    private List<String> mObjectCacheListeners;
    /**
     * Replaced as a whole by the settings listener and never changed in place. Each accept loop
     * tests membership of its own service id in onRemoteSettingsUpdated.
     */
    private Set<String> connectionPolicyOnePerRemoteDeviceServices = new HashSet<String>();
    private RemoteSettingsMonitor.Listener connectionPolicySettingListener = new RemoteSettingsMonitor.Listener() {
        @Override
        public void onValueRetrieved(RemoteSettingsMonitor.Namespace namespace, String key, String value) {
            // Starts empty, so if both the remote value and the platform default fail to parse,
            // the policy ends up applied to no service.
            Set<String> newServices = new HashSet<String>();
            int tries = 0;
            // At most two parse attempts. Trace: the remote value throws, so tries becomes 1 and
            // the loop retries with the platform default; if that throws too, tries becomes 2 and
            // the loop breaks with newServices still empty.
            while (true) {
                try {
                    newServices = PlatformManager.getPlatformManager().getRemoteSettingsMonitor().parseConnectionPolicyOnePerRemoteDevice(value);
                    break;
                } catch (Throwable throwable) {
                    Log.error(TAG, "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE parse error on value=" + value, throwable);
                    value = PlatformManager.getPlatformManager().getRemoteSettingsMonitor().getPlatformSpecificDefault(RemoteSettingsMonitor.Namespace.AppLocal, SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE);
                    if (!(++tries < 2)) {
                        break;
                    }
                }
            }

            Log.info(TAG, "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE curr services="
                    + connectionPolicyOnePerRemoteDeviceServices + " new services=" + newServices);

            // Accept loops are touched only when the set really changes, so re-delivering the same
            // value leaves existing connections and worker maps alone.
            if (!newServices.equals(connectionPolicyOnePerRemoteDeviceServices)) {
                connectionPolicyOnePerRemoteDeviceServices = newServices;
                // This iterates mServerTransportListeners. stop() unregisters this listener before
                // it sets that list to null, and that order has to be kept.
                for (ServerTransportRunnable worker : mServerTransportListeners) {
                    worker.onRemoteSettingsUpdated();
                }
            }
        }
    };
    /**
     * Maps service id to channel to the plain and secure external server transports used for
     * direct application connections. Entries are created on demand and the whole map is cleared
     * in stop().
     */
    private Map<String, Map<String, ExternalServerTransportInfo>> externalServerTransportInfoMap;

    /**
     * The order of assignments matters here: populateSupportedChannels reads mProcessors and
     * writes processorSupportedChannels, so both must be set before it is called.
     */
    public WPServer(Args builder) {
        super(builder);
        mProcessors = builder.mmHandlers;
        processorSupportedChannels = new HashMap<>();
        String name = "WPServer_" + builder.mmName;
        taskExecutor = new TaskExecutor(name);
        int minNumThreads = builder.mmMaxWorkerThreads;

        // Calculate min threads to avoid starvation
        // - need 1 thread per service, for accept()
        // - and need 1 thread per remote connection, for read
        int totalSupportedChannels = populateSupportedChannels();
        // One thread per channel accept loop plus one so at least one client can be served.
        // Example: three processors with two channels each give 6 + 1 = 7; with the default
        // maxWorkerThreads of 20, numThreads is 20, while with maxWorkerThreads 4 it becomes 7.
        int calculatedThreads = totalSupportedChannels + 1;

        // Use max of configured and calc
        numThreads = Math.max(minNumThreads, calculatedThreads);

        // Check that threads greater than zero
        if (numThreads <= 0) {
            throw new IllegalArgumentException("Cannot initialize thread pool."
                    + " Threads calculated :" + numThreads + ". Min threads required :" + calculatedThreads + ". Max threads required :" + minNumThreads);
        }
        externalServerTransportInfoMap = new HashMap<>();
    }

    /**
     * The list is created lazily, so it stays null when no processor uses the object-cache
     * transport; cleanObjectCache checks for that.
     */
    private void addCacheTransport(String sid) {
        if (mObjectCacheListeners == null) {
            mObjectCacheListeners = new ArrayList<String>();
        }
        mObjectCacheListeners.add(sid);
    }

    /*
     * Returns a list of the supported communication channel list.
     */
    private ArrayList<String> buildSupportedCommChannelList(WPProcessor processor, TTransportManager transportManager,
                                                            TInternalCommunicationChannelFactory[] allLocalChannels) {
        // Asks the processor for a permission on every locally registered internal channel and
        // keeps the ids useDefaultTransport accepts, in the order the transport manager listed the
        // factories.
        ArrayList<String> commChannels = new ArrayList<String>();
        for (TInternalCommunicationChannelFactory transportFactory : allLocalChannels) {
            WPProcessor.TransportPermission transportPermit = processor.allowTransport(transportFactory);
            if (useDefaultTransport(transportFactory, transportPermit)) {
                Log.debug(TAG, "Adding " + transportFactory.getCommunicationChannelId() + " for " + processor.toString());
                commChannels.add(transportFactory.getCommunicationChannelId());
            }
        }
        return commChannels;
    }

    /**
     * Builds both map levels on demand and fills only the slot for the requested security mode, so
     * a plain and a secure transport for the same service and channel can both be cached.
     */
    private void cacheExternalServerTransport(TServerTransport serverTransport, String serviceId, String channel, boolean secure) {
        Map<String, ExternalServerTransportInfo> channelToTransportInfoMap = externalServerTransportInfoMap.get(serviceId);
        if (channelToTransportInfoMap == null) {
            channelToTransportInfoMap = new HashMap<>();
            externalServerTransportInfoMap.put(serviceId, channelToTransportInfoMap);
        }

        ExternalServerTransportInfo externalServerTransportInfo = channelToTransportInfoMap.get(channel);
        if (externalServerTransportInfo == null) {
            externalServerTransportInfo = new ExternalServerTransportInfo();
            channelToTransportInfoMap.put(channel, externalServerTransportInfo);
        }

        if (secure) {
            externalServerTransportInfo.externalSecureServerTransport = serverTransport;
        } else {
            externalServerTransportInfo.externalServerTransport = serverTransport;
        }
    }

    /**
     * Undoes the setProcImpl installs made by createTransportListener, then clears the list so a
     * later stop does nothing further.
     */
    private void cleanObjectCache() {
        if (mObjectCacheListeners != null) {
            for (String sid : mObjectCacheListeners) {
                TWpObjectCacheTransport.removeProcImpl(sid);
            }
            mObjectCacheListeners.clear();
        }
    }

    /**
     * Returns null in two cases, so callers must check. For an object-cache transport the
     * processor implementation is installed into the cache by sid and needs no accept thread. When
     * the transport manager throws TransportException, the failure is logged with the service sid,
     * or with the processor's toString when it has no description.
     */
    private ServerTransportRunnable createTransportListener(WPProcessor processor, String channel, Description description) {
        try {
            TTransportManager transportManager = TTransportManager.getTransportManager();
            TServerTransport serverTrans = transportManager.getInternalServerTransport(description,
                    transportManager.getInternalChannel(channel), processor.getConnectionTimeout());
            if (serverTrans instanceof TWpObjectCacheServerTransport) {
                Log.debug(TAG, "cache transport, sid=" + description.sid);
                addCacheTransport(description.sid);
                TWpObjectCacheTransport.setProcImpl(description.sid, processor.getProcessorImpl());
                return null;
            } else {
                Log.debug(TAG, "server transport, sid=" + description.sid);
                return new ServerTransportRunnable(serverTrans, description.sid, channel);
            }

        } catch (TTransportException e) {
            String loadFailedMsg = "Failed to load a transport: "
                    + channel + " for service: " + (processor.getDescription() == null ? processor.toString() : processor.getDescription().sid);
            Log.error(TAG, loadFailedMsg);
        }
        return null;
    }

    /**
     * Only real listeners are kept; they are created here but started later by start() or serve().
     */
    private void createTransportListeners(WPProcessor processor, List<String> channels, Description description) {
        for (String channel : channels) {
            ServerTransportRunnable str = createTransportListener(processor, channel, description);
            if (str != null)
                mServerTransportListeners.add(str);
        }
    }

    /**
     * Returns null when the service has no entry, the channel has no entry, or only the other
     * security mode has been cached so far.
     */
    private TServerTransport getCachedExternalServerTransport(String psid, String channel, boolean secure) {
        Map<String, ExternalServerTransportInfo> channelToTransportInfoMap = externalServerTransportInfoMap.get(psid);
        if (channelToTransportInfoMap == null)
            return null;

        ExternalServerTransportInfo externalServerTransportInfo = channelToTransportInfoMap.get(channel);
        if (externalServerTransportInfo == null)
            return null;

        TServerTransport externalServerTransport;
        if (secure) {
            externalServerTransport = externalServerTransportInfo.externalSecureServerTransport;
        } else {
            externalServerTransport = externalServerTransportInfo.externalServerTransport;
        }
        return externalServerTransport;
    }

    /**
     * Gives processor code the client transport of the connection it is serving. The value exists
     * only inside WorkerProcess.doRun, between the set before the processing loop and the remove
     * in its finally block; on any other thread it is null.
     */
    public static TTransport getCurrentTransport() {
        return mThreadTransport.get();
    }

    /**
     * Must run before register(), because registering adds listeners to the list created here and
     * they need an initialized pool to run on. Every processor's initialize() is called before any
     * of them is registered.
     */
    private void init() {
        mServerTransportListeners = new ArrayList<ServerTransportRunnable>();
        taskExecutor.initialize(numThreads, null, true);

        if (mProcessors != null) {
            for (WPProcessor processor : mProcessors) {
                processor.initialize();
            }
        }
    }

    /*
     * Starts a new ServerTransportListener on the given service when the existing one exits,
     * if the server is still running and restartServicesOnExit() is set.
     */
    private void notifyExit(ServerTransportRunnable st) {
        // Holds the server lock, the same lock stop() holds while it sets mStopped and nulls the
        // listener list, so a loop that exits during shutdown is never restarted.
        synchronized (this) {
            Log.debug(TAG,
                    "ServerTransport Exited :" + st.service + ". Server stopped? :" + mStopped + ". Restart On Exit? :" + restartServicesOnExit());
            // restartServicesOnExit() returns false here, so by default an exiting accept loop is
            // simply dropped; a subclass must override it to get restarts.
            if (!mStopped && restartServicesOnExit()) {
                if (mServerTransportListeners != null) {
                    mServerTransportListeners.remove(st);
                    // Finds the processor whose description sid equals the exited loop's service
                    // id and starts a new loop on the same channel, replacing the old entry in the
                    // list.
                    for (WPProcessor processor : mProcessors) {
                        Description description = processor.getDescription();
                        if (description != null && !StringUtil.isEmpty(description.sid)) {
                            if (description.sid.equals(st.service)) {
                                ServerTransportRunnable stNew = createTransportListener(processor, st.channel, description);
                                mServerTransportListeners.add(stNew);
                                Log.debug(TAG, "Attempting a restart of the service since restartOnFailure is set :" + st.service);
                                taskExecutor.execute(stNew);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Iterating a Collections.synchronizedList requires locking the list by hand, which also keeps
     * workers from changing it while the dump is built.
     */
    private void printConnectionInfoList(String header) {
        synchronized (connectionInfoList) {
            StringBuilder sb = new StringBuilder("ConnectionInfos: ");
            sb.append(header);
            for (ConnectionInfo info : connectionInfoList) {
                sb.append("\n");
                sb.append(info.toString());
            }
            Log.info(TAG, sb.toString());
        }
    }

    /*
     * Returns the cached external server transport for the service and channel, or creates,
     * caches and starts listening on a new one.
     */
    private synchronized TServerTransport retrieveExternalServerTransport(String psid, String channel, boolean secure) throws TTransportException {
        if (mServerTransportListeners == null) {
            throw new TTransportException("Server is stopped");
        }
        // Reuses a cached transport when one exists. Otherwise it creates one through the
        // transport manager, caches it, and starts a new accept loop for it under the same service
        // id, so clients arriving on it reach the same processor.
        TServerTransport externalServerTransport;
        externalServerTransport = getCachedExternalServerTransport(psid, channel, secure);
        if (externalServerTransport != null)
            return externalServerTransport;

        Log.debug(TAG, "Creating external server transport for direct application connection");
        externalServerTransport = TTransportManager.getTransportManager().getExternalServerTransport(channel, secure);
        cacheExternalServerTransport(externalServerTransport, psid, channel, secure);
        mServerTransportListeners.add(new ServerTransportRunnable(externalServerTransport, psid, channel));
        // Runs the listener just appended. A RejectedExecutionException here reaches the caller's
        // catch and becomes a DirectConnectionResponseException.
        taskExecutor.execute(mServerTransportListeners.get(mServerTransportListeners.size() - 1));
        return externalServerTransport;
    }

    /**
     * Does nothing unless the client is a TWhisperLinkTransport that asked for a direct
     * application connection. It then makes sure an external listener exists for this service and
     * channel, and stores that listener's connection info on the client as its response.
     */
    private void setConnectionInfoIfDirectConnectionRequested(TTransport clientTrans, String psid)
            throws DirectConnectionResponseException {
        if (!(clientTrans instanceof TWhisperLinkTransport)) {
            return;
        }
        TWhisperLinkTransport whisperlinkTrans = (TWhisperLinkTransport) clientTrans;
        if (!whisperlinkTrans.isDirectAppConnectionRequested()) {
            return;
        }

        String channel = whisperlinkTrans.getChannel();
        DescriptionFilter descFilter = new DescriptionFilter(psid, WhisperLinkUtil.getLocalDevice(false));

        Description desc = WhisperLinkUtil.quickDescriptionLookup(descFilter);
        // The security mode comes from the local description's security field, and it selects both
        // which cached slot is used and how the connection info is produced.
        boolean secure = WhisperLinkUtil.connectionRequiresEncryption(desc.security);

        String connInfo;
        try {
            TServerTransport externalServerTransport = retrieveExternalServerTransport(psid, channel, secure);
            // The external transport is expected to be a TWhisperLinkServerTransport; its
            // underlying transport is what the external channel describes.
            connInfo = TTransportManager.getTransportManager().getExternalChannel(channel)
                    .getServerTransportConnInfo(((TWhisperLinkServerTransport) externalServerTransport).getUnderlying(), secure);
        } catch (Exception e) {
            // Every failure, including a failed cast or a full pool, is wrapped so the accept loop
            // can answer this client with its own response code.
            throw new DirectConnectionResponseException("Failed to get direct connection information", e);
        }

        Log.info(TAG, "Direct connection info: " + connInfo);
        whisperlinkTrans.setDirectAppConnectionInfoResponse(connInfo);
    }

    // forceTimeout must be between 0 and timeout
    private void stop(long forceTimeout, long timeout, boolean waitSynchronously, boolean deregister) {
        synchronized (this) {
            if (!isServing()) {
                return;
            }

            if (mStopped) {
                return;
            }
            PlatformManager.getPlatformManager().getRemoteSettingsMonitor().deregisterListener(RemoteSettingsMonitor.Namespace.AppLocal, SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE,
                    connectionPolicySettingListener);
            if (deregister) {
                try {
                    Log.debug(TAG, "stopping WPServer " + this);
                    deregister();
                } catch (TException e) {
                    Log.warning(TAG, "Failed to deregister services. " + this, e);
                }
            }

            cleanObjectCache();
            // Set before the loops are interrupted, so an accept loop that wakes up sees the flag
            // and leaves its while loop instead of accepting again.
            mStopped = true;
            if (mServerTransportListeners != null) {
                for (ServerTransportRunnable st : mServerTransportListeners) {
                    try {
                        // interrupt() may block for a while per loop until that loop has closed
                        // its server transport.
                        st.interrupt();
                    } catch (Exception e) {
                        // Don't let an exception in stopping a transport caused
                        // the whole stop process to fail.
                        Log.warning(TAG, "Problem interrupting server transport. " + this, e);
                    }
                }
                mServerTransportListeners = null;
            }
            externalServerTransportInfoMap.clear();
            // Normalizes the timeouts: a negative total becomes 20000.
            if (timeout < 0) {
                timeout = DEFAULT_SHUTDOWN_TIMEOUT;
            }
            // Keeps the force timeout within the total. Example: forceTimeout 30000 with timeout
            // 20000 becomes 10000, and -1 with timeout 3000 becomes 1500.
            if (forceTimeout < 0 || forceTimeout > timeout) {
                // avoid surprises, use a value that makes sense
                forceTimeout = timeout / 2;
            }

            // Final copies so the anonymous Runnable below can capture the normalized values.
            final long tmpTimeout = timeout;
            final long tmpForceTimeout = forceTimeout;
            // The synchronous path waits while still holding the server lock. The asynchronous
            // worker reaches waitForTermination's synchronized block only after this method
            // releases that lock.
            if (waitSynchronously) {
                waitForTermination(tmpForceTimeout, tmpTimeout);
            } else {
                ThreadUtils.runInWorker("WPServer_Stop", new Runnable() {
                    @Override
                    public void run() {
                        waitForTermination(tmpForceTimeout, tmpTimeout);
                    }
                });
            }
        }
    }

    /**
     * Requested a default transport where no other option is provided in the config. In these cases, check whether
     * a default internal channel is registered on this platform, and if so allow only that channel. If no default
     * is registered on this platform, allow it.
     */
    private boolean useDefaultTransport(TInternalCommunicationChannelFactory transportFactory, WPProcessor.TransportPermission transportPermission) {
        // DENY rejects and ALLOW accepts the channel outright. Any other permission means use the
        // default: if the platform's default internal channel is not registered, every channel is
        // accepted; otherwise only that one is. Example: with default "a" registered and factories
        // "a" and "b", only "a" is kept.
        if (transportPermission == WPProcessor.TransportPermission.DENY) {
            return false;
        }

        if (transportPermission == WPProcessor.TransportPermission.ALLOW) {
            return true;
        }

        String defaultCommChannel = PlatformManager.getPlatformManager().getDefaultInternalChannel();
        if (TTransportManager.getTransportManager().getInternalChannel(defaultCommChannel) == null) {
            // No default comm channel registered.
            return true;
        }

        return transportFactory.getCommunicationChannelId().equals(defaultCommChannel);
    }

    /**
     * The pool is shut down first, so no accept loop or worker is still running when serving is
     * cleared and threads waiting on this server's monitor are woken.
     */
    private void waitForTermination(long forceTimeout, long timeout) {
        // Stop executions
        taskExecutor.shutDown(forceTimeout, timeout);

        // Notify of shutdown.
        synchronized (this) {
            setServing(false);
            notifyAll();
        }
        Log.debug(TAG, "WPServer stopped, notifying listeners. " + this);

        // Notify the processors only after all tasks have been shut down.
        for (WPProcessor processor : mProcessors) {
            try {
                processor.onServerStop();
            } catch (Exception e) {
                Log.warning(TAG, "Processor exception when handling server stop notification. " + this, e);
            }
        }
    }

    /**
     * Together with openRegistarConn and getRegistrar, this protected hook lets a subclass supply
     * its own registrar connection.
     */
    protected void closeRegistarConn(Connection<Registrar.Iface, Registrar.Client> registrarConn) {
        registrarConn.close();
    }

    /**
     * Every processor that is not a WPService is cast to WPCallback, so only those two kinds are
     * expected; any other type would fail the cast.
     */
    protected final void deregister() throws TException {
        Log.debug(TAG, "Deregistering " + this);
        Connection<Registrar.Iface, Registrar.Client> registrarConn = openRegistarConn();
        Registrar.Iface registrar = getRegistrar(registrarConn);
        for (WPProcessor processor : mProcessors) {
            if (processor instanceof WPService) {
                WPService service = (WPService) processor;
                doServiceDeregistration(service, registrar);                
            } else {
                WPCallback callback = (WPCallback) processor;
                doCallbackDeregistration(callback, registrar);
            }
        }

        closeRegistarConn(registrarConn);
    }

    /**
     * Call this method every time you want to dispose this implementation.
     */
    public void dispose() {
        synchronized (this) {
            Log.debug(TAG, "dispose WPServer");
            int DISPOSE_FORCE_TIMEOUT_DIV = 2;
            stop(DEFAULT_DISPOSE_TIMEOUT / DISPOSE_FORCE_TIMEOUT_DIV,
                    DEFAULT_DISPOSE_TIMEOUT, false, false);
        }
    }

    /**
     * A callback that never received a DeviceCallback from the registrar is skipped.
     */
    protected void doCallbackDeregistration(WPCallback callback,
                                            Registrar.Iface registrar) {
        DeviceCallback rc = callback.getRegisteredCallback();
        if (rc != null) {
            Log.debug(TAG, "Deregistering callback="
                    + rc.getCallbackService().getSid() + " " + this + " " + registrar);
            registrar.deregisterCallback(rc);
        }
    }

    /**
     * The callback id is the platform app id, followed by "_" and the prefix when the prefix is
     * not empty: app id "app" with prefix "p" gives "app_p", and an empty prefix gives "app". The
     * result is handed back to the callback, and getRegisteredCallback later supplies its sid for
     * lookup and as the listener description.
     */
    protected void doCallbackRegistration(WPCallback callback,
                                          Registrar.Iface registrar, String channel) {
        Description description = callback.getDescription();

        String clidPrefix = callback.getCallbackPrefix();
        String clid = PlatformManager.getPlatformManager().getAppId()
                + (StringUtil.isEmpty(clidPrefix) ? "" : "_" + clidPrefix);

        DeviceCallback rc = registrar.registerCallback(
                clid, channel, description.accessLevel,
                description.version);
        callback.handleCallbackRegistered(rc);
    }

    /**
     * A service without a description has nothing to deregister and is skipped.
     */
    protected void doServiceDeregistration(WPService service,
                                           Registrar.Iface registrar) {
        Description description = service.getDescription();
        if (description != null) {
            Log.debug(TAG, "Deregistering service=" + description.getSid() + " " + this + " " + registrar);
            registrar.deregisterService(description);
        }
    }

    /**
     * The service registers itself with the registrar, using the channels found for it at
     * construction.
     */
    protected void doServiceRegistration(WPService service,
                                         Registrar.Iface registrar, List<String> channels) throws TException {
        service.register(registrar, channels);
    }

    /**
     * Lets outside code submit work to the same pool as the accept loops under the task name
     * "execute". A full pool is logged and the rejection is rethrown to the caller.
     */
    @Override
    public void execute(Runnable command) {
        try {
            taskExecutor.execute("execute", command);
        } catch (RejectedExecutionException e) {
            Log.error(TAG, "Thread pool full.", e);
            throw e;
        }
    }

    /**
     * Matches the exact runtime class only, so subclasses of processorType are not found; the
     * first match wins and null means none.
     */
    public WPProcessor findProcessor(Class<?> processorType) {
        for (WPProcessor processor : mProcessors) {
            if (processor.getClass() == processorType)
                return processor;
        }
        return null;
    }
    
    /**
     * Called for every accepted client. Callbacks match on the sid of the registered callback
     * service, so an unregistered callback never matches; services match on their description sid.
     */
    public WPProcessor findProcessor(String sid) {
        for (WPProcessor processor : mProcessors) {
            String psid = null;
            if (processor instanceof WPCallback) {
                WPCallback callback = (WPCallback) processor;
                DeviceCallback rc = callback.getRegisteredCallback();
                if (rc != null) {
                    psid = rc.callbackService.sid;
                }
            } else {
                Description d = processor.getDescription();
                psid = d.sid;
            }
            if (psid != null && psid.equals(sid))
                return processor;
        }
        return null;
    }

    protected Registrar.Iface getRegistrar(
            Connection<Registrar.Iface, Registrar.Client> registrarConn) {
        return registrarConn.getClient();
    }

    protected Connection<Registrar.Iface, Registrar.Client> openRegistarConn() throws TException {
        return WhisperLinkUtil.getRegistrarConnection();
    }

    /**
     * Returns the total channel count used to size the pool and records each processor's list.
     * When building a processor's list throws, the error is logged and that processor adds 0 and
     * gets no entry.
     */
    protected final int populateSupportedChannels() {
        // Step 1, check for the services/callback supported channels by
        // checking its Implementation.
        TInternalCommunicationChannelFactory[] localChnFactories = TTransportManager.getTransportManager()
                .getInternalChannels();
        TTransportManager transportManager = TTransportManager.getTransportManager();
        int totalSupportChannelSize = 0;
        for (WPProcessor processor : mProcessors) {
            if (processor == null) {
                Log.warning(TAG, "service/callback is null");
                continue;
            }

            // Step 2, check if this WPProcessor/Impl support this channel based on the provided configuration
            // file or the default configuration set on the platform Manager.
            try {
                List<String> commChannels = buildSupportedCommChannelList(processor, transportManager, localChnFactories);
                Log.debug(TAG, "Looking at processor :" + processor + ": supported channels :" + commChannels);
                totalSupportChannelSize += commChannels != null ? commChannels.size() : 0;
                processorSupportedChannels.put(processor, commChannels);
            } catch (Exception e) {
                Log.error(TAG, "Failed to Register Processor", e);
            }
        }

        Log.debug(TAG, "Total supported channels :" + totalSupportChannelSize);
        return totalSupportChannelSize;
    }

    /**
     * Services get their accept loops before registering with the registrar. Callbacks register
     * first, because their loops need the callbackService description returned by the registrar.
     * If any processor fails, those already registered are deregistered and a ProtocolException is
     * raised.
     */
    protected final void register() throws TException {
        Connection<Registrar.Iface, Registrar.Client> registrarConn = openRegistarConn();
        Registrar.Iface registrar = getRegistrar(registrarConn);

        // we use this for un-registering in case of failure
        List<WPProcessor> processorsRegistered = new ArrayList<WPProcessor>();
        for (WPProcessor processor : mProcessors) {
            if (processor == null) {
                Log.warning(TAG, "service/callback is null");
                continue;
            }
            boolean isService = processor instanceof WPService;
            try {
                // Retrieve PreSupported Channels List.
                List<String> commChannels = processorSupportedChannels.get(processor);

                if (isService) {
                    WPService service = (WPService) processor;

                    Log.debug(TAG, "Registering service=" + service.getDescription().getSid() + " " + this + " " + registrar);
                    Description description = service.getDescription();
                    createTransportListeners(processor, commChannels, description);
                    doServiceRegistration(service, registrar, commChannels);

                } else {
                    WPCallback callback = (WPCallback) processor;
                    // A callback is registered with the registrar on its first supported channel
                    // only, yet gets accept loops on every supported channel.
                    doCallbackRegistration(callback, registrar, commChannels.get(0));

                    Log.debug(TAG, "Registered callback="
                            + callback.getRegisteredCallback().getCallbackService().getSid()
                            + " " + this + " " + registrar);
                    createTransportListeners(processor, commChannels,
                            callback.getRegisteredCallback().callbackService);
                }
                // save this processor
                processorsRegistered.add(processor);

            } catch (Exception e) {
                Log.error(
                        TAG,
                        "Failed to register " + (isService ? "service" : "callback"),
                        e);
                for (WPProcessor p : processorsRegistered) {
                    if (p instanceof WPService) {
                        WPService service = (WPService) p;
                        doServiceDeregistration(service, registrar);
                    } else {
                        WPCallback callback = (WPCallback) p;
                        doCallbackDeregistration(callback, registrar);
                    }
                }

                closeRegistarConn(registrarConn);
                throw new TException("Failed to register processor", e);
            }
        }
        closeRegistarConn(registrarConn);
    }

    /**
     * Override to return true to make notifyExit start a new accept loop on the same channel
     * whenever one exits while the server is running.
     */
    protected boolean restartServicesOnExit() {
        // Do not restart services by default. The service developer must
        // override this method to let a service transport be restarted
        // if the service transport returns.
        return false;
    }

    /**
     * Blocking variant of start(): all listeners but the last are submitted to the pool and the
     * last runs on the calling thread, so this call returns only when that loop ends. The settings
     * subscription and onServerStart notification are done only by start().
     */
    @Override
    public void serve() {
        if (isServing())
            return;

        // Set up the listener list and thread pool and initialize the processors.
        init();

        // Reset before any loop starts, because every loop checks it before accepting.
        mStopped = false;
        setServing(true);

        ServerTransportRunnable st = null;
        try {
            register();
        } catch (TException e) {
            throw new RuntimeException("Failed to register services.", e);
        }

        synchronized (this) {
            // The bound is size - 1. Example: with three listeners, indices 0 and 1 go to the pool
            // and index 2 runs here. With no listeners the loop does not run, st stays null and
            // the call returns at once.
            for (int i = 0; i < mServerTransportListeners.size() - 1; i++) {
                // leave the last one to be run on this thread
                try {
                    taskExecutor.execute(mServerTransportListeners.get(i));
                } catch (RejectedExecutionException e) {
                    // Possible reasons:
                    // - Too many services registered i.e. thread pool is too small.
                    // - Too many connections, we should throttle and STOP accept
                    // to allow server to process.
                    String service = mServerTransportListeners.get(i).service;
                    String name = "SERVER_START_FAILURE_" + (WhisperLinkUtil.isCallback(service) ? PlatformManager.getPlatform().getAppId() : service);
                    Log.metric(null, name, Log.LogHandler.Metrics.COUNTER, 1.0);
                    Log.error(TAG, "Failed to execute server listener. Thread pool full." +
                            " Error Message :" + e.getMessage());
                    printConnectionInfoList("serve(): RejectedExecutionException");
                    throw new RuntimeException("Failed to start listener as the thread pool is full.");
                }
            }
            // Make the main thread out of the last listener to keep this
            // method blocked.
            if (mServerTransportListeners.size() > 0) {
                st = mServerTransportListeners.get(mServerTransportListeners.size() - 1);
            }
        }

        if (st != null) {
            Log.debug(TAG, "Running servertransport on main thread.");
            st.run();
        }
    }

    /**
     * Non-blocking start, done entirely under the server lock. Serving is marked before
     * registering because stop() returns early when not serving, and the rollback below depends on
     * it acting.
     */
    public void start() throws TException {
        synchronized (this) {
            if (isServing()) return;

            mStopped = false;
            setServing(true);

            init();
            try {
                register();
            } catch (RuntimeException e) {
                // Rolls back with a full stop, which deregisters whatever was registered and shuts
                // the pool down asynchronously, then rethrows.
                stop();
                throw e;
            } catch (TException e) {
                stop();
                throw e;
            }

            // The platform default is passed as the starting value when subscribing. Each accept
            // loop still reads the current set when it starts, so a late first delivery reaches it
            // through onRemoteSettingsUpdated.
            String connPolicyOnePerRemoteDevice = PlatformManager.getPlatformManager().getRemoteSettingsMonitor().getPlatformSpecificDefault(RemoteSettingsMonitor.Namespace.AppLocal,
                    SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE);

            //register for settings updates and request initial settings update
            PlatformManager.getPlatformManager().getRemoteSettingsMonitor().requestValue(RemoteSettingsMonitor.Namespace.AppLocal,
                    SETTING_WHISPERPLAY_CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE,
                    connPolicyOnePerRemoteDevice, connectionPolicySettingListener, true);

            // Unlike serve(), every listener here runs on the pool, so this thread returns once
            // all of them are submitted.
            for (int i = 0; i < mServerTransportListeners.size(); i++) {
                try {
                    taskExecutor.execute(mServerTransportListeners.get(i));
                } catch (RejectedExecutionException e) {
                    // Possible reasons:
                    // - Too many services registered i.e. thread pool is too small.
                    // - Too many connections, we should throttle and STOP accept
                    // to allow server to process.
                    String service = mServerTransportListeners.get(i).service;
                    String name = "SERVER_START_FAILURE_" + (WhisperLinkUtil.isCallback(service) ? PlatformManager.getPlatform().getAppId() : service);
                    Log.metric(null, name, Log.LogHandler.Metrics.COUNTER, 1.0);
                    Log.error(TAG, "Failed to execute server listener. Thread pool full."
                            + " Error Message :" + e.getMessage());
                    printConnectionInfoList("start(): RejectedExecutionException");
                    throw new RuntimeException("Failed to start listener as the thread pool is full.");
                }
            }
            // Processors hear about the start only after all accept loops have been submitted
            // without rejection.
            for (WPProcessor processor : mProcessors) {
                processor.onServerStart();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            final int SHUTDOWN_FORCE_TIMEOUT_DIV = 2;
            stop(DEFAULT_SHUTDOWN_TIMEOUT / SHUTDOWN_FORCE_TIMEOUT_DIV, DEFAULT_SHUTDOWN_TIMEOUT, false);
        }
    }

    /**
     * Synchronous stop whose force timeout is half the given value: 8000 gives 4000 force and 8000
     * total.
     */
    public void stop(long forceTimeout) {
        synchronized (this) {
            stop(forceTimeout / 2, forceTimeout, true);
        }
    }

    public void stop(long forceTimeout, long timeout,
                     boolean waitSynchronously) {
        synchronized (this) {
            stop(forceTimeout, timeout, waitSynchronously, true);
        }
    }

    /**
     * Marks a failure while preparing direct connection info, so the accept loop can answer it
     * with a response code different from other errors.
     */
    static class DirectConnectionResponseException extends Exception {
        DirectConnectionResponseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * ServerTransportRunnable being the Accept Listener for a particular Service/Callback/Service provider over any chosen CommunicationChannel.
     */
    class ServerTransportRunnable extends TaskExecutor.Task {
        /**
         * retries is never reset, so it counts every failed accept during this loop's life. The
         * loop stops on the eleventh failure counted while the server is running.
         */
        private static final int MAX_RETRIES = 10;
        /**
         * Used only for a connection that displaced an older one from the same device: up to five
         * submit attempts with waits of up to 500 ms, about 2.5 s in total.
         */
        private static final int TASKEXECUTE_MAX_ATTEMPTS = 5;
        private static final int TASKEXECUTE_SLEEP_INTERVAL_MILLIS = 500;
        /**
         * interrupt() waits on this monitor until doRun has closed the server transport and
         * cleared serverTrans.
         */
        private final Object interruptWait = new Object();
        // Server transport accepting clients for this service and channel.
        private TServerTransport serverTrans;
        private final String service;
        private final String channel;
        /**
         * Remote device UUID to that device's current worker for this service and channel. It is
         * non-null only while the one-per-remote-device policy is on and is guarded by
         * workersLock.
         */
        private Map<String, WorkerProcess> workers = null;
        private final Object workersLock = new Object();
        private final Object retryLock = new Object();
        /**
         * Connections whose UUID equals the local device's are exempt from the
         * one-per-remote-device policy.
         */
        private final String localUuid = WhisperLinkUtil.getLocalDeviceUUID();
        private boolean isOnePerRemoteDevice = false;

        /**
         * The task name combines service id and channel, for example "svr_sid_chan".
         */
        public ServerTransportRunnable(TServerTransport serverTrans, String service, String channel) {
            super("svr_" + service + "_" + channel, null);
            this.serverTrans = serverTrans;
            this.service = service;
            this.channel = channel;
        }

        /**
         * Removes the entry only if it still points at this worker. Example: worker A for device D
         * is replaced by B, and when A later closes, workers[D] stays B.
         */
        private void enforceConnectionPolicyOnClose(WorkerProcess workerProcess) {
            TWhisperLinkTransport subjectClient = isSubjectToConnectionPolicy(workerProcess);
            if (subjectClient != null) {
                synchronized (workersLock) {
                    if (workers != null) {
                        WorkerProcess priorWorker = workers.get(subjectClient.getUUID());
                        if (workerProcess == priorWorker) {
                            workers.remove(subjectClient.getUUID());
                        }
                    }
                }
            }
        }

        /**
         * Records the new worker for its device and closes the previous one's client outside
         * workersLock. It returns true when something was displaced, so the caller submits with
         * retries, giving the displaced worker time to free its pool thread.
         */
        private boolean enforceConnectionPolicyOnOpen(WorkerProcess workerProcess) {
            TWhisperLinkTransport subjectClient = isSubjectToConnectionPolicy(workerProcess);
            if (subjectClient != null) {
                WorkerProcess priorWorker = null;
                synchronized (workersLock) {
                    if (workers != null) {
                        priorWorker = workers.put(subjectClient.getUUID(), workerProcess);
                    }
                }
                if (priorWorker != null) {
                    TWhisperLinkTransport priorClient = (TWhisperLinkTransport) priorWorker.getClient();
                    Log.metric(null, "ONE_PER_REMOTE_DEVICE_" + service, Log.LogHandler.Metrics.COUNTER, 1.0);
                    Log.debug(TAG, String.format("CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE Interrupting client: UUID: %s Service Id: %s, Connection Id: %s Channel: %s ", priorClient.getUUID(), service, priorClient.getConnectionIdentifier(), priorClient.getChannel()));
                    priorWorker.interrupt();
                    return true;
                }
            }
            return false;
        }

        /**
         * Each rejection waits on retryLock, and a finishing worker can end the wait early. An
         * interrupted wait just moves on to the next attempt.
         */
        private void executeWithRetries(WorkerProcess workerProcess) {
            for (int i = 0; i < TASKEXECUTE_MAX_ATTEMPTS; ++i) {
                try {
                    taskExecutor.execute(workerProcess);
                    return;
                } catch (RejectedExecutionException e) {
                    synchronized (retryLock) {
                        try {
                            retryLock.wait(TASKEXECUTE_SLEEP_INTERVAL_MILLIS);
                        } catch (InterruptedException e1) {
                            // sleep was interrupted, keep trying
                        }
                    }
                }
            }
            enforceConnectionPolicyOnClose(workerProcess);
            throw new RejectedExecutionException("Thread pool full after " + TASKEXECUTE_MAX_ATTEMPTS + " attempts.");
        }

        /**
         * Returns the client only when the policy is on and the client is a TWhisperLinkTransport
         * from another device. null means the connection is exempt.
         */
        private TWhisperLinkTransport isSubjectToConnectionPolicy(WorkerProcess workerProcess) {
            if (isOnePerRemoteDevice) {
                TTransport clientTrans = workerProcess.getClient();
                if (clientTrans instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport client = (TWhisperLinkTransport) clientTrans;
                    if (!localUuid.equals(client.getUUID())) {
                        return client;
                    }
                }
            }
            return null;
        }

        /**
         * Wakes an accept loop waiting in executeWithRetries once a worker has freed its thread;
         * it does nothing while the policy is off.
         */
        private void notifyConnectionPolicyRetryLoop() {
            if (isOnePerRemoteDevice) {
                synchronized (retryLock) {
                    retryLock.notifyAll();
                }
            }
        }

        /**
         * Enabling starts an empty map and does not touch existing connections. Disabling drops
         * the map, after which enforceConnectionPolicyOnClose and enforceConnectionPolicyOnOpen
         * find nothing to do.
         */
        private void setConnectionPolicyOnePerRemoteDevice(boolean enabled) {
            if (enabled != isOnePerRemoteDevice) {
                Log.info(TAG, "STR.setConnectionPolicyOnePerRemoteDevice() enabled=" + enabled + " service Id: " + this.service );
                this.isOnePerRemoteDevice = enabled;
                synchronized (workersLock) {
                    if (enabled) {
                        workers = new HashMap<String, WorkerProcess>();
                    } else {
                        workers = null;
                    }
                }
            }
        }

        /**
         * Picks up the current policy before accepting. If listen() fails, the method returns
         * before the block that closes the transport, clears serverTrans and calls notifyExit.
         */
        @Override
        protected void doRun() {
            Log.debug(TAG, "Running transport listener for: " + this.service);
            // Accepts any new client and fires a new Task.
            onRemoteSettingsUpdated();
            try {
                serverTrans.listen();
            } catch (TTransportException e) {
                Log.error(TAG, "Error occurred during listening.", e);
                Log.debug(TAG, "Exiting transport listener: " + this.service);
                return;
            }

            try {
                if (eventHandler_ != null) {
                    eventHandler_.preServe();
                }

                int retries = 0;
                // The loop ends when mStopped is set, since stop() interrupts the transport to
                // unblock accept(), or when too many failures have been counted.
                while (!mStopped) {
                    TTransport client = null;
                    // Only a client whose handling failed is closed here; otherwise the worker owns it.
                    boolean closeClient = false;
                    try {
                        client = serverTrans.accept();

                        // A fresh MessageProcessor is made for each client from the processor
                        // found by this loop's service id.
                        TProcessor processor = findProcessor(service).createProcessor();

                        // Must run before the worker starts, so the direct connection info is on
                        // the client before its headers are flushed.
                        setConnectionInfoIfDirectConnectionRequested(client, service);

                        // Spawn a process to handle the client.
                        if (client != null && processor != null) {
                            WorkerProcess wp = new WorkerProcess(service, client, processor);
                            if (enforceConnectionPolicyOnOpen(wp)) {
                                executeWithRetries(wp);
                            } else {  // execute the normal way
                                taskExecutor.execute(wp);
                            }
                        }
                    } catch (RejectedExecutionException e) {
                        Log.error(TAG,
                                "Failed to execute connection, too many connections active. sid=" + service
                                        + " Error Message :" + e.getMessage());

                        if (client instanceof TWhisperLinkTransport) {
                            ((TWhisperLinkTransport) client).setResponseCode(503);
                        }
                        closeClient = true;
                        printConnectionInfoList("doRun(): RejectedExecutionException");

                    } catch (Exception e) {
                        if (client instanceof TWhisperLinkTransport) {
                            if (e instanceof DirectConnectionResponseException) {
                                ((TWhisperLinkTransport) client).setResponseCode(507);
                            } else {
                                ((TWhisperLinkTransport) client).setResponseCode(500);
                            }
                        }
                        closeClient = true;

                        if (!mStopped) {
                            ++retries;
                            Log.warning(
                                    TAG,
                                    "Transport error occurred during acceptance of message."
                                            + " #Failure :"
                                            + retries,
                                    e);
                        }
                        if (retries > MAX_RETRIES) {
                            Log.warning(TAG, "Failure :" + retries + " exceeded max retries at :" + MAX_RETRIES + ". Stopping server.");
                            break;
                        }
                    } finally {
                        // On success the worker owns the client and closes it through its wrapped
                        // transports.
                        if (closeClient && client != null) {
                            client.close();
                        }
                    }
                }
            } finally {
                // Close the server connection in case of failure or after
                // a successful listen has been stopped.
                serverTrans.close();

                /*
                 * Set transport null so that it becomes eligible for garbage
                 * collection
                 */
                synchronized (this.interruptWait) {
                    // Clearing the field under interruptWait and notifying releases interrupt().
                    // This happens before notifyExit, which needs the server lock that stop()
                    // holds while it waits in interrupt().
                    serverTrans = null;
                    this.interruptWait.notifyAll();
                }
            }
            Log.debug(TAG, "Exiting transport listener: " + this.service);
            // Notify server runnable that we are exiting. This will cause
            // a restart of services if restartOnFailure is set.
            notifyExit(this);
        }

        /**
         * Interrupts the server transport to unblock accept(), then waits up to 6666 ms for doRun
         * to finish closing. The second null check under the lock avoids waiting when doRun has
         * already cleared the field.
         */
        @Override
        public void interrupt() {
            if (this.serverTrans != null) {
                this.serverTrans.interrupt();

                synchronized (this.interruptWait) {
                    if (serverTrans != null) {
                        try {
                            this.interruptWait.wait(6666L);
                        } catch (InterruptedException e) {
                            Log.error(
                                    TAG,
                                    "Exception when waiting for server transport to interrupt",
                                    e);
                            // Presume listen has been interrupted.
                        }
                    }
                }
            }
        }

        /**
         * Called when the loop starts and by the settings listener whenever the service set
         * changes.
         */
        public void onRemoteSettingsUpdated() {
            setConnectionPolicyOnePerRemoteDevice(connectionPolicyOnePerRemoteDeviceServices.contains(service));
        }

        /**
         * Wrapper for the piece of code handling this client's logic.
         */
        class WorkerProcess extends TaskExecutor.Task {
            private final TTransport client_;
            private final TProcessor processor_;
            /**
             * Serializes the header flush in doRun with close() in interrupt(), so a displaced
             * connection is not closed while its headers are being written.
             */
            private final Object clientLock = new Object();

            /**
             * @param client
             *            - Transport used for this transaction.
             * @param processor
             *            - Processor which will handle the incoming bytes (open connection, process and close).
             */
            private WorkerProcess(String serviceId, TTransport client, TProcessor processor) {
                super(serviceId, null);
                client_ = client;
                processor_ = processor;
            }

            /**
             * Only TWhisperLinkTransport clients are tracked. removeConnectionInfo builds an equal
             * record from the same getters, and the value-based equals lets it remove one matching
             * entry.
             */
            private void addConnectionInfo() {
                if (this.client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport whisperLinkTransport = (TWhisperLinkTransport) this.client_;
                    connectionInfoList.add(new ConnectionInfo(
                            whisperLinkTransport.getUUID(),
                            whisperLinkTransport.getServiceId(),
                            whisperLinkTransport.getConnectionIdentifier(),
                            whisperLinkTransport.getChannel()
                    ));
                    Log.info(TAG, getClientInfo(true));
                }
            }

            /**
             * The flag only picks the word "Starting" or "Closing"; other transports get a bare
             * label.
             */
            private String getClientInfo(boolean get) {
                if (this.client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport whisperLinkTransport = (TWhisperLinkTransport) this.client_;
                    return String.format("WorkerProcess: %s UUID: %s Service Id: %s, Connection Id: %s Channel: %s ",
                            (get ? "Starting" : "Closing"),
                            whisperLinkTransport.getUUID(),
                            whisperLinkTransport.getServiceId(),
                            whisperLinkTransport.getConnectionIdentifier(),
                            whisperLinkTransport.getChannel());
                }
                return "WorkerProcess:";
            }

            private void removeConnectionInfo() {
                if (this.client_ instanceof TWhisperLinkTransport) {
                    TWhisperLinkTransport whisperLinkTransport = (TWhisperLinkTransport) this.client_;
                    connectionInfoList.remove(new ConnectionInfo(
                            whisperLinkTransport.getUUID(),
                            whisperLinkTransport.getServiceId(),
                            whisperLinkTransport.getConnectionIdentifier(),
                            whisperLinkTransport.getChannel()
                    ));
                    Log.info(TAG, getClientInfo(false));
                }
            }

            /**
             * Flushes the headers, publishes the client to the thread-local, wraps the client with
             * the server's transport and protocol factories, then loops over the processor. The
             * finally block undoes every step whatever the outcome.
             */
            @Override
            protected void doRun() {
                TTransport inputTransport = null;
                TTransport outputTransport = null;
                TProtocol inputProtocol = null;
                TProtocol outputProtocol = null;
                TServerEventHandler eventHandler = null;
                ServerContext eventHandlerContext = null;
                addConnectionInfo();
                // ** We have to do this now so the WhisperLinkTransport
                // class can have the chance to perform read of headers
                // before
                // client wraperTrans calls peek. ** //
                synchronized (clientLock) {
                    // Only an open TWhisperLinkTransport is flushed; a failed flush is logged and
                    // processing still goes on.
                    if (client_ instanceof TWhisperLinkTransport) {
                        try {
                            if (client_.isOpen()) {
                                ((TWhisperLinkTransport) client_).checkAndWrite();
                            }
                        } catch (TTransportException e) {
                            Log.error(TAG, "Fail to flush the headers back", e);
                        }
                    }
                }
                // Cache the client to thread local storage.
                mThreadTransport.set(client_);
                try {
                    // Input protocol can be used to read the
                    // WhisperLinkRequest.
                    inputTransport = inputTransportFactory_.getTransport(client_);
                    // Input and output may wrap to the same object, which the finally block checks
                    // before closing the second one.
                    outputTransport = outputTransportFactory_.getTransport(client_);

                    inputProtocol = inputProtocolFactory_.getProtocol(inputTransport);
                    outputProtocol = outputProtocolFactory_.getProtocol(outputTransport);

                    // Always use the WhisperLinkProtocol to handle the client, when the client is a WhisperLinkTransport
                    TProtocol tempProtocol = (client_ instanceof TWhisperLinkTransport) ?
                            ((TWhisperLinkTransport) client_).getClientProtocol() : inputProtocol;

                    // The context is made once per connection and passed to each processContext and
                    // to the final deleteContext.
                    eventHandler = getEventHandler();
                    if (eventHandler != null) {
                        eventHandlerContext = eventHandler.createContext(inputProtocol, outputProtocol);
                    }

                    // processContext runs before every process call. The loop continues while the
                    // server runs and the processor returns true, with the same protocol used for
                    // both input and output.
                    do {
                        if (eventHandler != null) {
                            eventHandler.processContext(eventHandlerContext, inputTransport, outputTransport);
                        }
                    } while (!mStopped && processor_.process(tempProtocol, tempProtocol));
                } catch (TTransportException ttx) {
                    // Every TransportException ends the connection; types 4 and 5 end it without a
                    // warning.
                    if (ttx.getType() != 5 &&
                            ttx.getType() != 4) {
                        Log.warning(
                                TAG,
                                "Client " + client_ + " has died, closing silently.",
                                ttx);
                    }
                } catch (TException tx) {
                    Log.error(TAG, "Thrift error occurred during processing of message.", tx);
                } catch (Exception x) {
                    Log.error(TAG, "Error occurred during processing of message.", x);
                } finally {
                    // Policy bookkeeping and connection info are released first, and the
                    // thread-local is cleared so the pool thread does not carry this client into
                    // its next task.
                    enforceConnectionPolicyOnClose(this);
                    removeConnectionInfo();
                    // removed the cached client
                    mThreadTransport.remove();

                    if (eventHandler != null) {
                        eventHandler.deleteContext(eventHandlerContext, inputProtocol, outputProtocol);
                    }

                    if (inputTransport != null) {
                        inputTransport.close();
                    }
                    // Closes the output wrapper only when it is a different object from the input
                    // wrapper, so the same transport is not closed twice.
                    if (outputTransport != inputTransport && outputTransport != null) {
                        outputTransport.close();
                    }
                }
                // Runs after all cleanup, so a waiting accept loop retries only once this worker's
                // thread is about to be free.
                notifyConnectionPolicyRetryLoop();
            }

            /**
             * Used by the connection policy to read the remote UUID and to close a displaced
             * connection.
             */
            public TTransport getClient() {
                return client_;
            }

            /**
             * Closing the client makes the processing loop in doRun fail, so its finally block
             * runs the normal cleanup.
             */
            @Override
            public void interrupt() {
                synchronized (clientLock) {
                    try {
                        client_.close();
                    } catch (Exception e) {
                        Log.warning(TAG, "Failed to interrupt connection.", e);
                    }
                }
            }
        }
    }

    /**
     * One slot per security mode for a service and channel pair; instances are made only by
     * cacheExternalServerTransport.
     */
    static class ExternalServerTransportInfo {
        TServerTransport externalSecureServerTransport;
        TServerTransport externalServerTransport;

        private ExternalServerTransportInfo() {
        }
    }

    /**
     * Value record for logging active connections; two records are equal when all four fields are
     * equal, nulls included.
     */
    static class ConnectionInfo {
        String uuid;
        String serviceId;
        String connectionId;
        String channel;

        public ConnectionInfo(String uuid,
                              String serviceId,
                              String connectionId,
                              String channel) {
            this.uuid = uuid;
            this.serviceId = serviceId;
            this.connectionId = connectionId;
            this.channel = channel;
        }

        /**
         * Null-safe comparison: two nulls are equal, and one null is not equal to a non-null
         * value.
         */
        public static boolean equals(Object o1, Object o2) {
            if (o1 == o2) {
                return true;
            }
            if (o1 == null || o2 == null) {
                return false;
            }
            return o1.equals(o2);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ConnectionInfo)) {
                return false;
            } else {
                ConnectionInfo that = (ConnectionInfo) other;
                return this == that ||
                        (equals(this.uuid, that.uuid) &&
                                equals(this.serviceId, that.serviceId) &&
                                equals(this.connectionId, that.connectionId) &&
                                equals(this.channel, that.channel));
            }
        }

        @Override
        public String toString() {
            return String.format(
                    "ConnectionInfo: | UUID: %s | Service Id: %s | Connection Id: %s | Channel %s |",
                    uuid,
                    serviceId,
                    connectionId,
                    channel
            );
        }
    }

    /**
     * Arguments for building server
     */
    public static class Args extends TServer.AbstractServerArgs<Args> {
        public String mmName = "Unnamed";
        public int mmMaxWorkerThreads = 20;
        public List<WPProcessor> mmHandlers;

        public Args(List<WPProcessor> handlers) {
            super(null);
            mmHandlers = handlers;
        }

        public Args maxWorkerThreads(int maxWorkerThreads) {
            this.mmMaxWorkerThreads = maxWorkerThreads;
            return this;
        }

        /**
         * A null name is ignored, keeping the previous name, "Unnamed" by default.
         */
        public Args name(String name) {
            if (name != null) {
                this.mmName = name;
            }
            return this;
        }
    }
}
