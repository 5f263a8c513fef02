package com.amazon.whisperlink.platform;

import com.amazon.whisperplay.hosting.HostingManager;

/** Hosting for WhisperPlayImpl; it holds no services of its own. */
public class HostingManagerImpl implements HostingManager {

    private boolean stopped;

    public synchronized void onPlatformNotReady() {
    }

    public synchronized void shutDown() {
        this.stopped = true;
    }

    public synchronized boolean isShutDown() {
        return this.stopped;
    }
}
