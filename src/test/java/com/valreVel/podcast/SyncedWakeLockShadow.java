package com.valreVel.podcast;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Robolectric's wake lock takes acquire() unsynchronized while release() is synchronized, so a lock
 * shared by several threads (as PodcastUpdateService's is: database, network and job threads) can
 * throw ConcurrentModificationException in the shadow. A real wake lock is thread-safe: this shadow
 * makes acquire() take the same lock.
 */
@Implements(PowerManager.WakeLock.class)
public class SyncedWakeLockShadow extends ShadowPowerManager.ShadowWakeLock {
    @Implementation
    @Override
    protected synchronized void acquire() {
        super.acquire();
    }
}
