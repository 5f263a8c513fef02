/*
 * Carries a one-way callback service for service discovery over a Protocol. Client turns each
 * Iface call into a message: it writes a header with the method name and a new sequence id,
 * serializes the matching _args struct, and flushes, and it never reads a reply. On the receiving
 * side, Processor reads the header, picks the _args class by method name, decodes it, and hands
 * the decoded fields to the wrapped Iface. The _args classes are the only format the two sides
 * share, so their field ids and type codes must match on both ends.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class ServiceDiscoveryCb {

    /**
     * Implemented by whoever receives discovery results. Processor calls into it, and Client
     * implements it by sending each call as a message.
     */
    public interface Iface {
        void refreshComplete(Map<String, String> map) throws TException;

        void servicesUpdate(Map<String, String> map, List<ServiceEndpointData> list) throws TException;
    }

    /**
     * Carries the single filter map of a refreshComplete call. A null filter is left out of the
     * encoding entirely, so it decodes again as null.
     */
    public static final class refreshComplete_args implements Serializable {
        public Map<String, String> filter;
        /**
         * Field id 1 uses type code 13, the same code read() checks before it calls readMapBegin.
         */
        private static final TField FILTER_FIELD_DESC = new TField("filter", (byte) 13, (short) 1);

        public refreshComplete_args() {
        }

        public refreshComplete_args(Map<String, String> map) {
            this.filter = map;
        }

        /**
         * Decodes fields until one arrives with type 0. A field whose id is not 1, or whose type
         * is not 13, is skipped, so unknown or mismatched data does not break decoding. A filter
         * that is absent from the input leaves the field as it was.
         */
        public void read(TProtocol protocol) throws TException {
            protocol.readStructBegin();
            while (true) {
                TField readFieldBegin = protocol.readFieldBegin();
                if (readFieldBegin.type == 0) {
                    protocol.readStructEnd();
                    return;
                }
                if (readFieldBegin.id != 1) {
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                } else if (readFieldBegin.type == 13) {
                    TMap readMapBegin = protocol.readMapBegin();
                    // The initial capacity is twice the entry count, so the map does not rehash
                    // while it fills. For 3 entries this asks for 6, which HashMap rounds up to 8
                    // buckets with a resize threshold of 6.
                    this.filter = new HashMap(readMapBegin.size * 2);
                    for (int i = 0; i < readMapBegin.size; i++) {
                        String readString = protocol.readString();
                        String readString2 = protocol.readString();
                        // Entries arrive as a key followed by its value. A repeated key overwrites
                        // the earlier value, so the last one wins.
                        this.filter.put(readString, readString2);
                    }
                    protocol.readMapEnd();
                } else {
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                }
                protocol.readFieldEnd();
            }
        }

        public void write(TProtocol protocol) throws TException {
            protocol.writeStructBegin(new TStruct("refreshComplete_args"));
            if (this.filter != null) {
                protocol.writeFieldBegin(FILTER_FIELD_DESC);
                // Keys and values are both tagged with type code 11 and written with writeString.
                // An empty map still writes the field with size 0, and that decodes as an empty
                // map rather than null.
                protocol.writeMapBegin(new TMap((byte) 11, (byte) 11, this.filter.size()));
                for (Map.Entry<String, String> entry : this.filter.entrySet()) {
                    protocol.writeString(entry.getKey());
                    protocol.writeString(entry.getValue());
                }
                protocol.writeMapEnd();
                protocol.writeFieldEnd();
            }
            // The stop marker is written even when filter is null, so an args struct with nothing
            // set is still a complete empty struct.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * Carries a servicesUpdate call. Field 1 is the filter map and field 2 is the endpoint list,
     * with each endpoint encoded as a nested ServiceEndpointData struct. Either field may be null,
     * and a null field is omitted.
     */
    public static final class servicesUpdate_args implements Serializable {
        public Map<String, String> filter;
        public List<ServiceEndpointData> serviceEndpointList;
        private static final TField FILTER_FIELD_DESC = new TField("filter", (byte) 13, (short) 1);
        private static final TField SERVICE_ENDPOINT_LIST_FIELD_DESC = new TField("serviceEndpointList", (byte) 15, (short) 2);

        public servicesUpdate_args() {
        }

        public servicesUpdate_args(Map<String, String> map, List<ServiceEndpointData> list) {
            this.filter = map;
            this.serviceEndpointList = list;
        }

        public void read(TProtocol protocol) throws TException {
            protocol.readStructBegin();
            while (true) {
                TField readFieldBegin = protocol.readFieldBegin();
                if (readFieldBegin.type == 0) {
                    protocol.readStructEnd();
                    return;
                }
                // Ids are tested in nested order: id 1 must carry type 13 and id 2 must carry type
                // 15. Anything else is skipped, including a known id that arrives with the wrong
                // type.
                short s = readFieldBegin.id;
                if (s != 1) {
                    if (s != 2) {
                        TProtocolUtil.skip(protocol, readFieldBegin.type);
                    } else if (readFieldBegin.type == 15) {
                        TList readListBegin = protocol.readListBegin();
                        this.serviceEndpointList = new ArrayList(readListBegin.size);
                        for (int i = 0; i < readListBegin.size; i++) {
                            ServiceEndpointData serviceEndpointData = new ServiceEndpointData();
                            // Each element decodes itself from the same protocol and consumes
                            // exactly its own struct before the next element starts.
                            serviceEndpointData.read(protocol);
                            this.serviceEndpointList.add(serviceEndpointData);
                        }
                        protocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(protocol, readFieldBegin.type);
                    }
                } else if (readFieldBegin.type == 13) {
                    TMap readMapBegin = protocol.readMapBegin();
                    this.filter = new HashMap(readMapBegin.size * 2);
                    for (int i2 = 0; i2 < readMapBegin.size; i2++) {
                        String readString = protocol.readString();
                        String readString2 = protocol.readString();
                        this.filter.put(readString, readString2);
                    }
                    protocol.readMapEnd();
                } else {
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                }
                protocol.readFieldEnd();
            }
        }

        public void write(TProtocol protocol) throws TException {
            protocol.writeStructBegin(new TStruct("servicesUpdate_args"));
            if (this.filter != null) {
                protocol.writeFieldBegin(FILTER_FIELD_DESC);
                protocol.writeMapBegin(new TMap((byte) 11, (byte) 11, this.filter.size()));
                for (Map.Entry<String, String> entry : this.filter.entrySet()) {
                    protocol.writeString(entry.getKey());
                    protocol.writeString(entry.getValue());
                }
                protocol.writeMapEnd();
                protocol.writeFieldEnd();
            }
            if (this.serviceEndpointList != null) {
                protocol.writeFieldBegin(SERVICE_ENDPOINT_LIST_FIELD_DESC);
                // List elements are declared with type code 12, and each is written by
                // ServiceEndpointData.write. A reader must therefore decode them as structs, in
                // list order.
                protocol.writeListBegin(new TList((byte) 12, this.serviceEndpointList.size()));
                for (ServiceEndpointData serviceEndpointData : this.serviceEndpointList) {
                    serviceEndpointData.write(protocol);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * Sends calls only. Both call methods write to oprot_ and return once the message is flushed,
     * without waiting for any reply.
     */
    public static class Client extends TServiceClient implements Iface {
        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * A per-client counter that is incremented before each message, so the first call carries
         * sequence id 1 and the second carries 2.
         */
        protected int seqid_;

        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol protocol) {
                // Passes the same protocol as both the input and the output.
                return new Client(protocol, protocol);
            }

            public Client getClient(TProtocol protocol, TProtocol protocol2) {
                return new Client(protocol, protocol2);
            }

            public TServiceClient getClient_2(TProtocol protocol, TProtocol protocol2) {
                return getClient(protocol, protocol2);
            }
        }

        public Client(TProtocol protocol, TProtocol protocol2) {
            super(protocol, protocol2);
            this.iprot_ = protocol;
            this.oprot_ = protocol2;
        }

        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        @Override
        public void refreshComplete(Map<String, String> map) throws TException {
            TProtocol protocol = this.oprot_;
            // Both call methods send message type 1. Processor answers with type 3, and only when
            // it reports an error.
            protocol.writeMessageBegin(new TMessage("refreshComplete", (byte) 1, ++this.seqid_));
            new refreshComplete_args(map).write(protocol);
            protocol.writeMessageEnd();
            // Flushing after the message end makes sure the buffered call reaches the transport
            // before the method returns.
            protocol.getTransport().flush();
        }

        @Override
        public void servicesUpdate(Map<String, String> map, List<ServiceEndpointData> list) throws TException {
            TProtocol protocol = this.oprot_;
            protocol.writeMessageBegin(new TMessage("servicesUpdate", (byte) 1, ++this.seqid_));
            new servicesUpdate_args(map, list).write(protocol);
            protocol.writeMessageEnd();
            protocol.getTransport().flush();
        }
    }

    /**
     * Dispatches incoming messages to iface_ by method name. A successful call sends no reply; an
     * error message goes to the output protocol only for an unknown name or a decoding error.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        @Override
        public boolean process(TProtocol protocol, TProtocol protocol2) throws TException {
            // Passing null makes the three-argument form read the header itself.
            return process(protocol, protocol2, null);
        }

        public boolean process(TProtocol protocol, TProtocol protocol2, TMessage messageHeader) throws TException {
            // A caller that has already consumed the header passes it in. Reading the header again
            // would misalign the stream.
            if (messageHeader == null) {
                messageHeader = protocol.readMessageBegin();
            }
            // Kept aside so that the error reply in the catch block can echo the request's
            // sequence id.
            int i = messageHeader.seqid;
            boolean decoded = false;
            try {
                if (messageHeader.name.equals("servicesUpdate")) {
                    servicesUpdate_args servicesupdate_args = new servicesUpdate_args();
                    servicesupdate_args.read(protocol);
                    // The message end is read before iface_ is called, so the input is already
                    // positioned at the next message even if the callback throws.
                    protocol.readMessageEnd();
                    decoded = true;
                    this.iface_.servicesUpdate(servicesupdate_args.filter, servicesupdate_args.serviceEndpointList);
                } else if (messageHeader.name.equals("refreshComplete")) {
                    refreshComplete_args refreshcomplete_args = new refreshComplete_args();
                    refreshcomplete_args.read(protocol);
                    protocol.readMessageEnd();
                    decoded = true;
                    this.iface_.refreshComplete(refreshcomplete_args.filter);
                } else {
                    // Unknown method: skip its arguments and reply with an exception message
                    TProtocolUtil.skip(protocol, (byte) 12);
                    protocol.readMessageEnd();
                    // The reply carries code 1 and the rejected name, reusing the request's name
                    // and sequence id with message type 3, so the sender can tell which call
                    // failed.
                    TApplicationException applicationException = new TApplicationException(1, "Invalid method name: '" + messageHeader.name + "'");
                    protocol2.writeMessageBegin(new TMessage(messageHeader.name, (byte) 3, messageHeader.seqid));
                    applicationException.write(protocol2);
                    protocol2.writeMessageEnd();
                    protocol2.getTransport().flush();
                }
                // True is also returned for an unknown method name, because its message was fully
                // consumed and an error reply was sent.
                return true;
            } catch (TException e) {
                if (decoded) {
                    throw e;
                }
                // The remainder of the message is closed out before replying. The reply carries
                // code 7 and the exception's message, and returning false tells the caller that
                // processing failed.
                protocol.readMessageEnd();
                TApplicationException applicationException2 = new TApplicationException(7, e.getMessage());
                protocol2.writeMessageBegin(new TMessage(messageHeader.name, (byte) 3, i));
                applicationException2.write(protocol2);
                protocol2.writeMessageEnd();
                protocol2.getTransport().flush();
                return false;
            }
        }
    }
}
