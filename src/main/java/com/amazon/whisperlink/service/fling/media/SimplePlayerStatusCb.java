/*
 * Carries one-way status-change notifications. Client writes an onStatusChanged call onto an
 * output protocol and returns without waiting for a reply. On the receiving end, Processor reads
 * the call and hands its fields to an Iface implementation. Both sides use onStatusChanged_args,
 * which nests a SimplePlayerStatus, as the message body, and the method name is the only dispatch
 * key. No reply is written or read for a matched call.
 */
package com.amazon.whisperlink.service.fling.media;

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
 * WhisperLink service SimplePlayerStatusCb: its interface, a blocking client, a processor that dispatches
 * incoming calls to an Iface, and one args and one result struct per call.
 */
public class SimplePlayerStatusCb {

    public interface Iface {
        void onStatusChanged(String serviceId, SimplePlayerStatus status, long timestamp);
    }

    public static class Client extends TServiceClient implements Iface {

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

        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
        }

        @Override
        public void onStatusChanged(String serviceId, SimplePlayerStatus status, long timestamp) {
            try {
                // Message type 4 marks the call as one-way. seqid_ is incremented before use, so
                // each call gets a new sequence number, and nothing is read back afterwards.
                this.oprot_.writeMessageBegin(new TMessage("onStatusChanged", (byte) 4, ++this.seqid_));
                new onStatusChanged_args(serviceId, status, timestamp).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                // Flushes so the written message leaves the transport buffer before the method
                // returns.
                this.oprot_.getTransport().flush();
            } catch (Throwable t) {
                // Iface declares no checked exceptions, so any failure, including a TException
                // from the protocol, is rethrown unchanged through sneakyThrow instead of being
                // wrapped.
                throw sneakyThrow(t);
            }
        }

        /**
         * The unchecked cast to the type variable is erased at runtime, which lets a checked
         * exception pass through a method that does not declare it. The method never returns; the
         * RuntimeException return type only lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static class Processor<I extends Iface> implements TProcessor {

        private final I iface_;

        public Processor(I iface) {
            this.iface_ = iface;
        }

        /**
         * Returns true whether or not the name matched. Failures while reading or writing escape
         * as TException.
         */
        @Override
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            TMessage msg = iprot.readMessageBegin();
            String name = msg.name;
            if (name.equals("onStatusChanged")) {
                onStatusChanged_args args = new onStatusChanged_args();
                args.read(iprot);
                iprot.readMessageEnd();
                // The handler runs only after the whole message has been read, so the input is
                // already positioned at the next message. No reply is written, and a timestamp
                // missing from the stream arrives as 0.
                this.iface_.onStatusChanged(args.serviceId, args.status, args.timestamp);
                return true;
            }
            // For an unknown name, the argument struct (type 12) is skipped. An exception message
            // (type 3) carrying error type 1, unknown method, is then sent back under the caller's
            // sequence id.
            TProtocolUtil.skip(iprot, (byte) 12);
            iprot.readMessageEnd();
            TApplicationException x = new TApplicationException(1, "Invalid method name: '" + name + "'");
            oprot.writeMessageBegin(new TMessage(name, (byte) 3, msg.seqid));
            x.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
            return true;
        }
    }

    public static final class onStatusChanged_args implements Serializable {
        private static final TField SERVICEID_FIELD_DESC = new TField("serviceId", (byte) 11, (short) 1);
        private static final TField STATUS_FIELD_DESC = new TField("status", (byte) 12, (short) 2);
        private static final TField TIMESTAMP_FIELD_DESC = new TField("timestamp", (byte) 10, (short) 3);
        public String serviceId;
        public SimplePlayerStatus status;
        public long timestamp;
        /**
         * Presence flag for timestamp, which as a long cannot be null. The no-argument constructor
         * leaves it false, so write omits field 3 until read or the three-argument constructor
         * sets it.
         */
        public boolean __isset_timestamp;

        public onStatusChanged_args() {
    }
    
    public onStatusChanged_args(String serviceId, SimplePlayerStatus status, long timestamp) {
            this.serviceId = serviceId;
            this.status = status;
            this.timestamp = timestamp;
            this.__isset_timestamp = true;
        }
    
    /**
     * Field 2 is read by constructing a fresh SimplePlayerStatus and letting it read its own
     * nested struct, so a status from an earlier read is replaced, not merged.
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
                            this.serviceId = iprot.readString();
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 2:
                    if (field.type == 12) {
                            this.status = new SimplePlayerStatus();
                            this.status.read(iprot);
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 3:
                    if (field.type == 10) {
                            this.timestamp = iprot.readI64();
                            this.__isset_timestamp = true;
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
     * Emits serviceId as a string (type 11), status as a nested struct (type 12) and timestamp as
     * a 64-bit integer (type 10), each only when present.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("onStatusChanged_args"));
            if (this.serviceId != null) {
            oprot.writeFieldBegin(SERVICEID_FIELD_DESC);
            oprot.writeString(this.serviceId);
            oprot.writeFieldEnd();
        }
            if (this.status != null) {
            oprot.writeFieldBegin(STATUS_FIELD_DESC);
            this.status.write(oprot);
            oprot.writeFieldEnd();
        }
            if (this.__isset_timestamp) {
            oprot.writeFieldBegin(TIMESTAMP_FIELD_DESC);
            oprot.writeI64(this.timestamp);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
}
