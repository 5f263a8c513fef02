package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

/**
 * Base of a hosted callback. Its description is the one the registrar returns with the
 * registered DeviceCallback; before registration it has none.
 */
public abstract class DefaultCallback implements WPCallback {

    private DeviceCallback registeredCallback;

    @Override
    public String getCallbackPrefix() {
        return null;
    }

    @Override
    public synchronized void handleCallbackRegistered(DeviceCallback callback) {
        this.registeredCallback = callback;
    }

    @Override
    public synchronized DeviceCallback getRegisteredCallback() {
        return this.registeredCallback;
    }

    @Override
    public synchronized Description getDescription() {
        return this.registeredCallback == null ? null : this.registeredCallback.getCallbackService();
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory transportFactory) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }
}
