package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import org.apache.thrift.TProcessor;

/** Something a WPServer hosts: a service or a callback, with the thrift processor serving it. */
public interface WPProcessor {

    /** Whether the processor wants an internal channel; DEFAULT leaves it to the server. */
    enum TransportPermission {
        ALLOW, DENY, DEFAULT
    }

    Description getDescription();

    TProcessor createProcessor();

    Object getProcessorImpl();

    TransportPermission allowTransport(TInternalCommunicationChannelFactory transportFactory);

    int getConnectionTimeout();

    void initialize();

    void onServerStart();

    void onServerStop();
}
