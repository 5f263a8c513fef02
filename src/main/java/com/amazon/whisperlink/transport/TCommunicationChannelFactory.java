package com.amazon.whisperlink.transport;

/** A communication channel (memory, inet, udp...) that makes transports, ranked by its features. */
public interface TCommunicationChannelFactory extends Comparable<TCommunicationChannelFactory> {

    void start();

    void stop();

    String getCommunicationChannelId();

    TransportFeatures getTransportFeatures();

    boolean isDiscoverable();
}
