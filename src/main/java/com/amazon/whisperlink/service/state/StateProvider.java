/*
 * Defines a request-reply service with two calls: one returns device service accessibility records
 * and one returns WPENInfo records, and each takes a single boolean filter. Client writes a call's
 * args struct to its output protocol, flushes, then blocks to read the reply header and a result
 * struct from its input protocol. Processor is the server side: it reads the header, picks the
 * handler by method name, calls an Iface implementation and writes the result back under the
 * caller's sequence id. The nested _args and _result classes are the wire forms both sides share,
 * so their field ids and type codes must match at each end.
 */
package com.amazon.whisperlink.service.state;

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
 * Serves only as a namespace: it holds no state, and every part of the service is a static nested
 * type.
 */
public class StateProvider {

    /**
     * The StateProvider service API.
     */
    public static interface Iface {

        /**
         * The returned list is what the Processor serializes. Returning null makes the reply carry
         * no success field, which the Client then reports as an unknown result rather than as
         * null.
         */
        public List<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(boolean includeInaccessible);
        /**
         * Same contract as getDeviceServicesInfo: a null return reaches the remote caller as an
         * ApplicationException with code 5.
         */
        public List<WPENInfo> getWPENInfo(boolean includeInvalidSubscribers);
    }

    /**
     * Holds one pair of protocols and a running sequence counter. Each call writes its whole
     * request and flushes before reading, so a reply is matched only against the most recent
     * request sent through this instance.
     */
    public static class Client extends TServiceClient implements Iface {
        @Override
        public List<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(boolean includeInaccessible) {
            try {
                // Pre-incrementing gives each request a fresh id; the first call after
                // construction sends 1. The reply check below compares against this same value.
                oprot_.writeMessageBegin(new TMessage("getDeviceServicesInfo", (byte) 1, ++seqid_));
                getDeviceServicesInfo_args args = new getDeviceServicesInfo_args(includeInaccessible);
                args.write(oprot_);
                oprot_.writeMessageEnd();
                // The request must be fully sent before the blocking read below, so the transport
                // is flushed here rather than left to buffer.
                oprot_.getTransport().flush();

                TMessage msg = iprot_.readMessageBegin();
                // Type 3 is the form the Processor uses to send back an ApplicationException, so
                // the body is read as one and thrown to the caller instead of being parsed as a
                // result.
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                // A reply whose seqid differs from the one just sent belongs to another request,
                // so it is rejected rather than returned as this call's data.
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "getDeviceServicesInfo failed: out of sequence response");
                }
                getDeviceServicesInfo_result result = new getDeviceServicesInfo_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                // Null here means no success field came back; for example, the server's
                // implementation returned null, so its result struct held only a stop marker. An
                // empty list still arrives non-null and is returned normally.
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "getDeviceServicesInfo failed: unknown result");
            } catch (Throwable th) {
                // Every failure, including checked ones this signature does not declare, goes
                // through rethrow, so it reaches the caller unchanged rather than wrapped.
                throw rethrow(th);
            }
        }

        @Override
        public List<WPENInfo> getWPENInfo(boolean includeInvalidSubscribers) {
            try {
                oprot_.writeMessageBegin(new TMessage("getWPENInfo", (byte) 1, ++seqid_));
                getWPENInfo_args args = new getWPENInfo_args(includeInvalidSubscribers);
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();

                // Same reply handling as getDeviceServicesInfo: an exception reply, a mismatched
                // sequence id and a missing success field each end in an ApplicationException.
                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "getWPENInfo failed: out of sequence response");
                }
                getWPENInfo_result result = new getWPENInfo_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "getWPENInfo failed: unknown result");
            } catch (Throwable th) {
                throw rethrow(th);
            }
        }

        /**
         * The cast to the type parameter is unchecked and erased, so any Throwable, checked or
         * not, is thrown as it is. The RuntimeException return type only lets callers write throw
         * rethrow(th), so the compiler treats that path as ending.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
            throw ((T) th);
        }

        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
            iprot_ = iprot;
            oprot_ = oprot;
        }

        /**
         * These fields are protected, so subclasses share the protocols and the counter; seqid_
         * starts at 0 and the call methods are the only shown code that changes it.
         */
        protected TProtocol iprot_;
        protected TProtocol oprot_;
        protected int seqid_;

        public TProtocol getInputProtocol() {
            return iprot_;
        }

        public TProtocol getOutputProtocol() {
            return oprot_;
        }

        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol prot) {
                // One protocol serves both directions, so requests and replies share a single
                // transport.
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }

            public TServiceClient getServiceClient(TProtocol iprot, TProtocol oprot) {
                return getClient(iprot, oprot);
            }
        }
    }

    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        @Override
        public boolean process(final TProtocol iprot, final TProtocol oprot) throws TException {
            return process(iprot, oprot, null);
        }

        /**
         * msg lets a caller that has already read the message header pass it in. When it is null
         * the header is read here first, so in either case the input must be positioned at the
         * start of a message.
         */
        public boolean process(final TProtocol iprot, final TProtocol oprot, TMessage msg) throws TException {
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // Captured before dispatch so that every reply, error replies included, carries the
            // caller's id and passes the Client's sequence check.
            final int seqid = msg.seqid;
            try {
                if (msg.name.equals("getDeviceServicesInfo")) {
                    getDeviceServicesInfo_args args = new getDeviceServicesInfo_args();
                    args.read(iprot);
                    // The request is fully consumed before the implementation runs, so the input
                    // is already at the message boundary whatever happens next.
                    iprot.readMessageEnd();
                    getDeviceServicesInfo_result result = new getDeviceServicesInfo_result();
                    // Only SerializationException is caught below. Any other exception from the
                    // implementation leaves process with no reply written.
                    result.success = iface_.getDeviceServicesInfo(args.includeInaccessible);
                    // Type 2 marks a normal reply. The Client treats only type 3 specially, so any
                    // other type is read as a result struct.
                    oprot.writeMessageBegin(new TMessage("getDeviceServicesInfo", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return true;
                } else
                    if (msg.name.equals("getWPENInfo")) {
                        getWPENInfo_args args = new getWPENInfo_args();
                        args.read(iprot);
                        iprot.readMessageEnd();
                        getWPENInfo_result result = new getWPENInfo_result();
                        result.success = iface_.getWPENInfo(args.includeInvalidSubscribers);
                        oprot.writeMessageBegin(new TMessage("getWPENInfo", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();
                        return true;
                    }
                // For an unknown method name, the argument body is still skipped, as a type 12
                // value, so the input ends at the message boundary. An ApplicationException with
                // code 1 naming the method is then sent back, and true is returned.
                TProtocolUtil.skip(iprot, (byte) 12);
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(1, "Invalid method name: '" + msg.name + "'");
                oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, msg.seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } catch (TException e) {
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(7, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return false;
            }
        }
    }

    /**
     * Wire form of the boolean filter: written as field id 1 with type code 2, which read also
     * expects.
     */
    public static final class getDeviceServicesInfo_args implements Serializable {
        public boolean includeInaccessible;
        private static final TField INCLUDE_INACCESSIBLE_FIELD_DESC =
            new TField("includeInaccessible", (byte) 2, (short)1);

        public getDeviceServicesInfo_args() { }
        public getDeviceServicesInfo_args(boolean includeInaccessible) {
            this.includeInaccessible = includeInaccessible;
            // The set flag is recorded, but write sends the value whether or not it was set, so an
            // args built with the no-argument constructor goes out as false.
            __isset_vector[__INCLUDEINACCESSIBLE_ISSET_ID] = true;
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                // Type 0 is the stop marker that writeFieldStop emits, ending the struct.
                if (field.type == 0) { break; }
                switch (field.id)
                {
                case 1:
                    // Field id 1 with any other type is skipped rather than read, which leaves
                    // includeInaccessible at its current value. Unknown ids are skipped the same
                    // way, so extra fields from a peer do not break decoding.
                    if (field.type == 2) {
                        this.includeInaccessible = iprot.readBool();
                        __isset_vector[__INCLUDEINACCESSIBLE_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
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
            TStruct struct = new TStruct("getDeviceServicesInfo_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldBegin(INCLUDE_INACCESSIBLE_FIELD_DESC);
            oprot.writeBool(this.includeInaccessible);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        private static final int __INCLUDEINACCESSIBLE_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];
    }

    /**
     * The return value of a function
     */
    public static final class getDeviceServicesInfo_result implements Serializable {
        /**
         * Stays null until read finds field id 0 holding a list; that null is what the Client
         * reports as an unknown result.
         */
        public List<DeviceServiceAccessibilityInfo> success;
        private static final TField SUCCESS_FIELD_DESC =
            new TField("success", (byte) 15, (short)0);

        public getDeviceServicesInfo_result() { }
        public getDeviceServicesInfo_result(List<DeviceServiceAccessibilityInfo> success) {
            this.success = success;
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) { break; }
                switch (field.id)
                {
                case 0:
                    if (field.type == 15) {
                        {
                            TList listHeader = iprot.readListBegin();
                            // The header's size presizes the list and bounds the loop; a header of
                            // size 3 reads exactly three nested records in order. Size 0 gives an
                            // empty list that is still non-null.
                            this.success = new ArrayList<DeviceServiceAccessibilityInfo>(listHeader.size);
                            for (int i = 0; i < listHeader.size; ++i) {
                                DeviceServiceAccessibilityInfo elem;
                                elem = new DeviceServiceAccessibilityInfo();
                                elem.read(iprot);
                                this.success.add(elem);
                            }
                            iprot.readListEnd();
                        }
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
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
            TStruct struct = new TStruct("getDeviceServicesInfo_result");
            oprot.writeStructBegin(struct);
            // When success is null the field is left out entirely, so the peer sees only the stop
            // marker.
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                {
                    // Elements are declared with type code 12, the code the readers expect for
                    // nested structs. The count written must equal the number of elements that
                    // follow.
                    oprot.writeListBegin(new TList((byte) 12, this.success.size()));
                    for (DeviceServiceAccessibilityInfo element : this.success) {
                        element.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Mirrors getDeviceServicesInfo_args with its own flag: field id 1, type code 2, the same
     * skipping of mismatched or unknown fields on read, and the same unconditional write.
     */
    public static final class getWPENInfo_args implements Serializable {
        public boolean includeInvalidSubscribers;
        private static final TField INCLUDE_INVALID_SUBSCRIBERS_FIELD_DESC =
            new TField("includeInvalidSubscribers", (byte) 2, (short)1);

        public getWPENInfo_args() { }
        public getWPENInfo_args(boolean includeInvalidSubscribers) {
            this.includeInvalidSubscribers = includeInvalidSubscribers;
            __isset_vector[__INCLUDEINVALIDSUBSCRIBERS_ISSET_ID] = true;
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) { break; }
                switch (field.id)
                {
                case 1:
                    if (field.type == 2) {
                        this.includeInvalidSubscribers = iprot.readBool();
                        __isset_vector[__INCLUDEINVALIDSUBSCRIBERS_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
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
            TStruct struct = new TStruct("getWPENInfo_args");
            oprot.writeStructBegin(struct);
            oprot.writeFieldBegin(INCLUDE_INVALID_SUBSCRIBERS_FIELD_DESC);
            oprot.writeBool(this.includeInvalidSubscribers);
            oprot.writeFieldEnd();
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

        private static final int __INCLUDEINVALIDSUBSCRIBERS_ISSET_ID = 0;
        private boolean[] __isset_vector = new boolean[1];
    }

    /**
     * The return value of a function
     */
    public static final class getWPENInfo_result implements Serializable {
        /**
         * Same rule as the other result: null means no success field was written or found.
         */
        public List<WPENInfo> success;
        private static final TField SUCCESS_FIELD_DESC =
            new TField("success", (byte) 15, (short)0);

        public getWPENInfo_result() { }
        public getWPENInfo_result(List<WPENInfo> success) {
            this.success = success;
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) { break; }
                switch (field.id)
                {
                case 0:
                    if (field.type == 15) {
                        {
                            TList listHeader = iprot.readListBegin();
                            // Presized from the header. Each element is decoded by WPENInfo.read,
                            // which consumes all of its nested fields before the next element
                            // starts.
                            this.success = new ArrayList<WPENInfo>(listHeader.size);
                            for (int i = 0; i < listHeader.size; ++i) {
                                WPENInfo elem;
                                elem = new WPENInfo();
                                elem.read(iprot);
                                this.success.add(elem);
                            }
                            iprot.readListEnd();
                        }
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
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
            TStruct struct = new TStruct("getWPENInfo_result");
            oprot.writeStructBegin(struct);
            // As with getDeviceServicesInfo_result, a null list is left out of the message, while
            // an empty list is written with a count of zero.
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                {
                    oprot.writeListBegin(new TList((byte) 12, this.success.size()));
                    for (WPENInfo element : this.success) {
                        element.write(oprot);
                    }
                    oprot.writeListEnd();
                }
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }
}
