/*
 * Defines four one-way callbacks, each taking either a Device, a Description and an explorer id or
 * a single id string, together with both ends of their Thrift transport. On the sending side,
 * Client turns each call into a message named after the method, writes the matching args struct,
 * flushes, and waits for no reply. On the receiving side, Processor reads one message, decodes the
 * args struct chosen by the message name, and hands its fields to an Iface implementation. Both
 * ends must agree on the method names and on the field ids inside each args struct.
 */
package com.amazon.whisperlink.service;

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

/**
 * WhisperLink service RegistrarCb: its interface, a blocking client, a processor that dispatches
 * incoming calls to an Iface, and one args and one result struct per call.
 */
public class RegistrarCb {

    /**
     * Every method returns void and declares no exceptions; the Client implementations below only
     * send a message and never read a result.
     */
    public interface Iface {
        void serviceAdded(Device device, Description description, String explorerId);

        void serviceRemoved(Device device, Description description, String explorerId);

        void discoveryComplete(String explorerId);

        void searchComplete(String filterSid);
    }

    public static class Client extends TServiceClient implements Iface {

        /**
         * Creates Clients; the one-protocol variant uses the same protocol for both reading and
         * writing.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol prot) {
                return new Client(prot, prot);
            }

            @Override
            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * iprot is handed to TServiceClient, but the four calls below only ever write to oprot_.
         */
        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
        }

        @Override
        public void serviceAdded(Device device, Description description, String explorerId) {
            try {
                // Message type 4 is Thrift's one-way call, so no reply is expected and none is
                // read; seqid_ is pre-incremented, so each call carries the next sequence number.
                this.oprot_.writeMessageBegin(new TMessage("serviceAdded", (byte) 4, ++this.seqid_));
                new serviceAdded_args(device, description, explorerId).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                // Flushing sends the buffered message at once; without it, the call could stay in
                // the transport's buffer.
                this.oprot_.getTransport().flush();
            } catch (Throwable t) {
                // Any failure, including a checked TException from the protocol, is rethrown
                // unchanged rather than wrapped.
                throw sneakyThrow(t);
            }
        }

