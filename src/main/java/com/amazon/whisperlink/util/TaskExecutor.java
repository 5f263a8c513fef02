package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named thread pool for WhisperLink tasks. A pool initialized with a thread limit and no queue
 * rejects a task when every thread is busy (RejectedExecutionException), which callers retry.
 */
public class TaskExecutor {

    private static final String TAG = "TaskExecutor";

    private final String name;
    private ThreadPoolExecutor executor;

    /** A unit of work with a name; interrupt asks it to stop. */
    public abstract static class Task implements Runnable {
        private final String name;
        private final String serviceId;

        public Task(String name) {
            this(name, null);
        }

        public Task(String name, String serviceId) {
            this.name = name;
            this.serviceId = serviceId;
        }

        public String getName() {
            return this.name;
        }

        protected abstract void doRun();

        public void interrupt() {
        }

        @Override
        public void run() {
            String old = Thread.currentThread().getName();
            if (this.name != null) {
                Thread.currentThread().setName(this.name);
            }
            try {
                doRun();
            } finally {
                Thread.currentThread().setName(old);
            }
        }
    }

    public TaskExecutor(String name) {
        this.name = name;
    }

    public synchronized void initialize(int threads) {
        initialize(threads, null, false);
    }

    /**
     * queue null with rejectWhenBusy makes the pool hand tasks straight to a thread; otherwise the
     * given queue, or an unbounded one, holds the waiting tasks.
     */
    public synchronized void initialize(int threads, java.util.concurrent.BlockingQueue<Runnable> queue, boolean rejectWhenBusy) {
        if (this.executor != null && !this.executor.isShutdown()) {
            return;
        }
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, TaskExecutor.this.name + "-" + count.incrementAndGet());
            }
        };
        java.util.concurrent.BlockingQueue<Runnable> q = queue != null ? queue
                : (rejectWhenBusy ? new SynchronousQueue<Runnable>() : new LinkedBlockingQueue<Runnable>());
        int max = Math.max(1, threads);
        this.executor = new ThreadPoolExecutor(q instanceof SynchronousQueue ? 0 : max, max, 60L, TimeUnit.SECONDS, q, factory);
    }

    public synchronized boolean isInitialized() {
        return this.executor != null && !this.executor.isShutdown();
    }

    public void execute(Task task) throws RejectedExecutionException {
        execute(task.getName(), task);
    }

    public synchronized void execute(String taskName, Runnable runnable) throws RejectedExecutionException {
        if (this.executor == null || this.executor.isShutdown()) {
            throw new RejectedExecutionException("TaskExecutor " + this.name + " is not running");
        }
        this.executor.execute(runnable);
    }

    /** Lets running tasks end for timeout ms, then forces them for forceTimeout ms more. */
    public void shutDown(long forceTimeout, long timeout) {
        ThreadPoolExecutor ex;
        synchronized (this) {
            ex = this.executor;
            this.executor = null;
        }
        if (ex == null) {
            return;
        }
        ex.shutdown();
        try {
            if (!ex.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
                ex.shutdownNow();
                if (!ex.awaitTermination(forceTimeout, TimeUnit.MILLISECONDS)) {
                    Log.warning(TAG, "Tasks of " + this.name + " did not end");
                }
            }
        } catch (InterruptedException e) {
            ex.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
