/*
 * Tracks whether the platform is ready for discovery and, each time it becomes ready, tells the
 * owning WhisperPlayImpl that service discovery is ready.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.discovery.DiscoveryManager;

/** Discovery for WhisperPlayImpl: it reports discovery ready as soon as the platform is. */
public class DiscoveryManagerImpl implements DiscoveryManager {

    private static final String TAG = "DiscoveryManagerImpl";

    private final WhisperPlayImpl whisperPlay;
    private boolean ready;

    public DiscoveryManagerImpl(WhisperPlayImpl whisperPlay) {
        this.whisperPlay = whisperPlay;
    }

    public void onPlatformReady() {
        // The flag is set under the lock, but the WhisperPlayImpl callback runs after the lock is
        // released, so a slow callback does not block isReady.
        synchronized (this) {
            this.ready = true;
        }
        Log.debug(TAG, "platform ready");
        this.whisperPlay.onServiceDiscoveryReady();
    }

    public synchronized void onPlatformNotReady() {
        this.ready = false;
    }

    public synchronized boolean isReady() {
        return this.ready;
    }

    /**
     * Shutting down only clears readiness, as onPlatformNotReady does.
     */
    public synchronized void shutDown() {
        this.ready = false;
    }
}
