/*
 * Chooses, builds and wraps the client and server transports that carry calls between devices, and
 * holds them in a single instance reached through SingletonHolder. A client request first settles
 * a ConnectionInfo: a fixed local source and destination for local targets, or one asked of the
 * registrar for remote ones, which falls back to the caller's Device when that fails or lacks a
 * usable route. It then branches to a bridge path or a standard path. The standard path takes an
 * internal channel factory for local targets and an external one for remote targets, both looked
 * up through PlatformManager. The raw transport is then wrapped in a WhisperLink or secure
 * transport, unless it is already layered. Server transports are built the same way, from a
 * delegate that gets the same wrapping.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.ConnectionInfo;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * This class will manage the transports used for communication between two WhisperPlay devices.
 */
public class TTransportManager {
    private static final String TAG = "TTransportManager";

    public static final String INTERNAL_TRANSPORT_HTTP = "http";
    public static final String INTERNAL_TRANSPORT_MEMORY = "memory";
    public static final String INTERNAL_TRANSPORT_BINDER = "binder";

    public static final String EXTERNAL_TRANSPORT_SOCKET = "inet";
    public static final String EXTERNAL_TRANSPORT_BT = "bt";
    public static final String EXTERNAL_TRANSPORT_DIAL = "dial";
    public static final String EXTERNAL_TRANSPORT_PROXY = "prox";
    public static final String EXTERNAL_TRANSPORT_WFD = "wfd";
    public static final String EXTERNAL_TRANSPORT_UDP = "udp";
    public static final String EXTERNAL_TRANSPORT_CLOUD = "cloud";

    public static final String EXPLORER_TCOMM = "tcomm";
    public static final String EXPLORER_TCOMM_LOCAL = "tclocal";
    public static final String EXPLORER_DIAL = "dial";
    public static final String EXPLORER_BT = "bt";

    public static final String EXPLORER_MDNS = "mdns";

    /**
     * Pairs a transport with the channel id it was built on and, optionally, local connection
     * info; failure results from this class carry a null transport, and sometimes a null id,
     * instead of being a null reference.
     */
    public static class TTransportExtended {
        public final TTransport transport;
        public final String commID;
        public final String connInfo;

        public TTransportExtended(
                @NotNull final TTransport transport, @Nullable final String commID) {
            // Leaves connInfo null; only getOpenTransport fills it in.
            this(transport, commID, null);
        }

        public TTransportExtended(
                @NotNull final TTransport transport,
                @Nullable final String commID,
                @Nullable final String connInfo) {
            this.transport = transport;
            this.commID = commID;
            this.connInfo = connInfo;
        }

        /**
         * Returns commID under a second name, so the channel and the communication id are always
         * the same value.
         */
        public String getChannel() {
            return commID;
        }
    }

    /**
     * Function which return the transport manager singleton.
     *
     * @return an instance of the transport manager.
     */
    public static TTransportManager getTransportManager() {
        // Every call returns the same instance, created when SingletonHolder is first used.
        return SingletonHolder.getInstance();
    }

