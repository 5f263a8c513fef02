/*
 * Defines a remote-call layer for a device-management service: the Iface contract, a Client that
 * turns each Iface call into a request message and blocks for the reply, a Processor that reads a
 * request, calls a local Iface and writes the reply, and one args struct and one result struct per
 * method that encode and decode themselves field by field. A call runs from a Client method
 * through X_args.write and a transport flush to Processor.process, which calls X_args.read, the
 * local Iface method and X_result.write, and ends with the Client reading X_result. Both sides
 * must agree on the method name string, the sequence id echoed in the reply, and the field ids and
 * type bytes of every struct, so changing any of these on one side only breaks the exchange. Each
 * Client keeps one sequence counter and one pair of protocols for all its calls, so requests on a
 * single Client must be issued one at a time.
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
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TStruct;

/**
 * Holds only static nested types, so the Client, the Processor and the structs are all used
 * without an enclosing DeviceManager instance.
 */
public class DeviceManager {
    /**
     * Implemented both by Client, which forwards each call over the wire, and by the local service
     * handed to Processor, which does the real work. Each method here matches exactly one message
     * name string checked in Processor.process.
     */
    public interface Iface {
        void deregisterUserListener(DeviceCallback listener);

        /**
         * Sends this side's DeviceServices plus an explorer id and returns the peer's
         * DeviceServices; on the Client the returned value is never null, since a null success
         * field becomes an "unknown result" ApplicationException.
         */
        DeviceServices exchangeDeviceServices(DeviceServices deviceServices, String explorerId) throws TException;

        /**
         * The boolean goes to the peer as field 1 of getCurrentUserInfo_args and is always
         * written, even when false.
         */
        UserInfo getCurrentUserInfo(boolean returnUserinfo);

        /**
         * Returns a DeviceCallback, which travels as a nested struct in field 0 of
         * getDataExporterFor_result.
         */
        DeviceCallback getDataExporterFor(String dataProvider);

        DeviceServices getDeviceServices();

        DeviceServices getDeviceServicesBySid(String sid);

        Device getFullDeviceInfo();

        Description getLocalService(String sid);

        /**
         * A one-way style notification in effect, but the Client still waits for an empty reply
         * struct before returning.
         */
        void registerUserListener(DeviceCallback listener, boolean returnUserInfo);

        /**
         * remoteServicesFound and remoteServicesLost carry identical argument layouts; only the
         * message name tells the Processor which of the two Iface methods to call.
         */
        void remoteServicesFound(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) throws TException;

        void remoteServicesLost(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) throws TException;
    }

    /**
     * Turns each Iface call into one request and one blocking read of the matching reply on the
     * two protocols it was built with. It keeps no other state, so a broken stream leaves the
     * Client unusable until a new one is built on fresh protocols.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Pre-incremented before every request, so the first call sends 1; the reply must carry
         * the same value or the call fails as out of sequence. An int overflow wraps to negative
         * values, which still compare equal on both sides.
         */
        protected int seqid_;
        /**
         * Reads replies; Factory.getClient(Protocol) passes the same object for both fields, so
         * reading and writing then share one protocol.
         */
        protected TProtocol iprot_;
        protected TProtocol oprot_;

        /**
         * Takes the protocols as given and performs no I/O; nothing is sent until the first Iface
         * method is called.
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

        /**
         * Sends an empty args struct and expects a Device in the reply's success field.
         */
        @Override
        public Device getFullDeviceInfo() {
            try {
                // Type byte 1 marks a request; the Processor answers with type 2 for a normal
                // reply or type 3 for an error, echoing this seqid.
                TMessage msg = new TMessage("getFullDeviceInfo", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new getFullDeviceInfo_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                // Without the flush the request may sit in a buffer while readMessageBegin below
                // waits forever for a reply.
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                // A type 3 reply carries an ApplicationException as its body instead of a result
                // struct; it is read, the message is closed so the stream stays aligned, and it is
                // thrown to the caller.
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getFullDeviceInfo failed: out of sequence response");
                } else {
                    getFullDeviceInfo_result result = new getFullDeviceInfo_result();
                    // Reads the result struct fully even when it turns out empty, so the next
                    // reply starts at a message boundary.
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // The Processor omits the success field when the local method returns null, so
                    // a null result on the server surfaces here as the "unknown result" exception
                    // rather than as a null return.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getFullDeviceInfo failed: unknown result");
                }
            } catch (Throwable undeclared) {
                // rethrow always throws, so its returned RuntimeException is never produced;
                // writing "throw" in front only tells the compiler this path ends.
                throw rethrow(undeclared);
            }
        }

