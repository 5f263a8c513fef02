/*
 * Defines the wire contract for a registrar service that registers and looks up service
 * descriptions, devices, data exporters and callbacks. It provides a blocking client stub, a
 * server-side dispatcher, and one holder struct per call for its arguments and another for its
 * reply. A Client method bumps seqid_, writes a call header and the matching _args struct,
 * flushes, and then reads the reply header and the matching _result struct. Processor does the
 * reverse: it reads the header, picks a branch by method name, decodes the same _args class,
 * invokes an Iface implementation, and writes the _result under the caller's sequence number. Both
 * ends must agree on every field id and type code, because each read() keys on the id and skips
 * any field whose type code does not match.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TStruct;

/**
 * Groups the service contract, its client, its processor and the per-method structs as static
 * nested types. The outer class holds no state of its own, so all state lives in a Client or
 * Processor instance.
 */
public class Registrar {

    /**
     * Operations the registrar exposes. Client implements them by sending each call over the wire,
     * and Processor hands each decoded request to a local implementation. The two sides are linked
     * only by the method name strings they send and compare, so renaming a method here also means
     * changing those strings on both sides.
     */
    public interface Iface {
        /**
         * The throws clauses here are the only checked exceptions a caller sees. Client's
         * overrides drop them and rethrow every failure through sneakyThrow, so a
         * ProtocolException can surface even from methods that declare nothing here, such as
         * deregisterService.
         */
        Description registerService(Description description, List<String> internalTransportsSupported) throws TException;

        void deregisterService(Description description);

        /**
         * accessLevel and version are primitives with no null state, so registerCallback_args
         * always writes both fields, zero included.
         */
        DeviceCallback registerCallback(String cbIdPrefix, String internalTransport, int accessLevel, short version);

        void deregisterCallback(DeviceCallback deviceCallback);

        List<Description> getLocalRegisteredServices();

        /**
         * search returns nothing. Reaching the end of the call means only that the remote handler
         * returned without throwing, because the Processor writes the reply after the handler
         * finishes.
         */
        void search(Description sd, List<String> explorerIds) throws TException;

        void searchAll(Description sd, List<String> explorerIds, boolean accountOnly) throws TException;

        void cancelSearch(List<String> explorerIds) throws TException;

        void addRegistrarListener(DeviceCallback deviceCallback);

        void removeRegistrarListener(DeviceCallback deviceCallback);

        /**
         * A null list returned by the implementation is never delivered as null to a remote
         * caller. The success field is omitted, and Client turns that into an unknown-result
         * ApplicationException.
         */
        List<Device> getKnownDevices(DescriptionFilter descriptionFilter);

        void verifyConnectivity(List<Device> devices);

        List<Description> getFilteredServices(DescriptionFilter descriptionFilter) throws TException;

        List<DeviceServices> getAllServices();

        List<Description> getServicesByDevice(Device device);

        /**
         * If the handler returns null for an unknown uuid, the reply carries no success field. A
         * remote caller then gets an unknown-result exception rather than null.
         */
        Device getDevice(String uuid) throws TException;

        ConnectionInfo getConnectionInfo(String uuid) throws TException;

        void clearDiscoveredCache();

        List<String> getAvailableExplorers();

        /**
         * isDiscoverable and timeout always travel on the wire; explorerIds is sent only when it
         * is non-null.
         */
        void setDiscoverable(boolean isDiscoverable, int timeout, List<String> explorerIds) throws TException;

        void registerDataExporter(Description dataExporter, List<String> supportedServices);

        void deregisterDataExporter(Description description);

        void whisperlinkConsumerInit(String id);

        String getAppId(String sid) throws TException;
    }

    /**
     * Blocking stub. Every call writes a complete request to oprot_ and then waits on iprot_ for
     * the reply before returning. One instance therefore runs one call at a time, and replies must
     * come back in the order the requests went out, which seqid_ checks.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Protocol that replies are read from. When the client is built by the one-argument
         * factory method, this is the same object as oprot_.
         */
        protected TProtocol iprot_;
        /**
         * Protocol that requests are written to. Its transport is flushed after each request so
         * the far end receives the whole message before this side blocks on the reply.
         */
        protected TProtocol oprot_;
        /**
         * Sequence number of the last request sent. Each call pre-increments it, so a new Client
         * sends 1 on its first call and 2 on its second, and each reply must echo the same value.
         * As a plain int it wraps to Integer.MIN_VALUE after Integer.MAX_VALUE calls; matching
         * still works as long as the far end echoes it unchanged.
         */
        protected int seqid_;

