/*
 * Two static executors back the helpers. One is a single-thread scheduler, so tasks posted to it
 * never run at the same time. The other is a cached pool that adds threads as needed for blocking
 * work. Both pools make daemon threads, so they do not keep the JVM alive. Runnables are wrapped
 * to log a RuntimeException at debug level and then throw it again. submitToWorker submits its
 * Callable without that wrapper, so its failures show only through the Future.
 */
package com.amazon.whisperlink.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WhisperLink's threads: one "WP thread" that runs platform work in order (also delayed or
 * periodic), and a worker pool for blocking jobs. A periodic task stops repeating when it throws.
 */
public class ThreadUtils {

    private static final String TAG = "ThreadUtils";

    private static final ScheduledExecutorService WP_THREAD = Executors.newSingleThreadScheduledExecutor(daemonFactory("WPThread"));

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(daemonFactory("WPWorker"));

    /**
     * Each factory numbers its threads from 1, giving names such as WPThread-1, WPWorker-1 and
     * WPWorker-2.
     */
    private static ThreadFactory daemonFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    private static Runnable logged(final String name, final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    Log.debug(TAG, "Task " + name + " ended: " + e.getMessage());
                    // Throwing again matters: a fixed-delay schedule stops repeating only when the
                    // task throws, and a failure that is only logged would let it keep running.
                    throw e;
                }
            }
        };
    }

    public static void postToWPThread(String name, Runnable r) {
        WP_THREAD.execute(logged(name, r));
    }

    public static void postDelayedToWPThread(String name, Runnable r, long delayMs) {
        WP_THREAD.schedule(logged(name, r), delayMs, TimeUnit.MILLISECONDS);
    }

    /** Runs r after delayMs and then every periodMs until it throws. */
    public static void postDelayedToWPThread(String name, Runnable r, long delayMs, long periodMs) {
        WP_THREAD.scheduleWithFixedDelay(logged(name, r), delayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    public static void runInWorker(String name, Runnable r) {
        WORKERS.execute(logged(name, r));
    }

    public static <T> Future<T> submitToWorker(String name, Callable<T> c) {
        return WORKERS.submit(c);
    }

    public static ExecutorService newSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(daemonFactory(name));
    }
}
