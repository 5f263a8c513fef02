/*
 * Holds the connection settings, which are set on the nested Builder and fixed when build runs.
 * Each Builder setter stores one value and returns the builder so calls can be chained, and build
 * copies the builder's current fields into a new ConnectionOptions that has only getters.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TransportFeatures;

import java.util.List;

/**
 * How a Connection connects: the channels to try in order, read and idle timeouts in
 * milliseconds, whether a data channel or a direct connection to the app is wanted, and the route
 * of that direct connection.
 */
public class ConnectionOptions {

    private final List<String> communicationChannels;
    private final int readTimeout;
    private final int idleTimeout;
    private final boolean dataChannel;
    private final boolean directAppConnection;
    private final Route directConnectionRoute;
    private final TransportFeatures.TransportFeaturesFilter dataChannelFilter;

    private ConnectionOptions(Builder b) {
        // Fields are copied by reference, so the channel list and the filter are shared with the
        // builder and with any later instance built from it.
        this.communicationChannels = b.communicationChannels;
        this.readTimeout = b.readTimeout;
        this.idleTimeout = b.idleTimeout;
        this.dataChannel = b.dataChannel;
        this.directAppConnection = b.directAppConnection;
        this.directConnectionRoute = b.directConnectionRoute;
        this.dataChannelFilter = b.dataChannelFilter;
    }

    /**
     * Returns the list exactly as it was passed in, or null when the builder never set one.
     */
    public List<String> getCommunicationChannels() {
        return this.communicationChannels;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public int getIdleTimeout() {
        return this.idleTimeout;
    }

    public boolean isDataChannelRequested() {
        return this.dataChannel;
    }

    public boolean isDirectAppConnectionRequested() {
        return this.directAppConnection;
    }

    public Route getDirectConnectionRoute() {
        return this.directConnectionRoute;
    }

    /** The features a data channel must have: a reliable data channel. */
    public TransportFeatures.TransportFeaturesFilter getDataChannelFilter() {
        return this.dataChannelFilter;
    }

    /**
     * Values left unset keep Java defaults: a null channel list and route, zero timeouts and false
     * flags.
     */
    public static class Builder {
        private List<String> communicationChannels;
        private int readTimeout;
        private int idleTimeout;
        private boolean dataChannel;
        private boolean directAppConnection;
        private Route directConnectionRoute;
        /**
         * The default filter is a new TransportFeaturesFilter(Boolean.TRUE, null). Passing null to
         * dataChannelFilter stores null and does not bring back this default.
         */
        private TransportFeatures.TransportFeaturesFilter dataChannelFilter =
                new TransportFeatures.TransportFeaturesFilter(Boolean.TRUE, null);

        public Builder communicationChannels(List<String> channels) {
            this.communicationChannels = channels;
            return this;
        }

        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder idleTimeout(int idleTimeout) {
            this.idleTimeout = idleTimeout;
            return this;
        }

        public Builder dataChannel(boolean dataChannel) {
            this.dataChannel = dataChannel;
            return this;
        }

        public Builder directAppConnection(boolean directAppConnection) {
            this.directAppConnection = directAppConnection;
            return this;
        }

        public Builder directConnectionRoute(Route route) {
            this.directConnectionRoute = route;
            return this;
        }

        public Builder dataChannelFilter(TransportFeatures.TransportFeaturesFilter filter) {
            this.dataChannelFilter = filter;
            return this;
        }

        /**
         * build can be called more than once; each call makes a new object from the builder's
         * values at that moment.
         */
        public ConnectionOptions build() {
            return new ConnectionOptions(this);
        }
    }
}
