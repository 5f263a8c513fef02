/*
 * Defines a remote-call service for registering, deregistering, searching and subscribing to
 * activities, with a client stub and a server-side dispatcher that carry those calls over a pair
 * of Protocol streams. On the calling side, Client fills the matching *_args struct and writes it
 * as a call message tagged with a fresh sequence number. It then flushes, blocks for the reply and
 * decodes the matching *_result struct. On the serving side, Processor reads a header, picks the
 * *_args type by method name, runs the Iface implementation and writes the *_result back under the
 * caller's sequence number. Both sides must agree on each struct's field ids and type codes.
 */
package com.amazon.whisperlink.service.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/**
 * Holds no state of its own; it only groups the interface, the client stub, the processor and the
 * per-method argument and result structs that both of them share.
 */
public class ActivityRegistrar {

    /**
     * Contract implemented both by Client, which forwards each call over the wire, and by whatever
     * object is handed to Processor, which answers those calls. A method that returns a value has
     * a *_result struct with a success field at id 0, while void methods get an empty result
     * struct.
     */
    public interface Iface {

        public void registerActivity(Device sourceDevice,
                WPActivity activity);

        public void deregisterActivity(Device sourceDevice, BasicActivityKey key);

        /**
         * Through Client, a reply without a list raises the 'unknown result' ApplicationException
         * instead of returning null, while an empty list comes back as an empty list.
         */
        public List<Device> searchActivities(DeviceCallback callback);

        public ActivityRegistrarSubscription subscribeToChanges(DeviceCallback callback);

        public ActivityRegistrarSubscription renewSubscriptions(DeviceCallback callback);

        public void cancelSubscriptions(DeviceCallback callback);

        public void activityDevicesModified(Device sourceDevice, BasicActivityKey activityKey,
                List<Device> devices);

        /**
         * origin is carried as field 1 and sourceDevice as field 2 of
         * changeActivityAccessLevel_args, so swapping them at the call site swaps them on the wire
         * too.
         */
        public AccessLevelChangeCode changeActivityAccessLevel(Device origin,
                Device sourceDevice, BasicActivityKey key,
                ActivityAccessLevel newAccessLevel);

    }

    /**
     * Synchronous stub: each method writes one request and then reads exactly one reply before
     * returning, so a Client's protocols serve one call at a time. The shared seqid_ counter ties
     * each reply to the request just sent.
     */
    public static class Client extends TServiceClient implements Iface {

        /**
         * Replies are read from here; this is the same object as oprot_ when the client was built
         * through Factory.getClient(Protocol).
         */
        protected TProtocol iprot_;

        protected TProtocol oprot_;

        /**
         * Starts at 0 and is pre-incremented per call, so the first request carries 1; a normal
         * reply is accepted only if its seqid equals the current value.
         */
        protected int seqid_;

        public Client(TProtocol iprot, TProtocol oprot)
        {
            super(iprot, oprot);
            iprot_ = iprot;
            oprot_ = oprot;
        }


        public TProtocol getInputProtocol()
        {
            return iprot_;
        }

        public TProtocol getOutputProtocol()
        {
            return oprot_;
        }

