/*
 * Carries calls of a media player interface over Thrift protocols, in both directions. On the
 * calling side, Client turns each Iface method into a CALL message that holds an args struct,
 * flushes it, then blocks for the matching reply. It unpacks the reply's result struct into a
 * return value or a thrown exception. On the serving side, Processor reads one message, picks the
 * method by name, rebuilds the args struct and invokes the wrapped Iface. It then writes a REPLY
 * whose result struct carries the return value as field 0 or a SimplePlayerException as field 1.
 * Both sides must agree on the field ids and types declared in the nested structs.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import com.amazon.whisperlink.service.DeviceCallback;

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
 * WhisperLink service SimplePlayer: its interface, a blocking client, a processor that dispatches
 * incoming calls to an Iface, and one args and one result struct per call.
 */
public class SimplePlayer {

    /**
     * Contract shared by both ends: Client implements it by forwarding each call to a remote peer,
     * and Processor calls it on a local implementation. A SimplePlayerException thrown by the
     * implementation is kept on the serving side: it is stored in the result struct and thrown
     * again by the Client.
     */
    public interface Iface {
        /**
         * The callback is serialized into the request, so the serving side works with a new
         * DeviceCallback rebuilt from the wire, never with the caller's instance.
         */
        void addStatusCallback(DeviceCallback cb) throws SimplePlayerException;

        void removeStatusCallback(DeviceCallback cb) throws SimplePlayerException;

        /**
         * The duration travels as an I64 in result field 0. A long cannot be null, so the result
         * struct's __isset_success flag is what tells the Client that a value, possibly 0, really
         * arrived.
         */
        long getDuration() throws SimplePlayerException;

        long getPosition() throws SimplePlayerException;

        /**
         * Unlike the primitive getters, a null return travels as an absent field 0. The Client
         * reports that as a missing result (code 5) rather than returning null.
         */
        SimplePlayerMediaInfo getMediaInfo() throws SimplePlayerException;

        SimplePlayerStatus getStatus() throws SimplePlayerException;

        /**
         * Sent back as a Thrift DOUBLE (type 4); neither side checks its range in this code.
         */
        double getVolume() throws SimplePlayerException;

        /**
         * The volume is sent as field 1 of setVolume_args; no range check happens here, so the
         * implementation sees whatever double the caller passed.
         */
        void setVolume(double volume) throws SimplePlayerException;

        boolean isMute() throws SimplePlayerException;

        void setMute(boolean mute) throws SimplePlayerException;

        boolean isMimeTypeSupported(String mimeType) throws SimplePlayerException;

        /**
         * The five parameters become fields 1 to 5 of setMediaSource_args, in this order. Null
         * strings are left out of the message and arrive as null, while both booleans are always
         * sent when the call goes through Client.
         */
        void setMediaSource(String source, String metadata, boolean autoPlay, boolean playInBg, String flingInfo) throws SimplePlayerException;

        void play() throws SimplePlayerException;

        void pause() throws SimplePlayerException;

        void stop() throws SimplePlayerException;

        /**
         * mode travels as its integer value (field 1, I32) and positionMs as an I64 (field 2). The
         * serving side maps the integer back through SimplePlayerSeekMode.findByValue.
         */
        void seek(SimplePlayerSeekMode mode, long positionMs) throws SimplePlayerException;

        void sendCommand(String command) throws SimplePlayerException;

        void setPlayerStyle(String styleJson) throws SimplePlayerException;

        /**
         * intervalMs is sent as an I64. Like the other setters this returns nothing, so a normal
         * return only means the peer sent back a result without an exception.
         */
        void setPositionUpdateInterval(long intervalMs) throws SimplePlayerException;
    }

    /**
     * Blocking stub: each method writes a request on oprot_, flushes, and waits on iprot_ for its
     * reply before returning, so one Client carries one call at a time. It numbers requests with
     * the seqid_ counter inherited from TServiceClient and refuses any reply whose number differs
     * from the last one sent.
     */
    public static class Client extends TServiceClient implements Iface {

        /**
         * Builds Clients through Thrift's TServiceClientFactory interface, for code that holds
         * only protocols.
         */
        public static class Factory implements TServiceClientFactory<Client> {
            @Override
            public Client getClient(TProtocol prot) {
                // With a single protocol, requests and replies go through the same object.
                return new Client(prot, prot);
            }

            @Override
            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * iprot reads replies and oprot writes requests; they may be the same object.
         */
        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
        }