        @Override
        public void registerUserListener(DeviceCallback listener, boolean returnUserInfo) {
            try {
                // Carries the listener struct and the boolean in registerUserListener_args; the
                // reply has no fields.
                TMessage msg = new TMessage("registerUserListener", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new registerUserListener_args(listener, returnUserInfo).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "registerUserListener failed: out of sequence response");
                } else {
                    // The reply struct is empty, but it is still read so its stop marker is
                    // consumed and the stream stays aligned for the next call.
                    new registerUserListener_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public void deregisterUserListener(DeviceCallback listener) {
            try {
                // Sends only the listener; a null listener is sent as an args struct with no
                // fields.
                TMessage msg = new TMessage("deregisterUserListener", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new deregisterUserListener_args(listener).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "deregisterUserListener failed: out of sequence response");
                } else {
                    // Reads and discards the empty reply so the stream remains aligned.
                    new deregisterUserListener_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public UserInfo getCurrentUserInfo(boolean returnUserinfo) {
            try {
                // The boolean argument goes out as field 1 and the reply must hold a UserInfo in
                // field 0 or the call fails with "unknown result".
                TMessage msg = new TMessage("getCurrentUserInfo", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new getCurrentUserInfo_args(returnUserinfo).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getCurrentUserInfo failed: out of sequence response");
                } else {
                    getCurrentUserInfo_result result = new getCurrentUserInfo_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getCurrentUserInfo failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public Description getLocalService(String sid) {
            try {
                // A null sid is sent as an absent field, and the server side then sees sid as
                // null.
                TMessage msg = new TMessage("getLocalService", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new getLocalService_args(sid).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getLocalService failed: out of sequence response");
                } else {
                    getLocalService_result result = new getLocalService_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // Returns the Description from field 0; its absence, including a null returned
                    // by the server method, becomes an ApplicationException.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getLocalService failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public DeviceServices getDeviceServices() {
            try {
                // Takes no arguments; the request body is an empty struct holding only a stop
                // marker.
                TMessage msg = new TMessage("getDeviceServices", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new getDeviceServices_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getDeviceServices failed: out of sequence response");
                } else {
                    getDeviceServices_result result = new getDeviceServices_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getDeviceServices failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public DeviceServices exchangeDeviceServices(DeviceServices deviceServices, String explorerId) {
            try {
                // Both arguments travel in one args struct, the DeviceServices as field 1 and the
                // explorer id as field 2; either may be null and is then left out.
                TMessage msg = new TMessage("exchangeDeviceServices", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new exchangeDeviceServices_args(deviceServices, explorerId).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "exchangeDeviceServices failed: out of sequence response");
                } else {
                    exchangeDeviceServices_result result = new exchangeDeviceServices_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "exchangeDeviceServices failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public DeviceServices getDeviceServicesBySid(String sid) {
            try {
                // Same flow as getLocalService but the reply's field 0 holds a DeviceServices
                // struct.
                TMessage msg = new TMessage("getDeviceServicesBySid", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new getDeviceServicesBySid_args(sid).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getDeviceServicesBySid failed: out of sequence response");
                } else {
                    getDeviceServicesBySid_result result = new getDeviceServicesBySid_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getDeviceServicesBySid failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public void remoteServicesFound(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) {
            try {
                // The device, the list of descriptions and the explorer id are written as fields
                // 1, 2 and 3 of remoteServicesFound_args.
                TMessage msg = new TMessage("remoteServicesFound", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new remoteServicesFound_args(remoteDevice, serviceDescriptions, explorerId).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "remoteServicesFound failed: out of sequence response");
                } else {
                    // No value comes back; a successful return only means the peer sent a normal
                    // reply with a matching seqid.
                    new remoteServicesFound_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public void remoteServicesLost(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) {
            try {
                TMessage msg = new TMessage("remoteServicesLost", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                // Uses the same field layout as remoteServicesFound; only the message name differs
                // on the wire.
                new remoteServicesLost_args(remoteDevice, serviceDescriptions, explorerId).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "remoteServicesLost failed: out of sequence response");
                } else {
                    // Reads the empty reply struct to keep the stream aligned for the next
                    // request.
                    new remoteServicesLost_result().read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public DeviceCallback getDataExporterFor(String dataProvider) {
            try {
                // The data provider string is the only argument and is sent as field 1 when not
                // null.
                TMessage msg = new TMessage("getDataExporterFor", (byte) 1, ++this.seqid_);
                this.oprot_.writeMessageBegin(msg);
                new getDataExporterFor_args(dataProvider).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage inMsg = this.iprot_.readMessageBegin();
                if (inMsg.type == (byte) 3) {
                    TApplicationException exception = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw exception;
                } else if (inMsg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getDataExporterFor failed: out of sequence response");
                } else {
                    getDataExporterFor_result result = new getDataExporterFor_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // The DeviceCallback in field 0 is built fresh by the reader on this side, not
                    // the object the server holds.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "getDataExporterFor failed: unknown result");
                }
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        // Rethrows any throwable, checked ones included, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast is erased at run time, so this throws the original throwable
            // itself and never reaches a return.
            throw (T) thrown;
        }

        /**
         * Builds Clients for code that only knows the ClientFactory interface; each call returns a
         * new Client with its own sequence counter starting from zero.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol prot) {
                // Uses one protocol for both directions, suiting transports where one object both
                // sends and receives.
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }

            /**
             * Returns the same object as getClient, typed as the ServiceClient interface.
             */
            public TServiceClient getServiceClient(TProtocol iprot, TProtocol oprot) {
                return getClient(iprot, oprot);
            }
        }
    }

    /**
     * Reads one request, calls the matching method on iface_, and writes the reply with the
     * request's seqid so the Client can pair them.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        /**
         * The local implementation every request is dispatched to; set once in the constructor.
         */
        private Iface iface_;

        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        @Override
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            return process(iprot, oprot, null);
        }

        /**
         * Lets a caller that has already read the header pass it in, so the header is not read
         * twice; with null, the header is read here first. Returns true after a reply is written
         * and false after a serialization failure.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage nextMsg) throws TException {
            if (nextMsg == null) {
                nextMsg = iprot.readMessageBegin();
            }
            // Name and seqid are saved before the try so the error reply in the catch block can
            // still use them.
            String methodName = nextMsg.name;
            int seqid = nextMsg.seqid;
            boolean requestRead = false;
            try {
                TMessage msg;
                // Dispatches by exact string match on the method name; adding a method needs a
                // branch here, a Client method, and a matching args and result struct.
                if (methodName.equals("getFullDeviceInfo")) {
                    // The empty args body is still read so the stop marker is consumed before
                    // readMessageEnd.
                    new getFullDeviceInfo_args().read(iprot);
                    iprot.readMessageEnd();
                    getFullDeviceInfo_result result = new getFullDeviceInfo_result();
                    // A null return leaves success null, and result.write then omits field 0,
                    // which the Client reports as "unknown result".
                    result.success = this.iface_.getFullDeviceInfo();
                    // Type 2 marks a normal reply; the seqid is copied from the request so the
                    // Client's sequence check passes.
                    msg = new TMessage("getFullDeviceInfo", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    // Flushing is needed for the Client, which blocks on its read, to see the
                    // reply.
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("registerUserListener")) {
                    registerUserListener_args args = new registerUserListener_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    // args.listener is null when the request had no field 1, so the local method
                    // must accept a null listener.
                    this.iface_.registerUserListener(args.listener, args.returnUserInfo);
                    msg = new TMessage("registerUserListener", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    // The reply carries no fields; writing it still tells the Client the call
                    // finished.
                    new registerUserListener_result().write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("deregisterUserListener")) {
                    deregisterUserListener_args args2 = new deregisterUserListener_args();
                    args2.read(iprot);
                    iprot.readMessageEnd();
                    // The listener here is a freshly decoded struct, not the caller's object, so
                    // the local method sees only its field values.
                    this.iface_.deregisterUserListener(args2.listener);
                    msg = new TMessage("deregisterUserListener", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    new deregisterUserListener_result().write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("getCurrentUserInfo")) {
                    getCurrentUserInfo_args args3 = new getCurrentUserInfo_args();
                    args3.read(iprot);
                    iprot.readMessageEnd();
                    getCurrentUserInfo_result result2 = new getCurrentUserInfo_result();
                    // returnUserinfo defaults to false when the request omitted field 1.
                    result2.success = this.iface_.getCurrentUserInfo(args3.returnUserinfo);
                    msg = new TMessage("getCurrentUserInfo", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    result2.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("getLocalService")) {
                    getLocalService_args args4 = new getLocalService_args();
                    args4.read(iprot);
                    iprot.readMessageEnd();
                    getLocalService_result result3 = new getLocalService_result();
                    // sid is null when field 1 was absent or had the wrong type byte, since read
                    // then skips it.
                    result3.success = this.iface_.getLocalService(args4.sid);
                    msg = new TMessage("getLocalService", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    result3.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("getDeviceServices")) {
                    new getDeviceServices_args().read(iprot);
                    iprot.readMessageEnd();
                    getDeviceServices_result result4 = new getDeviceServices_result();
                    // The reply is written only after the local call returns; an exception from it
                    // leaves this method with no reply written.
                    result4.success = this.iface_.getDeviceServices();
                    msg = new TMessage("getDeviceServices", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    result4.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("exchangeDeviceServices")) {
                    exchangeDeviceServices_args args5 = new exchangeDeviceServices_args();
                    args5.read(iprot);
                    iprot.readMessageEnd();
                    requestRead = true;
                    exchangeDeviceServices_result result5 = new exchangeDeviceServices_result();
                    // Both arguments may be null if the request left them out.
                    result5.success = this.iface_.exchangeDeviceServices(args5.deviceServices, args5.explorerId);
                    msg = new TMessage("exchangeDeviceServices", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    result5.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("getDeviceServicesBySid")) {
                    getDeviceServicesBySid_args args6 = new getDeviceServicesBySid_args();
                    args6.read(iprot);
                    iprot.readMessageEnd();
                    getDeviceServicesBySid_result result6 = new getDeviceServicesBySid_result();
                    // Same shape as getLocalService, but the local method returns a DeviceServices
                    // struct.
                    result6.success = this.iface_.getDeviceServicesBySid(args6.sid);
                    msg = new TMessage("getDeviceServicesBySid", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    result6.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("remoteServicesFound")) {
                    remoteServicesFound_args args7 = new remoteServicesFound_args();
                    args7.read(iprot);
                    iprot.readMessageEnd();
                    requestRead = true;
                    // serviceDescriptions is null when field 2 was missing and an empty list when
                    // the request sent zero elements.
                    this.iface_.remoteServicesFound(args7.remoteDevice, args7.serviceDescriptions, args7.explorerId);
                    msg = new TMessage("remoteServicesFound", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    new remoteServicesFound_result().write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("remoteServicesLost")) {
                    remoteServicesLost_args args8 = new remoteServicesLost_args();
                    args8.read(iprot);
                    iprot.readMessageEnd();
                    requestRead = true;
                    // Dispatches to the lost handler with the same three decoded arguments as the
                    // found branch.
                    this.iface_.remoteServicesLost(args8.remoteDevice, args8.serviceDescriptions, args8.explorerId);
                    msg = new TMessage("remoteServicesLost", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    new remoteServicesLost_result().write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else if (methodName.equals("getDataExporterFor")) {
                    getDataExporterFor_args args9 = new getDataExporterFor_args();
                    args9.read(iprot);
                    iprot.readMessageEnd();
                    getDataExporterFor_result result7 = new getDataExporterFor_result();
                    // The local method's DeviceCallback is written as a nested struct in field 0.
                    result7.success = this.iface_.getDataExporterFor(args9.dataProvider);
                    msg = new TMessage("getDataExporterFor", (byte) 2, seqid);
                    oprot.writeMessageBegin(msg);
                    result7.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else {
                    // The unread request body is skipped as one struct so the stream reaches the
                    // message end; the reply then carries an ApplicationException whose message
                    // names the unknown method.
                    TProtocolUtil.skip(iprot, (byte) 12);
                    iprot.readMessageEnd();
                    TApplicationException x = new TApplicationException(1, "Invalid method name: '" + methodName + "'");
                    // Type 3 marks an error reply; the Client reads its body as an
                    // ApplicationException and throws it.
                    msg = new TMessage(methodName, (byte) 3, nextMsg.seqid);
                    oprot.writeMessageBegin(msg);
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    // Returns true because the stream is still aligned and the caller may go on
                    // reading the next request.
                    return true;
                }
            } catch (TException se) {
                if (!requestRead) {
                    iprot.readMessageEnd();
                }
                // The failure's own message becomes the text the Client sees in the
                // thrown ApplicationException.
                TApplicationException applicationException = new TApplicationException(requestRead ? TApplicationException.INTERNAL_ERROR : 7, se.getMessage());
                TMessage msg1 = new TMessage(methodName, (byte) 3, seqid);
                oprot.writeMessageBegin(msg1);
                applicationException.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // Returns false only when the request could not be decoded.
                return requestRead;
            }
        }
    }

    /**
     * Argument struct for remoteServicesLost: device as field 1, description list as field 2,
     * explorer id as field 3. Field ids, not declaration order, fix the layout on the wire.
     */
    public static final class remoteServicesLost_args implements Serializable {
        private static final TField EXPLORER_ID_FIELD_DESC = new TField("explorerId", (byte) 11, (short) 3);
        private static final TField REMOTE_DEVICE_FIELD_DESC = new TField("remoteDevice", (byte) 12, (short) 1);
        private static final TField SERVICE_DESCRIPTIONS_FIELD_DESC = new TField("serviceDescriptions", (byte) 15, (short) 2);
        public String explorerId;
        public Device remoteDevice;
        public List<Description> serviceDescriptions;

        /**
         * Stores the references as given; the list is not copied, so changing it before write
         * changes what is sent.
         */
        public remoteServicesLost_args(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) {
            this.remoteDevice = remoteDevice;
            this.serviceDescriptions = serviceDescriptions;
            this.explorerId = explorerId;
        }

        /**
         * Writes fields in id order and leaves out any that are null, then ends with a stop
         * marker; for example, a null explorerId gives a struct with only fields 1 and 2.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("remoteServicesLost_args"));
            if (this.remoteDevice != null) {
                oprot.writeFieldBegin(REMOTE_DEVICE_FIELD_DESC);
                this.remoteDevice.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.serviceDescriptions != null) {
                oprot.writeFieldBegin(SERVICE_DESCRIPTIONS_FIELD_DESC);
                // The list header records element type 12, for nested structs, and the element
                // count, so the reader knows how many Descriptions follow; an empty list is
                // written as count 0 with no elements.
                oprot.writeListBegin(new TList((byte) 12, this.serviceDescriptions.size()));
                for (Description description : this.serviceDescriptions) {
                    description.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            if (this.explorerId != null) {
                oprot.writeFieldBegin(EXPLORER_ID_FIELD_DESC);
                oprot.writeString(this.explorerId);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Loops over fields until the stop marker, so fields may arrive in any order and unknown
         * ones are skipped; fields absent from the stream keep their current values.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                // Type 0 is the stop marker written by writeFieldStop; it has no field end to
                // read, so the loop returns here.
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                TList listHeader;
                int i;
                // A known id with an unexpected type byte is skipped like an unknown field instead
                // of failing, which keeps the reader in step with differently shaped senders.
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.remoteDevice = new Device();
                        this.remoteDevice.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        listHeader = iprot.readListBegin();
                        // The declared size is used as the initial capacity; a negative size from
                        // the stream makes the ArrayList constructor throw.
                        this.serviceDescriptions = new ArrayList(listHeader.size);
                        for (i = 0; i < listHeader.size; i++) {
                            Description description = new Description();
                            description.read(iprot);
                            this.serviceDescriptions.add(description);
                        }
                        iprot.readListEnd();
                        break;
                    case (short) 3:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.explorerId = iprot.readString();
                        break;
                    // Skipping unknown ids lets a sender add fields without breaking this reader.
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                // Each handled or skipped field is closed before the next readFieldBegin.
                iprot.readFieldEnd();
            }
        }

        /**
         * Leaves every field null; the Processor creates args this way and then fills them with
         * read.
         */
        public remoteServicesLost_args() {
        }
    }

    /**
     * Reply struct with no fields; it exists so a void call still sends a reply that consumes a
     * well-formed body.
     */
    public static final class remoteServicesLost_result implements Serializable {
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("remoteServicesLost_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Skips any fields it finds until the stop marker, so a reply carrying extra fields is
         * still consumed cleanly.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                TProtocolUtil.skip(iprot, field.type);
                iprot.readFieldEnd();
            }
        }

        public remoteServicesLost_result() {
        }
    }

    /**
     * Same layout and field ids as remoteServicesLost_args; only the struct name written by write
     * differs.
     */
    public static final class remoteServicesFound_args implements Serializable {
        private static final TField EXPLORER_ID_FIELD_DESC = new TField("explorerId", (byte) 11, (short) 3);
        private static final TField REMOTE_DEVICE_FIELD_DESC = new TField("remoteDevice", (byte) 12, (short) 1);
        private static final TField SERVICE_DESCRIPTIONS_FIELD_DESC = new TField("serviceDescriptions", (byte) 15, (short) 2);
        public String explorerId;
        public Device remoteDevice;
        public List<Description> serviceDescriptions;

        public remoteServicesFound_args(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) {
            this.remoteDevice = remoteDevice;
            this.serviceDescriptions = serviceDescriptions;
            this.explorerId = explorerId;
        }

        /**
         * Null fields are omitted and the stop marker always ends the struct, even when every
         * field is null.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("remoteServicesFound_args"));
            if (this.remoteDevice != null) {
                oprot.writeFieldBegin(REMOTE_DEVICE_FIELD_DESC);
                this.remoteDevice.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.serviceDescriptions != null) {
                oprot.writeFieldBegin(SERVICE_DESCRIPTIONS_FIELD_DESC);
                // Writes the element type and count before the elements; the count comes from
                // size() at this moment.
                oprot.writeListBegin(new TList((byte) 12, this.serviceDescriptions.size()));
                for (Description description : this.serviceDescriptions) {
                    description.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            if (this.explorerId != null) {
                oprot.writeFieldBegin(EXPLORER_ID_FIELD_DESC);
                oprot.writeString(this.explorerId);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Fields may come in any order; unknown ids and wrong type bytes are skipped and the loop
         * ends at the stop marker.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                TList listHeader;
                int i;
                switch (field.id) {
                    case (short) 1:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.remoteDevice = new Device();
                        this.remoteDevice.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 15) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        listHeader = iprot.readListBegin();
                        // A zero size gives an empty list rather than null, so the receiver can
                        // tell "no descriptions" from "field missing".
                        this.serviceDescriptions = new ArrayList(listHeader.size);
                        for (i = 0; i < listHeader.size; i++) {
                            Description description = new Description();
                            description.read(iprot);
                            this.serviceDescriptions.add(description);
                        }
                        iprot.readListEnd();
                        break;
                    case (short) 3:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.explorerId = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * Used by the Processor before read; all fields start null.
         */
        public remoteServicesFound_args() {
        }
    }

    /**
     * Empty reply for remoteServicesFound; reading it only consumes the stop marker and any
     * unexpected fields.
     */
    public static final class remoteServicesFound_result implements Serializable {
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("remoteServicesFound_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                TProtocolUtil.skip(iprot, field.type);
                iprot.readFieldEnd();
            }
        }

        public remoteServicesFound_result() {
        }
    }

    /**
     * Arguments for exchangeDeviceServices: the local DeviceServices as field 1 and the explorer
     * id as field 2.
     */
    public static final class exchangeDeviceServices_args implements Serializable {
        private static final TField DEVICE_SERVICES_FIELD_DESC = new TField("deviceServices", (byte) 12, (short) 1);
        private static final TField EXPLORER_ID_FIELD_DESC = new TField("explorerId", (byte) 11, (short) 2);
        public DeviceServices deviceServices;
        public String explorerId;

        public exchangeDeviceServices_args(DeviceServices deviceServices, String explorerId) {
            this.deviceServices = deviceServices;
            this.explorerId = explorerId;
        }

        /**
         * Each field is written only when non-null; the stop marker always ends the struct.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("exchangeDeviceServices_args"));
            if (this.deviceServices != null) {
                oprot.writeFieldBegin(DEVICE_SERVICES_FIELD_DESC);
                this.deviceServices.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.explorerId != null) {
                oprot.writeFieldBegin(EXPLORER_ID_FIELD_DESC);
                oprot.writeString(this.explorerId);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * A field 1 of type 12 is read as a new DeviceServices, a field 2 of type 11 as a string,
         * and anything else is skipped.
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
                        this.deviceServices = new DeviceServices();
                        this.deviceServices.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.explorerId = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public exchangeDeviceServices_args() {
        }
    }

    /**
     * Carries the return value in field 0; a null success writes an empty struct, which the Client
     * turns into an exception.
     */
    public static final class exchangeDeviceServices_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public DeviceServices success;

        public exchangeDeviceServices_result(DeviceServices success) {
            this.success = success;
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("exchangeDeviceServices_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * success stays null unless field 0 arrives as a struct, which is the condition the Client
         * checks after reading.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 0) {
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.success = new DeviceServices();
                        this.success.read(iprot);
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public exchangeDeviceServices_result() {
        }
    }

    /**
     * Argument struct holding only the data provider string as field 1.
     */
    public static final class getDataExporterFor_args implements Serializable {
        private static final TField DATA_PROVIDER_FIELD_DESC = new TField("dataProvider", (byte) 11, (short) 1);
        public String dataProvider;

        public getDataExporterFor_args(String dataProvider) {
            this.dataProvider = dataProvider;
        }

        /**
         * A null dataProvider is omitted, leaving only the stop marker.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getDataExporterFor_args"));
            if (this.dataProvider != null) {
                oprot.writeFieldBegin(DATA_PROVIDER_FIELD_DESC);
                oprot.writeString(this.dataProvider);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Reads field 1 as a string only when its type byte is 11; any other type or id is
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
                if (field.id == (short) 1) {
                    if (field.type != (byte) 11) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.dataProvider = iprot.readString();
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getDataExporterFor_args() {
        }
    }

    /**
     * Carries a DeviceCallback as a nested struct in field 0.
     */
    public static final class getDataExporterFor_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public DeviceCallback success;

        public getDataExporterFor_result(DeviceCallback success) {
            this.success = success;
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getDataExporterFor_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Builds a new DeviceCallback and lets it read its own fields from the stream.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 0) {
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.success = new DeviceCallback();
                        this.success.read(iprot);
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getDataExporterFor_result() {
        }
    }

    /**
     * Argument struct with the sid string as field 1.
     */
    public static final class getDeviceServicesBySid_args implements Serializable {
        private static final TField SID_FIELD_DESC = new TField("sid", (byte) 11, (short) 1);
        public String sid;

        public getDeviceServicesBySid_args(String sid) {
            this.sid = sid;
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getDeviceServicesBySid_args"));
            if (this.sid != null) {
                oprot.writeFieldBegin(SID_FIELD_DESC);
                oprot.writeString(this.sid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Leaves sid null when field 1 is missing or has a type other than 11.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 1) {
                    if (field.type != (byte) 11) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.sid = iprot.readString();
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getDeviceServicesBySid_args() {
        }
    }

    /**
     * Carries the DeviceServices found for a sid in field 0.
     */
    public static final class getDeviceServicesBySid_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public DeviceServices success;

        public getDeviceServicesBySid_result(DeviceServices success) {
            this.success = success;
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getDeviceServicesBySid_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Only field 0 of type 12 fills success; other content is skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 0) {
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.success = new DeviceServices();
                        this.success.read(iprot);
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getDeviceServicesBySid_result() {
        }
    }

    /**
     * Empty argument struct; write sends only a stop marker.
     */
    public static final class getDeviceServices_args implements Serializable {
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getDeviceServices_args"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Consumes and discards any fields until the stop marker.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                TProtocolUtil.skip(iprot, field.type);
                iprot.readFieldEnd();
            }
        }

        public getDeviceServices_args() {
        }
    }

    /**
     * Carries this device's DeviceServices in field 0.
     */
    public static final class getDeviceServices_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public DeviceServices success;

        public getDeviceServices_result(DeviceServices success) {
            this.success = success;
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getDeviceServices_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Reads field 0 as a DeviceServices struct; a missing field leaves success null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 0) {
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.success = new DeviceServices();
                        this.success.read(iprot);
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getDeviceServices_result() {
        }
    }

    /**
     * Argument struct with the sid string as field 1; same layout as getDeviceServicesBySid_args.
     */
    public static final class getLocalService_args implements Serializable {
        private static final TField SID_FIELD_DESC = new TField("sid", (byte) 11, (short) 1);
        public String sid;

        public getLocalService_args(String sid) {
            this.sid = sid;
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getLocalService_args"));
            if (this.sid != null) {
                oprot.writeFieldBegin(SID_FIELD_DESC);
                oprot.writeString(this.sid);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * sid is set only from field 1 of type 11.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 1) {
                    if (field.type != (byte) 11) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.sid = iprot.readString();
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getLocalService_args() {
        }
    }

    /**
     * Carries a Description struct in field 0.
     */
    public static final class getLocalService_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public Description success;

        public getLocalService_result(Description success) {
            this.success = success;
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getLocalService_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Creates a Description only when field 0 has type 12; otherwise success stays null.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 0) {
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.success = new Description();
                        this.success.read(iprot);
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getLocalService_result() {
        }
    }

    /**
     * Argument struct holding one boolean in field 1, with a one-slot flag array recording whether
     * it was set.
     */
    public static final class getCurrentUserInfo_args implements Serializable {
        private static final int __RETURNUSERINFO_ISSET_ID = 0;
        private static final TField RETURN_USERINFO_FIELD_DESC = new TField("returnUserinfo", (byte) 2, (short) 1);
        /**
         * Slot 0 is true once returnUserinfo has been given to the constructor or read from the
         * stream.
         */
        private boolean[] __isset_vector;
        public boolean returnUserinfo;

        /**
         * Marks the value as set, since a primitive boolean cannot be null to show it is missing.
         */
        public getCurrentUserInfo_args(boolean returnUserinfo) {
            this.__isset_vector = new boolean[1];
            this.returnUserinfo = returnUserinfo;
            this.__isset_vector[0] = true;
        }

        /**
         * The boolean is always written, even false, because a primitive has no null to omit.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getCurrentUserInfo_args"));
            oprot.writeFieldBegin(RETURN_USERINFO_FIELD_DESC);
            oprot.writeBool(this.returnUserinfo);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Sets the value and its flag only when field 1 arrives with type 2; otherwise both keep
         * their defaults.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 1) {
                    if (field.type != (byte) 2) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.returnUserinfo = iprot.readBool();
                        this.__isset_vector[0] = true;
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * The flag array must exist before read, which writes into slot 0.
         */
        public getCurrentUserInfo_args() {
            this.__isset_vector = new boolean[1];
        }
    }

    /**
     * Carries the UserInfo in field 0.
     */
    public static final class getCurrentUserInfo_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public UserInfo success;

        public getCurrentUserInfo_result(UserInfo success) {
            this.success = success;
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getCurrentUserInfo_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Reads a UserInfo only from field 0 of type 12; anything else is skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 0) {
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.success = new UserInfo();
                        this.success.read(iprot);
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getCurrentUserInfo_result() {
        }
    }

    /**
     * Argument struct with the listener as a nested struct in field 1.
     */
    public static final class deregisterUserListener_args implements Serializable {
        private static final TField LISTENER_FIELD_DESC = new TField("listener", (byte) 12, (short) 1);
        public DeviceCallback listener;

        public deregisterUserListener_args(DeviceCallback listener) {
            this.listener = listener;
        }

        /**
         * A null listener is left out, producing a struct with only a stop marker.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("deregisterUserListener_args"));
            if (this.listener != null) {
                oprot.writeFieldBegin(LISTENER_FIELD_DESC);
                this.listener.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Field 1 of type 12 is decoded into a new DeviceCallback; other fields are skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 1) {
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.listener = new DeviceCallback();
                        this.listener.read(iprot);
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public deregisterUserListener_args() {
        }
    }

    /**
     * Empty reply for deregisterUserListener.
     */
    public static final class deregisterUserListener_result implements Serializable {
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("deregisterUserListener_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Consumes the reply's fields up to the stop marker so the stream stays aligned.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                TProtocolUtil.skip(iprot, field.type);
                iprot.readFieldEnd();
            }
        }

        public deregisterUserListener_result() {
        }
    }

    /**
     * Arguments for registerUserListener: listener struct as field 1 and a boolean as field 2,
     * with a flag slot for the boolean.
     */
    public static final class registerUserListener_args implements Serializable {
        private static final int __RETURNUSERINFO_ISSET_ID = 0;
        private static final TField LISTENER_FIELD_DESC = new TField("listener", (byte) 12, (short) 1);
        private static final TField RETURN_USER_INFO_FIELD_DESC = new TField("returnUserInfo", (byte) 2, (short) 2);
        private boolean[] __isset_vector;
        public DeviceCallback listener;
        public boolean returnUserInfo;

        /**
         * Records the boolean as set; the listener may still be null and is then left out when
         * written.
         */
        public registerUserListener_args(DeviceCallback listener, boolean returnUserInfo) {
            this.__isset_vector = new boolean[1];
            this.listener = listener;
            this.returnUserInfo = returnUserInfo;
            this.__isset_vector[0] = true;
        }

        /**
         * The listener is optional on the wire but the boolean field 2 is always written.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("registerUserListener_args"));
            if (this.listener != null) {
                oprot.writeFieldBegin(LISTENER_FIELD_DESC);
                this.listener.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldBegin(RETURN_USER_INFO_FIELD_DESC);
            oprot.writeBool(this.returnUserInfo);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Fields are matched by id; a boolean sent as field 2 with type 2 also sets flag slot 0.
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
                        this.listener = new DeviceCallback();
                        this.listener.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 2) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // A missing field 2 leaves returnUserInfo false and its flag unset.
                        this.returnUserInfo = iprot.readBool();
                        this.__isset_vector[0] = true;
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        /**
         * Creates the flag array that read needs before it can record field 2.
         */
        public registerUserListener_args() {
            this.__isset_vector = new boolean[1];
        }
    }

    /**
     * Empty reply for registerUserListener; the Client reads it only to confirm the call finished.
     */
    public static final class registerUserListener_result implements Serializable {
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("registerUserListener_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                TProtocolUtil.skip(iprot, field.type);
                iprot.readFieldEnd();
            }
        }

        public registerUserListener_result() {
        }
    }

    /**
     * Empty argument struct for getFullDeviceInfo.
     */
    public static final class getFullDeviceInfo_args implements Serializable {
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getFullDeviceInfo_args"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Any fields sent are skipped; the loop ends at the stop marker.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                TProtocolUtil.skip(iprot, field.type);
                iprot.readFieldEnd();
            }
        }

        public getFullDeviceInfo_args() {
        }
    }

    /**
     * Carries the full Device in field 0.
     */
    public static final class getFullDeviceInfo_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public Device success;

        public getFullDeviceInfo_result(Device success) {
            this.success = success;
        }

        /**
         * A null success writes only a stop marker, which the Client reports as "unknown result".
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getFullDeviceInfo_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        /**
         * Creates a Device only when field 0 has type 12, so success stays null for an empty
         * reply.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                if (field.id == (short) 0) {
                    if (field.type != (byte) 12) {
                        TProtocolUtil.skip(iprot, field.type);
                    } else {
                        this.success = new Device();
                        this.success.read(iprot);
                    }
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
        }

        public getFullDeviceInfo_result() {
        }
    }
}