        @Override
        public void serviceRemoved(Device device, Description description, String explorerId) {
            try {
                // Same steps as serviceAdded: header with the one-way type, args struct, message
                // end, flush.
                this.oprot_.writeMessageBegin(new TMessage("serviceRemoved", (byte) 4, ++this.seqid_));
                new serviceRemoved_args(device, description, explorerId).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void discoveryComplete(String explorerId) {
            try {
                // The args struct carries only the explorer id, as field 1.
                this.oprot_.writeMessageBegin(new TMessage("discoveryComplete", (byte) 4, ++this.seqid_));
                new discoveryComplete_args(explorerId).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void searchComplete(String filterSid) {
            try {
                this.oprot_.writeMessageBegin(new TMessage("searchComplete", (byte) 4, ++this.seqid_));
                // filterSid goes out as field 1 of searchComplete_args, which Processor reads back
                // into the same field.
                new searchComplete_args(filterSid).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * The unchecked cast to the type variable T makes the compiler treat thrown as unchecked,
         * so it can escape methods that declare no exceptions. The declared RuntimeException
         * return only lets callers write throw sneakyThrow(t); the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Handles one incoming message per process call and forwards its decoded arguments to the
     * wrapped Iface.
     */
    public static class Processor<I extends Iface> implements TProcessor {

        private final I iface_;

        public Processor(I iface) {
            this.iface_ = iface;
        }

        @Override
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            // The message name selects the branch below; the seqid is used only if an error reply
            // has to be written.
            TMessage msg = iprot.readMessageBegin();
            String name = msg.name;
            if (name.equals("serviceAdded")) {
                serviceAdded_args args = new serviceAdded_args();
                args.read(iprot);
                // The message is consumed in full before the handler runs, so the input is already
                // positioned at the next message even if the handler throws.
                iprot.readMessageEnd();
                // No reply is written for a known method, which matches the one-way messages the
                // Client sends.
                this.iface_.serviceAdded(args.device, args.description, args.explorerId);
                return true;
            } else if (name.equals("serviceRemoved")) {
                serviceRemoved_args args = new serviceRemoved_args();
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface_.serviceRemoved(args.device, args.description, args.explorerId);
                return true;
            } else if (name.equals("discoveryComplete")) {
                discoveryComplete_args args = new discoveryComplete_args();
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface_.discoveryComplete(args.explorerId);
                return true;
            } else if (name.equals("searchComplete")) {
                searchComplete_args args = new searchComplete_args();
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface_.searchComplete(args.filterSid);
                return true;
            }
            // The body of an unknown method is skipped as a struct (type code 12), so the input
            // stays aligned for the next message.
            TProtocolUtil.skip(iprot, (byte) 12);
            iprot.readMessageEnd();
            // Code 1 is TApplicationException's unknown-method type; the reply goes out as message
            // type 3, an exception, under the caller's seqid.
            TApplicationException x = new TApplicationException(1, "Invalid method name: '" + name + "'");
            oprot.writeMessageBegin(new TMessage(name, (byte) 3, msg.seqid));
            x.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
            // Returns true on both paths, so an unknown name is not reported as a failure to the
            // caller of process.
            return true;
        }
    }

    /**
     * Holds serviceAdded's parameters: device and description as nested structs in fields 1 and 2,
     * and explorerId as a string in field 3.
     */
    public static final class serviceAdded_args implements Serializable {
        private static final TField DEVICE_FIELD_DESC = new TField("device", (byte) 12, (short) 1);
        private static final TField DESCRIPTION_FIELD_DESC = new TField("description", (byte) 12, (short) 2);
        private static final TField EXPLORERID_FIELD_DESC = new TField("explorerId", (byte) 11, (short) 3);
        public Device device;
        public Description description;
        public String explorerId;

        public serviceAdded_args() {
    }
    
    /**
     * Stores the arguments as given; nothing is copied.
     */
    public serviceAdded_args(Device device, Description description, String explorerId) {
            this.device = device;
            this.description = description;
            this.explorerId = explorerId;
        }
    
    /**
     * Unknown field ids and fields of the wrong type are skipped. Fields absent from the message
     * stay null on the freshly built instance Processor uses, and Processor passes those nulls on
     * to the Iface.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 1:
                    if (field.type == 12) {
                            this.device = new Device();
                            this.device.read(iprot);
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 2:
                    if (field.type == 12) {
                            this.description = new Description();
                            this.description.read(iprot);
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 3:
                    if (field.type == 11) {
                            this.explorerId = iprot.readString();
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
     * Null fields are left out of the output rather than written empty.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("serviceAdded_args"));
            if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
            if (this.description != null) {
            oprot.writeFieldBegin(DESCRIPTION_FIELD_DESC);
            this.description.write(oprot);
            oprot.writeFieldEnd();
        }
            if (this.explorerId != null) {
            oprot.writeFieldBegin(EXPLORERID_FIELD_DESC);
            oprot.writeString(this.explorerId);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Same three-field layout and field ids as serviceAdded_args; only the struct name given to
     * writeStructBegin differs.
     */
    public static final class serviceRemoved_args implements Serializable {
        private static final TField DEVICE_FIELD_DESC = new TField("device", (byte) 12, (short) 1);
        private static final TField DESCRIPTION_FIELD_DESC = new TField("description", (byte) 12, (short) 2);
        private static final TField EXPLORERID_FIELD_DESC = new TField("explorerId", (byte) 11, (short) 3);
        public Device device;
        public Description description;
        public String explorerId;

        public serviceRemoved_args() {
    }
    
    public serviceRemoved_args(Device device, Description description, String explorerId) {
            this.device = device;
            this.description = description;
            this.explorerId = explorerId;
        }
    
    /**
     * Follows the same decoding rules as serviceAdded_args.read: skip unknown or mistyped fields,
     * stop at type code 0.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 1:
                    if (field.type == 12) {
                            this.device = new Device();
                            this.device.read(iprot);
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 2:
                    if (field.type == 12) {
                            this.description = new Description();
                            this.description.read(iprot);
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 3:
                    if (field.type == 11) {
                            this.explorerId = iprot.readString();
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
        oprot.writeStructBegin(new TStruct("serviceRemoved_args"));
            if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
            if (this.description != null) {
            oprot.writeFieldBegin(DESCRIPTION_FIELD_DESC);
            this.description.write(oprot);
            oprot.writeFieldEnd();
        }
            if (this.explorerId != null) {
            oprot.writeFieldBegin(EXPLORERID_FIELD_DESC);
            oprot.writeString(this.explorerId);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Carries discoveryComplete's single string parameter as field 1.
     */
    public static final class discoveryComplete_args implements Serializable {
        private static final TField EXPLORERID_FIELD_DESC = new TField("explorerId", (byte) 11, (short) 1);
        public String explorerId;

        public discoveryComplete_args() {
    }
    
    public discoveryComplete_args(String explorerId) {
            this.explorerId = explorerId;
        }
    
    /**
     * A missing or mistyped field 1 leaves explorerId null, and that null is what the Iface
     * receives.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 1:
                    if (field.type == 11) {
                            this.explorerId = iprot.readString();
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
        oprot.writeStructBegin(new TStruct("discoveryComplete_args"));
            if (this.explorerId != null) {
            oprot.writeFieldBegin(EXPLORERID_FIELD_DESC);
            oprot.writeString(this.explorerId);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Carries searchComplete's single string parameter as field 1.
     */
    public static final class searchComplete_args implements Serializable {
        private static final TField FILTERSID_FIELD_DESC = new TField("filterSid", (byte) 11, (short) 1);
        public String filterSid;

        public searchComplete_args() {
    }
    
    public searchComplete_args(String filterSid) {
            this.filterSid = filterSid;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 1:
                    if (field.type == 11) {
                            this.filterSid = iprot.readString();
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
     * When filterSid is null, only the stop marker is written, and the receiver decodes a null
     * filterSid.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("searchComplete_args"));
            if (this.filterSid != null) {
            oprot.writeFieldBegin(FILTERSID_FIELD_DESC);
            oprot.writeString(this.filterSid);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
}