        @Override
        public void registerActivity(Device sourceDevice,
                WPActivity activity)
        {
            try {
                // Pre-incrementing makes the new sequence number current before it is written, and
                // that is the value the reply check below compares against; after two earlier
                // calls seqid_ goes from 2 to 3 and the reply must also carry 3.
                oprot_.writeMessageBegin(new TMessage("registerActivity", (byte) 1, ++seqid_));
                registerActivity_args args = new registerActivity_args();
                args.sourceDevice = sourceDevice;
                args.activity = activity;
                // Only non-null arguments are written by registerActivity_args.write, so a null
                // sourceDevice or activity is absent from the message rather than sent as an empty
                // struct.
                args.write(oprot_);
                oprot_.writeMessageEnd();
                // The flush is needed before reading, because the buffered request may not reach
                // the other side, and so no reply can arrive, until it is pushed out.
                oprot_.getTransport().flush();

                TMessage msg = iprot_.readMessageBegin();
                // An exception reply is decoded and thrown before the sequence check, so its seqid
                // is never compared; readMessageEnd runs first so the input is left at a message
                // boundary.
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                // A reply for any other request, such as seqid 2 while 3 is current, fails with
                // the 'out of sequence' ApplicationException, and the reply body is left unread.
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "registerActivity failed: out of sequence response");
                }
                // The result carries no fields for a void method, but reading it consumes the
                // reply body so the next call's readMessageBegin starts at a message boundary.
                registerActivity_result result = new registerActivity_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                return;
            } catch (Throwable thrown) {
                // Every failure, whether the ApplicationException thrown above or a transport or
                // serialization error, passes through sneakyThrow as the same object, so callers
                // see the original exception type even though the method declares none.
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public void deregisterActivity(Device sourceDevice, BasicActivityKey key)
        {
            // Same write, flush, read sequence as registerActivity; only the method name and the
            // BasicActivityKey argument in field 2 differ.
            try {
                oprot_.writeMessageBegin(new TMessage("deregisterActivity", (byte) 1, ++seqid_));
                deregisterActivity_args args = new deregisterActivity_args();
                args.sourceDevice = sourceDevice;
                args.key = key;
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();

                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "deregisterActivity failed: out of sequence response");
                }
                // Skipping this read would leave the empty reply struct's stop marker in the
                // stream for the next call to trip over.
                deregisterActivity_result result = new deregisterActivity_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                return;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public List<Device> searchActivities(DeviceCallback callback)
        {
            try {
                oprot_.writeMessageBegin(new TMessage("searchActivities", (byte) 1, ++seqid_));
                searchActivities_args args = new searchActivities_args();
                args.callback = callback;
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();

                // From here on, the steps match the void calls until the result is decoded; the
                // difference is that this call needs a value back.
                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "searchActivities failed: out of sequence response");
                }
                searchActivities_result result = new searchActivities_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                // success stays null when the reply has no field 0, or has it with a type code
                // other than a list. In that case the 'unknown result' exception below is thrown,
                // while a present but empty list is returned as is.
                if (result.success != null) {
                    return result.success;
                }
                // Reached only when no usable success field was read; like every other failure,
                // this exception goes through the catch and sneakyThrow.
                throw new TApplicationException(5, "searchActivities failed: unknown result");
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public ActivityRegistrarSubscription subscribeToChanges(DeviceCallback callback)
        {
            try {
                // Same round trip as searchActivities, but the reply's success field is a nested
                // ActivityRegistrarSubscription struct rather than a list.
                oprot_.writeMessageBegin(new TMessage("subscribeToChanges", (byte) 1, ++seqid_));
                subscribeToChanges_args args = new subscribeToChanges_args();
                args.callback = callback;
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();

                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "subscribeToChanges failed: out of sequence response");
                }
                subscribeToChanges_result result = new subscribeToChanges_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                // A null subscription, whether the server's handler returned null or the reply
                // lacked a struct-typed field 0, becomes the 'unknown result' exception, so a
                // normal return never yields null.
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "subscribeToChanges failed: unknown result");
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public ActivityRegistrarSubscription renewSubscriptions(DeviceCallback callback)
        {
            try {
                // Identical in shape to subscribeToChanges, but decoded through
                // renewSubscriptions_result; the subscription returned is a new object built by
                // that result's read, not one from an earlier call.
                oprot_.writeMessageBegin(new TMessage("renewSubscriptions", (byte) 1, ++seqid_));
                renewSubscriptions_args args = new renewSubscriptions_args();
                args.callback = callback;
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();

                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "renewSubscriptions failed: out of sequence response");
                }
                renewSubscriptions_result result = new renewSubscriptions_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "renewSubscriptions failed: unknown result");
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public void cancelSubscriptions(DeviceCallback callback)
        {
            try {
                // Void like registerActivity: it returns normally once an empty reply with the
                // matching sequence number has been read, and it reports nothing beyond that.
                oprot_.writeMessageBegin(new TMessage("cancelSubscriptions", (byte) 1, ++seqid_));
                cancelSubscriptions_args args = new cancelSubscriptions_args();
                args.callback = callback;
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();

                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "cancelSubscriptions failed: out of sequence response");
                }
                cancelSubscriptions_result result = new cancelSubscriptions_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                return;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public void activityDevicesModified(Device sourceDevice, BasicActivityKey activityKey,
                List<Device> devices)
        {
            try {
                oprot_.writeMessageBegin(new TMessage("activityDevicesModified", (byte) 1, ++seqid_));
                activityDevicesModified_args args = new activityDevicesModified_args();
                args.sourceDevice = sourceDevice;
                args.activityKey = activityKey;
                // The list is later written element by element by
                // activityDevicesModified_args.write; a null list omits field 3, while an empty
                // list is sent as a zero-length list.
                args.devices = devices;
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();

                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "activityDevicesModified failed: out of sequence response");
                }
                activityDevicesModified_result result = new activityDevicesModified_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                return;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public AccessLevelChangeCode changeActivityAccessLevel(Device origin, Device sourceDevice,
                BasicActivityKey key, ActivityAccessLevel newAccessLevel)
        {
            try {
                oprot_.writeMessageBegin(new TMessage("changeActivityAccessLevel", (byte) 1, ++seqid_));
                changeActivityAccessLevel_args args = new changeActivityAccessLevel_args();
                args.origin = origin;
                args.sourceDevice = sourceDevice;
                args.key = key;
                // newAccessLevel crosses the wire as the integer from its getValue, not as a
                // nested struct.
                args.newAccessLevel = newAccessLevel;
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();

                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "changeActivityAccessLevel failed: out of sequence response");
                }
                changeActivityAccessLevel_result result = new changeActivityAccessLevel_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
                // success is null if the reply lacked field 0, or if
                // AccessLevelChangeCode.findByValue returned null for the integer it carried;
                // either way the call fails with 'unknown result'.
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "changeActivityAccessLevel failed: unknown result");
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows any exception, checked ones included, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so no cast check happens at run time and the
            // original object is thrown; the RuntimeException return type only lets callers write
            // throw sneakyThrow(...) so every path visibly ends.
            throw (T) thrown;
        }

        /**
         * Builds clients for ClientFactory users. The one-argument form shares a single Protocol
         * for requests and replies, so both fields of the Client point at the same object; the
         * two-argument form keeps them separate.
         */
        public static class Factory
        implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol prot)
            {
                return new Client(prot, prot);
            }

            public Client getClient(TProtocol iprot, TProtocol oprot)
            {
                return new Client(iprot, oprot);
            }
        }

    }
    /**
     * Serves one message per process call: it reads a request, runs the matching method on the
     * Iface given to the constructor, and writes one reply on oprot. Returns true once a reply,
     * normal or 'Invalid method name', was written, and false after a SerializationException
     * reply.
     */
    public static class Processor<I extends Iface>
    implements TProcessor {

        /**
         * All dispatch goes to this one implementation; nothing checks it for null, so a null here
         * would fail only once a known method name arrives.
         */
        private Iface iface_;

        public Processor(Iface iface)
        {
            iface_ = iface;
        }

        @Override
        public boolean process(TProtocol iprot, TProtocol oprot)
                throws TException {
            // Passing a null header makes the three-argument form read the header from iprot
            // itself.
            return process(iprot, oprot, null);
        }
        /**
         * A caller that has already consumed the header, for example to route on msg.name, passes
         * it in so that it is not read a second time.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg)
                throws TException {
                if (msg == null)
                {
                    msg = iprot.readMessageBegin();
                }
                // The request's seqid is echoed in every reply, which is what lets Client's
                // sequence check accept the answer.
                int seqid = msg.seqid;
                try {
                    // Dispatch is a chain of exact string comparisons on msg.name; a name spelled
                    // or cased differently matches nothing and falls to the final else.
                    if (msg.name.equals("registerActivity"))
                    {
                        registerActivity_args args = new registerActivity_args();
                        args.read(iprot);
                        // The request, including its message end, is fully consumed before the
                        // handler runs, so the input stream is at a boundary even if the handler
                        // throws.
                        iprot.readMessageEnd();
                        // The catch below handles only SerializationException, so any other
                        // exception from the handler leaves process without a reply being written.
                        registerActivity_result result = new registerActivity_result();
                        iface_.registerActivity(args.sourceDevice, args.activity);
                        // Replies reuse the request's method name but carry the reply type code,
                        // which differs from the call code Client writes and from the exception
                        // code Client checks for.
                        oprot.writeMessageBegin(new TMessage("registerActivity", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    } else if (msg.name.equals("deregisterActivity"))
                    {
                        deregisterActivity_args args = new deregisterActivity_args();
                        args.read(iprot);
                        iprot.readMessageEnd();
                        deregisterActivity_result result = new deregisterActivity_result();
                        iface_.deregisterActivity(args.sourceDevice, args.key);
                        oprot.writeMessageBegin(new TMessage("deregisterActivity", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    } else if (msg.name.equals("searchActivities"))
                    {
                        searchActivities_args args = new searchActivities_args();
                        args.read(iprot);
                        iprot.readMessageEnd();
                        searchActivities_result result = new searchActivities_result();
                        // The handler's list, possibly null, is stored as success; a null list is
                        // then omitted by searchActivities_result.write and Client reports
                        // 'unknown result'.
                        result.success = iface_.searchActivities(args.callback);
                        oprot.writeMessageBegin(new TMessage("searchActivities", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    } else if (msg.name.equals("subscribeToChanges"))
                    {
                        subscribeToChanges_args args = new subscribeToChanges_args();
                        args.read(iprot);
                        iprot.readMessageEnd();
                        subscribeToChanges_result result = new subscribeToChanges_result();
                        // A handler returning null produces a reply without field 0, which Client
                        // turns into the 'unknown result' exception.
                        result.success = iface_.subscribeToChanges(args.callback);
                        oprot.writeMessageBegin(new TMessage("subscribeToChanges", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    } else if (msg.name.equals("renewSubscriptions"))
                    {
                        renewSubscriptions_args args = new renewSubscriptions_args();
                        args.read(iprot);
                        iprot.readMessageEnd();
                        renewSubscriptions_result result = new renewSubscriptions_result();
                        // renewSubscriptions shares the subscribeToChanges reply layout, a struct
                        // in field 0, but uses its own result class and message name.
                        result.success = iface_.renewSubscriptions(args.callback);
                        oprot.writeMessageBegin(new TMessage("renewSubscriptions", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    } else if (msg.name.equals("cancelSubscriptions"))
                    {
                        cancelSubscriptions_args args = new cancelSubscriptions_args();
                        args.read(iprot);
                        iprot.readMessageEnd();
                        cancelSubscriptions_result result = new cancelSubscriptions_result();
                        // The handler's own effects are the only outcome; the reply is always the
                        // empty cancelSubscriptions_result.
                        iface_.cancelSubscriptions(args.callback);
                        oprot.writeMessageBegin(new TMessage("cancelSubscriptions", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    } else if (msg.name.equals("activityDevicesModified"))
                    {
                        activityDevicesModified_args args = new activityDevicesModified_args();
                        args.read(iprot);
                        iprot.readMessageEnd();
                        activityDevicesModified_result result = new activityDevicesModified_result();
                        // devices arrives as a fresh ArrayList built by
                        // activityDevicesModified_args.read, or as null if field 3 was absent or
                        // had another type code.
                        iface_.activityDevicesModified(args.sourceDevice, args.activityKey, args.devices);
                        oprot.writeMessageBegin(new TMessage("activityDevicesModified", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    } else if (msg.name.equals("changeActivityAccessLevel"))
                    {
                        changeActivityAccessLevel_args args = new changeActivityAccessLevel_args();
                        args.read(iprot);
                        iprot.readMessageEnd();
                        changeActivityAccessLevel_result result = new changeActivityAccessLevel_result();
                        // Any of the four arguments can be null when its field was absent from the
                        // request, because args.read leaves unset fields at their defaults.
                        result.success = iface_.changeActivityAccessLevel(args.origin, args.sourceDevice, args.key, args.newAccessLevel);
                        oprot.writeMessageBegin(new TMessage("changeActivityAccessLevel", (byte) 2, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    } else
                    {
                        // An unknown method's body is skipped as one struct so the input stays
                        // aligned. An exception reply carrying 'Invalid method name' is then
                        // written under the same name and seqid, and process still returns true.
                        TProtocolUtil.skip(iprot, (byte) 12);
                        iprot.readMessageEnd();
                        TApplicationException x = new TApplicationException(1, "Invalid method name: '" + msg.name + "'");
                        oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, msg.seqid));
                        x.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();

                    }
                    // true means a reply was written and both streams are positioned for the next
                    // message.
                    return true;
                } catch (TException e) {
                    // readMessageEnd is still called even though decoding may have stopped
                    // mid-body, and the exception's message text is sent back in an
                    // ApplicationException reply; returning false tells the caller this request
                    // failed.
                    iprot.readMessageEnd();
                    TApplicationException x = new TApplicationException(7, e.getMessage());
                    // Uses the seqid captured before the try, so even this error reply matches the
                    // caller's sequence check.
                    oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    return false;

                }
        }

    }

    /**
     * Wire form of registerActivity's parameters: field 1 sourceDevice and field 2 activity, both
     * nested structs. Client fills and writes it, and Processor reads it back before calling the
     * handler.
     */
    public static final class registerActivity_args implements Serializable {

        /**
         * Each descriptor holds the field name, the type code that read checks against, and the
         * field id that read switches on.
         */
        private static final TField SOURCE_DEVICE_FIELD_DESC = new TField("sourceDevice", (byte) 12, (short)1);
        private static final TField ACTIVITY_FIELD_DESC = new TField("activity", (byte) 12, (short)2);

        public Device sourceDevice;
        public WPActivity activity;

        public registerActivity_args()
        {
        }

        public registerActivity_args(
                Device sourceDevice,
                WPActivity activity)
        {
            this.sourceDevice = sourceDevice;
            this.activity = activity;
        }


        /**
         * Loops until a field with type code 0 marks the end of the struct. Fields may arrive in
         * any order, and each known id is accepted only with the struct type code 12; an
         * unexpected type or unknown id is skipped rather than failing.
         */
        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 1:
                        if (field.type == (byte) 12) {
                            // A new Device is created for every occurrence, so if field 1 appears
                            // twice the last one read wins.
                            this.sourceDevice = new Device();
                            this.sourceDevice.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2:
                        if (field.type == (byte) 12) {
                            this.activity = new WPActivity();
                            this.activity.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                // readFieldEnd runs after every field, decoded or skipped, keeping the field
                // framing balanced.
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

        }

        /**
         * Writes fields in id order, leaves null ones out, and ends with the stop marker that
         * read's type-0 check relies on.
         */
        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("registerActivity_args");
            oprot.writeStructBegin(struct);

            if (this.sourceDevice != null) {
                oprot.writeFieldBegin(SOURCE_DEVICE_FIELD_DESC);
                this.sourceDevice.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.activity != null) {
                oprot.writeFieldBegin(ACTIVITY_FIELD_DESC);
                this.activity.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Empty reply body for a void method: read discards any field it finds, and write emits only
     * the stop marker.
     */
    public static final class registerActivity_result implements Serializable {


        public registerActivity_result()
        {
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                // Any field here comes from a peer with a different layout; it is skipped by its
                // type so the stream stays aligned.
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

        }

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("registerActivity_result");
            oprot.writeStructBegin(struct);


            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Carries sourceDevice as field 1 and key as field 2, with the same null and skip handling as
     * registerActivity_args but a BasicActivityKey in place of the activity.
     */
    public static final class deregisterActivity_args implements Serializable {

        private static final TField SOURCE_DEVICE_FIELD_DESC = new TField("sourceDevice", (byte) 12, (short)1);
        private static final TField KEY_FIELD_DESC = new TField("key", (byte) 12, (short)2);

        public Device sourceDevice;
        public BasicActivityKey key;

        public deregisterActivity_args()
        {
        }

        public deregisterActivity_args(
                Device sourceDevice,
                BasicActivityKey key)
        {
            this.sourceDevice = sourceDevice;
            this.key = key;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 1:
                        if (field.type == (byte) 12) {
                            this.sourceDevice = new Device();
                            this.sourceDevice.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2:
                        if (field.type == (byte) 12) {
                            // Only a struct-typed field 2 creates the key; otherwise key keeps its
                            // prior value, which is null on a freshly built instance.
                            this.key = new BasicActivityKey();
                            this.key.read(iprot);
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

        /**
         * A null key is left out here, so the receiving read leaves key null and the handler
         * receives null.
         */
        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("deregisterActivity_args");
            oprot.writeStructBegin(struct);

            if (this.sourceDevice != null) {
                oprot.writeFieldBegin(SOURCE_DEVICE_FIELD_DESC);
                this.sourceDevice.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.key != null) {
                oprot.writeFieldBegin(KEY_FIELD_DESC);
                this.key.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Empty reply body; Client reads it only to consume the reply, and Processor writes it after
     * deregisterActivity returns.
     */
    public static final class deregisterActivity_result implements Serializable {


        public deregisterActivity_result()
        {
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

        }

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("deregisterActivity_result");
            oprot.writeStructBegin(struct);


            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Single-field struct carrying the caller's DeviceCallback as field 1, the same layout the
     * subscription calls use.
     */
    public static final class searchActivities_args implements Serializable {

        private static final TField CALLBACK_FIELD_DESC = new TField("callback", (byte) 12, (short)1);

        public DeviceCallback callback;

        public searchActivities_args()
        {
        }

        public searchActivities_args(
                DeviceCallback callback)
        {
            this.callback = callback;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 1:
                        // A callback sent with any type code other than the struct code is
                        // skipped, so the handler then receives a null callback.
                        if (field.type == (byte) 12) {
                            this.callback = new DeviceCallback();
                            this.callback.read(iprot);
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("searchActivities_args");
            oprot.writeStructBegin(struct);

            if (this.callback != null) {
                oprot.writeFieldBegin(CALLBACK_FIELD_DESC);
                this.callback.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * success is field 0, a list of Device structs; Processor fills it from the handler, and
     * Client returns it or raises 'unknown result' when it is null.
     */
    public static final class searchActivities_result implements Serializable {

        /**
         * Field id 0 is the return-value slot; the argument structs number their fields from 1.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 15, (short)0);

        public List<Device> success;

        public searchActivities_result()
        {
        }

        public searchActivities_result(
                List<Device> success)
        {
            this.success = success;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 0:
                        if (field.type == (byte) 15) {
                            // The header's element count both sizes the ArrayList and bounds the
                            // loop; a count of 0 yields an empty list, not null.
                            TList list = iprot.readListBegin();
                            this.success = new ArrayList<Device>(list.size);
                            {
                                int i;
                                Device element;
                                for (i = 0; i < list.size; ++i)
                                {
                                    // Each element is a new Device read straight from the stream,
                                    // so elements keep the order in which they were written.
                                    element = new Device();
                                    element.read(iprot);
                                    this.success.add(element);
                                }
                            }
                            iprot.readListEnd();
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("searchActivities_result");
            oprot.writeStructBegin(struct);


            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                {
                    // The list header records element code 12 and the current size; the loop below
                    // must write exactly that many elements, so the list must not change while it
                    // is being written.
                    oprot.writeListBegin(new TList((byte) 12, this.success.size()));
                    {
                        for (Device device : this.success)
                        {
                            device.write(oprot);
                        }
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
     * Same single-callback layout as searchActivities_args, under its own struct name.
     */
    public static final class subscribeToChanges_args implements Serializable {

        private static final TField CALLBACK_FIELD_DESC = new TField("callback", (byte) 12, (short)1);

        public DeviceCallback callback;

        public subscribeToChanges_args()
        {
        }

        public subscribeToChanges_args(
                DeviceCallback callback)
        {
            this.callback = callback;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 1:
                        if (field.type == (byte) 12) {
                            this.callback = new DeviceCallback();
                            this.callback.read(iprot);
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("subscribeToChanges_args");
            oprot.writeStructBegin(struct);

            if (this.callback != null) {
                oprot.writeFieldBegin(CALLBACK_FIELD_DESC);
                this.callback.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Return slot for subscribeToChanges: a nested ActivityRegistrarSubscription in field 0, left
     * null when absent from the reply.
     */
    public static final class subscribeToChanges_result implements Serializable {

        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short)0);

        public ActivityRegistrarSubscription success;

        public subscribeToChanges_result()
        {
        }

        public subscribeToChanges_result(
                ActivityRegistrarSubscription success)
        {
            this.success = success;
        }


        /**
         * Declares SerializationException where the argument readers declare ProtocolException;
         * the loop itself is the same id-and-type dispatch.
         */
        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 0:
                        if (field.type == (byte) 12) {
                            // The subscription is built afresh from the stream on every read, so a
                            // result instance never keeps a previous reply's object.
                            this.success = new ActivityRegistrarSubscription();
                            this.success.read(iprot);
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("subscribeToChanges_result");
            oprot.writeStructBegin(struct);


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
     * Single-callback struct for renewSubscriptions, laid out like the other callback-only
     * argument structs.
     */
    public static final class renewSubscriptions_args implements Serializable {

        private static final TField CALLBACK_FIELD_DESC = new TField("callback", (byte) 12, (short)1);

        public DeviceCallback callback;

        public renewSubscriptions_args()
        {
        }

        public renewSubscriptions_args(
                DeviceCallback callback)
        {
            this.callback = callback;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 1:
                        if (field.type == (byte) 12) {
                            this.callback = new DeviceCallback();
                            this.callback.read(iprot);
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("renewSubscriptions_args");
            oprot.writeStructBegin(struct);

            if (this.callback != null) {
                oprot.writeFieldBegin(CALLBACK_FIELD_DESC);
                this.callback.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Return slot for renewSubscriptions, with the same field 0 struct layout as
     * subscribeToChanges_result.
     */
    public static final class renewSubscriptions_result implements Serializable {

        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short)0);

        public ActivityRegistrarSubscription success;

        public renewSubscriptions_result()
        {
        }

        public renewSubscriptions_result(
                ActivityRegistrarSubscription success)
        {
            this.success = success;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 0:
                        if (field.type == (byte) 12) {
                            this.success = new ActivityRegistrarSubscription();
                            this.success.read(iprot);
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("renewSubscriptions_result");
            oprot.writeStructBegin(struct);


            // A null subscription writes no field 0, which Client reports as 'unknown result'.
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
     * Single-callback struct for cancelSubscriptions; its reply carries no value.
     */
    public static final class cancelSubscriptions_args implements Serializable {

        private static final TField CALLBACK_FIELD_DESC = new TField("callback", (byte) 12, (short)1);

        public DeviceCallback callback;

        public cancelSubscriptions_args()
        {
        }

        public cancelSubscriptions_args(
                DeviceCallback callback)
        {
            this.callback = callback;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 1:
                        if (field.type == (byte) 12) {
                            this.callback = new DeviceCallback();
                            this.callback.read(iprot);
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("cancelSubscriptions_args");
            oprot.writeStructBegin(struct);

            if (this.callback != null) {
                oprot.writeFieldBegin(CALLBACK_FIELD_DESC);
                this.callback.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Empty reply body for cancelSubscriptions; it exists so each call still has a reply to read
     * and match by sequence number.
     */
    public static final class cancelSubscriptions_result implements Serializable {


        public cancelSubscriptions_result()
        {
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

        }

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("cancelSubscriptions_result");
            oprot.writeStructBegin(struct);


            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Three fields, sourceDevice (1), activityKey (2) and devices (3), a list of Device structs;
     * Client and Processor depend on these ids matching.
     */
    public static final class activityDevicesModified_args implements Serializable {

        private static final TField SOURCE_DEVICE_FIELD_DESC = new TField("sourceDevice", (byte) 12, (short)1);
        private static final TField ACTIVITY_KEY_FIELD_DESC = new TField("activityKey", (byte) 12, (short)2);
        /**
         * Type code 15 marks the list field, and read checks for it again before decoding the
         * elements.
         */
        private static final TField DEVICES_FIELD_DESC = new TField("devices", (byte) 15, (short)3);

        public Device sourceDevice;
        public BasicActivityKey activityKey;
        public List<Device> devices;

        public activityDevicesModified_args()
        {
        }

        public activityDevicesModified_args(
                Device sourceDevice,
                BasicActivityKey activityKey,
                List<Device> devices)
        {
            this.sourceDevice = sourceDevice;
            this.activityKey = activityKey;
            this.devices = devices;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 1:
                        if (field.type == (byte) 12) {
                            this.sourceDevice = new Device();
                            this.sourceDevice.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2:
                        if (field.type == (byte) 12) {
                            this.activityKey = new BasicActivityKey();
                            this.activityKey.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3:
                        if (field.type == (byte) 15) {
                            TList list = iprot.readListBegin();
                            // The list size comes from the header; with size 3 the loop runs i =
                            // 0, 1, 2 and reads three Device structs before readListEnd.
                            this.devices = new ArrayList<Device>(list.size);
                            {
                                int i;
                                Device element;
                                for (i = 0; i < list.size; ++i)
                                {
                                    element = new Device();
                                    element.read(iprot);
                                    this.devices.add(element);
                                }
                            }
                            iprot.readListEnd();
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

        /**
         * The device list is written as a header with element code 12 and the size, followed by
         * each Device; a null devices omits field 3 entirely.
         */
        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("activityDevicesModified_args");
            oprot.writeStructBegin(struct);

            if (this.sourceDevice != null) {
                oprot.writeFieldBegin(SOURCE_DEVICE_FIELD_DESC);
                this.sourceDevice.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.activityKey != null) {
                oprot.writeFieldBegin(ACTIVITY_KEY_FIELD_DESC);
                this.activityKey.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.devices != null) {
                oprot.writeFieldBegin(DEVICES_FIELD_DESC);
                {
                    oprot.writeListBegin(new TList((byte) 12, this.devices.size()));
                    {
                        for (Device device : this.devices)
                        {
                            device.write(oprot);
                        }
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
     * Empty reply body for activityDevicesModified, read and written only so the reply framing is
     * complete.
     */
    public static final class activityDevicesModified_result implements Serializable {


        public activityDevicesModified_result()
        {
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

        }

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("activityDevicesModified_result");
            oprot.writeStructBegin(struct);


            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Four fields: origin (1), sourceDevice (2) and key (3) as structs, and newAccessLevel (4) as
     * a 32-bit integer.
     */
    public static final class changeActivityAccessLevel_args implements Serializable {

        private static final TField ORIGIN_FIELD_DESC = new TField("origin", (byte) 12, (short)1);
        private static final TField SOURCE_DEVICE_FIELD_DESC = new TField("sourceDevice", (byte) 12, (short)2);
        private static final TField KEY_FIELD_DESC = new TField("key", (byte) 12, (short)3);
        /**
         * Type code 8 is paired with readI32 and writeI32 below, so the access level crosses the
         * wire as its integer value.
         */
        private static final TField NEW_ACCESS_LEVEL_FIELD_DESC = new TField("newAccessLevel", (byte) 8, (short)4);

        public Device origin;
        public Device sourceDevice;
        public BasicActivityKey key;
        public ActivityAccessLevel newAccessLevel;

        public changeActivityAccessLevel_args()
        {
        }

        public changeActivityAccessLevel_args(
                Device origin,
                Device sourceDevice,
                BasicActivityKey key,
                ActivityAccessLevel newAccessLevel)
        {
            this.origin = origin;
            this.sourceDevice = sourceDevice;
            this.key = key;
            this.newAccessLevel = newAccessLevel;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 1:
                        if (field.type == (byte) 12) {
                            this.origin = new Device();
                            this.origin.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2:
                        if (field.type == (byte) 12) {
                            this.sourceDevice = new Device();
                            this.sourceDevice.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3:
                        if (field.type == (byte) 12) {
                            this.key = new BasicActivityKey();
                            this.key.read(iprot);
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 4:
                        if (field.type == (byte) 8) {
                            // The integer is mapped back through ActivityAccessLevel.findByValue,
                            // and whatever that returns is stored as is.
                            this.newAccessLevel = ActivityAccessLevel.findByValue(iprot.readI32());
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("changeActivityAccessLevel_args");
            oprot.writeStructBegin(struct);

            if (this.origin != null) {
                oprot.writeFieldBegin(ORIGIN_FIELD_DESC);
                this.origin.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.sourceDevice != null) {
                oprot.writeFieldBegin(SOURCE_DEVICE_FIELD_DESC);
                this.sourceDevice.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.key != null) {
                oprot.writeFieldBegin(KEY_FIELD_DESC);
                this.key.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.newAccessLevel != null) {
                oprot.writeFieldBegin(NEW_ACCESS_LEVEL_FIELD_DESC);
                // getValue supplies the integer that the receiver's findByValue maps back to an
                // ActivityAccessLevel.
                oprot.writeI32(this.newAccessLevel.getValue());
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Return slot for the AccessLevelChangeCode, carried as an integer in field 0.
     */
    public static final class changeActivityAccessLevel_result implements Serializable {

        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 8, (short)0);

        public AccessLevelChangeCode success;

        public changeActivityAccessLevel_result()
        {
        }

        public changeActivityAccessLevel_result(
                AccessLevelChangeCode success)
        {
            this.success = success;
        }


        public void read(TProtocol iprot) throws TException
        {
            iprot.readStructBegin();
            while (true)
            {
                TField field = iprot.readFieldBegin();
                if (field.type == (byte) 0) { 
                    break;
                }
                switch (field.id)
                {
                    case 0:
                        if (field.type == (byte) 8) {
                            // findByValue turns the wire integer back into the enum; if it yields
                            // null, Client surfaces that as 'unknown result'.
                            this.success = AccessLevelChangeCode.findByValue(iprot.readI32());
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

        public void write(TProtocol oprot) throws TException
        {
            TStruct struct = new TStruct("changeActivityAccessLevel_result");
            oprot.writeStructBegin(struct);


            // A null code writes no field 0, so the caller sees 'unknown result' rather than a
            // null return.
            if (this.success != null) {
                oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
                oprot.writeI32(this.success.getValue());
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

}