        /**
         * Runs the round trip shared by all methods here. It writes a CALL message with a fresh
         * sequence id and the args struct, flushes, and reads the reply header. An EXCEPTION reply
         * or a wrong sequence id becomes a TApplicationException. Otherwise it reads the result
         * struct and rethrows its ex field if the server's implementation failed. There is no
         * return value, so a result without ex means success.
         */
        @Override
        public void addStatusCallback(DeviceCallback cb) throws SimplePlayerException {
            try {
                // Type 1 is Thrift's CALL. seqid_ is incremented before use: if the previous call
                // used 6, this request carries 7 and the reply must carry 7 too.
                this.oprot_.writeMessageBegin(new TMessage("addStatusCallback", (byte) 1, ++this.seqid_));
                new addStatusCallback_args(cb).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                // Without the flush, a buffered transport could keep the request in memory while
                // the next line waits for a reply that never comes.
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                // Type 3 marks an EXCEPTION reply, sent when the peer could not dispatch the call,
                // for example for an unknown method name. Its body is a TApplicationException
                // instead of the result struct.
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    // The message end is consumed before throwing, so the input stream is left at
                    // a message boundary.
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                // A reply with another sequence id belongs to a different request, so it is
                // refused with code 4 (BAD_SEQUENCE_ID) instead of being read as this call's
                // result.
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "addStatusCallback failed: out of sequence response");
                }
                addStatusCallback_result result = new addStatusCallback_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                // ex is filled when the reply carries struct field 1, which Processor writes only
                // after its implementation threw SimplePlayerException. It is rethrown here as
                // this method's own declared exception.
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                // Every failure, including a protocol TException that the signature does not
                // declare, leaves through sneakyThrow unchanged instead of being wrapped.
                throw sneakyThrow(t);
            }
        }

        /**
         * Same round trip as addStatusCallback, with the callback placed in
         * removeStatusCallback_args. Success is signalled only by the absence of ex in the reply.
         */
        @Override
        public void removeStatusCallback(DeviceCallback cb) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("removeStatusCallback", (byte) 1, ++this.seqid_));
                // The callback is written as struct field 1. A null callback is simply omitted,
                // and the serving side then receives null.
                new removeStatusCallback_args(cb).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                // The reply header is read right after the flush, so this call blocks until the
                // peer answers or the transport fails.
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "removeStatusCallback failed: out of sequence response");
                }
                removeStatusCallback_result result = new removeStatusCallback_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Returns a long, so presence is tracked by __isset_success rather than null. A reply with
         * value 0 and the flag set returns 0, while a reply with neither a value nor ex raises
         * code 5.
         */
        @Override
        public long getDuration() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getDuration", (byte) 1, ++this.seqid_));
                // getDuration_args has no fields, so the body is only a stop marker.
                new getDuration_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getDuration failed: out of sequence response");
                }
                getDuration_result result = new getDuration_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
                // Checked after ex, so a reply carrying both fields raises the exception instead
                // of returning the value.
                if (result.__isset_success) {
                    return result.success;
                }
                // Code 5 is MISSING_RESULT: the reply parsed but held neither a value nor an
                // exception.
                throw new TApplicationException(5, "getDuration failed: unknown result");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Same shape as getDuration: sends an empty args struct and returns the I64 in field 0.
         * Example: the server answers 83000 with the flag set, read() stores it and sets
         * __isset_success, and 83000 is returned.
         */
        @Override
        public long getPosition() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getPosition", (byte) 1, ++this.seqid_));
                new getPosition_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getPosition failed: out of sequence response");
                }
                // A fresh result object per call keeps the flag false until read() sees field 0 in
                // this reply.
                getPosition_result result = new getPosition_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
                if (result.__isset_success) {
                    return result.success;
                }
                throw new TApplicationException(5, "getPosition failed: unknown result");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * The result is a struct, so field 0 of the reply is rebuilt with
         * SimplePlayerMediaInfo.read. The null check on success does the job that __isset_success
         * does for the primitive getters.
         */
        @Override
        public SimplePlayerMediaInfo getMediaInfo() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getMediaInfo", (byte) 1, ++this.seqid_));
                new getMediaInfo_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getMediaInfo failed: out of sequence response");
                }
                // The struct is read even when the header looked fine; a malformed body surfaces
                // as a protocol exception through the catch below.
                getMediaInfo_result result = new getMediaInfo_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
                // A serving implementation that returns null produces a reply with no field 0,
                // which ends in the code 5 error below rather than a null return.
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "getMediaInfo failed: unknown result");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Mirrors getMediaInfo for a SimplePlayerStatus: struct field 0 holds the value, field 1 a
         * SimplePlayerException, and a reply with neither ends in code 5.
         */
        @Override
        public SimplePlayerStatus getStatus() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getStatus", (byte) 1, ++this.seqid_));
                new getStatus_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getStatus failed: out of sequence response");
                }
                // The status is a new object built from the reply bytes, so changing it afterwards
                // does not touch anything on the serving side.
                getStatus_result result = new getStatus_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
                if (result.success != null) {
                    return result.success;
                }
                throw new TApplicationException(5, "getStatus failed: unknown result");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Reads the volume from DOUBLE field 0. __isset_success separates a real 0.0 from a reply
         * that lacked the field.
         */
        @Override
        public double getVolume() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("getVolume", (byte) 1, ++this.seqid_));
                new getVolume_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "getVolume failed: out of sequence response");
                }
                // Only the ex check and the flag decide the outcome; the double itself is never
                // compared against anything.
                getVolume_result result = new getVolume_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
                if (result.__isset_success) {
                    return result.success;
                }
                throw new TApplicationException(5, "getVolume failed: unknown result");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Sends the double as field 1. The one-argument args constructor sets __isset_volume, so
         * the value is always written, even 0.0.
         */
        @Override
        public void setVolume(double volume) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("setVolume", (byte) 1, ++this.seqid_));
                new setVolume_args(volume).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "setVolume failed: out of sequence response");
                }
                // The result struct for a void call only has room for ex, so nothing else is
                // checked after reading it.
                setVolume_result result = new setVolume_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * The boolean answer travels as a BOOL in field 0. A false answer is still a set field, so
         * the flag, not the value, decides between returning and raising code 5.
         */
        @Override
        public boolean isMute() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("isMute", (byte) 1, ++this.seqid_));
                new isMute_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "isMute failed: out of sequence response");
                }
                // A reply without field 0 and without ex leaves the flag false here, which leads
                // to the missing-result error.
                isMute_result result = new isMute_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
                if (result.__isset_success) {
                    return result.success;
                }
                throw new TApplicationException(5, "isMute failed: unknown result");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Sends mute as BOOL field 1. The args constructor marks it set, so false is sent
         * explicitly rather than left to the default.
         */
        @Override
        public void setMute(boolean mute) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("setMute", (byte) 1, ++this.seqid_));
                new setMute_args(mute).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "setMute failed: out of sequence response");
                }
                setMute_result result = new setMute_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Asks the peer whether it can handle the given type string and returns its boolean
         * answer. A null mimeType is left out of the request and reaches the implementation as
         * null.
         */
        @Override
        public boolean isMimeTypeSupported(String mimeType) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("isMimeTypeSupported", (byte) 1, ++this.seqid_));
                new isMimeTypeSupported_args(mimeType).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "isMimeTypeSupported failed: out of sequence response");
                }
                // Decoding follows isMute: BOOL field 0 with its flag, and struct field 1 for the
                // exception.
                isMimeTypeSupported_result result = new isMimeTypeSupported_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
                if (result.__isset_success) {
                    return result.success;
                }
                throw new TApplicationException(5, "isMimeTypeSupported failed: unknown result");
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Sends all five arguments in one struct and returns once the peer acknowledges. The
         * constructor marks autoPlay and playInBg as set, so both booleans are written even when
         * false.
         */
        @Override
        public void setMediaSource(String source, String metadata, boolean autoPlay, boolean playInBg, String flingInfo) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("setMediaSource", (byte) 1, ++this.seqid_));
                // Null strings among source, metadata and flingInfo are omitted from the message
                // rather than written as empty.
                new setMediaSource_args(source, metadata, autoPlay, playInBg, flingInfo).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "setMediaSource failed: out of sequence response");
                }
                setMediaSource_result result = new setMediaSource_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Empty args struct. The reply carries only a possible exception, so returning normally
         * means the peer's play() did not throw SimplePlayerException.
         */
        @Override
        public void play() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("play", (byte) 1, ++this.seqid_));
                new play_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "play failed: out of sequence response");
                }
                play_result result = new play_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Same exchange as play under the name pause. The method name string in the CALL header is
         * what Processor dispatches on, so it must match its branch exactly.
         */
        @Override
        public void pause() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("pause", (byte) 1, ++this.seqid_));
                new pause_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "pause failed: out of sequence response");
                }
                pause_result result = new pause_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Sends an empty stop request and waits for the acknowledgement. A failure on the peer
         * comes back as result.ex and is thrown again here.
         */
        @Override
        public void stop() throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("stop", (byte) 1, ++this.seqid_));
                new stop_args().write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "stop failed: out of sequence response");
                }
                stop_result result = new stop_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Packs the mode and target position into seek_args. A null mode is omitted from the
         * message, while positionMs is always written because the constructor marks it set.
         */
        @Override
        public void seek(SimplePlayerSeekMode mode, long positionMs) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("seek", (byte) 1, ++this.seqid_));
                new seek_args(mode, positionMs).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "seek failed: out of sequence response");
                }
                seek_result result = new seek_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Forwards the command string as field 1; this layer neither checks nor interprets it.
         */
        @Override
        public void sendCommand(String command) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("sendCommand", (byte) 1, ++this.seqid_));
                new sendCommand_args(command).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "sendCommand failed: out of sequence response");
                }
                sendCommand_result result = new sendCommand_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Sends the style string as field 1 without parsing it; this code only copies it into the
         * message.
         */
        @Override
        public void setPlayerStyle(String styleJson) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("setPlayerStyle", (byte) 1, ++this.seqid_));
                new setPlayerStyle_args(styleJson).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "setPlayerStyle failed: out of sequence response");
                }
                setPlayerStyle_result result = new setPlayerStyle_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Sends the interval as I64 field 1. Values such as 0 or negatives are passed through, as
         * neither side checks them here.
         */
        @Override
        public void setPositionUpdateInterval(long intervalMs) throws SimplePlayerException {
            try {
                this.oprot_.writeMessageBegin(new TMessage("setPositionUpdateInterval", (byte) 1, ++this.seqid_));
                new setPositionUpdateInterval_args(intervalMs).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                if (msg.type == (byte) 3) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                }
                if (msg.seqid != this.seqid_) {
                    throw new TApplicationException(4, "setPositionUpdateInterval failed: out of sequence response");
                }
                setPositionUpdateInterval_result result = new setPositionUpdateInterval_result();
                result.read(this.iprot_);
                this.iprot_.readMessageEnd();
                if (result.ex != null) {
                    throw result.ex;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Rethrows any Throwable without the compiler demanding a throws clause. The cast to the
         * type parameter is unchecked and erased, so the original object is thrown as it is. The
         * RuntimeException return type only lets callers write throw sneakyThrow(t) so the catch
         * block visibly ends; the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Server-side dispatcher. One process call handles one incoming message and calls the wrapped
     * implementation at most once; when reading and writing succeed, it writes one reply. It keeps
     * no state besides that implementation, so the same instance can serve message after message.
     */
    public static class Processor<I extends Iface> implements TProcessor {

        /**
         * The implementation every recognized call is delegated to.
         */
        private final I iface_;

        public Processor(I iface) {
            this.iface_ = iface;
        }

        /**
         * Reads the message header, then matches its name against the 19 method names. The
         * matching branch reads the args struct, finishes the message, calls the implementation
         * and replies with a result struct. Names that match nothing get an EXCEPTION reply
         * instead. Every path that completes returns true.
         */
        @Override
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            // The header's seqid is kept in msg so that each reply can echo it back for the
            // Client's sequence check.
            TMessage msg = iprot.readMessageBegin();
            String name = msg.name;
            if (name.equals("addStatusCallback")) {
                addStatusCallback_args args = new addStatusCallback_args();
                args.read(iprot);
                // The whole request is consumed before the implementation runs, so the input is
                // positioned for the next message whatever the call does.
                iprot.readMessageEnd();
                addStatusCallback_result result = new addStatusCallback_result();
                // Only SimplePlayerException is turned into a reply. Any other exception from the
                // implementation leaves process without a reply being written.
                try {
                    this.iface_.addStatusCallback(args.cb);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                // Type 2 is REPLY; reusing msg.seqid is what makes the Client's sequence check
                // pass.
                oprot.writeMessageBegin(new TMessage("addStatusCallback", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                // Flushing completes the reply; the Client is blocked reading until these bytes
                // arrive.
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("removeStatusCallback")) {
                removeStatusCallback_args args = new removeStatusCallback_args();
                args.read(iprot);
                iprot.readMessageEnd();
                removeStatusCallback_result result = new removeStatusCallback_result();
                try {
                    // args.cb is null when the request had no field 1, and it is passed on as
                    // null.
                    this.iface_.removeStatusCallback(args.cb);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("removeStatusCallback", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("getDuration")) {
                getDuration_args args = new getDuration_args();
                args.read(iprot);
                iprot.readMessageEnd();
                getDuration_result result = new getDuration_result();
                try {
                    // success is assigned before the flag, so if getDuration throws, neither is
                    // set and the reply carries only ex.
                    result.success = this.iface_.getDuration();
                    // Marks field 0 for writing. Without it, result.write would drop the duration
                    // and the Client would report a missing result.
                    result.__isset_success = true;
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("getDuration", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("getPosition")) {
                getPosition_args args = new getPosition_args();
                args.read(iprot);
                iprot.readMessageEnd();
                getPosition_result result = new getPosition_result();
                try {
                    // Example: the implementation returns 42000, so field 0 is written as I64
                    // 42000 and the Client returns 42000.
                    result.success = this.iface_.getPosition();
                    result.__isset_success = true;
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("getPosition", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("getMediaInfo")) {
                getMediaInfo_args args = new getMediaInfo_args();
                args.read(iprot);
                iprot.readMessageEnd();
                getMediaInfo_result result = new getMediaInfo_result();
                try {
                    // No flag here: a non-null info is written as field 0, and a null one is
                    // simply omitted.
                    result.success = this.iface_.getMediaInfo();
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("getMediaInfo", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("getStatus")) {
                getStatus_args args = new getStatus_args();
                args.read(iprot);
                iprot.readMessageEnd();
                getStatus_result result = new getStatus_result();
                try {
                    // If getStatus throws, success stays null and only ex is written.
                    result.success = this.iface_.getStatus();
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("getStatus", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("getVolume")) {
                getVolume_args args = new getVolume_args();
                args.read(iprot);
                iprot.readMessageEnd();
                getVolume_result result = new getVolume_result();
                try {
                    // The volume goes back as a DOUBLE; the flag set next is what lets 0.0 reach
                    // the Client instead of code 5.
                    result.success = this.iface_.getVolume();
                    result.__isset_success = true;
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("getVolume", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("setVolume")) {
                setVolume_args args = new setVolume_args();
                args.read(iprot);
                iprot.readMessageEnd();
                setVolume_result result = new setVolume_result();
                try {
                    // If the request lacked field 1, args.volume is still 0.0 and that is what the
                    // implementation receives; __isset_volume is not consulted.
                    this.iface_.setVolume(args.volume);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("setVolume", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("isMute")) {
                isMute_args args = new isMute_args();
                args.read(iprot);
                iprot.readMessageEnd();
                isMute_result result = new isMute_result();
                try {
                    // A false answer still sets the flag, so the Client returns false rather than
                    // failing.
                    result.success = this.iface_.isMute();
                    result.__isset_success = true;
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("isMute", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("setMute")) {
                setMute_args args = new setMute_args();
                args.read(iprot);
                iprot.readMessageEnd();
                setMute_result result = new setMute_result();
                try {
                    // As with setVolume, a missing field leaves args.mute at false, and it is
                    // passed on as such.
                    this.iface_.setMute(args.mute);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("setMute", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("isMimeTypeSupported")) {
                isMimeTypeSupported_args args = new isMimeTypeSupported_args();
                args.read(iprot);
                iprot.readMessageEnd();
                isMimeTypeSupported_result result = new isMimeTypeSupported_result();
                try {
                    // args.mimeType may be null if the request omitted field 1.
                    result.success = this.iface_.isMimeTypeSupported(args.mimeType);
                    result.__isset_success = true;
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("isMimeTypeSupported", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("setMediaSource")) {
                setMediaSource_args args = new setMediaSource_args();
                args.read(iprot);
                iprot.readMessageEnd();
                setMediaSource_result result = new setMediaSource_result();
                try {
                    // Arguments are passed in field-id order 1 to 5. Missing strings arrive as
                    // null and missing booleans as false.
                    this.iface_.setMediaSource(args.source, args.metadata, args.autoPlay, args.playInBg, args.flingInfo);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("setMediaSource", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("play")) {
                play_args args = new play_args();
                args.read(iprot);
                iprot.readMessageEnd();
                play_result result = new play_result();
                try {
                    // No arguments and no return value: the reply is an empty result unless play
                    // throws.
                    this.iface_.play();
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("play", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("pause")) {
                pause_args args = new pause_args();
                args.read(iprot);
                iprot.readMessageEnd();
                pause_result result = new pause_result();
                try {
                    // Handled exactly like play; only the method called and the name echoed in the
                    // reply differ.
                    this.iface_.pause();
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("pause", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("stop")) {
                stop_args args = new stop_args();
                args.read(iprot);
                iprot.readMessageEnd();
                stop_result result = new stop_result();
                try {
                    this.iface_.stop();
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("stop", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("seek")) {
                seek_args args = new seek_args();
                args.read(iprot);
                iprot.readMessageEnd();
                seek_result result = new seek_result();
                try {
                    // args.mode is whatever SimplePlayerSeekMode.findByValue produced for the
                    // received integer, or null if field 1 was absent. args.positionMs defaults to
                    // 0.
                    this.iface_.seek(args.mode, args.positionMs);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("seek", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("sendCommand")) {
                sendCommand_args args = new sendCommand_args();
                args.read(iprot);
                iprot.readMessageEnd();
                sendCommand_result result = new sendCommand_result();
                try {
                    // The command string is handed over exactly as read, possibly null.
                    this.iface_.sendCommand(args.command);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("sendCommand", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("setPlayerStyle")) {
                setPlayerStyle_args args = new setPlayerStyle_args();
                args.read(iprot);
                iprot.readMessageEnd();
                setPlayerStyle_result result = new setPlayerStyle_result();
                try {
                    this.iface_.setPlayerStyle(args.styleJson);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("setPlayerStyle", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            } else if (name.equals("setPositionUpdateInterval")) {
                setPositionUpdateInterval_args args = new setPositionUpdateInterval_args();
                args.read(iprot);
                iprot.readMessageEnd();
                setPositionUpdateInterval_result result = new setPositionUpdateInterval_result();
                try {
                    // An absent interval arrives as 0, because __isset_intervalMs is not
                    // consulted.
                    this.iface_.setPositionUpdateInterval(args.intervalMs);
                } catch (SimplePlayerException ex) {
                    result.ex = ex;
                }
                oprot.writeMessageBegin(new TMessage("setPositionUpdateInterval", (byte) 2, msg.seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            // Unknown method: the arguments are skipped as one struct (type 12), so the stream
            // stays aligned for the next message.
            TProtocolUtil.skip(iprot, (byte) 12);
            iprot.readMessageEnd();
            // Code 1 is UNKNOWN_METHOD; the refused name is included in the message text.
            TApplicationException x = new TApplicationException(1, "Invalid method name: '" + name + "'");
            // Type 3 is EXCEPTION, which the Client turns into a thrown TApplicationException
            // before trying to read any result.
            oprot.writeMessageBegin(new TMessage(name, (byte) 3, msg.seqid));
            x.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
            // Returns true here as well, so the return value does not tell a refused name from a
            // handled call.
            return true;
        }
    }

    /**
     * Request body for addStatusCallback: one struct field, id 1, holding the callback. The Client
     * fills it through the one-argument constructor; the Processor starts from the empty one and
     * lets read populate it.
     */
    public static final class addStatusCallback_args implements Serializable {
        /**
         * Header written before the callback: name cb, type 12 (STRUCT), id 1. The id, not the
         * name, is what read() matches on.
         */
        private static final TField CB_FIELD_DESC = new TField("cb", (byte) 12, (short) 1);
        public DeviceCallback cb;

        /**
         * Leaves cb null, ready for read().
         */
        public addStatusCallback_args() {
    }
    
    public addStatusCallback_args(DeviceCallback cb) {
            this.cb = cb;
        }
    
    /**
     * Reads fields until the STOP marker, keeping field 1 when it is a struct and skipping
     * everything else, so extra fields sent by a peer do not break decoding.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // Type 0 is STOP, the end of the struct's fields.
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 1:
                    if (field.type == 12) {
                            // A new DeviceCallback is created for each field read, so the callback
                            // never shares state with one decoded from an earlier message.
                            this.cb = new DeviceCallback();
                            this.cb.read(iprot);
                        } else {
                        // A field 1 with the wrong type is skipped rather than rejected, leaving
                        // cb as it was.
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
     * Writes the struct header, then field 1 if cb is set, then the STOP marker that read() waits
     * for.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("addStatusCallback_args"));
            if (this.cb != null) {
            oprot.writeFieldBegin(CB_FIELD_DESC);
            this.cb.write(oprot);
            oprot.writeFieldEnd();
        }
            // Written unconditionally, even when no field was. Without it, the reader would keep
            // consuming the following bytes as fields.
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Reply body for addStatusCallback: empty on success, or field 1 holding the
     * SimplePlayerException that the implementation threw.
     */
    public static final class addStatusCallback_result implements Serializable {
        /**
         * Field 1 of type STRUCT; every result struct in this class uses this same id and type for
         * ex.
         */
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public addStatusCallback_result() {
    }
    
    public addStatusCallback_result(SimplePlayerException ex) {
            this.ex = ex;
        }
    
    /**
     * Decodes field 1 into a fresh SimplePlayerException. A reply for a successful call contains
     * only STOP, so ex stays null.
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
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * Writes ex only when set, so a successful call produces a struct with no fields at all.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("addStatusCallback_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Same layout as the add request: the callback as struct field 1.
     */
    public static final class removeStatusCallback_args implements Serializable {
        private static final TField CB_FIELD_DESC = new TField("cb", (byte) 12, (short) 1);
        public DeviceCallback cb;

        public removeStatusCallback_args() {
    }
    
    public removeStatusCallback_args(DeviceCallback cb) {
            this.cb = cb;
        }
    
    /**
     * Same tolerant loop: unknown ids and a mistyped field 1 are skipped.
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
                            // Decoding of the callback's own fields is left to
                            // DeviceCallback.read, which must stop at the callback's nested STOP.
                            this.cb = new DeviceCallback();
                            this.cb.read(iprot);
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
     * A null cb yields an args struct with only STOP, which the serving side reads as a null
     * callback.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("removeStatusCallback_args"));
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
     * Carries only the optional exception from removeStatusCallback.
     */
    public static final class removeStatusCallback_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public removeStatusCallback_result() {
    }
    
    public removeStatusCallback_result(SimplePlayerException ex) {
            this.ex = ex;
        }
    
    /**
     * Leaves ex null when the reply holds just STOP.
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
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * Mirror of read: field 1 is present exactly when ex is non-null.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("removeStatusCallback_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body; getDuration takes no arguments.
     */
    public static final class getDuration_args implements Serializable {

        public getDuration_args() {
    }
    
    /**
     * Still loops until STOP and skips any field it meets, so a peer that sends extra arguments is
     * tolerated.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }
    
    /**
     * Only the struct header and STOP are written.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getDuration_args"));
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Reply for getDuration: field 0 carries the duration as I64 when the call succeeded, field 1
     * the exception when it failed.
     */
    public static final class getDuration_result implements Serializable {
        /**
         * Return values use field id 0 in every result struct here that has one; type 10 is I64.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 10, (short) 0);
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public long success;
        /**
         * Set only when field 0 was assigned or read, because a long on its own cannot tell 0 from
         * absent.
         */
        public boolean __isset_success;
        public SimplePlayerException ex;

        /**
         * Leaves success at 0 and the flag false.
         */
        public getDuration_result() {
    }
    
    /**
     * Marks success as set even when ex is non-null, so write() then emits both fields.
     */
    public getDuration_result(long success, SimplePlayerException ex) {
            this.success = success;
            this.__isset_success = true;
            this.ex = ex;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 0:
                    // Only an I64 is accepted for field 0. Any other type is skipped and the flag
                    // stays false, which the Client later reports as a missing result.
                    if (field.type == 10) {
                            this.success = iprot.readI64();
                            this.__isset_success = true;
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 1:
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * Example: success 90000 with the flag set and ex null writes field 0 (I64 90000), then STOP.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getDuration_result"));
            if (this.__isset_success) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeI64(this.success);
            oprot.writeFieldEnd();
        }
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body for getPosition.
     */
    public static final class getPosition_args implements Serializable {

        public getPosition_args() {
    }
    
    /**
     * Skips every field up to STOP; no argument is expected.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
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
        oprot.writeStructBegin(new TStruct("getPosition_args"));
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Reply for getPosition, laid out like getDuration_result: I64 field 0 for the position,
     * struct field 1 for the exception.
     */
    public static final class getPosition_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 10, (short) 0);
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public long success;
        /**
         * True once the position was set by the two-argument constructor or read from field 0.
         */
        public boolean __isset_success;
        public SimplePlayerException ex;

        public getPosition_result() {
    }
    
    public getPosition_result(long success, SimplePlayerException ex) {
            this.success = success;
            this.__isset_success = true;
            this.ex = ex;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 0:
                    // The flag is set in the same step as the value, so it never claims a position
                    // that was not read.
                    if (field.type == 10) {
                            this.success = iprot.readI64();
                            this.__isset_success = true;
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 1:
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * Emits field 0 only when the flag is set and field 1 only when ex is non-null; with neither,
     * just STOP.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getPosition_result"));
            if (this.__isset_success) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeI64(this.success);
            oprot.writeFieldEnd();
        }
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body for getMediaInfo.
     */
    public static final class getMediaInfo_args implements Serializable {

        public getMediaInfo_args() {
    }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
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
        oprot.writeStructBegin(new TStruct("getMediaInfo_args"));
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Reply for getMediaInfo. Both fields are structs here, so null rather than a flag marks an
     * absent value.
     */
    public static final class getMediaInfo_result implements Serializable {
        /**
         * Type 12 for field 0, because the return value is itself a struct.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerMediaInfo success;
        public SimplePlayerException ex;

        public getMediaInfo_result() {
    }
    
    public getMediaInfo_result(SimplePlayerMediaInfo success, SimplePlayerException ex) {
            this.success = success;
            this.ex = ex;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 0:
                    // A fresh SimplePlayerMediaInfo reads its own fields from the stream until its
                    // nested STOP.
                    if (field.type == 12) {
                            this.success = new SimplePlayerMediaInfo();
                            this.success.read(iprot);
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 1:
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * A null success is omitted, which is how a null return from the implementation reaches the
     * Client.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getMediaInfo_result"));
            if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            this.success.write(oprot);
            oprot.writeFieldEnd();
        }
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body for getStatus.
     */
    public static final class getStatus_args implements Serializable {

        public getStatus_args() {
    }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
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
        oprot.writeStructBegin(new TStruct("getStatus_args"));
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Reply for getStatus: the SimplePlayerStatus as struct field 0, or the exception as field 1.
     */
    public static final class getStatus_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 12, (short) 0);
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerStatus success;
        public SimplePlayerException ex;

        public getStatus_result() {
    }
    
    public getStatus_result(SimplePlayerStatus success, SimplePlayerException ex) {
            this.success = success;
            this.ex = ex;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            // The field id decides which object is built: id 0 gives a SimplePlayerStatus, id 1 a
            // SimplePlayerException, and anything else is skipped.
            switch (field.id) {
                    case 0:
                    if (field.type == 12) {
                            this.success = new SimplePlayerStatus();
                            this.success.read(iprot);
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 1:
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * Fields are written in order 0 then 1; read() accepts them in any order because it switches
     * on the id.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getStatus_result"));
            if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            this.success.write(oprot);
            oprot.writeFieldEnd();
        }
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body for getVolume.
     */
    public static final class getVolume_args implements Serializable {

        public getVolume_args() {
    }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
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
        oprot.writeStructBegin(new TStruct("getVolume_args"));
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Reply for getVolume: DOUBLE field 0 for the volume, struct field 1 for the exception.
     */
    public static final class getVolume_result implements Serializable {
        /**
         * Type 4 is DOUBLE.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 4, (short) 0);
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public double success;
        /**
         * Needed because 0.0 is both the field's default and a value the implementation may
         * return.
         */
        public boolean __isset_success;
        public SimplePlayerException ex;

        public getVolume_result() {
    }
    
    public getVolume_result(double success, SimplePlayerException ex) {
            this.success = success;
            this.__isset_success = true;
            this.ex = ex;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 0:
                    // A field 0 of another type, say I64, is skipped, so the Client ends with a
                    // missing-result error instead of a converted number.
                    if (field.type == 4) {
                            this.success = iprot.readDouble();
                            this.__isset_success = true;
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 1:
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * Example: success 0.25 with the flag set writes field 0 as DOUBLE 0.25, then STOP.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getVolume_result"));
            if (this.__isset_success) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeDouble(this.success);
            oprot.writeFieldEnd();
        }
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Request body for setVolume: the new volume as DOUBLE field 1.
     */
    public static final class setVolume_args implements Serializable {
        private static final TField VOLUME_FIELD_DESC = new TField("volume", (byte) 4, (short) 1);
        public double volume;
        /**
         * Decides whether write() emits field 1; the Processor passes volume on without looking at
         * the flag.
         */
        public boolean __isset_volume;

        /**
         * Leaves the flag false, so an object built this way and then written sends no volume at
         * all.
         */
        public setVolume_args() {
    }
    
    public setVolume_args(double volume) {
            this.volume = volume;
            this.__isset_volume = true;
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
                    // The value and its flag are set together, and only when field 1 has the
                    // DOUBLE type.
                    if (field.type == 4) {
                            this.volume = iprot.readDouble();
                            this.__isset_volume = true;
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
     * Example: setVolume_args(0.5) writes field 1 as DOUBLE 0.5, then STOP.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("setVolume_args"));
            if (this.__isset_volume) {
            oprot.writeFieldBegin(VOLUME_FIELD_DESC);
            oprot.writeDouble(this.volume);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Acknowledgement for setVolume; field 1 is present only when the implementation threw.
     */
    public static final class setVolume_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public setVolume_result() {
    }
    
    public setVolume_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("setVolume_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body for isMute.
     */
    public static final class isMute_args implements Serializable {

        public isMute_args() {
    }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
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
        oprot.writeStructBegin(new TStruct("isMute_args"));
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Reply for isMute: BOOL field 0 for the answer, or the exception in field 1.
     */
    public static final class isMute_result implements Serializable {
        /**
         * Type 2 is BOOL.
         */
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 2, (short) 0);
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public boolean success;
        public boolean __isset_success;
        public SimplePlayerException ex;

        public isMute_result() {
    }
    
    public isMute_result(boolean success, SimplePlayerException ex) {
            this.success = success;
            this.__isset_success = true;
            this.ex = ex;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 0:
                    // Reading false still sets the flag, so false is a real answer and not a
                    // missing one.
                    if (field.type == 2) {
                            this.success = iprot.readBool();
                            this.__isset_success = true;
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 1:
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * A false success with the flag set is still written as field 0; only the flag, not the value,
     * decides.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("isMute_result"));
            if (this.__isset_success) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeBool(this.success);
            oprot.writeFieldEnd();
        }
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Request body for setMute: mute as BOOL field 1.
     */
    public static final class setMute_args implements Serializable {
        private static final TField MUTE_FIELD_DESC = new TField("mute", (byte) 2, (short) 1);
        public boolean mute;
        /**
         * Lets write() send false explicitly; read() sets it whenever field 1 arrives as a BOOL.
         */
        public boolean __isset_mute;

        public setMute_args() {
    }
    
    public setMute_args(boolean mute) {
            this.mute = mute;
            this.__isset_mute = true;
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
                    if (field.type == 2) {
                            this.mute = iprot.readBool();
                            this.__isset_mute = true;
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
        oprot.writeStructBegin(new TStruct("setMute_args"));
            if (this.__isset_mute) {
            oprot.writeFieldBegin(MUTE_FIELD_DESC);
            oprot.writeBool(this.mute);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Acknowledgement for setMute, carrying only an optional exception.
     */
    public static final class setMute_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public setMute_result() {
    }
    
    public setMute_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("setMute_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Request body for isMimeTypeSupported: the type text as STRING field 1.
     */
    public static final class isMimeTypeSupported_args implements Serializable {
        /**
         * Type 11 is STRING.
         */
        private static final TField MIMETYPE_FIELD_DESC = new TField("mimeType", (byte) 11, (short) 1);
        public String mimeType;

        public isMimeTypeSupported_args() {
    }
    
    public isMimeTypeSupported_args(String mimeType) {
            this.mimeType = mimeType;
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
                    // A string needs no flag: a null after reading means the field never arrived.
                    if (field.type == 11) {
                            this.mimeType = iprot.readString();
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
        oprot.writeStructBegin(new TStruct("isMimeTypeSupported_args"));
            if (this.mimeType != null) {
            oprot.writeFieldBegin(MIMETYPE_FIELD_DESC);
            oprot.writeString(this.mimeType);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Reply for isMimeTypeSupported: BOOL field 0 for the answer, struct field 1 for the
     * exception.
     */
    public static final class isMimeTypeSupported_result implements Serializable {
        private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 2, (short) 0);
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public boolean success;
        public boolean __isset_success;
        public SimplePlayerException ex;

        public isMimeTypeSupported_result() {
    }
    
    public isMimeTypeSupported_result(boolean success, SimplePlayerException ex) {
            this.success = success;
            this.__isset_success = true;
            this.ex = ex;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                    case 0:
                    if (field.type == 2) {
                            this.success = iprot.readBool();
                            this.__isset_success = true;
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 1:
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * Example: an answer of true with the flag set writes field 0 as BOOL true, then STOP, with ex
     * absent.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("isMimeTypeSupported_result"));
            if (this.__isset_success) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeBool(this.success);
            oprot.writeFieldEnd();
        }
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Request body for setMediaSource, with five fields: the strings source (1), metadata (2) and
     * flingInfo (5), and the booleans autoPlay (3) and playInBg (4).
     */
    public static final class setMediaSource_args implements Serializable {
        private static final TField SOURCE_FIELD_DESC = new TField("source", (byte) 11, (short) 1);
        private static final TField METADATA_FIELD_DESC = new TField("metadata", (byte) 11, (short) 2);
        private static final TField AUTOPLAY_FIELD_DESC = new TField("autoPlay", (byte) 2, (short) 3);
        private static final TField PLAYINBG_FIELD_DESC = new TField("playInBg", (byte) 2, (short) 4);
        private static final TField FLINGINFO_FIELD_DESC = new TField("flingInfo", (byte) 11, (short) 5);
        public String source;
        public String metadata;
        public boolean autoPlay;
        /**
         * Only the two booleans carry flags; the strings use null to mean absent.
         */
        public boolean __isset_autoPlay;
        public boolean playInBg;
        public boolean __isset_playInBg;
        public String flingInfo;

        public setMediaSource_args() {
    }
    
    /**
     * Marks both booleans as set, so a request built here always contains fields 3 and 4.
     */
    public setMediaSource_args(String source, String metadata, boolean autoPlay, boolean playInBg, String flingInfo) {
            this.source = source;
            this.metadata = metadata;
            this.autoPlay = autoPlay;
            this.__isset_autoPlay = true;
            this.playInBg = playInBg;
            this.__isset_playInBg = true;
            this.flingInfo = flingInfo;
        }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            // Each id is matched with its expected type. For example, a field 3 sent as STRING
            // would be skipped, leaving autoPlay false and unflagged.
            switch (field.id) {
                    case 1:
                    if (field.type == 11) {
                            this.source = iprot.readString();
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 2:
                    if (field.type == 11) {
                            this.metadata = iprot.readString();
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 3:
                    if (field.type == 2) {
                            this.autoPlay = iprot.readBool();
                            this.__isset_autoPlay = true;
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 4:
                    if (field.type == 2) {
                            this.playInBg = iprot.readBool();
                            this.__isset_playInBg = true;
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 5:
                    if (field.type == 11) {
                            this.flingInfo = iprot.readString();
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
     * Written in id order 1 to 5, each field only when present. With only metadata null, the
     * message holds fields 1, 3, 4 and 5.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("setMediaSource_args"));
            if (this.source != null) {
            oprot.writeFieldBegin(SOURCE_FIELD_DESC);
            oprot.writeString(this.source);
            oprot.writeFieldEnd();
        }
            if (this.metadata != null) {
            oprot.writeFieldBegin(METADATA_FIELD_DESC);
            oprot.writeString(this.metadata);
            oprot.writeFieldEnd();
        }
            if (this.__isset_autoPlay) {
            oprot.writeFieldBegin(AUTOPLAY_FIELD_DESC);
            oprot.writeBool(this.autoPlay);
            oprot.writeFieldEnd();
        }
            if (this.__isset_playInBg) {
            oprot.writeFieldBegin(PLAYINBG_FIELD_DESC);
            oprot.writeBool(this.playInBg);
            oprot.writeFieldEnd();
        }
            if (this.flingInfo != null) {
            oprot.writeFieldBegin(FLINGINFO_FIELD_DESC);
            oprot.writeString(this.flingInfo);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Acknowledgement for setMediaSource; field 1 appears only on failure.
     */
    public static final class setMediaSource_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public setMediaSource_result() {
    }
    
    public setMediaSource_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("setMediaSource_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body for play.
     */
    public static final class play_args implements Serializable {

        public play_args() {
    }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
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
        oprot.writeStructBegin(new TStruct("play_args"));
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Acknowledgement for play, holding at most the exception.
     */
    public static final class play_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public play_result() {
    }
    
    public play_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("play_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body for pause.
     */
    public static final class pause_args implements Serializable {

        public pause_args() {
    }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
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
     * Acknowledgement for pause, holding at most the exception.
     */
    public static final class pause_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public pause_result() {
    }
    
    public pause_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("pause_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Empty request body for stop.
     */
    public static final class stop_args implements Serializable {

        public stop_args() {
    }
    
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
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
     * Acknowledgement for stop; a struct with only STOP means stop returned normally.
     */
    public static final class stop_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public stop_result() {
    }
    
    public stop_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("stop_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Request body for seek: the mode as I32 field 1 and the target position as I64 field 2.
     */
    public static final class seek_args implements Serializable {
        /**
         * Type 8 is I32; the enum is sent as its getValue() number, not its name.
         */
        private static final TField MODE_FIELD_DESC = new TField("mode", (byte) 8, (short) 1);
        private static final TField POSITIONMS_FIELD_DESC = new TField("positionMs", (byte) 10, (short) 2);
        public SimplePlayerSeekMode mode;
        public long positionMs;
        /**
         * Flag for the primitive position; mode needs none because null marks it absent.
         */
        public boolean __isset_positionMs;

        public seek_args() {
    }
    
    public seek_args(SimplePlayerSeekMode mode, long positionMs) {
            this.mode = mode;
            this.positionMs = positionMs;
            this.__isset_positionMs = true;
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
                    if (field.type == 8) {
                            // The received integer is turned back into a constant through
                            // SimplePlayerSeekMode.findByValue, and whatever that returns is
                            // stored as mode.
                            this.mode = SimplePlayerSeekMode.findByValue(iprot.readI32());
                        } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                    case 2:
                    if (field.type == 10) {
                            this.positionMs = iprot.readI64();
                            this.__isset_positionMs = true;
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
     * Example: seek_args(mode, 15000) writes field 1 as mode.getValue() in I32 and field 2 as I64
     * 15000, then STOP.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("seek_args"));
            if (this.mode != null) {
            oprot.writeFieldBegin(MODE_FIELD_DESC);
            oprot.writeI32(this.mode.getValue());
            oprot.writeFieldEnd();
        }
            if (this.__isset_positionMs) {
            oprot.writeFieldBegin(POSITIONMS_FIELD_DESC);
            oprot.writeI64(this.positionMs);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Acknowledgement for seek, with the exception in field 1 when the seek failed.
     */
    public static final class seek_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public seek_result() {
    }
    
    public seek_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("seek_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Request body for sendCommand: the command text as STRING field 1.
     */
    public static final class sendCommand_args implements Serializable {
        private static final TField COMMAND_FIELD_DESC = new TField("command", (byte) 11, (short) 1);
        public String command;

        public sendCommand_args() {
    }
    
    public sendCommand_args(String command) {
            this.command = command;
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
                            this.command = iprot.readString();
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
        oprot.writeStructBegin(new TStruct("sendCommand_args"));
            if (this.command != null) {
            oprot.writeFieldBegin(COMMAND_FIELD_DESC);
            oprot.writeString(this.command);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Acknowledgement for sendCommand, empty unless the implementation threw.
     */
    public static final class sendCommand_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public sendCommand_result() {
    }
    
    public sendCommand_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("sendCommand_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Request body for setPlayerStyle: the style text as STRING field 1, passed through without
     * parsing.
     */
    public static final class setPlayerStyle_args implements Serializable {
        private static final TField STYLEJSON_FIELD_DESC = new TField("styleJson", (byte) 11, (short) 1);
        public String styleJson;

        public setPlayerStyle_args() {
    }
    
    public setPlayerStyle_args(String styleJson) {
            this.styleJson = styleJson;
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
                            this.styleJson = iprot.readString();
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
        oprot.writeStructBegin(new TStruct("setPlayerStyle_args"));
            if (this.styleJson != null) {
            oprot.writeFieldBegin(STYLEJSON_FIELD_DESC);
            oprot.writeString(this.styleJson);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Acknowledgement for setPlayerStyle, holding at most the exception.
     */
    public static final class setPlayerStyle_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public setPlayerStyle_result() {
    }
    
    public setPlayerStyle_result(SimplePlayerException ex) {
            this.ex = ex;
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
                    if (field.type == 12) {
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
        oprot.writeStructBegin(new TStruct("setPlayerStyle_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Request body for setPositionUpdateInterval: the interval as I64 field 1.
     */
    public static final class setPositionUpdateInterval_args implements Serializable {
        private static final TField INTERVALMS_FIELD_DESC = new TField("intervalMs", (byte) 10, (short) 1);
        public long intervalMs;
        /**
         * Tells write() whether to send the interval; the two-argument-free constructor leaves it
         * false.
         */
        public boolean __isset_intervalMs;

        public setPositionUpdateInterval_args() {
    }
    
    public setPositionUpdateInterval_args(long intervalMs) {
            this.intervalMs = intervalMs;
            this.__isset_intervalMs = true;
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
                    // Field 1 must arrive as an I64; an I32 value would be skipped rather than
                    // widened.
                    if (field.type == 10) {
                            this.intervalMs = iprot.readI64();
                            this.__isset_intervalMs = true;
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
     * Example: an interval of 1000 is written as field 1, I64 1000, then STOP.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("setPositionUpdateInterval_args"));
            if (this.__isset_intervalMs) {
            oprot.writeFieldBegin(INTERVALMS_FIELD_DESC);
            oprot.writeI64(this.intervalMs);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}

    /**
     * Acknowledgement for setPositionUpdateInterval; as in every result struct here, ex uses field
     * 1.
     */
    public static final class setPositionUpdateInterval_result implements Serializable {
        private static final TField EX_FIELD_DESC = new TField("ex", (byte) 12, (short) 1);
        public SimplePlayerException ex;

        public setPositionUpdateInterval_result() {
    }
    
    public setPositionUpdateInterval_result(SimplePlayerException ex) {
            this.ex = ex;
        }
    
    /**
     * Reads until STOP. An empty struct means the interval call returned without exception.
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
                            this.ex = new SimplePlayerException();
                            this.ex.read(iprot);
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
     * Emits field 1 only for a non-null ex, then the STOP marker.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("setPositionUpdateInterval_result"));
            if (this.ex != null) {
            oprot.writeFieldBegin(EX_FIELD_DESC);
            this.ex.write(oprot);
            oprot.writeFieldEnd();
        }
            oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
}
