/*
 * Collects written bytes in memory under the object's lock and, on flush, sends the whole buffer
 * as a single UDP datagram to the host and port given at construction. The socket and the open
 * check come from TUdpBase, so the socket must be open before a flush that has bytes to send.
 */
package com.amazon.whisperlink.transport.udp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.apache.thrift.transport.TTransportException;

/**
 * Sends to one host and port over UDP: bytes written are collected and each flush sends them as
 * one datagram. It cannot be read from.
 */
public class TUdpWriter extends TUdpBase {

    private final String host;
    private final int port;
    /**
     * Holds every byte written since the last flush; each flush turns all of it into one datagram.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public TUdpWriter(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        throw new TTransportException(TTransportException.UNKNOWN, "TUdpWriter cannot read");
    }

    @Override
    public synchronized void write(byte[] buf, int off, int len) {
        this.pending.write(buf, off, len);
    }

    @Override
    public synchronized void flush() throws TTransportException {
        // An empty flush returns before the open check, so flushing a closed writer with nothing
        // written does not throw.
        if (this.pending.size() == 0) {
            return;
        }
        if (!isOpen()) {
            throw new TTransportException(TTransportException.NOT_OPEN, "UDP socket is not open");
        }
        byte[] data = this.pending.toByteArray();
        // The buffer is cleared before sending, so bytes from a failed send are dropped rather
        // than sent again with the next flush.
        this.pending.reset();
        try {
            // The host name is resolved on every flush; an unknown host is an IOException and
            // comes out as a TTransportException.
            this.socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(this.host), this.port));
        } catch (IOException e) {
            throw new TTransportException(e);
        }
    }
}
