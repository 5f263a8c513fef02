/*
 * Defines a remote media-control interface and the code that carries its calls over a message
 * protocol. Client turns each Iface call into a request message with a fresh sequence number,
 * writes an argument struct, flushes, then blocks to read the reply header and an empty result
 * struct. Processor does the reverse on the serving side. It reads a request header, picks a
 * branch by method name, decodes the argument struct, calls the local Iface and writes a reply
 * that carries the request's sequence number. The nested *_args and *_result classes are the wire
 * structs both sides share; only processMessage_args and seekTo_args carry fields, and every
 * result is empty.
 */
package com.amazon.whisperlink.mediaservice;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TStruct;

public class MediaService {

    /**
     * Seven commands, none returning a value. Client sends them to a remote peer and Processor
     * delivers them to a local implementation, so both sides must use the same method names,
     * because those names travel as message names.
     */
    public interface Iface {

    
        public void nextMedia();

    
        public void pause();

    
        public void play();

    
        public void previousMedia();

    
        public void processMessage(int type, Map<String,String> metadata);

    
        public void seekTo(long msec);

    
        public void stop();

    }

    /**
     * One Client owns one pair of protocols and one sequence counter, so its calls must run one at
     * a time. Each method writes its request and then reads the very next reply from iprot_, so an
     * overlapping call on the same Client would read a reply meant for another call.
     */
    public static class Client extends TServiceClient implements Iface {
        /**
         * Replies are read from here. It is the same object as oprot_ when the Client is built
         * through Factory.getClient(Protocol).
         */
        protected TProtocol iprot_;
        protected TProtocol oprot_;

        /**
         * Last sequence number sent. It starts at 0 and is pre-incremented per call, so the first
         * request carries 1; as an int it wraps to negative after Integer.MAX_VALUE calls.
         */
        protected int seqid_;

        public TProtocol getInputProtocol()
        {
            return this.iprot_;
        }

        public TProtocol getOutputProtocol()
        {
            return this.oprot_;
        }

        /**
         * Both protocols must be non-null and already attached to a transport; nothing here opens
         * or checks them.
         */
        public Client(TProtocol iprot, TProtocol oprot)
        {
            super(iprot, oprot);
            iprot_ = iprot;
            oprot_ = oprot;
        }

