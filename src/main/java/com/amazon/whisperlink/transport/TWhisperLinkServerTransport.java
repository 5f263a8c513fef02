/*
 * Puts TWhisperLinkTransport into the accept path of TLayeredServerTransport. Each accepted
 * connection is wrapped with the listening channel name and opened, which reads its request head,
 * before accept returns it. The internal and secure flags are only stored and reported.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/** Accepts connections on a channel and reads each one's WhisperLink head before handing it on. */
public class TWhisperLinkServerTransport extends TLayeredServerTransport {

    private final String channel;
    private final boolean internal;
    private final boolean secure;

    public TWhisperLinkServerTransport(TServerTransport delegate, String channel) {
        this(delegate, channel, false, false);
    }

    public TWhisperLinkServerTransport(TServerTransport delegate, String channel, boolean internal, boolean secure) {
        super(delegate);
        this.channel = channel;
        this.internal = internal;
        this.secure = secure;
    }

    public String getChannel() {
        return this.channel;
    }

    public boolean isInternal() {
        return this.internal;
    }

    public boolean isSecure() {
        return this.secure;
    }

    @Override
    protected TTransport wrap(TTransport accepted) throws TTransportException {
        TWhisperLinkTransport transport = new TWhisperLinkTransport(accepted, this.channel);
        try {
            // Opening reads the request head right away, so accept does not return until the
            // client has sent its whole head.
            transport.open();
        } catch (TTransportException e) {
            // When the head is bad or cut short, the raw connection is closed before the exception
            // is rethrown, so a failed accept does not leave the accepted connection open.
            accepted.close();
            throw e;
        }
        return transport;
    }
}