        /**
         * Builds clients from protocols for code that only knows the ClientFactory interface.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol prot) {
                // One protocol serves both directions, so requests and replies share the same
                // protocol object and its transport.
                return new Client(prot, prot);
            }

            /**
             * Overload for separate input and output protocols. It is not part of the
             * ClientFactory contract, so callers need the concrete Factory type to reach it.
             */
            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * Stores both protocols without checking them; a null protocol fails only when the first
         * call is made. seqid_ starts at 0.
         */
        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
            this.iprot_ = iprot;
            this.oprot_ = oprot;
        }

        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        @Override
        public Description registerService(Description description, List<String> internalTransportsSupported) {
            try {
                // Type 1 marks an outgoing call; the Processor answers with type 2 for a normal
                // reply and type 3 for an error. The name string must equal the one the
                // Processor's dispatch chain compares against, or the call lands in its
                // invalid-method branch.
                this.oprot_.writeMessageBegin(new TMessage("registerService", (byte) 1, ++this.seqid_));
                // The args struct writes only its non-null fields. A null description or null list
                // is therefore absent on the far side, and the matching read leaves that field
                // null.
                new registerService_args(description, internalTransportsSupported).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                // The flush must come before reading. Without it the request could sit in a buffer
                // while this thread blocks waiting for a reply that cannot arrive.
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                // A type 3 reply carries an ApplicationException instead of a result struct. The
                // Processor sends one for unknown method names and for requests it could not
                // decode.
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    // The message is closed before the exception is thrown, so the input protocol
                    // is left at a message boundary for the next call.
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "registerService failed: out of sequence response");
                } else {
                    // A fresh result starts with success set to null, so only a success field
                    // present in the reply can make it non-null.
                    registerService_result result = new registerService_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // A reply with no success field, for example because the handler returned
                    // null, falls through to the unknown-result exception. This method never
                    // returns null.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "registerService failed: unknown result");
                }
            } catch (Throwable t) {
                // Every failure is rethrown unchanged without a checked declaration: transport
                // errors, decode errors, and the ApplicationExceptions thrown above. sneakyThrow
                // never returns normally; the throw keyword here only satisfies Java's rule that
                // the method must end in a return or a throw.
                throw sneakyThrow(t);
            }
        }

        @Override
        public void deregisterService(Description description) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("deregisterService", (byte) 1, ++this.seqid_));
                new deregisterService_args(description).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "deregisterService failed: out of sequence response");
                } else {
                    // The empty result keeps nothing. Its read skips any fields the reply carries
                    // until the stop marker.
                    new deregisterService_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public DeviceCallback registerCallback(String cbIdPrefix, String internalTransport, int accessLevel, short version) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("registerCallback", (byte) 1, ++this.seqid_));
                new registerCallback_args(cbIdPrefix, internalTransport, accessLevel, version).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "registerCallback failed: out of sequence response");
                } else {
                    registerCallback_result result = new registerCallback_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // A null DeviceCallback from the handler arrives as an absent field and
                    // becomes an unknown-result error here.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "registerCallback failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void deregisterCallback(DeviceCallback cb) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("deregisterCallback", (byte) 1, ++this.seqid_));
                new deregisterCallback_args(cb).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "deregisterCallback failed: out of sequence response");
                } else {
                    new deregisterCallback_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public List<Description> getLocalRegisteredServices() {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getLocalRegisteredServices", (byte) 1, ++this.seqid_));
                new getLocalRegisteredServices_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getLocalRegisteredServices failed: out of sequence response");
                } else {
                    getLocalRegisteredServices_result result = new getLocalRegisteredServices_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getLocalRegisteredServices failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void search(Description sd, List<String> explorerIds) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("search", (byte) 1, ++this.seqid_));
                new search_args(sd, explorerIds).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "search failed: out of sequence response");
                } else {
                    new search_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void searchAll(Description sd, List<String> explorerIds, boolean accountOnly) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("searchAll", (byte) 1, ++this.seqid_));
                new searchAll_args(sd, explorerIds, accountOnly).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "searchAll failed: out of sequence response");
                } else {
                    new searchAll_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void cancelSearch(List<String> explorerIds) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("cancelSearch", (byte) 1, ++this.seqid_));
                new cancelSearch_args(explorerIds).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "cancelSearch failed: out of sequence response");
                } else {
                    new cancelSearch_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void addRegistrarListener(DeviceCallback listener) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("addRegistrarListener", (byte) 1, ++this.seqid_));
                new addRegistrarListener_args(listener).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "addRegistrarListener failed: out of sequence response");
                } else {
                    new addRegistrarListener_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void removeRegistrarListener(DeviceCallback listener) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("removeRegistrarListener", (byte) 1, ++this.seqid_));
                new removeRegistrarListener_args(listener).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "removeRegistrarListener failed: out of sequence response");
                } else {
                    new removeRegistrarListener_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public List<Device> getKnownDevices(DescriptionFilter filter) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getKnownDevices", (byte) 1, ++this.seqid_));
                new getKnownDevices_args(filter).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getKnownDevices failed: out of sequence response");
                } else {
                    getKnownDevices_result result = new getKnownDevices_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getKnownDevices failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void verifyConnectivity(List<Device> devices) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("verifyConnectivity", (byte) 1, ++this.seqid_));
                new verifyConnectivity_args(devices).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "verifyConnectivity failed: out of sequence response");
                } else {
                    new verifyConnectivity_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public List<Description> getFilteredServices(DescriptionFilter filter) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getFilteredServices", (byte) 1, ++this.seqid_));
                new getFilteredServices_args(filter).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getFilteredServices failed: out of sequence response");
                } else {
                    getFilteredServices_result result = new getFilteredServices_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getFilteredServices failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public List<DeviceServices> getAllServices() {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getAllServices", (byte) 1, ++this.seqid_));
                new getAllServices_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getAllServices failed: out of sequence response");
                } else {
                    getAllServices_result result = new getAllServices_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getAllServices failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public List<Description> getServicesByDevice(Device device) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getServicesByDevice", (byte) 1, ++this.seqid_));
                new getServicesByDevice_args(device).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getServicesByDevice failed: out of sequence response");
                } else {
                    getServicesByDevice_result result = new getServicesByDevice_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getServicesByDevice failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public Device getDevice(String uuid) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getDevice", (byte) 1, ++this.seqid_));
                new getDevice_args(uuid).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getDevice failed: out of sequence response");
                } else {
                    getDevice_result result = new getDevice_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getDevice failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public ConnectionInfo getConnectionInfo(String uuid) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getConnectionInfo", (byte) 1, ++this.seqid_));
                new getConnectionInfo_args(uuid).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getConnectionInfo failed: out of sequence response");
                } else {
                    getConnectionInfo_result result = new getConnectionInfo_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getConnectionInfo failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void clearDiscoveredCache() {
            try {
                this.oprot_.writeMessageBegin(new TMessage("clearDiscoveredCache", (byte) 1, ++this.seqid_));
                new clearDiscoveredCache_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "clearDiscoveredCache failed: out of sequence response");
                } else {
                    new clearDiscoveredCache_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public List<String> getAvailableExplorers() {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getAvailableExplorers", (byte) 1, ++this.seqid_));
                new getAvailableExplorers_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getAvailableExplorers failed: out of sequence response");
                } else {
                    getAvailableExplorers_result result = new getAvailableExplorers_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getAvailableExplorers failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void setDiscoverable(boolean isDiscoverable, int timeout, List<String> explorerIds) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("setDiscoverable", (byte) 1, ++this.seqid_));
                new setDiscoverable_args(isDiscoverable, timeout, explorerIds).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "setDiscoverable failed: out of sequence response");
                } else {
                    new setDiscoverable_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void registerDataExporter(Description dataExporter, List<String> supportedServices) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("registerDataExporter", (byte) 1, ++this.seqid_));
                new registerDataExporter_args(dataExporter, supportedServices).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "registerDataExporter failed: out of sequence response");
                } else {
                    new registerDataExporter_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void deregisterDataExporter(Description dataExporter) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("deregisterDataExporter", (byte) 1, ++this.seqid_));
                new deregisterDataExporter_args(dataExporter).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "deregisterDataExporter failed: out of sequence response");
                } else {
                    new deregisterDataExporter_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void whisperlinkConsumerInit(String id) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("whisperlinkConsumerInit", (byte) 1, ++this.seqid_));
                new whisperlinkConsumerInit_args(id).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "whisperlinkConsumerInit failed: out of sequence response");
                } else {
                    new whisperlinkConsumerInit_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public String getAppId(String sid) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getAppId", (byte) 1, ++this.seqid_));
                new getAppId_args(sid).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getAppId failed: out of sequence response");
                } else {
                    getAppId_result result = new getAppId_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getAppId failed: unknown result");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // Rethrows any throwable unchecked so checked protocol errors pass through undeclared.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Java erases the cast to T at runtime, so no ClassCastException occurs and the
            // original throwable propagates unchanged. The RuntimeException return type exists
            // only so callers can write throw sneakyThrow(t).
            throw (T) thrown;
        }
    }

    /**
     * Server-side dispatcher. Each call to process turns one incoming message into one call on
     * iface_ and one reply. It holds no state besides the handler, so the same instance can serve
     * message after message.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        /**
         * Handler that receives every decoded request. It is set once in the constructor and never
         * replaced.
         */
        private Iface iface_;

        /**
         * There is no null check: with a null handler, the first recognised message fails with a
         * NullPointerException.
         */
        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        @Override
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            return process(iprot, oprot, null);
        }

        /**
         * Handles exactly one message. It returns true once a normal or error reply has been
         * written, and false after a decode failure. A caller that has already read the message
         * header passes it in so it is not read twice.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg) throws TException {
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // The request's sequence number is echoed in every reply so the Client's seqid check
            // passes.
            int seqid = msg.seqid;
            try {
                // Dispatch is a linear chain of exact, case-sensitive string comparisons. A name
                // that matches none of them reaches the final branch.
                if (msg.name.equals("registerService")) {
                    registerService_args args = new registerService_args();
                    args.read(iprot);
                    // The request is fully consumed before the handler runs, so a slow or failing
                    // handler never leaves half a request in the input stream.
                    iprot.readMessageEnd();
                    registerService_result result = new registerService_result();
                    // Whatever the handler returns is stored unchecked, null included. A null
                    // success is simply left out when the result is written.
                    result.success = this.iface_.registerService(args.description, args.internalTransportsSupported);
                    // Type 2 replies carry the _result struct under the same method name and the
                    // echoed seqid.
                    oprot.writeMessageBegin(new TMessage("registerService", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    // Flushing each reply is what lets the waiting Client's readMessageBegin
                    // return.
                    oprot.getTransport().flush();
                    // true tells the caller a complete reply was sent and the protocols are ready
                    // for the next message.
                    return true;
                } else if (msg.name.equals("deregisterService")) {
                    // Void handlers still get an empty result written, because the Client blocks
                    // until it reads one.
                    deregisterService_args args2 = new deregisterService_args();
                    args2.read(iprot);
                    iprot.readMessageEnd();
                    deregisterService_result result2 = new deregisterService_result();
                    this.iface_.deregisterService(args2.description);
                    oprot.writeMessageBegin(new TMessage("deregisterService", (byte) 2, seqid));
                    result2.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("registerCallback")) {
                    // The four decoded fields are passed in order. accessLevel and version are 0
                    // if the request left them out, since read() only assigns them when their
                    // fields appear.
                    registerCallback_args args3 = new registerCallback_args();
                    args3.read(iprot);
                    iprot.readMessageEnd();
                    registerCallback_result result3 = new registerCallback_result();
                    result3.success = this.iface_.registerCallback(args3.cbIdPrefix, args3.internalTransport, args3.accessLevel, args3.version);
                    oprot.writeMessageBegin(new TMessage("registerCallback", (byte) 2, seqid));
                    result3.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("deregisterCallback")) {
                    // The decoded cb is null when the request omitted it, and it is handed to the
                    // handler unchecked.
                    deregisterCallback_args args4 = new deregisterCallback_args();
                    args4.read(iprot);
                    iprot.readMessageEnd();
                    deregisterCallback_result result4 = new deregisterCallback_result();
                    this.iface_.deregisterCallback(args4.cb);
                    oprot.writeMessageBegin(new TMessage("deregisterCallback", (byte) 2, seqid));
                    result4.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getLocalRegisteredServices")) {
                    // The args struct has no fields but is still read, so any fields the sender
                    // included are skipped before readMessageEnd.
                    getLocalRegisteredServices_args args5 = new getLocalRegisteredServices_args();
                    args5.read(iprot);
                    iprot.readMessageEnd();
                    getLocalRegisteredServices_result result5 = new getLocalRegisteredServices_result();
                    result5.success = this.iface_.getLocalRegisteredServices();
                    oprot.writeMessageBegin(new TMessage("getLocalRegisteredServices", (byte) 2, seqid));
                    result5.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("search")) {
                    // search and searchAll both carry sd as field 1 and explorerIds as field 2.
                    // They stay separate branches because searchAll_args also decodes field 3.
                    search_args args6 = new search_args();
                    args6.read(iprot);
                    iprot.readMessageEnd();
                    search_result result6 = new search_result();
                    this.iface_.search(args6.sd, args6.explorerIds);
                    oprot.writeMessageBegin(new TMessage("search", (byte) 2, seqid));
                    result6.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("searchAll")) {
                    // accountOnly is false when the request lacks it, the Java default for the
                    // field.
                    searchAll_args args7 = new searchAll_args();
                    args7.read(iprot);
                    iprot.readMessageEnd();
                    searchAll_result result7 = new searchAll_result();
                    this.iface_.searchAll(args7.sd, args7.explorerIds, args7.accountOnly);
                    oprot.writeMessageBegin(new TMessage("searchAll", (byte) 2, seqid));
                    result7.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("cancelSearch")) {
                    // A cancelSearch request whose list was null reaches the handler with
                    // explorerIds null rather than an empty list.
                    cancelSearch_args args8 = new cancelSearch_args();
                    args8.read(iprot);
                    iprot.readMessageEnd();
                    cancelSearch_result result8 = new cancelSearch_result();
                    this.iface_.cancelSearch(args8.explorerIds);
                    oprot.writeMessageBegin(new TMessage("cancelSearch", (byte) 2, seqid));
                    result8.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("addRegistrarListener")) {
                    // The listener reaches the handler exactly as decoded, possibly null.
                    addRegistrarListener_args args9 = new addRegistrarListener_args();
                    args9.read(iprot);
                    iprot.readMessageEnd();
                    addRegistrarListener_result result9 = new addRegistrarListener_result();
                    this.iface_.addRegistrarListener(args9.listener);
                    oprot.writeMessageBegin(new TMessage("addRegistrarListener", (byte) 2, seqid));
                    result9.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("removeRegistrarListener")) {
                    // Mirrors the add branch with its own args class; the result written is again
                    // empty.
                    removeRegistrarListener_args args10 = new removeRegistrarListener_args();
                    args10.read(iprot);
                    iprot.readMessageEnd();
                    removeRegistrarListener_result result10 = new removeRegistrarListener_result();
                    this.iface_.removeRegistrarListener(args10.listener);
                    oprot.writeMessageBegin(new TMessage("removeRegistrarListener", (byte) 2, seqid));
                    result10.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getKnownDevices")) {
                    // The filter may be null if the request omitted it. The returned list is
                    // written element by element, and a null list means no success field.
                    getKnownDevices_args args11 = new getKnownDevices_args();
                    args11.read(iprot);
                    iprot.readMessageEnd();
                    getKnownDevices_result result11 = new getKnownDevices_result();
                    result11.success = this.iface_.getKnownDevices(args11.filter);
                    oprot.writeMessageBegin(new TMessage("getKnownDevices", (byte) 2, seqid));
                    result11.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("verifyConnectivity")) {
                    // devices arrives as a newly built ArrayList, or as null if the field was
                    // missing.
                    verifyConnectivity_args args12 = new verifyConnectivity_args();
                    args12.read(iprot);
                    iprot.readMessageEnd();
                    verifyConnectivity_result result12 = new verifyConnectivity_result();
                    this.iface_.verifyConnectivity(args12.devices);
                    oprot.writeMessageBegin(new TMessage("verifyConnectivity", (byte) 2, seqid));
                    result12.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getFilteredServices")) {
                    // Same decode path as getKnownDevices; the reply carries Description elements
                    // instead of Device elements.
                    getFilteredServices_args args13 = new getFilteredServices_args();
                    args13.read(iprot);
                    iprot.readMessageEnd();
                    getFilteredServices_result result13 = new getFilteredServices_result();
                    result13.success = this.iface_.getFilteredServices(args13.filter);
                    oprot.writeMessageBegin(new TMessage("getFilteredServices", (byte) 2, seqid));
                    result13.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getAllServices")) {
                    // No arguments to pass, but the empty args struct is still consumed so the
                    // input ends at the message boundary.
                    getAllServices_args args14 = new getAllServices_args();
                    args14.read(iprot);
                    iprot.readMessageEnd();
                    getAllServices_result result14 = new getAllServices_result();
                    result14.success = this.iface_.getAllServices();
                    oprot.writeMessageBegin(new TMessage("getAllServices", (byte) 2, seqid));
                    result14.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getServicesByDevice")) {
                    // The handler receives the decoded Device, or null if the request omitted it.
                    getServicesByDevice_args args15 = new getServicesByDevice_args();
                    args15.read(iprot);
                    iprot.readMessageEnd();
                    getServicesByDevice_result result15 = new getServicesByDevice_result();
                    result15.success = this.iface_.getServicesByDevice(args15.device);
                    oprot.writeMessageBegin(new TMessage("getServicesByDevice", (byte) 2, seqid));
                    result15.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getDevice")) {
                    // A null return from the handler produces a reply without success, which the
                    // Client reports as an unknown result.
                    getDevice_args args16 = new getDevice_args();
                    args16.read(iprot);
                    iprot.readMessageEnd();
                    getDevice_result result16 = new getDevice_result();
                    result16.success = this.iface_.getDevice(args16.uuid);
                    oprot.writeMessageBegin(new TMessage("getDevice", (byte) 2, seqid));
                    result16.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getConnectionInfo")) {
                    // Same pattern as getDevice, decoding a uuid and replying with a
                    // ConnectionInfo struct.
                    getConnectionInfo_args args17 = new getConnectionInfo_args();
                    args17.read(iprot);
                    iprot.readMessageEnd();
                    getConnectionInfo_result result17 = new getConnectionInfo_result();
                    result17.success = this.iface_.getConnectionInfo(args17.uuid);
                    oprot.writeMessageBegin(new TMessage("getConnectionInfo", (byte) 2, seqid));
                    result17.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("clearDiscoveredCache")) {
                    // The handler runs before the reply is written, so the Client's call returns
                    // only after the handler has finished.
                    clearDiscoveredCache_args args18 = new clearDiscoveredCache_args();
                    args18.read(iprot);
                    iprot.readMessageEnd();
                    clearDiscoveredCache_result result18 = new clearDiscoveredCache_result();
                    this.iface_.clearDiscoveredCache();
                    oprot.writeMessageBegin(new TMessage("clearDiscoveredCache", (byte) 2, seqid));
                    result18.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getAvailableExplorers")) {
                    // The returned strings are written as a list of string elements, in the order
                    // the handler's list iterates.
                    getAvailableExplorers_args args19 = new getAvailableExplorers_args();
                    args19.read(iprot);
                    iprot.readMessageEnd();
                    getAvailableExplorers_result result19 = new getAvailableExplorers_result();
                    result19.success = this.iface_.getAvailableExplorers();
                    oprot.writeMessageBegin(new TMessage("getAvailableExplorers", (byte) 2, seqid));
                    result19.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("setDiscoverable")) {
                    // isDiscoverable and timeout are false and 0 when the request lacks them;
                    // explorerIds may be null.
                    setDiscoverable_args args20 = new setDiscoverable_args();
                    args20.read(iprot);
                    iprot.readMessageEnd();
                    setDiscoverable_result result20 = new setDiscoverable_result();
                    this.iface_.setDiscoverable(args20.isDiscoverable, args20.timeout, args20.explorerIds);
                    oprot.writeMessageBegin(new TMessage("setDiscoverable", (byte) 2, seqid));
                    result20.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("registerDataExporter")) {
                    // Both decoded arguments go straight to the handler; either may be null if the
                    // request omitted it.
                    registerDataExporter_args args21 = new registerDataExporter_args();
                    args21.read(iprot);
                    iprot.readMessageEnd();
                    registerDataExporter_result result21 = new registerDataExporter_result();
                    this.iface_.registerDataExporter(args21.dataExporter, args21.supportedServices);
                    oprot.writeMessageBegin(new TMessage("registerDataExporter", (byte) 2, seqid));
                    result21.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("deregisterDataExporter")) {
                    // Decodes its own args class, whose single Description field is named
                    // dataExporter.
                    deregisterDataExporter_args args22 = new deregisterDataExporter_args();
                    args22.read(iprot);
                    iprot.readMessageEnd();
                    deregisterDataExporter_result result22 = new deregisterDataExporter_result();
                    this.iface_.deregisterDataExporter(args22.dataExporter);
                    oprot.writeMessageBegin(new TMessage("deregisterDataExporter", (byte) 2, seqid));
                    result22.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("whisperlinkConsumerInit")) {
                    // A missing id reaches the handler as null.
                    whisperlinkConsumerInit_args args23 = new whisperlinkConsumerInit_args();
                    args23.read(iprot);
                    iprot.readMessageEnd();
                    whisperlinkConsumerInit_result result23 = new whisperlinkConsumerInit_result();
                    this.iface_.whisperlinkConsumerInit(args23.id);
                    oprot.writeMessageBegin(new TMessage("whisperlinkConsumerInit", (byte) 2, seqid));
                    result23.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (msg.name.equals("getAppId")) {
                    // The handler's string is written as field 0 only when it is non-null.
                    getAppId_args args24 = new getAppId_args();
                    args24.read(iprot);
                    iprot.readMessageEnd();
                    getAppId_result result24 = new getAppId_result();
                    result24.success = this.iface_.getAppId(args24.sid);
                    oprot.writeMessageBegin(new TMessage("getAppId", (byte) 2, seqid));
                    result24.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else {
                    // The unrecognised request body is skipped as one struct, using the type code
                    // the readers pair with nested structs. This keeps the stream aligned before
                    // the error reply is written.
                    TProtocolUtil.skip(iprot, (byte) 12);
                    iprot.readMessageEnd();
                    // The error uses code 1 and names the offending method. The reply header
                    // repeats that name with type 3, so the Client raises it as an
                    // ApplicationException.
                    TApplicationException x = new TApplicationException(1, "Invalid method name: '" + msg.name + "'");
                    oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    // Still true: an unknown method is answered with an error, not treated as a
                    // broken connection.
                    return true;
                }
            } catch (TProtocolException e) {
                // The message is closed before the error reply, whatever part of the args had been
                // read when decoding failed.
                iprot.readMessageEnd();
                // Code 7 carries the decoder's own message text back to the Client.
                TApplicationException x = new TApplicationException(7, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // false reports that the request could not be decoded, even though an error reply
                // has been sent.
                return false;
            }
        }
    }

    /**
     * Request body for addRegistrarListener: one DeviceCallback stored as field 1. The wire form
     * comes only from read and write below; the Serializable marker plays no part in it. The
     * no-argument constructor leaves listener null so read() can fill it.
     */
    public static final class addRegistrarListener_args implements Serializable {
        /**
         * Field id 1 with type code 12, the code read() requires before decoding a nested
         * DeviceCallback. Changing either value breaks compatibility with the other end.
         */
        private static final TField LISTENER_FIELD_DESC = new TField("listener", (byte) 12, (short) 1);
        public DeviceCallback listener;

        public addRegistrarListener_args(DeviceCallback listener) {
            this.listener = listener;
        }

        public addRegistrarListener_args() {
        }

        /**
         * Reads fields until the stop marker, type 0. Field 1 with type 12 becomes a new
         * DeviceCallback. Field 1 with any other type, and every other field id, is skipped, so a
         * peer that sends extra fields does not break decoding.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // A new instance is allocated each time field 1 appears, so if the field
                        // repeats, the last value wins.
                        this.listener = new DeviceCallback();
                        this.listener.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes field 1 only when listener is non-null, then the stop marker. A null listener
         * produces an empty struct that reads back with listener null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("addRegistrarListener_args"));
            if (this.listener != null) {
                oprot.writeFieldBegin(LISTENER_FIELD_DESC);
                this.listener.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for addRegistrarListener. It declares no fields, so read() only skips whatever
     * fields appear before the stop marker.
     */
    public static final class addRegistrarListener_result implements Serializable {
        /**
         * readStructEnd is called inside the loop just before returning, so the struct is closed
         * on the same path that detects the stop marker.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("addRegistrarListener_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for cancelSearch: one list of strings as field 1, sent with type code 15, which
     * the reader pairs with list decoding.
     */
    public static final class cancelSearch_args implements Serializable {
        private static final TField EXPLORER_IDS_FIELD_DESC = new TField("explorerIds", (byte) 15, (short) 1);
        public List<String> explorerIds;

        public cancelSearch_args(List<String> explorerIds) {
            this.explorerIds = explorerIds;
        }

        public cancelSearch_args() {
        }

        /**
         * Only field 1 with the list type code is decoded; any other field, or field 1 with a
         * different type, is skipped whole.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // The list header supplies the element count; the ArrayList is sized from
                        // it and exactly that many strings are read. A count of 0 gives an empty
                        // non-null list. A negative count makes the ArrayList constructor throw
                        // IllegalArgumentException.
                        TList _list0 = iprot.readListBegin();
                        this.explorerIds = new ArrayList(_list0.size);
                        for (int _i1 = 0; _i1 < _list0.size; _i1++) {
                            this.explorerIds.add(iprot.readString());
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("cancelSearch_args"));
            if (this.explorerIds != null) {
                oprot.writeFieldBegin(EXPLORER_IDS_FIELD_DESC);
                // Element type 11 is the code the readers pair with readString. The count is taken
                // from size() before iterating, so the list must not change while it is being
                // written.
                oprot.writeListBegin(new TList((byte) 11, this.explorerIds.size()));
                for (String _iter2 : this.explorerIds) {
                    oprot.writeString(_iter2);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for cancelSearch, written by the Processor after the handler returns and read by
     * the Client only to move past it.
     */
    public static final class cancelSearch_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("cancelSearch_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for clearDiscoveredCache. It has no fields but is still framed as a struct, so
     * the Processor reads it with the same sequence of calls as every other args struct.
     */
    public static final class clearDiscoveredCache_args implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        /**
         * Writes only the struct begin, the stop marker and the struct end, the smallest valid
         * body.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("clearDiscoveredCache_args"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for clearDiscoveredCache. Any fields a newer peer might add would be skipped by
     * read().
     */
    public static final class clearDiscoveredCache_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("clearDiscoveredCache_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Same layout as addRegistrarListener_args, one DeviceCallback as field 1, but the field is
     * named cb.
     */
    public static final class deregisterCallback_args implements Serializable {
        private static final TField CB_FIELD_DESC = new TField("cb", (byte) 12, (short) 1);
        public DeviceCallback cb;

        public deregisterCallback_args(DeviceCallback cb) {
            this.cb = cb;
        }

        public deregisterCallback_args() {
        }

        /**
         * Field 1 is decoded only when it carries the struct type code; otherwise cb stays null
         * and the handler receives null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.cb = new DeviceCallback();
                        this.cb.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A null cb is simply omitted. Nothing here rejects a missing callback before it is sent.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("deregisterCallback_args"));
            if (this.cb != null) {
                oprot.writeFieldBegin(CB_FIELD_DESC);
                this.cb.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for deregisterCallback; its write emits only the stop marker.
     */
    public static final class deregisterCallback_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("deregisterCallback_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for deregisterDataExporter: one Description as field 1, named dataExporter.
     */
    public static final class deregisterDataExporter_args implements Serializable {
        private static final TField DATA_EXPORTER_FIELD_DESC = new TField("dataExporter", (byte) 12, (short) 1);
        public Description dataExporter;

        public deregisterDataExporter_args(Description dataExporter) {
            this.dataExporter = dataExporter;
        }

        public deregisterDataExporter_args() {
        }

        /**
         * A fresh Description is created and filled from the stream only when field 1 arrives with
         * the struct type code.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.dataExporter = new Description();
                        this.dataExporter.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * When dataExporter is null, only the stop marker is written, and the far end decodes a
         * null exporter.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("deregisterDataExporter_args"));
            if (this.dataExporter != null) {
                oprot.writeFieldBegin(DATA_EXPORTER_FIELD_DESC);
                this.dataExporter.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for deregisterDataExporter, read by the Client only to advance past the message
     * body.
     */
    public static final class deregisterDataExporter_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("deregisterDataExporter_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for deregisterService. Its field layout matches deregisterDataExporter_args, id
     * 1 holding a Description, but the field is named description.
     */
    public static final class deregisterService_args implements Serializable {
        private static final TField DESCRIPTION_FIELD_DESC = new TField("description", (byte) 12, (short) 1);
        public Description description;

        public deregisterService_args(Description description) {
            this.description = description;
        }

        public deregisterService_args() {
        }

        /**
         * The decoded description is a new object built from the stream, independent of the
         * instance the Client sent.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.description = new Description();
                        this.description.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A null description produces an empty struct, which the handler then receives as null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("deregisterService_args"));
            if (this.description != null) {
                oprot.writeFieldBegin(DESCRIPTION_FIELD_DESC);
                this.description.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for deregisterService.
     */
    public static final class deregisterService_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("deregisterService_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getAllServices; it carries no fields.
     */
    public static final class getAllServices_args implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        /**
         * The empty struct is still written so the Processor finds a well-formed body to read
         * before readMessageEnd.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getAllServices_args"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getAllServices. success sits in field 0, the slot every result struct here uses
     * and the one the Client checks to tell a real answer from an unknown result.
     */
    public static final class getAllServices_result implements Serializable {
        /**
         * Field 0 with the list type code; its elements are written with element type 12, each a
         * nested DeviceServices struct.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 15, (short) 0);
        public List<DeviceServices> success;

        public getAllServices_result(List<DeviceServices> success) {
            this.success = success;
        }

        public getAllServices_result() {
        }

        /**
         * Decodes field 0 as a list of DeviceServices; any other field is skipped. If field 0
         * never appears, success stays null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // Each element is decoded into its own DeviceServices in list order, and
                        // the list capacity comes from the count in the header.
                        TList _list9 = iprot.readListBegin();
                        this.success = new ArrayList(_list9.size);
                        for (int _i10 = 0; _i10 < _list9.size; _i10++) {
                            DeviceServices _elem11 = new DeviceServices();
                            _elem11.read(iprot);
                            this.success.add(_elem11);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * success is written only when non-null. An empty list is still written as a list with
         * count 0, so the Client sees it as present.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getAllServices_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 12, this.success.size()));
                for (DeviceServices _iter12 : this.success) {
                    _iter12.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getAppId: one string, sid, as field 1 with type code 11.
     */
    public static final class getAppId_args implements Serializable {
        private static final TField SID_FIELD_DESC = new TField("sid", (byte) 11, (short) 1);
        public String sid;

        public getAppId_args(String sid) {
            this.sid = sid;
        }

        public getAppId_args() {
        }

        /**
         * A string field that arrives with another type code is skipped, leaving sid null for the
         * handler.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.sid = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes sid only when it is non-null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getAppId_args"));
            if (this.sid != null) {
                oprot.writeFieldBegin(SID_FIELD_DESC);
                oprot.writeString(this.sid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getAppId: the handler's string in field 0.
     */
    public static final class getAppId_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 11, (short) 0);
        public String success;

        public getAppId_result(String success) {
            this.success = success;
        }

        public getAppId_result() {
        }

        /**
         * success is set only from a field 0 of string type; without it, the Client treats the
         * reply as an unknown result.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.success = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A null success writes an empty struct, which is exactly the case the Client reports as
         * an unknown result.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getAppId_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeString(this.success);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getAvailableExplorers, with no fields.
     */
    public static final class getAvailableExplorers_args implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getAvailableExplorers_args"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getAvailableExplorers: a list of strings in field 0.
     */
    public static final class getAvailableExplorers_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 15, (short) 0);
        public List<String> success;

        public getAvailableExplorers_result(List<String> success) {
            this.success = success;
        }

        public getAvailableExplorers_result() {
        }

        /**
         * A list field is decoded only when it arrives as field 0 with the list type code;
         * anything else is skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // String elements are read one by one, exactly as many as the header count
                        // says.
                        TList _list1 = iprot.readListBegin();
                        this.success = new ArrayList(_list1.size);
                        for (int _i2 = 0; _i2 < _list1.size; _i2++) {
                            this.success.add(iprot.readString());
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes element type 11 and the list size, then each string in iteration order.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getAvailableExplorers_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 11, this.success.size()));
                for (String _iter3 : this.success) {
                    oprot.writeString(_iter3);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getConnectionInfo: the device uuid as string field 1.
     */
    public static final class getConnectionInfo_args implements Serializable {
        private static final TField UUID_FIELD_DESC = new TField("uuid", (byte) 11, (short) 1);
        public String uuid;

        public getConnectionInfo_args(String uuid) {
            this.uuid = uuid;
        }

        public getConnectionInfo_args() {
        }

        /**
         * The uuid is decoded only from field 1 with the string type code; otherwise it remains
         * null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.uuid = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A null uuid is omitted, so the handler then receives null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getConnectionInfo_args"));
            if (this.uuid != null) {
                oprot.writeFieldBegin(UUID_FIELD_DESC);
                oprot.writeString(this.uuid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getConnectionInfo: a nested ConnectionInfo struct in field 0.
     */
    public static final class getConnectionInfo_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public ConnectionInfo success;

        public getConnectionInfo_result(ConnectionInfo success) {
            this.success = success;
        }

        public getConnectionInfo_result() {
        }

        /**
         * A new ConnectionInfo is built and filled only when field 0 arrives with the struct type
         * code.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.success = new ConnectionInfo();
                        this.success.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * success is written as a nested struct through ConnectionInfo.write, or not at all when
         * it is null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getConnectionInfo_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getDevice, with the same layout as getConnectionInfo_args: uuid as string
     * field 1.
     */
    public static final class getDevice_args implements Serializable {
        private static final TField UUID_FIELD_DESC = new TField("uuid", (byte) 11, (short) 1);
        public String uuid;

        public getDevice_args(String uuid) {
            this.uuid = uuid;
        }

        public getDevice_args() {
        }

        /**
         * Unknown fields and a mistyped field 1 are skipped, so decoding never fails on them.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.uuid = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getDevice_args"));
            if (this.uuid != null) {
                oprot.writeFieldBegin(UUID_FIELD_DESC);
                oprot.writeString(this.uuid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getDevice: a nested Device in field 0.
     */
    public static final class getDevice_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public Device success;

        public getDevice_result(Device success) {
            this.success = success;
        }

        public getDevice_result() {
        }

        /**
         * Field 0 is decoded into a new Device only when its type code marks a struct.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.success = new Device();
                        this.success.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes the Device through its own write method when present.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getDevice_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getFilteredServices: a DescriptionFilter as struct field 1.
     */
    public static final class getFilteredServices_args implements Serializable {
        private static final TField FILTER_FIELD_DESC = new TField("filter", (byte) 12, (short) 1);
        public DescriptionFilter filter;

        public getFilteredServices_args(DescriptionFilter filter) {
            this.filter = filter;
        }

        public getFilteredServices_args() {
        }

        /**
         * The filter is rebuilt from the stream as a new DescriptionFilter, or left null if the
         * field is absent or mistyped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.filter = new DescriptionFilter();
                        this.filter.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A null filter writes an empty struct; how a null filter is treated is up to the handler.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getFilteredServices_args"));
            if (this.filter != null) {
                oprot.writeFieldBegin(FILTER_FIELD_DESC);
                this.filter.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getFilteredServices: a list of Description structs in field 0.
     */
    public static final class getFilteredServices_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 15, (short) 0);
        public List<Description> success;

        public getFilteredServices_result(List<Description> success) {
            this.success = success;
        }

        public getFilteredServices_result() {
        }

        /**
         * Only field 0 with the list type code fills success; other fields are skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // Each Description is decoded in turn from the list body, in wire order.
                        TList _list4 = iprot.readListBegin();
                        this.success = new ArrayList(_list4.size);
                        for (int _i5 = 0; _i5 < _list4.size; _i5++) {
                            Description _elem6 = new Description();
                            _elem6.read(iprot);
                            this.success.add(_elem6);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * The element type code is 12 because each element is written as a nested Description
         * struct.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getFilteredServices_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 12, this.success.size()));
                for (Description _iter7 : this.success) {
                    _iter7.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getKnownDevices. Its layout is identical to getFilteredServices_args,
     * filter as struct field 1, but it is a separate class used by a different Processor branch.
     */
    public static final class getKnownDevices_args implements Serializable {
        private static final TField FILTER_FIELD_DESC = new TField("filter", (byte) 12, (short) 1);
        public DescriptionFilter filter;

        public getKnownDevices_args(DescriptionFilter filter) {
            this.filter = filter;
        }

        public getKnownDevices_args() {
        }

        /**
         * The filter is decoded only from field 1 with the struct type code.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.filter = new DescriptionFilter();
                        this.filter.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * The filter is written only when it is non-null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getKnownDevices_args"));
            if (this.filter != null) {
                oprot.writeFieldBegin(FILTER_FIELD_DESC);
                this.filter.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getKnownDevices: a list of Device structs in field 0.
     */
    public static final class getKnownDevices_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 15, (short) 0);
        public List<Device> success;

        public getKnownDevices_result(List<Device> success) {
            this.success = success;
        }

        public getKnownDevices_result() {
        }

        /**
         * success stays null unless field 0 arrives as a list, which the Client then reports as an
         * unknown result.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // Each Device element is allocated and read in order; the list is presized
                        // from the header count.
                        TList _list13 = iprot.readListBegin();
                        this.success = new ArrayList(_list13.size);
                        for (int _i14 = 0; _i14 < _list13.size; _i14++) {
                            Device _elem15 = new Device();
                            _elem15.read(iprot);
                            this.success.add(_elem15);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * The count written in the list header comes from size() before the elements are iterated
         * and written.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getKnownDevices_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 12, this.success.size()));
                for (Device _iter16 : this.success) {
                    _iter16.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getLocalRegisteredServices, with no fields.
     */
    public static final class getLocalRegisteredServices_args implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        /**
         * Writes only the empty struct framing.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getLocalRegisteredServices_args"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getLocalRegisteredServices: a list of Description structs in field 0.
     */
    public static final class getLocalRegisteredServices_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 15, (short) 0);
        public List<Description> success;

        public getLocalRegisteredServices_result(List<Description> success) {
            this.success = success;
        }

        public getLocalRegisteredServices_result() {
        }

        /**
         * Decodes the Description list from field 0; a missing or mistyped field leaves success
         * null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // The list count drives both the ArrayList capacity and the number of
                        // Description reads.
                        final TList _list17 = iprot.readListBegin();
                        this.success = new ArrayList(_list17.size);
                        for (int _i18 = 0; _i18 < _list17.size; _i18++) {
                            final Description _elem19 = new Description();
                            _elem19.read(iprot);
                            this.success.add(_elem19);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A non-null empty list is still written with count 0, so the Client receives an empty
         * list rather than an error.
         */
        public void write(final TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getLocalRegisteredServices_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(getLocalRegisteredServices_result.SUCCESS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 12, this.success.size()));
                for (final Description _iter20 : this.success) {
                    _iter20.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for getServicesByDevice: a whole Device as struct field 1.
     */
    public static final class getServicesByDevice_args implements Serializable {
        private static final TField DEVICE_FIELD_DESC = new TField("device", (byte) 12, (short) 1);
        public Device device;

        public getServicesByDevice_args(Device device) {
            this.device = device;
        }

        public getServicesByDevice_args() {
        }

        /**
         * A Device field arriving under any other type code is skipped, and device stays null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.device = new Device();
                        this.device.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes the Device through its own write method, or nothing when it is null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getServicesByDevice_args"));
            if (this.device != null) {
                oprot.writeFieldBegin(DEVICE_FIELD_DESC);
                this.device.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for getServicesByDevice: a list of Description structs in field 0.
     */
    public static final class getServicesByDevice_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 15, (short) 0);
        public List<Description> success;

        public getServicesByDevice_result(List<Description> success) {
            this.success = success;
        }

        public getServicesByDevice_result() {
        }

        /**
         * Same list decoding as the other Description-list results: count first, then one
         * Description.read per element.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        TList _list = iprot.readListBegin();
                        this.success = new ArrayList(_list.size);
                        for (int _i = 0; _i < _list.size; _i++) {
                            Description _elem = new Description();
                            _elem.read(iprot);
                            this.success.add(_elem);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Element type code 12 signals nested structs; each Description writes itself.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getServicesByDevice_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 12, this.success.size()));
                for (Description _iter : this.success) {
                    _iter.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for registerCallback. Two string fields are optional on the wire, while
     * accessLevel, a 32-bit int, and version, a 16-bit short, are always written.
     */
    public static final class registerCallback_args implements Serializable {
        /**
         * Names slot 0 of __isset_vector as the accessLevel flag; the code below indexes the array
         * with the literal 0.
         */
        private static final int __ACCESSLEVEL_ISSET_ID = 0;
        /**
         * Names slot 1 of __isset_vector as the version flag, matching the literal index 1 used
         * below.
         */
        private static final int __VERSION_ISSET_ID = 1;
        private static final TField CB_ID_PREFIX_FIELD_DESC = new TField("cbIdPrefix", (byte) 11, (short) 1);
        private static final TField INTERNAL_TRANSPORT_FIELD_DESC = new TField("internalTransport", (byte) 11, (short) 2);
        /**
         * Type code 8 is paired with readI32 and writeI32 in this class.
         */
        private static final TField ACCESS_LEVEL_FIELD_DESC = new TField("accessLevel", (byte) 8, (short) 3);
        /**
         * Type code 6 is paired with readI16 and writeI16 in this class.
         */
        private static final TField VERSION_FIELD_DESC = new TField("version", (byte) 6, (short) 4);
        /**
         * Records whether accessLevel and version were assigned, since primitives have no null to
         * mark absence. Both constructors allocate it with two slots.
         */
        private boolean[] __isset_vector;
        public int accessLevel;
        public String cbIdPrefix;
        public String internalTransport;
        public short version;

        /**
         * Assigning both primitives through this constructor marks both flags as set.
         */
        public registerCallback_args(String cbIdPrefix, String internalTransport, int accessLevel, short version) {
            this.__isset_vector = new boolean[2];
            this.cbIdPrefix = cbIdPrefix;
            this.internalTransport = internalTransport;
            this.accessLevel = accessLevel;
            this.__isset_vector[0] = true;
            this.version = version;
            this.__isset_vector[1] = true;
        }

        /**
         * Both flags start false, and read() sets each one only when its field is decoded.
         */
        public registerCallback_args() {
            this.__isset_vector = new boolean[2];
        }

        /**
         * Reads fields until the stop marker, then closes the struct and returns from inside the
         * loop. Each field is assigned only if its id and type code match; everything else is
         * skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.cbIdPrefix = iprot.readString();
                        break;
                    case (short) 2:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.internalTransport = iprot.readString();
                        break;
                    case (short) 3:
                        if (field.type != (byte) 8) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // accessLevel is assigned and flagged only when field 3 arrives as a
                        // 32-bit int. If it is missing, the value stays 0 and the flag stays
                        // false.
                        this.accessLevel = iprot.readI32();
                        this.__isset_vector[0] = true;
                        break;
                    case (short) 4:
                        if (field.type != (byte) 6) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // version is assigned and flagged only from field 4 with the 16-bit type
                        // code.
                        this.version = iprot.readI16();
                        this.__isset_vector[1] = true;
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * Strings are written only when non-null. The two primitive fields that follow are written
         * unconditionally, whatever their flags say.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("registerCallback_args"));
            if (this.cbIdPrefix != null) {
                oprot.writeFieldBegin(CB_ID_PREFIX_FIELD_DESC);
                oprot.writeString(this.cbIdPrefix);
                oprot.writeFieldEnd();
            }
            if (this.internalTransport != null) {
                oprot.writeFieldBegin(INTERNAL_TRANSPORT_FIELD_DESC);
                oprot.writeString(this.internalTransport);
                oprot.writeFieldEnd();
            }
            // A caller's accessLevel of 0 is indistinguishable on the wire from the default a
            // missing field would produce.
            oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
            oprot.writeI32(this.accessLevel);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(VERSION_FIELD_DESC);
            oprot.writeI16(this.version);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for registerCallback: the DeviceCallback the handler produced, as struct field 0.
     */
    public static final class registerCallback_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public DeviceCallback success;

        public registerCallback_result(DeviceCallback success) {
            this.success = success;
        }

        public registerCallback_result() {
        }

        /**
         * A new DeviceCallback is decoded only from field 0 with the struct type code; otherwise
         * success stays null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.success = new DeviceCallback();
                        this.success.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A null success writes an empty struct, which the Client reports as an unknown result.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("registerCallback_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for registerDataExporter: the exporter Description as field 1 and a list of
     * supported service names as field 2.
     */
    public static final class registerDataExporter_args implements Serializable {
        private static final TField DATA_EXPORTER_FIELD_DESC = new TField("dataExporter", (byte) 12, (short) 1);
        private static final TField SUPPORTED_SERVICES_FIELD_DESC = new TField("supportedServices", (byte) 15, (short) 2);
        public Description dataExporter;
        public List<String> supportedServices;

        public registerDataExporter_args(Description dataExporter, List<String> supportedServices) {
            this.dataExporter = dataExporter;
            this.supportedServices = supportedServices;
        }

        public registerDataExporter_args() {
        }

        /**
         * The two fields are decoded independently and may arrive in any order; a missing one
         * stays null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.dataExporter = new Description();
                        this.dataExporter.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // The service name list is built from the header count, one readString per
                        // element.
                        TList _list29 = iprot.readListBegin();
                        this.supportedServices = new ArrayList(_list29.size);
                        for (int _i30 = 0; _i30 < _list29.size; _i30++) {
                            String _elem31 = iprot.readString();
                            this.supportedServices.add(_elem31);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Each field is written only when non-null, so a request may carry one, both, or neither.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("registerDataExporter_args"));
            if (this.dataExporter != null) {
                oprot.writeFieldBegin(DATA_EXPORTER_FIELD_DESC);
                this.dataExporter.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.supportedServices != null) {
                oprot.writeFieldBegin(SUPPORTED_SERVICES_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 11, this.supportedServices.size()));
                for (String _iter32 : this.supportedServices) {
                    oprot.writeString(_iter32);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for registerDataExporter.
     */
    public static final class registerDataExporter_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("registerDataExporter_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for registerService: the service Description as field 1 and the list of
     * supported transport names as field 2.
     */
    public static final class registerService_args implements Serializable {
        private static final TField DESCRIPTION_FIELD_DESC = new TField("description", (byte) 12, (short) 1);
        private static final TField INTERNAL_TRANSPORTS_SUPPORTED_FIELD_DESC = new TField("internalTransportsSupported", (byte) 15, (short) 2);
        public Description description;
        public List<String> internalTransportsSupported;

        /**
         * Keeps the caller's list reference as is; write() iterates it later, when the request is
         * sent.
         */
        public registerService_args(Description description, List<String> internalTransportsSupported) {
            this.description = description;
            this.internalTransportsSupported = internalTransportsSupported;
        }

        public registerService_args() {
        }

        /**
         * Fields are matched by id, so their order on the wire does not matter; unmatched fields
         * are skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.description = new Description();
                        this.description.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // Transport names are read one string per element, up to the count in the
                        // list header.
                        TList _list26 = iprot.readListBegin();
                        this.internalTransportsSupported = new ArrayList(_list26.size);
                        for (int _i27 = 0; _i27 < _list26.size; _i27++) {
                            String _elem28 = iprot.readString();
                            this.internalTransportsSupported.add(_elem28);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes the description, then the transport list, skipping either one when it is null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("registerService_args"));
            if (this.description != null) {
                oprot.writeFieldBegin(DESCRIPTION_FIELD_DESC);
                this.description.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.internalTransportsSupported != null) {
                oprot.writeFieldBegin(INTERNAL_TRANSPORTS_SUPPORTED_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 11, this.internalTransportsSupported.size()));
                for (String _iter29 : this.internalTransportsSupported) {
                    oprot.writeString(_iter29);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Reply for registerService: the Description returned by the handler, as struct field 0.
     */
    public static final class registerService_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public Description success;

        public registerService_result(Description success) {
            this.success = success;
        }

        public registerService_result() {
        }

        /**
         * success is set only when field 0 arrives with the struct type code.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 0:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.success = new Description();
                        this.success.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * A null success writes an empty struct, which the Client turns into an unknown-result
         * error.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("registerService_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for removeRegistrarListener, with the same single DeviceCallback field layout
     * as addRegistrarListener_args.
     */
    public static final class removeRegistrarListener_args implements Serializable {
        private static final TField LISTENER_FIELD_DESC = new TField("listener", (byte) 12, (short) 1);
        public DeviceCallback listener;

        public removeRegistrarListener_args(DeviceCallback listener) {
            this.listener = listener;
        }

        public removeRegistrarListener_args() {
        }

        /**
         * A missing or mistyped field 1 leaves listener null, and the handler receives null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.listener = new DeviceCallback();
                        this.listener.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes the listener only when it is non-null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("removeRegistrarListener_args"));
            if (this.listener != null) {
                oprot.writeFieldBegin(LISTENER_FIELD_DESC);
                this.listener.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for removeRegistrarListener.
     */
    public static final class removeRegistrarListener_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("removeRegistrarListener_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for search: the Description to search for as field 1 and the explorer ids as
     * field 2. The Java field order does not matter; the ids fix the wire layout.
     */
    public static final class search_args implements Serializable {
        private static final TField SD_FIELD_DESC = new TField("sd", (byte) 12, (short) 1);
        private static final TField EXPLORER_IDS_FIELD_DESC = new TField("explorerIds", (byte) 15, (short) 2);
        public List<String> explorerIds;
        public Description sd;

        public search_args(Description sd, List<String> explorerIds) {
            this.sd = sd;
            this.explorerIds = explorerIds;
        }

        public search_args() {
        }

        /**
         * Like registerCallback_args, this read closes the struct and returns from inside the loop
         * as soon as the stop marker appears.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // A new Description is decoded for sd; it does not reuse any earlier
                        // instance.
                        this.sd = new Description();
                        this.sd.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // Explorer ids are read as strings, one per element, up to the header
                        // count.
                        TList _list35 = iprot.readListBegin();
                        this.explorerIds = new ArrayList(_list35.size);
                        for (int _i36 = 0; _i36 < _list35.size; _i36++) {
                            String _elem37 = iprot.readString();
                            this.explorerIds.add(_elem37);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * Writes sd and explorerIds in id order, omitting whichever one is null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("search_args"));
            if (this.sd != null) {
                oprot.writeFieldBegin(SD_FIELD_DESC);
                this.sd.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.explorerIds != null) {
                oprot.writeFieldBegin(EXPLORER_IDS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 11, this.explorerIds.size()));
                for (String _iter38 : this.explorerIds) {
                    oprot.writeString(_iter38);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for search. It signals only that the handler returned, not that any device was
     * found.
     */
    public static final class search_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("search_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for searchAll. It extends the search layout with a boolean accountOnly as field
     * 3.
     */
    public static final class searchAll_args implements Serializable {
        /**
         * Names slot 0 of __isset_vector as the accountOnly flag, matching the literal index used
         * below.
         */
        private static final int __ACCOUNTONLY_ISSET_ID = 0;
        private static final TField SD_FIELD_DESC = new TField("sd", (byte) 12, (short) 1);
        private static final TField EXPLORER_IDS_FIELD_DESC = new TField("explorerIds", (byte) 15, (short) 2);
        /**
         * Type code 2 is paired with readBool and writeBool in this class.
         */
        private static final TField ACCOUNT_ONLY_FIELD_DESC = new TField("accountOnly", (byte) 2, (short) 3);
        public boolean accountOnly;
        /**
         * Records whether accountOnly was assigned, since a boolean cannot be null. It has one
         * slot.
         */
        private boolean[] __isset_vector;
        public List<String> explorerIds;
        public Description sd;

        /**
         * Setting accountOnly through this constructor marks it as set, even when the value is
         * false.
         */
        public searchAll_args(Description sd, List<String> explorerIds, boolean accountOnly) {
            this.__isset_vector = new boolean[1];
            this.sd = sd;
            this.explorerIds = explorerIds;
            this.accountOnly = accountOnly;
            this.__isset_vector[0] = true;
        }

        public searchAll_args() {
            this.__isset_vector = new boolean[1];
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.sd = new Description();
                        this.sd.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        TList _list33 = iprot.readListBegin();
                        this.explorerIds = new ArrayList(_list33.size);
                        for (int _i34 = 0; _i34 < _list33.size; _i34++) {
                            String _elem35 = iprot.readString();
                            this.explorerIds.add(_elem35);
                        }
                        iprot.readListEnd();
                        break;
                    case (short) 3:
                        if (field.type != (byte) 2) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // accountOnly is taken only from field 3 with the boolean type code;
                        // otherwise it stays false and unflagged.
                        this.accountOnly = iprot.readBool();
                        this.__isset_vector[0] = true;
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("searchAll_args"));
            if (this.sd != null) {
                oprot.writeFieldBegin(SD_FIELD_DESC);
                this.sd.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.explorerIds != null) {
                oprot.writeFieldBegin(EXPLORER_IDS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 11, this.explorerIds.size()));
                for (String _iter36 : this.explorerIds) {
                    oprot.writeString(_iter36);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            // The flag is written unconditionally, so an explicit false and a default false look
            // the same on the wire.
            oprot.writeFieldBegin(ACCOUNT_ONLY_FIELD_DESC);
            oprot.writeBool(this.accountOnly);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for searchAll.
     */
    public static final class searchAll_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("searchAll_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for setDiscoverable: a boolean as field 1, a 32-bit timeout as field 2 and an
     * optional list of explorer ids as field 3.
     */
    public static final class setDiscoverable_args implements Serializable {
        /**
         * Slot 0 of __isset_vector tracks isDiscoverable.
         */
        private static final int __ISDISCOVERABLE_ISSET_ID = 0;
        /**
         * Slot 1 of __isset_vector tracks timeout.
         */
        private static final int __TIMEOUT_ISSET_ID = 1;
        private static final TField IS_DISCOVERABLE_FIELD_DESC = new TField("isDiscoverable", (byte) 2, (short) 1);
        private static final TField TIMEOUT_FIELD_DESC = new TField("timeout", (byte) 8, (short) 2);
        private static final TField EXPLORER_IDS_FIELD_DESC = new TField("explorerIds", (byte) 15, (short) 3);
        /**
         * Flags for the two primitive fields, which cannot signal absence through null; allocated
         * with two slots by both constructors.
         */
        private boolean[] __isset_vector;
        public List<String> explorerIds;
        public boolean isDiscoverable;
        public int timeout;

        /**
         * Both primitives are flagged as set; explorerIds is stored as given and may be null.
         */
        public setDiscoverable_args(boolean isDiscoverable, int timeout, List<String> explorerIds) {
            this.__isset_vector = new boolean[2];
            this.isDiscoverable = isDiscoverable;
            this.__isset_vector[0] = true;
            this.timeout = timeout;
            this.__isset_vector[1] = true;
            this.explorerIds = explorerIds;
        }

        public setDiscoverable_args() {
            this.__isset_vector = new boolean[2];
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 2) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // isDiscoverable is assigned and flagged only from field 1 with the
                        // boolean type code.
                        this.isDiscoverable = iprot.readBool();
                        this.__isset_vector[0] = true;
                        break;
                    case (short) 2:
                        if (field.type != (byte) 8) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // timeout is assigned and flagged only from field 2 with the 32-bit type
                        // code. A negative or zero value is accepted as is.
                        this.timeout = iprot.readI32();
                        this.__isset_vector[1] = true;
                        break;
                    case (short) 3:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        TList _list39 = iprot.readListBegin();
                        this.explorerIds = new ArrayList(_list39.size);
                        for (int _i40 = 0; _i40 < _list39.size; _i40++) {
                            String _elem41 = iprot.readString();
                            this.explorerIds.add(_elem41);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("setDiscoverable_args"));
            // The boolean and the timeout are always written first, regardless of their flags;
            // only the list that follows depends on a null check.
            oprot.writeFieldBegin(IS_DISCOVERABLE_FIELD_DESC);
            oprot.writeBool(this.isDiscoverable);
            oprot.writeFieldEnd();
            oprot.writeFieldBegin(TIMEOUT_FIELD_DESC);
            oprot.writeI32(this.timeout);
            oprot.writeFieldEnd();
            // A null explorerIds is omitted, and the handler then receives null rather than an
            // empty list.
            if (this.explorerIds != null) {
                oprot.writeFieldBegin(EXPLORER_IDS_FIELD_DESC);
                oprot.writeListBegin(new TList((byte) 11, this.explorerIds.size()));
                for (String _iter42 : this.explorerIds) {
                    oprot.writeString(_iter42);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for setDiscoverable.
     */
    public static final class setDiscoverable_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("setDiscoverable_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for verifyConnectivity: a list of Device structs as field 1.
     */
    public static final class verifyConnectivity_args implements Serializable {
        private static final TField DEVICES_FIELD_DESC = new TField("devices", (byte) 15, (short) 1);
        public List<Device> devices;

        public verifyConnectivity_args(List<Device> devices) {
            this.devices = devices;
        }

        public verifyConnectivity_args() {
        }

        /**
         * Decodes field 1 only with the list type code; a missing field leaves devices null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // Each Device is allocated and read in wire order; the ArrayList capacity
                        // is taken from the header count.
                        TList _list8 = iprot.readListBegin();
                        this.devices = new ArrayList(_list8.size);
                        for (int _i9 = 0; _i9 < _list8.size; _i9++) {
                            Device _elem10 = new Device();
                            _elem10.read(iprot);
                            this.devices.add(_elem10);
                        }
                        iprot.readListEnd();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("verifyConnectivity_args"));
            if (this.devices != null) {
                oprot.writeFieldBegin(DEVICES_FIELD_DESC);
                // Element type code 12 marks nested structs; each Device writes itself through its
                // own write method.
                oprot.writeListBegin(new TList((byte) 12, this.devices.size()));
                for (Device _iter11 : this.devices) {
                    _iter11.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for verifyConnectivity. It carries no per-device outcome; the Client gets
     * nothing back beyond completion.
     */
    public static final class verifyConnectivity_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("verifyConnectivity_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Request body for whisperlinkConsumerInit: a single id string as field 1.
     */
    public static final class whisperlinkConsumerInit_args implements Serializable {
        private static final TField ID_FIELD_DESC = new TField("id", (byte) 11, (short) 1);
        public String id;

        public whisperlinkConsumerInit_args(String id) {
            this.id = id;
        }

        public whisperlinkConsumerInit_args() {
        }

        /**
         * The id is assigned only from field 1 with the string type code; anything else is
         * skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    break;
                }
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.id = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        /**
         * Writes the id only when it is non-null, so a null id reaches the handler as null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("whisperlinkConsumerInit_args"));
            if (this.id != null) {
                oprot.writeFieldBegin(ID_FIELD_DESC);
                oprot.writeString(this.id);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    /**
     * Empty reply for whisperlinkConsumerInit, read by the Client only to reach the end of the
     * message.
     */
    public static final class whisperlinkConsumerInit_result implements Serializable {
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    switch (field.id) {
                        default:
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                    }
                    iprot.readFieldEnd();
                }
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("whisperlinkConsumerInit_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}
