/*
 * One end of an in-memory byte-pipe connection. When a client-side instance opens, it builds a
 * server-side peer whose input reads from this end's output and whose output feeds this end's
 * input. It then hands that peer to the shared manager so the listening server can accept it.
 * Reads and writes are gated by isOpen. Each one runs the blocking piped stream call as a worker
 * task and waits on its future for at most readWriteTimeout milliseconds, so a stalled peer
 * becomes a timeout error instead of an endless block.
 */
package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransportException;

public class TWpMemoryTransport extends TIOStreamTransport {
    private static final String TAG = "TWpMemoryTransport";
    /**
     * True for the connecting end. The peer built by createPeerTransport and the server's sentinel
     * pass false, so opening them never connects.
     */
    private boolean isClient = true;
    private volatile boolean isOpen = false;
    private int readWriteTimeout;
    private final TWpMemoryServerTransportManager serverTransportManager;
    private final String service;

    TWpMemoryTransport(TWpMemoryServerTransportManager serverTransportManager, String service, int readWriteTimeout, boolean isClient) {
        this.serverTransportManager = serverTransportManager;
        // Each end owns its output pipe from construction. Its input pipe is only created when the
        // end is paired with a peer.
        this.outputStream_ = new PipedOutputStream();
        this.readWriteTimeout = readWriteTimeout;
        this.service = service;
        this.isClient = isClient;
    }

    private void connect() throws TTransportException {
        this.serverTransportManager.addIncomingConnection(this.service, createPeerTransport());
    }

    private void setInputStream(OutputStream outputStream) throws IOException {
        // The cast holds because every instance's output is a PipedOutputStream. Connecting a
        // piped output that already has a reader throws IOException.
        this.inputStream_ = new PipedInputStream((PipedOutputStream) outputStream);
    }

    // Creates the server side transport whose pipes are cross-connected with this one.
    private TWpMemoryTransport createPeerTransport() throws TTransportException {
        TWpMemoryTransport transport = new TWpMemoryTransport(this.serverTransportManager, this.service, this.readWriteTimeout, false);
        try {
            // Cross-wires the two ends: the peer reads what this end writes, and this end reads
            // what the peer writes.
            transport.setInputStream(this.outputStream_);
            setInputStream(transport.outputStream_);
            return transport;
        } catch (IOException e) {
            throw new TTransportException(0, "Error paring transport streams", e);
        }
    }

    @Override
    public void open() throws TTransportException {
        if (!this.isOpen) {
            // While already open, further open calls do nothing, so a connected client does not
            // deliver a second peer.
            super.open();
            if (this.isClient) {
                // Only the client end connects. The server end is opened later by acceptImpl,
                // after it has been taken from the queue.
                connect();
            }
            this.isOpen = true;
        }
    }

    @Override
    public boolean isOpen() {
        return this.isOpen;
    }

    @Override
    public void close() {
        if (this.isOpen) {
            try {
                // Pending data is flushed before the close so the peer can still read it. A flush
                // failure is only logged and does not stop the close.
                super.flush();
            } catch (TTransportException e) {
                Log.debug(TAG, "Error when flushing");
            }
            super.close();
            this.isOpen = false;
        }
    }

    public void setReadWriteTimeout(int readWriteTimeout) {
        this.readWriteTimeout = readWriteTimeout;
    }

    @Override
    public int read(final byte[] buf, final int off, final int len) throws TTransportException {
        if (this.isOpen) {
            Future<?> future = null;
            try {
                // The calling thread waits on the returned future for readWriteTimeout
                // milliseconds. With the default of 10800000 that is three hours. The pipe's own
                // result is passed through unchanged, including -1 at end of stream.
                future = ThreadUtils.submitToWorker(null, new Callable<Integer>() {
                    @Override
                    public Integer call() throws IOException {
                        return Integer.valueOf(TWpMemoryTransport.this.inputStream_.read(buf, off, len));
                    }
                });
                return ((Integer) future.get((long) this.readWriteTimeout, TimeUnit.MILLISECONDS)).intValue();
            } catch (InterruptedException e) {
                future.cancel(true);
                throw new TTransportException(0, "Interrupted when reading", e);
            } catch (ExecutionException e) {
                throw new TTransportException(0, "Execution exception when reading", e);
            } catch (TimeoutException e) {
                future.cancel(true);
                throw new TTransportException(3, "Timed out when reading", e);
            } catch (Exception e) {
                // Anything else thrown while submitting the task or getting its result, such as an
                // unchecked exception, maps to a separate error code.
                throw new TTransportException(4, "Exception when reading", e);
            }
        } else {
            throw new TTransportException(1, "Transport is not open");
        }
    }

    @Override
    public void write(final byte[] buf, final int off, final int len) throws TTransportException {
        if (this.isOpen) {
            Future<?> future = null;
            try {
                future = ThreadUtils.submitToWorker(null, new Callable<Integer>() {
                    @Override
                    public Integer call() throws IOException {
                        // A piped write blocks while the peer's pipe buffer is full, so writes are
                        // bounded by the same timeout as reads.
                        TWpMemoryTransport.this.outputStream_.write(buf, off, len);
                        return 0;
                    }
                });
                future.get((long) this.readWriteTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                future.cancel(true);
                throw new TTransportException(0, "Interrupted when writing", e);
            } catch (ExecutionException e) {
                throw new TTransportException(0, "Execution exception when writing", e);
            } catch (TimeoutException e) {
                future.cancel(true);
                throw new TTransportException(3, "Timed out when writing", e);
            } catch (Exception e) {
                throw new TTransportException(4, "Exception when writing", e);
            }
        } else {
            throw new TTransportException(1, "Transport is not open");
        }
    }

    public String getService() {
        return this.service;
    }
}
