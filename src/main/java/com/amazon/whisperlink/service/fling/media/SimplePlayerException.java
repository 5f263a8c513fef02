/*
 * Carries a player error code and message as an exception that also serializes itself over a
 * Thrift protocol. read fills the two fields from a struct on the input protocol, write emits
 * whichever fields are non-null, and the isSet methods report presence by null checks. Callers can
 * build an instance through the constructors or through the chaining setters, which return this.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct SimplePlayerException; fields as its callers use them. */
public class SimplePlayerException extends Exception implements Serializable {

    /**
     * These descriptors fix the wire ids and types that write uses: id 1 as a 32-bit integer
     * (Thrift type 8) and id 2 as a string (type 11). read checks the same pairs.
     */
    private static final TField ERROR_FIELD_DESC = new TField("error", (byte) 8, (short) 1);
    private static final TField MESSAGE_FIELD_DESC = new TField("message", (byte) 11, (short) 2);

    public SimplePlayerError error;
    public String message;

    public SimplePlayerException() {
    }

    public SimplePlayerException(SimplePlayerError error, String message) {
        this();
        this.error = error;
        this.message = message;
    }

    /**
     * Copies both references. The new exception records its own stack trace from where the copy is
     * made, not the source's.
     */
    public SimplePlayerException(SimplePlayerException other) {
        this.error = other.error;
        this.message = other.message;
    }

    public SimplePlayerException deepCopy() {
        return new SimplePlayerException(this);
    }

    public SimplePlayerError getError() {
        return this.error;
    }

    public SimplePlayerException setError(SimplePlayerError error) {
        this.error = error;
        return this;
    }

    public boolean isSetError() {
        return this.error != null;
    }

    /**
     * Overrides Throwable.getMessage to return this field. No message is passed to the superclass
     * constructor, so this field is the only source of the text.
     */
    public String getMessage() {
        return this.message;
    }

    public SimplePlayerException setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isSetMessage() {
        return this.message != null;
    }

    /**
     * Loops over fields until the stop marker (type 0). An id with the wrong type, or an unknown
     * id, is skipped so the stream stays aligned on the next field header.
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
                    if (field.type == 8) {
                        // An integer with no matching error, such as 7, leaves error null, so
                        // isSetError reports false and write omits the field.
                        this.error = SimplePlayerError.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 11) {
                        this.message = iprot.readString();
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
        oprot.writeStructBegin(new TStruct("SimplePlayerException"));
        if (this.error != null) {
            oprot.writeFieldBegin(ERROR_FIELD_DESC);
            oprot.writeI32(this.error.getValue());
            oprot.writeFieldEnd();
        }
        if (this.message != null) {
            oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
            oprot.writeString(this.message);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimplePlayerException)) {
            return false;
        }
        SimplePlayerException that = (SimplePlayerException) o;
        if (this.error == null ? that.error != null : !this.error.equals(that.error)) {
            return false;
        }
        if (this.message == null ? that.message != null : !this.message.equals(that.message)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {error, message});
    }

    @Override
    public String toString() {
        return "SimplePlayerException(" + "error:" + this.error + ", " + "message:" + this.message + ")";
    }
}
