/*
 * Runs a server that accepts client connections in a loop and hands each one to a worker on a
 * thread pool, where a per-connection processor handles messages until the client leaves or the
 * server stops. serve() listens, accepts and dispatches WorkerProcess tasks, then shuts the pool
 * down and waits a bounded time for the workers to end. stop() sets the shared stopped_ flag and
 * interrupts the accept. An optional table shared with callers maps each worker thread to its
 * client, so currentTransport() can find the connection being served on the calling thread.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.util.Log;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

public class TThreadPoolServer2 extends TServer {
    private static final String TAG = "TThreadPoolServer2";
    /**
     * Written by stop() on another thread and read by the accept loop and by every worker between
     * messages, so it must be volatile.
     */
    private volatile boolean stopped_;
    private final TimeUnit stopTimeoutUnit;
    private final long stopTimeoutVal;
    private ExecutorService executorService_;
    /**
     * Stays null unless a table is passed in, and a null table turns thread registration off
     * entirely.
     */
    private Hashtable<Thread, TTransport> activeConns;

    public TThreadPoolServer2(Args args) {
        this(null, args);
    }

    public TThreadPoolServer2(Hashtable<Thread, TTransport> activeConns, Args args) {
        super(args);
        // A SynchronousQueue holds no tasks, so each execute() either hands off to an idle thread
        // or starts a new one up to maxWorkerThreads. Idle threads above the minimum exit after 60
        // seconds.
        this.executorService_ = new ThreadPoolExecutor(args.minWorkerThreads, args.maxWorkerThreads, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        this.stopTimeoutUnit = args.stopTimeoutUnit;
        this.stopTimeoutVal = args.stopTimeoutVal;
        if (activeConns != null) {
            this.activeConns = activeConns;
        }
    }

    /**
     * Gives a non-null result only when called on a worker thread during its processing loop and
     * only when a table was supplied.
     */
    public TTransport currentTransport() {
        if (this.activeConns == null) {
            return null;
        }
        return this.activeConns.get(Thread.currentThread());
    }

    @Override
    public void serve() {
        try {
            // If listening fails, the loop is skipped and the error is logged in the outer catch.
            this.serverTransport_.listen();
            this.stopped_ = false;
            setServing(true);
            while (!this.stopped_) {
                try {
                    Log.debug(TAG, "before accept, server transport=" + this.serverTransport_);
                    TTransport client = this.serverTransport_.accept();
                    if (client != null) {
                        Log.debug(TAG, "creating worker process");
                        WorkerProcess wp = new WorkerProcess(client);
                        try {
                            this.executorService_.execute(wp);
                        } catch (RejectedExecutionException e) {
                            wp.run();
                        }
                    }
                    Log.debug(TAG, "after accept, server transport=" + this.serverTransport_);
                } catch (TTransportException ttx) {
                    // stop() interrupts the server transport, which makes accept() throw, so the
                    // warning is suppressed once the stop flag is set.
                    if (!this.stopped_) {
                        Log.warning(TAG, "Transport error occurred during acceptance of message.", ttx);
                    }
                }
            }
            // Running workers are not cut off by shutdown; they end on their own, checking
            // stopped_ between messages.
            this.executorService_.shutdown();
            long timeoutMS = this.stopTimeoutUnit.toMillis(this.stopTimeoutVal);
            long now = System.currentTimeMillis();
            // Interrupted waits resume with the remaining budget. For example, 60 seconds gives
            // 60000 ms, and an interrupt after 1500 ms leaves 58500 ms. The loop ends after any
            // uninterrupted wait.
            while (timeoutMS >= 0) {
                try {
                    this.executorService_.awaitTermination(timeoutMS, TimeUnit.MILLISECONDS);
                    break;
                } catch (InterruptedException ix) {
                    long newnow = System.currentTimeMillis();
                    timeoutMS = (timeoutMS - newnow) + now;
                    now = newnow;
                }
            }
            setServing(false);
        } catch (TTransportException ttx2) {
            Log.error(TAG, "Error occurred during listening.", ttx2);
        }
    }

    @Override
    public void stop() {
        // The flag is set before the interrupt so the accept loop sees it when the resulting
        // exception arrives.
        this.stopped_ = true;
        this.serverTransport_.interrupt();
    }

    class WorkerProcess implements Runnable {
        private TTransport client_;

        private WorkerProcess(TTransport client) {
            this.client_ = client;
        }

        @Override
        public void run() {
            Object registered = null;
            TProcessor processor = null;
            TTransport inputTransport = null;
            TTransport outputTransport = null;
            try {
                // A processor is obtained per client. If none is available, the worker returns
                // before any transport is opened or any thread is registered.
                processor = TThreadPoolServer2.this.processorFactory_.getProcessor(this.client_);
                if (processor == null) {
                    Log.error(TThreadPoolServer2.TAG, "NULL Processor!! " + this.client_);
                    this.client_.close();
                    return;
                }
                inputTransport = TThreadPoolServer2.this.inputTransportFactory_.getTransport(this.client_);
                outputTransport = TThreadPoolServer2.this.outputTransportFactory_.getTransport(this.client_);
                TProtocol inputProtocol = TThreadPoolServer2.this.inputProtocolFactory_.getProtocol(inputTransport);
                TProtocol outputProtocol = TThreadPoolServer2.this.outputProtocolFactory_.getProtocol(outputTransport);
                Thread currentThread = Thread.currentThread();
                if (TThreadPoolServer2.this.activeConns != null) {
                    registered = currentThread;
                    TThreadPoolServer2.this.activeConns.put(currentThread, this.client_);
                }
                // stopped_ is checked only between messages, so a message already being processed
                // always completes.
                while (!TThreadPoolServer2.this.stopped_ && processor.process(inputProtocol, outputProtocol)) {
                }
            } catch (TTransportException ttx) {
                // Type 4: the client closed the connection
                if (ttx.getType() == 4) {
                    Log.debug(TThreadPoolServer2.TAG, "Client closed connection, stopping processor:" + processor);
                } else {
                    Log.debug(TThreadPoolServer2.TAG, "Processor died, processor:" + processor, ttx);
                }
            } catch (TException tx) {
                Log.error(TThreadPoolServer2.TAG, "Thrift error occurred during processing of message.", tx);
            } catch (Exception x) {
                Log.error(TThreadPoolServer2.TAG, "Error occurred during processing of message.", x);
            } catch (Throwable th) {
                // On this path the registration is removed and the throwable is rethrown, so the
                // close calls below are not reached.
                if (registered != null) {
                    TThreadPoolServer2.this.activeConns.remove(registered);
                }
                throw th;
            }
            // The normal path and the caught-exception paths both reach here. The registration is
            // removed before the transports are closed.
            if (registered != null) {
                TThreadPoolServer2.this.activeConns.remove(registered);
            }
            if (inputTransport != null) {
                inputTransport.close();
            }
            if (outputTransport != null) {
                outputTransport.close();
            }
        }
    }

    /**
     * Defaults are 5 minimum threads, an effectively unbounded maximum, and a 60-second wait for
     * workers after a stop.
     */
    public static class Args extends AbstractServerArgs<Args> {
        public int minWorkerThreads;
        public int maxWorkerThreads;
        public int stopTimeoutVal;
        public TimeUnit stopTimeoutUnit;

        public Args(TServerTransport serverTransport) {
            super(serverTransport);
            this.minWorkerThreads = 5;
            this.maxWorkerThreads = Integer.MAX_VALUE;
            this.stopTimeoutVal = 60;
            this.stopTimeoutUnit = TimeUnit.SECONDS;
        }

        /**
         * Each setter returns this so calls can be chained, while the stop timeout fields are
         * assigned directly.
         */
        public Args maxWorkerThreads(int n) {
            this.maxWorkerThreads = n;
            return this;
        }

        public Args minWorkerThreads(int n) {
            this.minWorkerThreads = n;
            return this;
        }
    }
}
