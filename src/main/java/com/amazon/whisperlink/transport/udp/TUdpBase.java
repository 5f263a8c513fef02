/*
 * Base for UDP transports built around one datagram socket. open creates the socket on an
 * ephemeral local port and sets its IP traffic class. close closes the socket and forgets it.
 * isOpen reports whether a socket exists and is still unclosed. The field is volatile and is
 * copied once into a local, so each check works on one consistent reference.
 */
package com.amazon.whisperlink.transport.udp;

import com.amazon.whisperlink.util.Log;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public abstract class TUdpBase extends TTransport {
    private static final int IPTOS_LOWCOST = 2;
    private static final int IPTOS_LOWDELAY = 16;
    private static final int IPTOS_RELIABILITY = 4;
    private static final int IPTOS_THROUGHPUT = 8;
    private static final String TAG = "TUdpBase";
    protected volatile DatagramSocket socket = null;

    @Override
    public boolean isOpen() {
        DatagramSocket datagramSocket = this.socket;
        return datagramSocket != null && !datagramSocket.isClosed();
    }

    @Override
    public void open() throws TTransportException {
        // If a socket already exists, open keeps it, so repeated calls do not rebind. A creation
        // failure leaves the field null.
        if (this.socket == null) {
            try {
                this.socket = new DatagramSocket();
                // IPTOS_LOWDELAY
                this.socket.setTrafficClass(16);
            } catch (SocketException e) {
                throw new TTransportException("Could not open a datagram socket");
            }
        }
    }

    @Override
    public void close() {
        // Clearing the field lets a later open create a fresh socket.
        DatagramSocket datagramSocket = this.socket;
        if (datagramSocket != null) {
            datagramSocket.close();
            this.socket = null;
            Log.debug(TAG, "Closing the Datagram socket");
        }
    }
}
