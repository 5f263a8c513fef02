/*
 * Carries a DIAL failure as a throwable that can also be sent over a Protocol. It holds an error
 * category code and a text message, each optional and marked absent by null. write emits only the
 * present fields, under ids 1 and 2, and read fills them back in while skipping unknown ids or
 * mismatched types. getMessage returns the message field, since the constructors pass nothing up
 * to Exception.
 */
package com.amazon.whisperlink.service.dial;

import java.io.Serializable;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.protocol.TField;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class DialException extends Exception implements Serializable {
    /**
     * These type codes and ids must match the checks in read's switch.
     */
    private static final TField ERROR_FIELD_DESC = new TField("error", (byte) 8, (short) 1);
    private static final TField MESSAGE_FIELD_DESC = new TField("message", (byte) 11, (short) 2);
    public DialError error;
    public String message;

    /**
     * Calls the no-argument constructor first, so the Exception part has no message of its own and
     * getMessage depends only on the field set below.
     */
    public DialException(DialError dialError, String str) {
        this();
        this.error = dialError;
        this.message = str;
    }

    /**
     * Copies only error and message. Like any new throwable, the copy records its own stack trace
     * at creation instead of taking the source's.
     */
    public DialException(DialException dialException) {
        if (dialException.error != null) {
            this.error = dialException.error;
        }
        if (dialException.message != null) {
            this.message = dialException.message;
        }
    }

    public DialException() {
    }

    public void clear() {
        this.error = null;
        this.message = null;
    }

    /**
     * Orders error before message, comparing presence first and values only when both are set. An
     * object of another class is ordered by class name, and a null argument throws at getClass.
     */
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        DialException dialException = (DialException) obj;
        int compare = TBaseHelper.compareTo(this.error != null, dialException.error != null);
        if (compare != 0) {
            return compare;
        }
        if (this.error != null) {
            compare = TBaseHelper.compareTo(this.error, dialException.error);
            if (compare != 0) {
                return compare;
            }
        }
        compare = TBaseHelper.compareTo(this.message != null, dialException.message != null);
        if (compare != 0) {
            return compare;
        }
        if (this.message != null) {
            compare = TBaseHelper.compareTo(this.message, dialException.message);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    public DialException deepCopy() {
        return new DialException(this);
    }

    /**
     * Two nulls in the same field match, but a null and a non-null never do.
     */
    public boolean equals(DialException dialException) {
        if (dialException == null) {
            return false;
        }
        boolean thisPresent = this.error != null;
        boolean thatPresent = dialException.error != null;
        if (thisPresent || thatPresent) {
            if (!thisPresent || !thatPresent) {
                return false;
            }
            if (!this.error.equals(dialException.error)) {
                return false;
            }
        }
        thisPresent = this.message != null;
        thatPresent = dialException.message != null;
        if (!thisPresent && !thatPresent) {
            return true;
        }
        if (!thisPresent || !thatPresent) {
            return false;
        }
        if (this.message.equals(dialException.message)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof DialException) {
            return equals((DialException) obj);
        }
        return false;
    }

    public DialError getError() {
        return this.error;
    }

    /**
     * Returns the message field rather than anything held by Exception, so a caller gets null when
     * no message was set.
     */
    @Override
    public String getMessage() {
        return this.message;
    }

    /**
     * Appends a presence flag before each value, and error contributes its integer code rather
     * than the object.
     */
    @Override
    public int hashCode() {
        boolean messagePresent = true;
        HashCodeBuilder hashBuilder = new HashCodeBuilder();
        boolean errorPresent = this.error != null;
        hashBuilder.append(errorPresent);
        if (errorPresent) {
            hashBuilder.append(this.error.getValue());
        }
        if (this.message == null) {
            messagePresent = false;
        }
        hashBuilder.append(messagePresent);
        if (messagePresent) {
            hashBuilder.append(this.message);
        }
        return hashBuilder.build();
    }

    public boolean isSetError() {
        return this.error != null;
    }

    public boolean isSetMessage() {
        return this.message != null;
    }

    /**
     * Loops until a field of type 0 ends the struct. An error code with no DialError constant
     * leaves error null, and fields missing from the input keep their earlier values.
     */
    public void read(TProtocol protocol) throws TException {
        protocol.readStructBegin();
        while (true) {
            TField readFieldBegin = protocol.readFieldBegin();
            if (readFieldBegin.type == (byte) 0) {
                protocol.readStructEnd();
                validate();
                return;
            }
            switch (readFieldBegin.id) {
                case (short) 1:
                    if (readFieldBegin.type == (byte) 8) {
                        this.error = DialError.findByValue(protocol.readI32());
                        break;
                    }
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                    break;
                case (short) 2:
                    if (readFieldBegin.type == (byte) 11) {
                        this.message = protocol.readString();
                        break;
                    }
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                    break;
                default:
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                    break;
            }
            protocol.readFieldEnd();
        }
    }

    public void setError(DialError dialError) {
        this.error = dialError;
    }

    /**
     * Passing true does nothing; only assigning a value marks error as set.
     */
    public void setErrorIsSet(boolean value) {
        if (!value) {
            this.error = null;
        }
    }

    public void setMessage(String str) {
        this.message = str;
    }

    public void setMessageIsSet(boolean value) {
        if (!value) {
            this.message = null;
        }
    }

    /**
     * Both fields always appear, printed as null when absent, and this text replaces Throwable's
     * default description.
     */
    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("DialException(");
        stringBuffer.append("error:");
        if (this.error == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(this.error);
        }
        stringBuffer.append(", ");
        stringBuffer.append("message:");
        if (this.message == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(this.message);
        }
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    public void unsetError() {
        this.error = null;
    }

    public void unsetMessage() {
        this.message = null;
    }

    public void validate() {
    }

    /**
     * Leaves null fields out entirely, so a reader sees them as absent, and always closes with the
     * stop marker that read waits for.
     */
    public void write(TProtocol protocol) throws TException {
        validate();
        protocol.writeStructBegin(new TStruct("DialException"));
        if (this.error != null) {
            protocol.writeFieldBegin(ERROR_FIELD_DESC);
            protocol.writeI32(this.error.getValue());
            protocol.writeFieldEnd();
        }
        if (this.message != null) {
            protocol.writeFieldBegin(MESSAGE_FIELD_DESC);
            protocol.writeString(this.message);
            protocol.writeFieldEnd();
        }
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }
}