        /**
         * Every Client method follows this flow: message type 1 marks the outgoing call, the flush
         * sends the whole request before the blocking read, and the reply is checked first for an
         * error type, then for the sequence number, before the result is read.
         */
        @Override
        public void nextMedia()
        {
            try {
                // seqid_ is bumped before the header is built, so the value written here is the
                // one the reply must echo.
                oprot_.writeMessageBegin(new TMessage("nextMedia", (byte) 1, ++seqid_));
                nextMedia_args args = new nextMedia_args();
                args.write(oprot_);
                oprot_.writeMessageEnd();
                // The request must reach the peer before the blocking read below; flushing pushes
                // any buffered bytes out first.
                oprot_.getTransport().flush();
                TMessage msg = iprot_.readMessageBegin();
                // Type 3 marks an error reply. Its body is an ApplicationException, which is
                // decoded and the message closed before it is thrown. This test runs before the
                // sequence check, so an error reply is thrown even when its sequence number does
                // not match.
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                // A reply to any other request is refused with code 4, and its body is left unread
                // in iprot_.
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "nextMedia failed: out of sequence response");
                }
                // The result struct has no fields, so reading it only consumes and skips whatever
                // the server sent, up to the stop marker.
                nextMedia_result result = new nextMedia_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
            } catch (Throwable t) {
                // Also catches the ApplicationExceptions thrown above and rethrows every throwable
                // unchanged, so checked protocol errors escape a method that declares none.
                throw sneakyThrow(t);
            }
        }

        /**
         * Same flow as nextMedia, with the message name pause.
         */
        @Override
        public void pause()
        {
            try {
                oprot_.writeMessageBegin(new TMessage("pause", (byte) 1, ++seqid_));
                pause_args args = new pause_args();
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();
                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "pause failed: out of sequence response");
                }
                pause_result result = new pause_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Same flow as nextMedia, with the message name play.
         */
        @Override
        public void play()
        {
            try {
                oprot_.writeMessageBegin(new TMessage("play", (byte) 1, ++seqid_));
                play_args args = new play_args();
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();
                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "play failed: out of sequence response");
                }
                play_result result = new play_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Same flow as nextMedia, with the message name previousMedia.
         */
        @Override
        public void previousMedia()
        {
            try {
                oprot_.writeMessageBegin(new TMessage("previousMedia", (byte) 1, ++seqid_));
                previousMedia_args args = new previousMedia_args();
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();
                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "previousMedia failed: out of sequence response");
                }
                previousMedia_result result = new previousMedia_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Both arguments go into processMessage_args. A null metadata map is left out of the
         * request, so the server sees null; an empty map arrives as an empty map.
         */
        @Override
        public void processMessage(int type, Map<String,String> metadata)
        {
            try {
                oprot_.writeMessageBegin(new TMessage("processMessage", (byte) 1, ++seqid_));
                processMessage_args args = new processMessage_args(type, metadata);
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();
                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "processMessage failed: out of sequence response");
                }
                processMessage_result result = new processMessage_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * msec is sent as a 64-bit field, so the full long range reaches the server without
         * narrowing.
         */
        @Override
        public void seekTo(long msec)
        {
            try {
                oprot_.writeMessageBegin(new TMessage("seekTo", (byte) 1, ++seqid_));
                seekTo_args args = new seekTo_args(msec);
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();
                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "seekTo failed: out of sequence response");
                }
                seekTo_result result = new seekTo_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Same flow as nextMedia, with the message name stop.
         */
        @Override
        public void stop()
        {
            try {
                oprot_.writeMessageBegin(new TMessage("stop", (byte) 1, ++seqid_));
                stop_args args = new stop_args();
                args.write(oprot_);
                oprot_.writeMessageEnd();
                oprot_.getTransport().flush();
                TMessage msg = iprot_.readMessageBegin();
                if (msg.type == 3) {
                    TApplicationException x = TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != seqid_) {
                    throw new TApplicationException(4, "stop failed: out of sequence response");
                }
                stop_result result = new stop_result();
                result.read(iprot_);
                iprot_.readMessageEnd();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // Rethrows any throwable, checked or not, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original throwable leaves unchanged. The
            // RuntimeException return type only lets callers write throw, which keeps the
            // compiler's flow checks satisfied.
            throw (T) thrown;
        }

        /**
         * Builds Clients. The one-protocol form uses the same Protocol for both requests and
         * replies.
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
    }

    /**
     * Serves one request per process call, against the Iface given at construction. Only
     * SerializationException is turned into an error reply; any other exception from decoding,
     * from the handler or from writing propagates to the caller and no reply is written.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface)
        {
            iface_ = iface;
        }

        @Override
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            // Passing null makes the three-argument form read the header itself.
            return process(iprot, oprot, null);
        }

        /**
         * Also accepts a header that a caller has already read. In that case the stream must sit
         * just after that header.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg) throws TException {
            if (msg == null)
                msg = iprot.readMessageBegin();

            // Saved so that every reply, including the error reply in the catch, echoes the
            // request's sequence number, which the Client compares with its own.
            int seqid = msg.seqid;
            try {
                // Dispatch is by exact, case-sensitive name. Each branch reads the args, closes
                // the request, runs the handler and then writes a type 2 reply holding an empty
                // result struct.
                if (msg.name.equals("nextMedia")) {
                    nextMedia_args args = new nextMedia_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    nextMedia_result result = new nextMedia_result();
                    // The reply is written only after the handler returns, so a handler that
                    // throws leaves this request without a reply.
                    iface_.nextMedia();
                    oprot.writeMessageBegin(new TMessage("nextMedia", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("pause")) {
                    pause_args args = new pause_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    pause_result result = new pause_result();
                    iface_.pause();
                    oprot.writeMessageBegin(new TMessage("pause", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("play")) {
                    play_args args = new play_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    play_result result = new play_result();
                    iface_.play();
                    oprot.writeMessageBegin(new TMessage("play", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("previousMedia")) {
                    previousMedia_args args = new previousMedia_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    previousMedia_result result = new previousMedia_result();
                    iface_.previousMedia();
                    oprot.writeMessageBegin(new TMessage("previousMedia", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("processMessage")) {
                    processMessage_args args = new processMessage_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    processMessage_result result = new processMessage_result();
                    // metadata is null when the request left the map out, and a fresh HashMap
                    // otherwise.
                    iface_.processMessage(args.type, args.metadata);
                    oprot.writeMessageBegin(new TMessage("processMessage", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("seekTo")) {
                    seekTo_args args = new seekTo_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    seekTo_result result = new seekTo_result();
                    // msec stays 0 when the request had no msec field, or when that field arrived
                    // with another wire type.
                    iface_.seekTo(args.msec);
                    oprot.writeMessageBegin(new TMessage("seekTo", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else if (msg.name.equals("stop")) {
                    stop_args args = new stop_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    stop_result result = new stop_result();
                    iface_.stop();
                    oprot.writeMessageBegin(new TMessage("stop", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // Unknown name: the argument body is skipped so the input stays in step, then
                    // an error reply with code 1 and the unknown name is sent as type 3.
                    TProtocolUtil.skip(iprot, (byte) 12);
                    iprot.readMessageEnd();
                    TApplicationException x = new TApplicationException(1, "Invalid method name: '" + msg.name + "'");
                    oprot.writeMessageBegin(new TMessage(msg.name, (byte) 3, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                    // An unknown method still counts as handled here; only a decoding failure
                    // makes process return false.
                    return true;
                }
                return true;
            } catch (TProtocolException e) {
                // A decoding failure still closes the request and sends a type 3 reply with code 7
                // and the exception message before reporting false.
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
     * Empty argument struct. write emits only the stop marker, and read skips any fields up to
     * that marker, so extra fields from the sender are ignored instead of causing a failure.
     */
    public static final class play_args implements Serializable {

        public play_args() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                // Field type 0 is the stop marker that ends the struct.
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        // No field ids are known here, so each field is skipped by its wire type
                        // to keep the stream aligned.
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("play_args"));

            // With no fields, the stop marker is the whole body.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty reply body for play, read and written like play_args.
     */
    public static final class play_result implements Serializable {

        public play_result() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("play_result"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty argument struct for pause, encoded like play_args.
     */
    public static final class pause_args implements Serializable {

        public pause_args() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("pause_args"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty reply body for pause.
     */
    public static final class pause_result implements Serializable {

        public pause_result() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("pause_result"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty argument struct for stop.
     */
    public static final class stop_args implements Serializable {

        public stop_args() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("stop_args"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty reply body for stop.
     */
    public static final class stop_result implements Serializable {

        public stop_result() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("stop_result"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty argument struct for nextMedia.
     */
    public static final class nextMedia_args implements Serializable {

        public nextMedia_args() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("nextMedia_args"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty reply body for nextMedia.
     */
    public static final class nextMedia_result implements Serializable {

        public nextMedia_result() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("nextMedia_result"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty argument struct for previousMedia.
     */
    public static final class previousMedia_args implements Serializable {

        public previousMedia_args() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("previousMedia_args"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Empty reply body for previousMedia.
     */
    public static final class previousMedia_result implements Serializable {

        public previousMedia_result() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("previousMedia_result"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Carries the processMessage arguments as field 1, an int type, and field 2, a
     * string-to-string map. type is always written, even if never set, while metadata is written
     * only when non-null.
     */
    public static final class processMessage_args implements Serializable {

      /**
       * Wire type 8 matches the readI32 and writeI32 calls used for this field.
       */
      private static final TField TYPE_FIELD_DESC = new TField("type", (byte) 8, (short)1);
      /**
       * Wire type 13 matches the map read and write; keys and values are both written with element
       * type 11 and read back as strings.
       */
      private static final TField METADATA_FIELD_DESC = new TField("metadata", (byte) 13, (short)2);
  public int type;
  public Map<String,String> metadata;

  // isset id assignments
  private static final int __TYPE_ISSET_ID = 0;
  /**
   * One flag per primitive field, set when type is assigned by the constructor or read from the
   * wire, because an int cannot be null to show that it is absent; metadata uses null for that.
   */
  private boolean[] __isset_vector = new boolean[1];


    public processMessage_args() {
    }

    /**
     * Keeps the given map reference without copying it, so later changes to that map by the caller
     * appear if this struct is written afterwards.
     */
    public processMessage_args(
      int type,
      Map<String,String> metadata)
    {
      this();
      this.type = type;
      this.__isset_vector[__TYPE_ISSET_ID] = true;
      this.metadata = metadata;
    }

    /**
     * Reads fields in any order until the stop marker. A known id that arrives with an unexpected
     * wire type is skipped, so that member keeps its previous value.
     */
    public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true)
    {
      TField field = iprot.readFieldBegin();
      if (field.type == 0) {
      break;
      }
      switch (field.id)
      {
        case 1:
    if (field.type == 8){
      this.type = iprot.readI32();
      this.__isset_vector[__TYPE_ISSET_ID] = true;
    } else {
      TProtocolUtil.skip(iprot, field.type);
    }
          break;
        case 2:
    if (field.type == 13){
      {
        TMap mapBegin = iprot.readMapBegin();
        // Each field 2 read replaces metadata with a new map, so if field 2 appears twice, only
        // the last one is kept.
        this.metadata = new HashMap<String,String>();
        // Loops exactly the announced size. A size of 0 gives an empty map, not null, and for a
        // duplicate key the later value wins through put.
        for (int i = 0; i < mapBegin.size; ++i)
        {
          String key;
          String value;
          key = iprot.readString();
          value = iprot.readString();
          this.metadata.put(key, value);
        }
        iprot.readMapEnd();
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

  /**
   * Fields go out in id order: type, then metadata if it is present, then the stop marker.
   */
  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(new TStruct("processMessage_args"));
    oprot.writeFieldBegin(TYPE_FIELD_DESC);
    oprot.writeI32(this.type);
    oprot.writeFieldEnd();
    if (this.metadata != null) {
      oprot.writeFieldBegin(METADATA_FIELD_DESC);
      {
        // The map's size is written before its entries, so the map must not change while it is
        // being written; entries go out in the map's own iteration order.
        oprot.writeMapBegin(new TMap((byte) 11, (byte) 11, this.metadata.size()));
        for (Map.Entry<String, String> entry : this.metadata.entrySet())
        {
          oprot.writeString(entry.getKey());
          oprot.writeString(entry.getValue());
        }
        oprot.writeMapEnd();
      }
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();

  }

    }

    /**
     * Empty reply body for processMessage.
     */
    public static final class processMessage_result implements Serializable {

        public processMessage_result() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("processMessage_result"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * A single field, id 1, carries msec as a 64-bit integer.
     */
    public static final class seekTo_args implements Serializable {

      /**
       * Wire type 10 matches the readI64 and writeI64 calls below.
       */
      private static final TField MSEC_FIELD_DESC = new TField("msec", (byte) 10, (short)1);
  /** Position in milliseconds. */
  public long msec;

  // isset id assignments
  private static final int __MSEC_ISSET_ID = 0;
  /**
   * Records whether msec was set, since a long of 0 cannot show that it is absent.
   */
  private boolean[] __isset_vector = new boolean[1];


    public seekTo_args() {
    }

    public seekTo_args(
      long msec)
    {
      this();
      this.msec = msec;
      this.__isset_vector[__MSEC_ISSET_ID] = true;
    }

    /**
     * Unknown ids, and a field 1 with another wire type, are skipped, so msec keeps its value,
     * which is 0 on a fresh struct.
     */
    public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true)
    {
      TField field = iprot.readFieldBegin();
      if (field.type == 0) {
      break;
      }
      switch (field.id)
      {
        case 1:
    if (field.type == 10){
      this.msec = iprot.readI64();
      this.__isset_vector[__MSEC_ISSET_ID] = true;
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
   * msec is always written, even if it was never set, so in that case the reader receives 0.
   */
  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(new TStruct("seekTo_args"));
    oprot.writeFieldBegin(MSEC_FIELD_DESC);
    oprot.writeI64(this.msec);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();

  }

    }

    /**
     * Empty reply body for seekTo.
     */
    public static final class seekTo_result implements Serializable {

        public seekTo_result() {
        }

        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == 0) break;
                switch (field.id) {
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

        public void write(TProtocol oprot) throws TException {
            oprot.writeStructBegin(new TStruct("seekTo_result"));

            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

}
