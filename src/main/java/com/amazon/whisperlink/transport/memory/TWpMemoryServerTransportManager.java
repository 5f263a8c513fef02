/*
 * Maps service names to listening in-memory server transports and routes each new client's peer to
 * the listener for that name. Every method runs under this object's monitor. Registering a second
 * transport under a name already in use replaces the first one. Removal goes by name alone, so it
 * drops whatever transport is registered under that name at the time.
 */
package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.annotation.Concurrency;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.transport.TTransportException;

@Concurrency.ThreadSafe
public class TWpMemoryServerTransportManager {
    @Concurrency.GuardedBy("this")
    private final Map<String, TWpMemoryServerTransport> listeningServices = new HashMap<>();

    TWpMemoryServerTransportManager() {
    }

    public void addListeningServerTransport(TWpMemoryServerTransport transport) {
        synchronized (this) {
            // A null transport, or one with no service name, is ignored without any error.
            if (transport != null) {
                if (transport.getService() != null) {
                    this.listeningServices.put(transport.getService(), transport);
                    return;
                }
            }
        }
    }

    public void removeListeningServerTransport(TWpMemoryServerTransport transport) {
        synchronized (this) {
            if (transport != null) {
                if (transport.getService() != null) {
                    this.listeningServices.remove(transport.getService());
                    return;
                }
            }
        }
    }

    public void addIncomingConnection(String service, TWpMemoryTransport transport) throws TTransportException {
        synchronized (this) {
            if (service != null) {
                if (transport != null) {
                    // The service argument must equal the peer's own service name. A mismatch is
                    // rejected before any lookup is made.
                    if (!service.equals(transport.getService())) {
                        throw new TTransportException(0, "Service ID's don't match when adding incoming connection");
                    } else if (this.listeningServices.containsKey(service)) {
                        // The monitor stays held while the listener's queue offer waits up to one
                        // second. Other registrations and connections wait during that time.
                        this.listeningServices.get(service).addIncomingConnection(transport);
                    } else {
                        throw new TTransportException(1, "Server socket is not running");
                    }
                } else {
                    throw new TTransportException(0, "Invalid input when adding incoming connection");
                }
            } else {
                throw new TTransportException(0, "Invalid input when adding incoming connection");
            }
        }
    }
}
