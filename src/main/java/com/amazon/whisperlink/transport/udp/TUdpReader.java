/*
 * Receives UDP datagrams on a background task and exposes them as one byte stream. open starts a
 * single executor thread running ContinuousReceiveTask, which appends each packet's payload to a
 * shared 65536-byte buffer. read copies bytes from nextReadPosition up to the buffer's write
 * position. Both sides synchronize on bufferProtector, and the receiver notifies waiting readers
 * when data arrives or when it stops. Packet boundaries are not kept, and write is unsupported.
 */
package com.amazon.whisperlink.transport.udp;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.apache.thrift.transport.TTransportException;

public class TUdpReader extends TUdpBase {
    private static final int BUFFER_SIZE = 65536;
    private static final int NUM_EXECUTOR_THREADS = 1;
    private static final String TAG = "TUdpReader";
    private static final long TIME_BEFORE_FORCE_SHUTDOWN = 2000;
    private static final long TOTAL_SHUTDOWN_TIMEOUT = 5000;
    private final Object bufferProtector;
    /**
     * buffer.position() is the write position. Bytes from nextReadPosition up to it are unread.
     * For example, after a 100-byte packet and a 40-byte read, position is 100, nextReadPosition
     * is 40 and 60 bytes are available.
     */
    private ByteBuffer buffer;
    private TaskExecutor executor;
    private int nextReadPosition;

    public TUdpReader() {
        this.bufferProtector = new Object();
        this.executor = new TaskExecutor("TUdpReader");
        synchronized (this.bufferProtector) {
            this.buffer = ByteBuffer.wrap(new byte[65536]);
            this.nextReadPosition = this.buffer.position();
        }
    }

    @Override
    public void close() {
        super.close();
        // Closing the socket first makes a pending receive fail. The task then sees isOpen false
        // and ends before the executor is shut down with the TIME_BEFORE_FORCE_SHUTDOWN and
        // TOTAL_SHUTDOWN_TIMEOUT values.
        this.executor.shutDown(2000, 5000);
    }

    @Override
    public void open() throws TTransportException {
        // The socket must exist before the task starts, because the task calls receive on it
        // straight away.
        super.open();
        this.executor.initialize(1);
        this.executor.execute(new ContinuousReceiveTask());
    }

    @Override
    public void flush() {
    }

    @Override
    public int read(byte[] buf, int off, int len) {
        synchronized (this.bufferProtector) {
            if (getAvailableBytes() <= 0) {
                try {
                    // This is a single wait, not a loop. After one wakeup, whether from data, the
                    // receiver stopping or an interrupt, an empty buffer returns 0 instead of
                    // blocking again.
                    this.bufferProtector.wait();
                } catch (InterruptedException e) {
                    Log.debug(TAG, "Exception when waiting for the data to become available");
                }
                if (getAvailableBytes() <= 0) {
                    return 0;
                }
            }
            int availableBytes = getAvailableBytes();
            // The write position is saved and restored around the get, so later packets still
            // append after the last one and only nextReadPosition moves. For example, len 100 with
            // 60 available copies 60 bytes and brings nextReadPosition up to the write position.
            int position = this.buffer.position();
            ((Buffer) this.buffer).position(this.nextReadPosition);
            int min = Math.min(len, availableBytes);
            this.buffer.get(buf, off, min);
            this.nextReadPosition = this.buffer.position();
            ((Buffer) this.buffer).position(position);
            return min;
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        throw new UnsupportedOperationException("Write operation is not supported on an UDP Server Socket");
    }

    class ContinuousReceiveTask extends TaskExecutor.Task {
        private volatile boolean stopped = false;

        public ContinuousReceiveTask() {
            super(TUdpReader.TAG + "-Receive");
        }

        @Override
        protected void doRun() {
            // The same array backs every packet. A new DatagramPacket each time restores the full
            // 65536-byte length, because receive shrinks a packet's length to the size received.
            byte[] packetData = new byte[TUdpReader.BUFFER_SIZE];
            while (!this.stopped) {
                DatagramPacket datagramPacket = new DatagramPacket(packetData, packetData.length);
                try {
                    TUdpReader.this.socket.receive(datagramPacket);
                    if (datagramPacket.getLength() > 0) {
                        synchronized (TUdpReader.this.bufferProtector) {
                            int position = TUdpReader.this.buffer.position();
                            // Drop already read bytes to make room for the packet.
                            if (datagramPacket.getLength() > TUdpReader.this.buffer.remaining()) {
                                ((Buffer) TUdpReader.this.buffer).limit(TUdpReader.this.buffer.position());
                                ((Buffer) TUdpReader.this.buffer).position(TUdpReader.this.nextReadPosition);
                                // Example: write position 60000, nextReadPosition 50000 and a
                                // 20000-byte packet. Only 5536 bytes remain, so the 10000 unread
                                // bytes move to the front and the write position becomes 10000.
                                // That leaves 55536 bytes free, and the packet fits.
                                TUdpReader.this.buffer.compact();
                                TUdpReader.this.nextReadPosition = 0;
                            }
                            // Even after compaction the packet may not fit. put then throws
                            // BufferOverflowException without writing anything; that is caught
                            // below, so the packet is dropped and the position is unchanged.
                            if (datagramPacket.getLength() > TUdpReader.this.buffer.remaining()) {
                                Log.error(TUdpReader.TAG, "Discarding UDP packet as the size is larger than buffer. Buffer Size :65536. Received Packet Size :" + datagramPacket.getLength());
                            }
                            try {
                                TUdpReader.this.buffer.put(datagramPacket.getData(), 0, datagramPacket.getLength());
                            } catch (BufferOverflowException e) {
                                Log.error(TUdpReader.TAG, "BufferOverflow: Discarding UDP packet as the size is larger than buffer. Buffer Size :65536. Received Packet Size :" + datagramPacket.getLength());
                            }
                            // Readers are woken only when the put actually added bytes.
                            if (position != TUdpReader.this.buffer.position()) {
                                TUdpReader.this.bufferProtector.notifyAll();
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on a closed socket ends the loop. Other failures are logged and
                    // receiving goes on.
                    if (!TUdpReader.this.isOpen()) {
                        this.stopped = true;
                        Log.debug(TUdpReader.TAG, "Socket closed already. Stopping continuous receive thread");
                    } else {
                        Log.error(TUdpReader.TAG, "Exception when reading data from UDP Socket", e);
                    }
                }
            }
            // The final notify wakes any reader still waiting so that it can return 0 once the
            // receiver has stopped.
            synchronized (TUdpReader.this.bufferProtector) {
                TUdpReader.this.bufferProtector.notifyAll();
            }
        }

        @Override
        public void interrupt() {
            this.stopped = true;
            // Closing the socket unblocks a receive in progress, so the loop can see the stopped
            // flag.
            TUdpReader.this.socket.close();
        }
    }

    int getAvailableBytes() {
        int position;
        synchronized (this.bufferProtector) {
            position = this.buffer.position() - this.nextReadPosition;
        }
        return position;
    }

    int getNextReadPosition() {
        return this.nextReadPosition;
    }

    ByteBuffer getCopyOfUnderlyingBuffer() {
        ByteBuffer duplicate;
        synchronized (this.bufferProtector) {
            // The duplicate shares the bytes but has its own position and limit, so inspecting it
            // does not move this reader's positions.
            duplicate = this.buffer.duplicate();
        }
        return duplicate;
    }

    DatagramSocket getUnderlyingSocket() {
        return this.socket;
    }

    int getPort() {
        // Needs an opened socket. Before open and after close the field is null.
        return this.socket.getLocalPort();
    }
}