    /**
     * Get the transport which will be used for the communication between two WhisperPlay enabled
     * devices.
     *
     * @param device the device with which we want to connect.
     * @param description the description for which we want to connect
     * @param channel the channel to be used, or null for no specific channel.
     * @param connectionTag the connection tag passed to the transport
     * @param timeout the timeout for the new transport.
     * @param dataTransportRequirements the data transport requirements
     * @param commIDExclusions the excluded externalCommunicationChannelIDs
     * @return A new connection transport
     * @throws TransportException if the transport could not be created
     */
    public TTransportExtended getTransportWithChannel(
            @Nullable final Device device,
            @NotNull Description description,
            @Nullable final String channel,
            @Nullable String connectionTag,
            final int timeout,
            @Nullable final ConnectionOptions dataTransportRequirements,
            @Nullable final Set<String> commIDExclusions)
            throws TTransportException {
        // Starts as the caller's device; for local or null targets it stays that way, so the
        // bridge path below may receive null.
        Device destination = device;

        ConnectionInfo connectionInfo;

        // Local or unspecified targets skip the registrar, and the local device serves as both
        // source and destination.
        if (device == null || WhisperLinkUtil.isLocalDevice(device)) {
            connectionInfo = new ConnectionInfo();
            connectionInfo.setSource(WhisperLinkUtil.getLocalDevice(true));
            connectionInfo.setDestination(connectionInfo.getSource());
        } else {
            Connection<Registrar.Iface, Registrar.Client> rc = null;
            try {
                // First get the connection info from the device. This ensures that
                // we use the correct connInfo of the device and that the call succeeds.
                // If not we will try with the Device provided in parameters
                rc = WhisperLinkUtil.getRegistrarConnection();
                // The registrar's view of the device is preferred because it may carry fresher
                // routes than the Device the caller holds.
                connectionInfo = rc.getClient().getConnectionInfo(device.getUuid());
            } catch (TException ce) {
                // Fall back to the given device since the registrar connection to the source failed.
                Log.error(
                        TAG,
                        "Exception when trying to get ConnectionInfo from Registrar. Using the default device passed in. Exception :"
                                + ce.getMessage());
                // Only ProtocolException triggers the fallback; any other exception from the
                // registrar leaves this method after the finally block closes the connection.
                connectionInfo = new ConnectionInfo();
                connectionInfo.setSource(WhisperLinkUtil.getLocalDevice(true));
                connectionInfo.setDestination(device);
            } finally {
                // rc stays null if getRegistrarConnection itself threw, so the close is guarded.
                if (rc != null) {
                    rc.close(); // close the registrar connection when done.
                }
            }

            // The caller's device replaces the registrar's destination when the registrar gives
            // none, gives no routes, or lacks a route for a named channel. For example, channel
            // "bt" with registrar routes {inet} causes an override, while an empty channel never
            // overrides a destination that has routes.
            boolean override = false;
            destination = connectionInfo.getDestination();
            if (destination == null || destination.getRoutesSize() == 0) {
                override = true;
            } else {
                if (!(StringUtil.isEmpty(channel) || destination.getRoutes().containsKey(channel))) {
                    override = true;
                }
            }
            if (override) {
                // override connectionInfo for this connection attempt
                connectionInfo.setDestination(device);
                destination = device;
            }

            // A direct connection route in the options is put into the destination's route map
            // under the requested channel, so channel selection later finds it. This alters the
            // Device object held by connectionInfo.
            if (dataTransportRequirements != null
                    && dataTransportRequirements.getDirectConnectionRoute() != null) {
                Device dest = connectionInfo.getDestination();
                Route route = dataTransportRequirements.getDirectConnectionRoute();
                dest.getRoutes().put(channel, route);
            }
        }

        // Bridge services (see isBridgeService) always go through an internal channel, whatever
        // channel was asked for.
        if (isBridgeService(description)) {
            Log.debug(
                    TAG, String.format("Get transport for bridge service %s", description.getSid()));
            return getTransportForBridgeService(destination, description, timeout, commIDExclusions);
        } else {
            // The options' read timeout, when options exist, replaces only the read timeout; the
            // connect timeout stays the caller's value.
            int readTimeout = timeout;
            if (dataTransportRequirements != null) {
                readTimeout = dataTransportRequirements.getReadTimeout();
            }
            return getTransportForStandardService(
                    connectionInfo,
                    description,
                    channel,
                    connectionTag,
                    timeout,
                    readTimeout,
                    dataTransportRequirements,
                    commIDExclusions);
        }
    }

    /**
     * Builds an unopened transport for the named external channel from a connection-info string
     * that the factory parses into a Route; connect and read timeouts are both 0.
     */
    public TTransport getTransport(String name, String connInfo) throws TTransportException {
        TExternalCommunicationChannelFactory factory =
                PlatformManager.getPlatformManager().getExternalChannel(name);
        // A channel name with no registered factory fails at once rather than returning null.
        if (factory == null) {
            throw new TTransportException("Could not find factory for channel :" + name);
        }
        Route route = factory.parseRoute(connInfo);
        Log.debug(TAG, "Route obtained from channel :" + name + " is :" + route);
        TTransport transport =
                factory.getTransport(
                        new TransportOptions.Builder().connInfo(route).connectTimeout(0).readTimeout(0).build());
        if (transport == null) {
            throw new TTransportException("Could not create transport for channel :" + name);
        }
        return transport;
    }

