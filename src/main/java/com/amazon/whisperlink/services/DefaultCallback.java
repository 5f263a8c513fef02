/*
 * Gives a hosted callback its description and registration state. Until handleCallbackRegistered
 * stores the DeviceCallback from the registrar, getDescription returns a template with access
 * level LOCAL|ALL and version 1. After that it returns the registered callback's service
 * description. Those three methods synchronize on the instance, so a reader sees either the
 * template or the registered description, never one half-set.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

/**
 * Base of a hosted callback. Before registration its description only carries the access level
 * and version to register with; afterwards it is the one the registrar returned with the
 * registered DeviceCallback.
 */
public abstract class DefaultCallback implements WPCallback {

    private DeviceCallback registeredCallback;
    private final Description template;

    protected DefaultCallback() {
        this.template = new Description();
        // The two access levels are OR-ed as bit flags, so both are set.
        this.template.setAccessLevel(AccessLevel.LOCAL.getValue() | AccessLevel.ALL.getValue());
        this.template.setVersion((short) 1);
    }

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
        // Once a callback is registered, the template is no longer used, even if the registered
        // callback's description is null.
        return this.registeredCallback == null ? this.template : this.registeredCallback.getCallbackService();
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
