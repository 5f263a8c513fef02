/*
 * Describes one channel's features through chained setters. A filter of optional requirements is
 * matched against it, and compareTo orders it against other channels when choosing among them.
 */
package com.amazon.whisperlink.transport;

/**
 * What a channel offers: data channel support, data channel reliability, and a priority. Channels
 * rank by priority (lower first), then reliable data channels before others.
 */
public class TransportFeatures implements Comparable<TransportFeatures> {

    private boolean dataChannelSupport;
    private boolean dataChannelReliabilitySupport;
    /**
     * An unset priority is Integer.MAX_VALUE, so a channel that never sets one ranks after every
     * channel that does.
     */
    private int priority = Integer.MAX_VALUE;

    /** The features a data channel must have; a null requirement accepts either value. */
    public static class TransportFeaturesFilter {
        private final Boolean dataChannelSupport;
        private final Boolean dataChannelReliabilitySupport;

        public TransportFeaturesFilter(Boolean dataChannelSupport, Boolean dataChannelReliabilitySupport) {
            this.dataChannelSupport = dataChannelSupport;
            this.dataChannelReliabilitySupport = dataChannelReliabilitySupport;
        }
    }

    public TransportFeatures setDataChannelSupport(boolean value) {
        this.dataChannelSupport = value;
        return this;
    }

    public TransportFeatures setDataChannelReliabilitySupport(boolean value) {
        this.dataChannelReliabilitySupport = value;
        return this;
    }

    public TransportFeatures setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public boolean satisfiesFilter(TransportFeaturesFilter filter) {
        if (filter == null) {
            return true;
        }
        // Comparing a Boolean with a boolean unboxes it, so this compares values. For example, a
        // filter of (true, null) accepts any channel with data channel support, whatever its
        // reliability.
        return (filter.dataChannelSupport == null || filter.dataChannelSupport == this.dataChannelSupport)
                && (filter.dataChannelReliabilitySupport == null
                        || filter.dataChannelReliabilitySupport == this.dataChannelReliabilitySupport);
    }

    @Override
    public int compareTo(TransportFeatures other) {
        // A null other ranks after this one.
        if (other == null) {
            return -1;
        }
        if (this.priority != other.priority) {
            return this.priority < other.priority ? -1 : 1;
        }
        // For example, of two channels with priority 2, the reliable one is smaller. Equal
        // priority and reliability compare as 0, and data channel support plays no part in the
        // order.
        if (this.dataChannelReliabilitySupport != other.dataChannelReliabilitySupport) {
            return this.dataChannelReliabilitySupport ? -1 : 1;
        }
        return 0;
    }
}
