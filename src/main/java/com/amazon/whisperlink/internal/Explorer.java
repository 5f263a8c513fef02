package com.amazon.whisperlink.internal;

/** A discovery mechanism (mDNS, cloud, local...) and the transports whose routes it finds. */
public interface Explorer {

    String getExplorerIdentifier();

    String[] getAssociatedTransportIdentifiers();
}
