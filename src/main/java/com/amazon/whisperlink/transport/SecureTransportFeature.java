/*
 * Declares what a platform offers for secure WhisperLink connections. It can wrap an existing
 * client transport for a given source and destination device, wrap a server transport in the same
 * way, and revoke the auth tokens held for a uuid.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.platform.PlatformFeature;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/** Encrypted and authenticated WhisperLink transports, where the platform has them. */
public interface SecureTransportFeature extends PlatformFeature {

    /**
     * Takes the plain transport to wrap along with the connection details the secure layer is
     * given; failure is reported as TTransportException.
     */
    TTransport getSecureWhisperLinkTransport(TTransport transport, String associatedTransportId, Description description,
            Device source, Device destination, String channel, String connectionTag, String servicesHash,
            int connectionInfoVersion, String connInfo, String accountHint, int deviceType) throws TTransportException;

    /**
     * The internal and secure flags are passed through with the channel for the wrapped server
     * transport.
     */
    TServerTransport getSecureWhisperLinkServerTransport(TServerTransport transport, String associatedTransportId,
            String channel, boolean internal, boolean secure) throws TTransportException;

    void revokeAuthTokensFor(String uuid);
}
