/*
 * Keeps one process-wide map from each connection to its options. Once start has run, a single
 * daemon thread asks every mapped connection to check itself and close when idle. Callers add and
 * remove entries through a concurrent map, so the checker can walk it while they do. shutDown
 * stops the thread and clears every entry, and start may be called again after it.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.thrift.ConnectionV2;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Tracks open ConnectionV2s whose options give an idle timeout, and while started checks them
 * every CHECK_INTERVAL_MS so that each closes itself once idle for longer than its timeout.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";
    static final long CHECK_INTERVAL_MS = 5000;

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private final Map<ConnectionV2<?>, ConnectionOptions> tracked = new ConcurrentHashMap<ConnectionV2<?>, ConnectionOptions>();
    /**
     * Null while stopped. Only start and shutDown touch it, both under the instance lock, so a
     * second start does nothing while one thread already exists.
     */
    private ScheduledExecutorService checker;

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (this.checker != null) {
            return;
        }
        // A daemon thread, so a running checker never keeps the JVM from exiting.
        this.checker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "WPConnectionManager");
                t.setDaemon(true);
                return t;
            }
        });
        // With a fixed delay, the first pass runs 5000 ms after start and each later pass runs
        // 5000 ms after the previous one ends, so passes never overlap.
        this.checker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                checkIdleConnections();
            }
        }, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void shutDown() {
        if (this.checker != null) {
            // shutdownNow also interrupts a pass that is running.
            this.checker.shutdownNow();
            this.checker = null;
        }
        this.tracked.clear();
    }

    /** Only connections with a positive idle timeout are tracked. */
    public void startTracking(ConnectionV2<?> connection, ConnectionOptions options) {
        // An idle timeout of 0 or less leaves the connection untracked. Tracking the same
        // connection again replaces its options.
        if (connection != null && options != null && options.getIdleTimeout() > 0) {
            this.tracked.put(connection, options);
        }
    }

    public void stopTracking(ConnectionV2<?> connection) {
        if (connection != null) {
            this.tracked.remove(connection);
        }
    }

    void checkIdleConnections() {
        // Iterates over a copy of the keys, so connections removed during the pass, for example by
        // closing, do not disturb the loop.
        List<ConnectionV2<?>> connections = new ArrayList<ConnectionV2<?>>(this.tracked.keySet());
        for (ConnectionV2<?> connection : connections) {
            try {
                connection.checkAndAutoClose();
            } catch (RuntimeException e) {
                Log.warning(TAG, "Idle check failed", e);
            }
        }
    }
}
