/*
 * Defines the wire contract for an activity-provider service and both ends of its request/response
 * exchange over a pair of Protocol streams. Client turns each Iface call into a message with a
 * fresh sequence id, writes an argument struct, flushes, and for every method except
 * getCurrentActivities blocks to read a matching reply or exception. Processor reads a message
 * header, decodes the matching argument struct, calls the wrapped Iface implementation and writes
 * back a reply carrying the same sequence id. The nested _args and _result classes hold one call's
 * fields and encode them as numbered, typed fields ended by a stop marker.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class ActivityProvider {

    /**
     * Contract shared by both ends: Client implements it by sending messages, and Processor
     * forwards decoded messages to another implementation of it.
     */
    public interface Iface {
        void getCurrentActivities(DeviceCallback deviceCallback) throws TException;

        ActivityProviderSubscription subscribeToChanges(DeviceCallback deviceCallback);

        ActivityProviderSubscription renewSubscription(String str);

        void cancelSubscription(String str);

        AccessLevelChangeCode changeActivityAccessLevel(Device device, BasicActivityKey basicActivityKey, ActivityAccessLevel activityAccessLevel);
    }

    public static class Processor<I extends Iface> implements TProcessor {
        /**
         * Implementation that receives every decoded call; set once in the constructor and used
         * for all messages.
         */
        private Iface iface_;

        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        @Override
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            // A null header makes the three-argument form read the header from the input itself.
            return process(iprot, oprot, null);
        }

        /**
         * Callers that have already read the header, for example to route by name, pass it in so
         * it is not read twice. Returns true after a normal or unknown-method reply and false
         * after a decoding failure.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage header) throws TException {
            if (header == null) {
                header = iprot.readMessageBegin();
            }
            // Each reply copies this id so the client's out-of-sequence check matches it to its
            // request.
            int seqid = header.seqid;
            try {
                // Dispatch is by exact, case-sensitive method name; each branch must finish
                // reading the argument struct and message end before calling the implementation,
                // so the input is positioned at the next message.
                if (header.name.equals("getCurrentActivities")) {
                    getCurrentActivities_args args = new getCurrentActivities_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    // No reply is written for this method, matching Client.getCurrentActivities,
                    // which never waits for one.
                    this.iface_.getCurrentActivities(args.callback);
                } else if (header.name.equals("subscribeToChanges")) {
                    subscribeToChanges_args args2 = new subscribeToChanges_args();
                    args2.read(iprot);
                    iprot.readMessageEnd();
                    subscribeToChanges_result result = new subscribeToChanges_result();
                    // If the implementation returns null, the result's write skips the success
                    // field and the client reports an unknown result.
                    result.success = this.iface_.subscribeToChanges(args2.subscriber);
                    // Message type 2 marks a normal reply; the client treats only type 3 as an
                    // exception.
                    oprot.writeMessageBegin(new TMessage("subscribeToChanges", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    // Flushing sends the reply now, since the client is blocked reading it.
                    oprot.getTransport().flush();
                } else if (header.name.equals("renewSubscription")) {
                    renewSubscription_args args3 = new renewSubscription_args();
                    args3.read(iprot);
                    iprot.readMessageEnd();
                    renewSubscription_result result2 = new renewSubscription_result();
                    result2.success = this.iface_.renewSubscription(args3.subscriptionId);
                    oprot.writeMessageBegin(new TMessage("renewSubscription", (byte) 2, seqid));
                    result2.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (header.name.equals("cancelSubscription")) {
                    cancelSubscription_args args4 = new cancelSubscription_args();
                    args4.read(iprot);
                    iprot.readMessageEnd();
                    cancelSubscription_result result3 = new cancelSubscription_result();
                    // Nothing is returned, but an empty result struct is still written so the
                    // client's blocking read completes.
                    this.iface_.cancelSubscription(args4.subscriptionId);
                    oprot.writeMessageBegin(new TMessage("cancelSubscription", (byte) 2, seqid));
                    result3.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (header.name.equals("changeActivityAccessLevel")) {
                    changeActivityAccessLevel_args args5 = new changeActivityAccessLevel_args();
                    args5.read(iprot);
                    iprot.readMessageEnd();
                    changeActivityAccessLevel_result result4 = new changeActivityAccessLevel_result();
                    // All three arguments may be null if their fields were absent or had the wrong
                    // type on the wire.
                    result4.success = this.iface_.changeActivityAccessLevel(args5.requester, args5.key, args5.newAccessLevel);
                    oprot.writeMessageBegin(new TMessage("changeActivityAccessLevel", (byte) 2, seqid));
                    result4.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // The unread argument struct is skipped as a struct so the input stays aligned
                    // for the next message, even though its fields are never decoded.
                    TProtocolUtil.skip(iprot, (byte) 12);
                    iprot.readMessageEnd();
                    TApplicationException x = new TApplicationException(1, "Invalid method name: '" + header.name + "'");
                    // Type 3 tells the client to read an ApplicationException instead of a result
                    // struct; the caller's sequence id is kept so the client can pair the error
                    // with its request.
                    oprot.writeMessageBegin(new TMessage(header.name, (byte) 3, header.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                // True also after an unknown method name, because a well-formed error reply was
                // sent.
                return true;
            } catch (TException e) {
                // Ends the partly read message before replying, so the input is not left inside
                // it.
                iprot.readMessageEnd();
                TApplicationException x2 = new TApplicationException(7, e.getMessage());
                oprot.writeMessageBegin(new TMessage(header.name, (byte) 3, seqid));
                x2.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // False signals the caller that the request could not be decoded.
                return false;
            }
        }
    }

    public static class Client extends TServiceClient implements Iface {
        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Request counter shared by all methods; pre-incremented per call, so the first request
         * carries 1. Replies are read right after each request, so calls on one Client must not
         * interleave, or a reply would fail the sequence check.
         */
        protected int seqid_;

        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol prot) {
                // One protocol object serves as both input and output, as on a single two-way
                // connection.
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
            this.iprot_ = iprot;
            this.oprot_ = oprot;
        }

        @Override
        public void getCurrentActivities(DeviceCallback callback) throws TException {
            // The id is still consumed even though no reply is read, so later calls keep unique
            // ids.
            this.oprot_.writeMessageBegin(new TMessage("getCurrentActivities", (byte) 1, ++this.seqid_));
            getCurrentActivities_args args = new getCurrentActivities_args(callback);
            args.write(this.oprot_);
            this.oprot_.writeMessageEnd();
            // The method returns after the flush; the server writes no reply, so none is read and
            // no failure from the server reaches the caller.
            this.oprot_.getTransport().flush();
        }

        @Override
        public ActivityProviderSubscription subscribeToChanges(DeviceCallback subscriber) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("subscribeToChanges", (byte) 1, ++this.seqid_));
                subscribeToChanges_args args = new subscribeToChanges_args(subscriber);
                args.write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                // Blocks until the server replies; the reply must be the next message on the
                // input.
                TMessage header = this.iprot_.readMessageBegin();
                // An exception message is read in full, including its end marker, before being
                // thrown, so the input stays usable.
                if (header.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (header.seqid != this.seqid_) {
                    throw new TApplicationException(4, "subscribeToChanges failed: out of sequence response");
                } else {
                    subscribeToChanges_result result = new subscribeToChanges_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // A reply with no success field, for example when the implementation returned
                    // null, is reported as an unknown result, so this method never returns null.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "subscribeToChanges failed: unknown result");
                }
            } catch (Throwable e) {
                // Catches the ApplicationExceptions thrown above as well, and passes every
                // throwable on unchanged without wrapping it.
                throw rethrow(e);
            }
        }

        @Override
        public ActivityProviderSubscription renewSubscription(String subscriptionId) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("renewSubscription", (byte) 1, ++this.seqid_));
                renewSubscription_args args = new renewSubscription_args(subscriptionId);
                args.write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage header = this.iprot_.readMessageBegin();
                if (header.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (header.seqid != this.seqid_) {
                    throw new TApplicationException(4, "renewSubscription failed: out of sequence response");
                } else {
                    renewSubscription_result result = new renewSubscription_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "renewSubscription failed: unknown result");
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        public void cancelSubscription(String subscriptionId) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("cancelSubscription", (byte) 1, ++this.seqid_));
                cancelSubscription_args args = new cancelSubscription_args(subscriptionId);
                args.write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage header = this.iprot_.readMessageBegin();
                if (header.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (header.seqid != this.seqid_) {
                    throw new TApplicationException(4, "cancelSubscription failed: out of sequence response");
                } else {
                    // The empty result is still read to consume the reply body and end marker.
                    cancelSubscription_result result = new cancelSubscription_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        public AccessLevelChangeCode changeActivityAccessLevel(Device requester, BasicActivityKey key, ActivityAccessLevel newAccessLevel) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("changeActivityAccessLevel", (byte) 1, ++this.seqid_));
                changeActivityAccessLevel_args args = new changeActivityAccessLevel_args(requester, key, newAccessLevel);
                args.write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage header = this.iprot_.readMessageBegin();
                if (header.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (header.seqid != this.seqid_) {
                    throw new TApplicationException(4, "changeActivityAccessLevel failed: out of sequence response");
                } else {
                    changeActivityAccessLevel_result result = new changeActivityAccessLevel_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // A null value here also covers an unrecognised enum code, if findByValue
                    // yields null for it.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(5, "changeActivityAccessLevel failed: unknown result");
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        // Rethrows any throwable without it having to be declared.
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            // The cast is unchecked and erased at runtime, so checked exceptions pass undeclared;
            // the RuntimeException return type lets callers write "throw rethrow(e)" so the
            // compiler sees every path end, though the method never returns normally.
            throw (T) t;
        }
    }

    public static final class subscribeToChanges_args implements Serializable {
        /**
         * Field 1 with type code 12, the code the reader expects before decoding a nested struct.
         */
        private static final TField SUBSCRIBER_FIELD_DESC = new TField("subscriber", (byte) 12, (short) 1);
        public DeviceCallback subscriber;

        public subscribeToChanges_args() {
        }

        public subscribeToChanges_args(DeviceCallback subscriber) {
            this.subscriber = subscriber;
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            // Fields may arrive in any order; the loop runs until a field of type 0, the stop
            // marker that write emits last.
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                }
                switch (field.id) {
                    case (short) 1:
                        // A field with the expected id but another type is skipped, leaving
                        // subscriber null rather than failing.
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // A new object is filled on each match, so if id 1 appears twice the later
                        // value wins.
                        this.subscriber = new DeviceCallback();
                        this.subscriber.read(iprot);
                        break;
                    default:
                        // Unknown ids are skipped by type, so added fields from the other side do
                        // not break decoding.
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("subscribeToChanges_args"));
            // A null field is omitted entirely; read then leaves it null on the other side.
            if (this.subscriber != null) {
                oprot.writeFieldBegin(SUBSCRIBER_FIELD_DESC);
                this.subscriber.write(oprot);
                oprot.writeFieldEnd();
            }
            // The stop marker is required; read loops until it sees it.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    public static final class subscribeToChanges_result implements Serializable {
        /**
         * Success uses id 0, the slot the client checks for a returned value.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public ActivityProviderSubscription success;

        public subscribeToChanges_result() {
        }

        public subscribeToChanges_result(ActivityProviderSubscription success) {
            this.success = success;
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
                    case (short) 0:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // A fresh object is built before decoding, so no state from an earlier
                        // read is reused.
                        this.success = new ActivityProviderSubscription();
                        this.success.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("subscribeToChanges_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    public static final class renewSubscription_args implements Serializable {
        /**
         * Type code 11 pairs with readString and writeString for this field.
         */
        private static final TField SUBSCRIPTION_ID_FIELD_DESC = new TField("subscriptionId", (byte) 11, (short) 1);
        public String subscriptionId;

        public renewSubscription_args() {
        }

        public renewSubscription_args(String subscriptionId) {
            this.subscriptionId = subscriptionId;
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
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // An empty string is kept as is; only an absent or mistyped field leaves
                        // the id null.
                        this.subscriptionId = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("renewSubscription_args"));
            if (this.subscriptionId != null) {
                oprot.writeFieldBegin(SUBSCRIPTION_ID_FIELD_DESC);
                oprot.writeString(this.subscriptionId);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    public static final class renewSubscription_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        public ActivityProviderSubscription success;

        public renewSubscription_result() {
        }

        public renewSubscription_result(ActivityProviderSubscription success) {
            this.success = success;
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
                    case (short) 0:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.success = new ActivityProviderSubscription();
                        this.success.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("renewSubscription_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    public static final class cancelSubscription_args implements Serializable {
        private static final TField SUBSCRIPTION_ID_FIELD_DESC = new TField("subscriptionId", (byte) 11, (short) 1);
        public String subscriptionId;

        public cancelSubscription_args() {
        }

        public cancelSubscription_args(String subscriptionId) {
            this.subscriptionId = subscriptionId;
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
                        if (field.type != (byte) 11) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.subscriptionId = iprot.readString();
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("cancelSubscription_args"));
            if (this.subscriptionId != null) {
                oprot.writeFieldBegin(SUBSCRIPTION_ID_FIELD_DESC);
                oprot.writeString(this.subscriptionId);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    public static final class cancelSubscription_result implements Serializable {
        /**
         * Has no fields of its own, so every field that arrives, with any id, is skipped until the
         * stop marker.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) {
                    iprot.readStructEnd();
                    return;
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                    iprot.readFieldEnd();
                }
            }
        }

        /**
         * Writes only the struct frame and stop marker, which is all the client's read needs.
         */
        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("cancelSubscription_result"));
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    public static final class changeActivityAccessLevel_args implements Serializable {
        private static final TField REQUESTER_FIELD_DESC = new TField("requester", (byte) 12, (short) 1);
        private static final TField KEY_FIELD_DESC = new TField("key", (byte) 12, (short) 2);
        /**
         * Type code 8 pairs with readI32 and writeI32; the enum travels as its integer value.
         */
        private static final TField NEW_ACCESS_LEVEL_FIELD_DESC = new TField("newAccessLevel", (byte) 8, (short) 3);
        public BasicActivityKey key;
        public ActivityAccessLevel newAccessLevel;

        public Device requester;

        public changeActivityAccessLevel_args() {
        }

        public changeActivityAccessLevel_args(Device requester, BasicActivityKey key, ActivityAccessLevel newAccessLevel) {
            this.requester = requester;
            this.key = key;
            this.newAccessLevel = newAccessLevel;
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
                        // Each argument gets its own case; a mistyped field leaves just that
                        // argument null and the others still decode.
                        this.requester = new Device();
                        this.requester.read(iprot);
                        break;
                    case (short) 2:
                        if (field.type != (byte) 12) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        this.key = new BasicActivityKey();
                        this.key.read(iprot);
                        break;
                    case (short) 3:
                        if (field.type != (byte) 8) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // The integer is turned back into an enum by
                        // ActivityAccessLevel.findByValue, so the value on the wire must match
                        // getValue used by write.
                        this.newAccessLevel = ActivityAccessLevel.findByValue(iprot.readI32());
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("changeActivityAccessLevel_args"));
            if (this.requester != null) {
                oprot.writeFieldBegin(REQUESTER_FIELD_DESC);
                this.requester.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.key != null) {
                oprot.writeFieldBegin(KEY_FIELD_DESC);
                this.key.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.newAccessLevel != null) {
                oprot.writeFieldBegin(NEW_ACCESS_LEVEL_FIELD_DESC);
                // Written through getValue so the reader's findByValue can map it back.
                oprot.writeI32(this.newAccessLevel.getValue());
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    public static final class changeActivityAccessLevel_result implements Serializable {
        /**
         * Success is an integer field with id 0 rather than a nested struct.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 8, (short) 0);
        public AccessLevelChangeCode success;

        public changeActivityAccessLevel_result() {
        }

        public changeActivityAccessLevel_result(AccessLevelChangeCode success) {
            this.success = success;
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
                    case (short) 0:
                        if (field.type != (byte) 8) {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                        // Same integer mapping as newAccessLevel:
                        // AccessLevelChangeCode.findByValue must accept what getValue writes.
                        this.success = AccessLevelChangeCode.findByValue(iprot.readI32());
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("changeActivityAccessLevel_result"));
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                // getValue is only reached when success is non-null, so an absent result leaves
                // the field out.
                oprot.writeI32(this.success.getValue());
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    public static final class getCurrentActivities_args implements Serializable {
        /**
         * Field 1 with type code 12; the Processor reads this struct before calling
         * getCurrentActivities, which sends no reply.
         */
        private static final TField CALLBACK_FIELD_DESC = new TField("callback", (byte) 12, (short) 1);
        public DeviceCallback callback;

        public getCurrentActivities_args() {
        }

        public getCurrentActivities_args(DeviceCallback callback) {
            this.callback = callback;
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
                        // A new callback is decoded each time field 1 appears; a missing field
                        // leaves the callback null when it reaches the implementation.
                        this.callback = new DeviceCallback();
                        this.callback.read(iprot);
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("getCurrentActivities_args"));
            // A null callback writes just the stop marker, so the server sees the call with no
            // callback.
            if (this.callback != null) {
                oprot.writeFieldBegin(CALLBACK_FIELD_DESC);
                this.callback.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}