    /**
     * Unlike getTransport, this opens the transport before returning it and reports its local
     * connection info, with the channel name as commID; no Route is given in the options.
     */
    public TTransportExtended getOpenTransport(String name) throws TTransportException {
        TExternalCommunicationChannelFactory factory =
                PlatformManager.getPlatformManager().getExternalChannel(name);
        if (factory == null) {
            throw new TTransportException("Could not find factory for channel :" + name);
        }
        TTransport transport =
                factory.getTransport(
                        new TransportOptions.Builder().connectTimeout(0).readTimeout(0).build());
        if (transport == null) {
            throw new TTransportException("Could not create transport for channel :" + name);
        }
        // The local connection info is asked for only after open() returns, and a null answer
        // fails the whole call after the transport is closed.
        transport.open();
        String connInfo = factory.getLocalTransportConnInfo(transport);
        if (connInfo == null) {
            transport.close();
            throw new TTransportException("Could not create connection info for channel :" + name);
        }
        return new TTransportExtended(transport, name, connInfo);
    }

    /**
     * Get the server side transport for the given communication channel.
     *
     * @param channelID id of the channel
     * @param secureConnection true if you want to get a secure server transport
     * @return the server connection transport.
     * @throws TransportException the exception on failure to start the server.
     */
    public final TServerTransport getExternalServerTransport(
            String channelID, boolean secureConnection) throws TTransportException {
        // The delegate is the raw server transport of the external channel, secure or plain
        // depending on the flag; the result below is always a wrapper around it.
        TServerTransport delegateServerTransport =
                getDelegateExternalServerTransport(channelID, secureConnection);

        if (delegateServerTransport != null) {
            TServerTransport transport;
            // A secure request needs SecureTransportFeature and throws without it; there is no
            // fallback to a plain server transport.
            if (secureConnection) {
                if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
                    transport =
                            PlatformManager.getPlatformManager()
                                    .getFeature(SecureTransportFeature.class)
                                    .getSecureWhisperLinkServerTransport(
                                            delegateServerTransport, null, channelID, false, false);
                } else {
                    throw new TTransportException("Failed to get the external server transport");
                }
            } else {
                // Plain requests wrap the delegate in a WhisperLink server transport bound to the
                // channel id.
                transport = new TWhisperLinkServerTransport(delegateServerTransport, channelID);
            }

            return transport;

        } else {
            // Reached only if the factory returned a null server transport; a missing factory
            // already threw inside the helper.
            throw new TTransportException(
                    "Failed to get delegate external server transport for channel: " + channelID);
        }
    }

    /**
     * Get the server side transport for the given description.
     *
     * @param description the description of the server.
     * @param channel the channel to be used when creating the server side.
     * @param timeout the timeout of socket.
     * @return the server connection transport.
     * @throws TransportException the exception on failure to start the server.
     */
    public TServerTransport getInternalServerTransport(
            Description description, TInternalCommunicationChannelFactory channel, int timeout)
            throws TTransportException {
        // Builds in two stages: first a raw server transport from the internal channel, then a
        // wrapper unless the raw one is already layered.
        TServerTransport transport;

        if (WhisperLinkUtil.serviceRequiresInternalEncryption(description.security)) {
            // Negative timeouts are clamped to 0 here and in the plain branch, so -1 becomes 0.
            transport = channel.getSecureServerTransport(description.sid, timeout < 0 ? 0 : timeout);
        } else {
            transport = channel.getServerTransport(description.sid, timeout < 0 ? 0 : timeout);
            // The bridge wrapper is applied only on the unencrypted branch; a service needing
            // internal encryption gets the secure server transport without it.
            if (isBridgeService(description)) {
                transport = new TBridgeServerTransport(transport);
            }
        }

        // Layered and object-cache server transports are returned as they are, which also keeps a
        // TBridgeServerTransport from being wrapped again if it is itself layered.
        if (!(transport instanceof TLayeredServerTransport)
                && !(transport instanceof TWpObjectCacheServerTransport)) {
            // Connection-level encryption requires SecureTransportFeature and throws when it is
            // absent, as the external server path does.
            if (WhisperLinkUtil.connectionRequiresEncryption(description.getSecurity())) {
                if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)) {
                    transport =
                            PlatformManager.getPlatformManager()
                                    .getFeature(SecureTransportFeature.class)
                                    .getSecureWhisperLinkServerTransport(
                                            transport, null, channel.getCommunicationChannelId(), true, true);
                } else {
                    throw new TTransportException("Secure Transport not supported");
                }
            } else {
                transport =
                        new TWhisperLinkServerTransport(
                                transport, channel.getCommunicationChannelId(), true, true);
            }
        }

        return transport;
    }

    /**
     * The channel used when a caller gives no internal channel name.
     */
    private String getDefaultInternalChannel() {
        return PlatformManager.getPlatformManager().getDefaultInternalChannel();
    }

    private TServerTransport getDelegateExternalServerTransport(
            String channelID, boolean secureConnection) throws TTransportException {
        // A missing factory throws; a factory that returns a null server transport yields null,
        // which the caller turns into its own exception.
        TExternalCommunicationChannelFactory channel = getExternalChannel(channelID);

        if (channel != null) {
            return secureConnection
                    ? channel.getSecureServerTransport()
                    : channel.getServerTransport();
        } else {
            throw new TTransportException(
                    "Failed to get external communication factory for channel: " + channelID);
        }
    }

    /**
     * This method retrieves the list of channels
     *
     * @return array of channels or null if there is nothing registered
     */
    public TInternalCommunicationChannelFactory[] getInternalChannels() {
        // Returns null only when no internal channels are registered; if channels exist but none
        // is discoverable, the result is an empty array.
        ArrayList<TCommunicationChannelFactory> channels =
                doGetChannels(PlatformManager.getPlatformManager().getAllInternalChannels());
        if (channels == null) {
            return null;
        }
        TInternalCommunicationChannelFactory[] channelArray =
                new TInternalCommunicationChannelFactory[channels.size()];
        channels.toArray(channelArray);
        return channelArray;
    }

    /**
     * This method retrieves the list of external channels registered
     *
     * @return array of channels or null if nothing is registered
     */
    public TExternalCommunicationChannelFactory[] getExternalChannels() {
        // Same null-versus-empty rule as getInternalChannels, applied to external channels.
        ArrayList<TCommunicationChannelFactory> channels =
                doGetChannels(PlatformManager.getPlatformManager().getAllExternalChannels());
        if (channels == null) {
            return null;
        }
        TExternalCommunicationChannelFactory[] channelArray =
                new TExternalCommunicationChannelFactory[channels.size()];
        channels.toArray(channelArray);
        return channelArray;
    }

    /**
     * This method retrieves the list of discoverable channels
     *
     * @param cp channels to be considered
     * @return list of channels, or null if none were given
     */
    private ArrayList<TCommunicationChannelFactory> doGetChannels(final Collection<?> cp) {
        // The unchecked cast below assumes every element is a TCommunicationChannelFactory;
        // non-discoverable ones are dropped, so a non-empty input can still give an empty list.
        ArrayList<TCommunicationChannelFactory> channels = new ArrayList<>(cp.size());

        if (cp.size() > 0) {
            for (TCommunicationChannelFactory c : (Collection<TCommunicationChannelFactory>) cp) {
                if (c.isDiscoverable()) {
                    channels.add(c);
                }
            }
        } else {
            return null;
        }

        return channels;
    }

    /**
     * Get the internal channel factory for the given description and channel
     *
     * @param description description
     * @return the factory of the given or default channel, else the first valid internal channel
     * factory, or null if there is none.
     */
    TInternalCommunicationChannelFactory getInternalChannelFactory(
            Description description, String channelName, Set<String> commIDExclusions) {
        // The named channel, or the default one when the name is empty, is tried first and is not
        // checked against commIDExclusions.
        TInternalCommunicationChannelFactory factory =
                getInternalChannelFactoryWithChannel(description, channelName);
        if (factory != null) {
            return factory;
        }

        // The loop returns on its first pass, so this yields the first valid factory in the
        // TreeSet's ordering, or null when the set is empty.
        for (TInternalCommunicationChannelFactory channel :
                getOrderedInternalChannelFactories(commIDExclusions)) {
            return channel;
        }

        return null;
    }

    /**
     * Passes the description through, so PlatformManager may choose the factory per service.
     */
    TInternalCommunicationChannelFactory getInternalChannelFactoryWithChannel(
            Description description, String channelName) {
        // An empty or null name is replaced by the platform default internal channel.
        if (StringUtil.isEmpty(channelName)) {
            channelName = getDefaultInternalChannel();
        }
        return getPlatformManager().getInternalChannel(description, channelName);
    }

    public TInternalCommunicationChannelFactory getInternalChannel(String name) {
        // Looks up by name alone, with no description.
        return PlatformManager.getPlatformManager().getInternalChannel(null, name);
    }

    public TExternalCommunicationChannelFactory getExternalChannel(String name) {
        return PlatformManager.getPlatformManager().getExternalChannel(name);
    }

    /**
     * Chooses the external factory for a device: the named channel if one is given, otherwise the
     * first ready, non-excluded channel that has a route on the device.
     */
    TExternalCommunicationChannelFactory getExternalChannelFactory(
            Device device, String channelName, Set<String> commIDExclusions) {

        if (device == null) {
            return null;
        }

        // A named channel is final: if it is unavailable this returns null with no fallback to
        // other channels, and exclusions are not applied.
        if (!StringUtil.isEmpty(channelName)) {
            return getExternalChannelFactoryWithChannel(device, channelName);
        }

        // Returns on the first element, giving the lowest factory in TreeSet order, or null when
        // none qualifies.
        for (TExternalCommunicationChannelFactory factory :
                getOrderedExternalChannelFactories(device, commIDExclusions)) {
            return factory;
        }

        return null;
    }

    TExternalCommunicationChannelFactory getExternalChannelFactoryWithChannel(
            Device device, String channelName) {
        // Needs the device to hold a route for the channel; otherwise null even when a factory
        // with that name is registered.
        if (StringUtil.isEmpty(channelName) || !isChannelAvailableInDevice(device, channelName)) {
            return null;
        }
        Log.debug(TAG, "Getting external transport for channel:" + channelName);
        return getPlatformManager().getExternalChannel(channelName);
    }

    /**
     * Get the ready, not excluded external channel factories which have a route on the device.
     *
     * @param device the device
     * @param commIDExclusions the excluded channel ids
     * @return the ordered set of valid external channel factories.
     */
    Set<TExternalCommunicationChannelFactory> getOrderedExternalChannelFactories(
            Device device, Set<String> commIDExclusions) {
        // A TreeSet orders the factories by their natural ordering and treats as one any two that
        // compare equal; the callers take the first element as their preferred channel.
        Set<TExternalCommunicationChannelFactory> factories =
                new TreeSet<>();

        if (device == null || device.getRoutesSize() == 0) {
            return factories;
        }

        // Iterates the device's route keys, so only channels the device advertises are considered;
        // keys with no registered factory get a null factory, which the validity check rejects.
        for (String channel : device.getRoutes().keySet()) {

            TExternalCommunicationChannelFactory factory =
                    getPlatformManager().getExternalChannel(channel);

            Log.debug(
                    TAG,
                    "Getting external transport for channel:"
                            + channel
                            + ": Channel connected? :"
                            + ((factory == null) ? false : factory.isChannelReady())
                            + ": ext channel :"
                            + factory);

            if (isValidExternalChannel(device, factory, commIDExclusions)) {
                factories.add(factory);
            }
        }

        return factories;
    }

    Set<TInternalCommunicationChannelFactory> getOrderedInternalChannelFactories(
            Set<String> commIDExclusions) {
        // Unlike the external version, this ignores routes and readiness; any discoverable,
        // non-excluded internal channel qualifies.
        Set<TInternalCommunicationChannelFactory> factories =
                new TreeSet<>();

        for (TInternalCommunicationChannelFactory factory :
                getPlatformManager().getAllInternalChannels()) {
            if (isValidInternalChannel(factory, commIDExclusions)) {
                factories.add(factory);
            }
        }

        return factories;
    }

    private boolean isValidExternalChannel(
            Device device, TExternalCommunicationChannelFactory factory, Set<String> commIDExclusions) {
        // A null or not-yet-ready factory is rejected before exclusions and routes are checked.
        if (factory == null || !factory.isChannelReady()) {
            return false;
        }

        if (isChannelExcluded(factory, commIDExclusions)) {
            return false;
        }

        // The route is looked up by the factory's own channel id, which may differ from the route
        // key the factory was found under.
        return hasValidRoute(device, factory);
    }

    private boolean hasValidRoute(Device device, TExternalCommunicationChannelFactory factory) {
        // A present key with a null Route value also counts as no route.
        return factory != null && device.getRoutes().get(factory.getCommunicationChannelId()) != null;
    }

    private boolean isValidInternalChannel(
            TInternalCommunicationChannelFactory factory, Set<String> commIDExclusions) {
        if (factory == null) {
            return false;
        }

        if (!factory.isDiscoverable()) {
            return false;
        }

        if (isChannelExcluded(factory, commIDExclusions)) {
            return false;
        }
        return true;
    }

    private static boolean isChannelExcluded(
            TCommunicationChannelFactory factory, Set<String> commIDExclusions) {
        // A null exclusion set excludes nothing; a match compares the exact communication channel
        // id.
        return commIDExclusions != null && commIDExclusions.contains(factory.getCommunicationChannelId());
    }

    private boolean isBridgeService(@NotNull Description description) {
        // A bridge service needs both the REQUIRE_DEVICE flag and the LOCAL access level; either
        // one alone gives the standard path.
        return ThriftEnumBitFieldUtil.contains(description.getFlags(), Flags.REQUIRE_DEVICE)
                && ThriftEnumBitFieldUtil.contains(description.getAccessLevel(), AccessLevel.LOCAL);
    }

    @Nullable
    private String extractAssociatedTransportId(@Nullable ConnectionOptions connectionOptions) {

        // Stays null unless a data channel is requested and some external factory meets the
        // request's filter.
        String associatedTransportId = null;

        if (connectionOptions != null && connectionOptions.isDataChannelRequested()) {
            TExternalCommunicationChannelFactory factory =
                    getFilteredExternalChannelFactory(connectionOptions.getDataChannelFilter());
            Log.debug(TAG, "AssociatedFactory obtained :" + factory);
            if (factory != null) {
                associatedTransportId = factory.getCommunicationChannelId();
            }
            Log.debug(TAG, "Associated Id obtained :" + associatedTransportId);
        }
        return associatedTransportId;
    }

    private TExternalCommunicationChannelFactory
    getFilteredExternalChannelFactory(TransportFeatures.TransportFeaturesFilter filter) {
        // A data-channel request with no filter finds no associated channel.
        if (filter == null) {
            Log.info(TAG, "Filter is null");
            return null;
        }

        Set<TExternalCommunicationChannelFactory> factoryList =
                new TreeSet<>();

        // Every registered external channel is checked, whether ready or routed or not; channels
        // without transport features cannot match any filter.
        for (TExternalCommunicationChannelFactory factory :
                PlatformManager.getPlatformManager().getAllExternalChannels()) {
            Log.info(
                    TAG,
                    "Looking at channel :" + ((factory != null) ? factory.getCommunicationChannelId() : "No id"));
            if (factory != null && factory.getTransportFeatures() != null) {
                if (factory.getTransportFeatures().satisfiesFilter(filter)) {
                    factoryList.add(factory);
                }
            }
        }
        Log.debug(TAG, "Associated channels size=" + factoryList.size());
        TExternalCommunicationChannelFactory associatedFactory = null;
        // The first match in TreeSet order becomes the associated channel.
        if (factoryList.size() > 0) {
            associatedFactory = factoryList.iterator().next();
        }
        return associatedFactory;
    }

    private boolean shouldWrapTransport(@NotNull TTransport transport) {
        // Transports that are already layered or object-cache backed are used directly, so they
        // are not wrapped a second time.
        return !(transport instanceof TLayeredTransport)
                && !(transport instanceof TWpObjectCacheTransport);
    }

    protected static boolean isTransportAuthenticationSupported(TTransport transport) {
        Log.debug(TAG, "isAuthenticationFeatureTransport - transport:" + transport);
        // The transport must both implement AuthenticationFeature and report support at run time.
        return (transport instanceof AuthenticationFeature)
                && ((AuthenticationFeature) transport).isAuthenticationSupported();
    }

    protected TTransportExtended getInternalTransport(
            Description description, String channelName, int timeout, Set<String> commIDExclusions) {
        // Returns null rather than throwing when no internal factory can be found, and the caller
        // treats null as a failed build.
        TInternalCommunicationChannelFactory factory =
                getInternalChannelFactory(description, channelName, commIDExclusions);
        if (factory == null) {
            Log.error(TAG, "Unable to get internal transport, channel factory is null");
            return null;
        }
        TTransport transport;
        // A service needing internal encryption gets the factory's secure transport; negative
        // timeouts become 0 in both branches.
        if (WhisperLinkUtil.serviceRequiresInternalEncryption(description.getSecurity())) {
            transport = factory.getSecureTransport(description.getSid(), timeout < 0 ? 0 : timeout);
        } else {
            transport = factory.getTransport(description.getSid(), timeout < 0 ? 0 : timeout);
        }
        // commID is the id of the factory actually chosen, which may differ from channelName when
        // a fallback was used.
        return new TTransportExtended(transport, factory.getCommunicationChannelId());
    }

    protected TTransportExtended getExternalTransport(
            Device device,
            String channelName,
            int connectTimeout,
            int readTimeout,
            boolean omitHeader,
            Set<String> commIDExclusions)
            throws TTransportException {
        TTransport transport;

        // A device with no routes cannot reach any external channel, so this returns null early
        // instead of searching.
        if (device == null || device.getRoutesSize() == 0) {
            Log.error(
                    TAG, "Unable to get external transport, device or routes is null, channel=" + channelName);
            return null;
        }

        TExternalCommunicationChannelFactory factory =
                getExternalChannelFactory(device, channelName, commIDExclusions);

        if (factory == null) {
            Log.error(
                    TAG,
                    "Unable to get external transport, channel factory is null, channel="
                            + channelName);
            return null;
        }

        // The route comes from the chosen factory's id, not from channelName, so a fallback
        // factory uses its own route.
        Route info = device.getRoutes().get(factory.getCommunicationChannelId());

        if (info == null) {
            Log.error(
                    TAG, "Unable to get external transport, route info null, channel=" + channelName);
            return null;
        }

        // The flag the caller passes here is its secureConnection value; true selects the
        // factory's secure transport.
        if (omitHeader) {
            // Negative timeouts map to 0 for both connect and read; for example readTimeout -1
            // becomes 0, while 5000 passes through.
            transport =
                    factory.getSecureTransport(
                            new TransportOptions.Builder()
                                    .connInfo(info)
                                    .connectTimeout(connectTimeout < 0 ? 0 : connectTimeout)
                                    .readTimeout(readTimeout >= 0 ? readTimeout : 0)
                                    .build());
        } else {
            transport =
                    factory.getTransport(
                            new TransportOptions.Builder()
                                    .connInfo(info)
                                    .connectTimeout(connectTimeout < 0 ? 0 : connectTimeout)
                                    .readTimeout(readTimeout >= 0 ? readTimeout : 0)
                                    .build());
        }

        return new TTransportExtended(transport, factory.getCommunicationChannelId());
    }

    private TTransportExtended getTransportForBridgeService(
            Device device,
            Description description,
            final int timeout,
            Set<String> commIDExclusions) {

        // A null channel name makes the internal lookup use the default internal channel.
        TTransportExtended internalTransportExtended =
                getInternalTransport(description, null, timeout, commIDExclusions);

        if (internalTransportExtended != null) {
            // The internal transport is wrapped together with the target device, which may be null
            // for local targets.
            TTransport bridgeTransport =
                    new TBridgeTransport(internalTransportExtended.transport, device);
            return new TTransportExtended(bridgeTransport, internalTransportExtended.commID);
        }

        // Failure is signalled by a holder with a null transport and a null id, not by a null
        // return.
        return new TTransportExtended(null, null);
    }

    private boolean isLocalDevice(@Nullable Device device) {
        return device == null || WhisperLinkUtil.isLocalDevice(device);
    }

    @Nullable
    private TTransportExtended getTransportForStandardService(
            @Nullable ConnectionInfo connectionInfo,
            @NotNull Description description,
            final @Nullable String channel,
            final @Nullable String connectionTag,
            final int timeout,
            final int readTimeout,
            final @Nullable ConnectionOptions dataTransportRequirements,
            @Nullable Set<String> commIDExclusions)
            throws TTransportException {

        // The destination comes from the already settled connectionInfo, which may be the caller's
        // device after an override.
        Device destination = connectionInfo.getDestination();

        TTransportExtended transportExtended = null;
        // Stays false for local targets, so internal transports never take the secure wrapper
        // below.
        boolean secureConnection = false;
        String associatedTransportId = null;
        String connInfo = null;

        // get internal transport for local devices.
        // Otherwise, get the external transport
        if (isLocalDevice(destination)) {

            Log.debug(
                    TAG, String.format("Get transport for local device %s", description.getSid()));

            transportExtended =
                    getInternalTransport(
                            description, channel, timeout, commIDExclusions);

        } else {

            Log.debug(
                    TAG,
                    String.format(
                            "Get transport for remote device %s", description.getSid() + "; channel:" + channel));

            // Remote connections that need encryption ask the external factory for its secure
            // transport and are later given the secure wrapper.
            secureConnection = WhisperLinkUtil.connectionRequiresEncryption(description.getSecurity());
            transportExtended =
                    getExternalTransport(
                            destination,
                            channel,
                            timeout,
                            readTimeout,
                            secureConnection,
                            commIDExclusions);

            // The associated data-channel id is worked out only once an external transport exists.
            if (transportExtended != null) {
                associatedTransportId = extractAssociatedTransportId(dataTransportRequirements);
            }
        }

        // Failure returns a holder that keeps the requested channel as commID but has a null
        // transport.
        if (transportExtended == null) {
            // the transport was not created
            return new TTransportExtended(null, channel);
        }

        // This is null when commID names no external channel, and connInfo then stays null.
        TExternalCommunicationChannelFactory transportCommFactory =
                getPlatformManager().getExternalChannel(transportExtended.commID);

        Device source = connectionInfo.getSource();
        // Metadata is taken only from the source's own route on the same channel; a source without
        // that route leaves connInfo null.
        if (transportCommFactory != null
                && source != null
                && source.getRoutesSize() > 0
                && source.getRoutes().containsKey(transportExtended.commID)) {
            connInfo = transportCommFactory.getConnectionMetadata(source.getRoutes().get(transportExtended.commID));
        }
        TTransport transport = transportExtended.transport;
        if (shouldWrapTransport(transport)) {
            // The secure wrapper needs both the feature and secureConnection; when the feature is
            // missing, the plain WhisperLink wrapper is used even for a connection that needs
            // encryption.
            if (PlatformManager.getPlatformManager().isFeatureSupported(SecureTransportFeature.class)
                    && secureConnection) {
                transport =
                        PlatformManager.getPlatformManager()
                                .getFeature(SecureTransportFeature.class)
                                .getSecureWhisperLinkTransport(
                                        transport,
                                        associatedTransportId,
                                        description,
                                        source,
                                        destination,
                                        transportExtended.commID,
                                        connectionTag,
                                        connectionInfo.getSourceServicesHash(),
                                        connectionInfo.getConnectionInfoVersion(),
                                        connInfo,
                                        source.getAccountHint(),
                                        WhisperLinkUtil.getAmazonDeviceType(source));
            } else {
                transport =
                        new TWhisperLinkTransport(
                                transport,
                                associatedTransportId,
                                description,
                                source,
                                destination,
                                transportExtended.commID,
                                connectionTag,
                                connectionInfo.getSourceServicesHash(),
                                connectionInfo.getConnectionInfoVersion(),
                                connInfo,
                                source.getAccountHint(),
                                WhisperLinkUtil.getAmazonDeviceType(source));
            }
            // The direct-app flag is set only on wrapped transports; transports passed through
            // unwrapped never get it.
            if (dataTransportRequirements != null && dataTransportRequirements.isDirectAppConnectionRequested()) {
                ((TWhisperLinkTransport) transport).setDirectAppConnectionRequest(true);
            }
        }
        // The wrapped transport is returned with the channel id that was actually used.
        return new TTransportExtended(transport, transportExtended.commID);
    }

    /**
     * Package-private, so outside code gets the shared instance through getTransportManager.
     */
    TTransportManager() {}

    /**
     * Helper class to implement a thread safe singleton.
     */
    static class SingletonHolder {
        private static final TTransportManager INSTANCE = new TTransportManager();

        private SingletonHolder() {}

        public static TTransportManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Channel selection goes through this non-final instance method, so it can be overridden
     * within the package; several other methods call the static PlatformManager accessor directly.
     */
    PlatformManager getPlatformManager() {
        return PlatformManager.getPlatformManager();
    }

    private boolean isChannelAvailableInDevice(Device device, String channelName) {
        // A null device or one with no routes has no channels; otherwise the channel name must be
        // a key in its route map.
        return (device != null)
                && (device.getRoutesSize() != 0)
                && (device.getRoutes().containsKey(channelName));
    }
}
