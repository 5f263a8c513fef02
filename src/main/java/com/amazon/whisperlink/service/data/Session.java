/*
 * Holds one optional sessionId string and converts it to and from a Thrift struct with field id 1;
 * null stands for absent, so write leaves the field out and isSetSessionId returns false.
 */
package com.amazon.whisperlink.service.data;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct Session; fields as its callers use them. */
public class Session implements Serializable {

    private static final TField SESSIONID_FIELD_DESC = new TField("sessionId", (byte) 11, (short) 1);

    public String sessionId;

    public Session() {
    }

    public Session(String sessionId) {
        this();
        this.sessionId = sessionId;
    }

    /**
     * Copies the one String reference; other must be non-null.
     */
    public Session(Session other) {
        this.sessionId = other.sessionId;
    }

    public Session deepCopy() {
        return new Session(this);
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public Session setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public boolean isSetSessionId() {
        return this.sessionId != null;
    }

    /**
     * Ends on the type-0 stop field. Field 1 is read only if it has string type 11; any other id
     * or type is skipped rather than rejected. An existing sessionId survives when the stream
     * carries no field 1.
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
                        this.sessionId = iprot.readString();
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
     * With a null sessionId, only the stop marker is written, and reading that back into a fresh
     * instance leaves sessionId null.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("Session"));
        if (this.sessionId != null) {
            oprot.writeFieldBegin(SESSIONID_FIELD_DESC);
            oprot.writeString(this.sessionId);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Equal sessions have equal sessionIds, two nulls included; the matching hashCode uses only
     * sessionId.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Session)) {
            return false;
        }
        Session that = (Session) o;
        if (this.sessionId == null ? that.sessionId != null : !this.sessionId.equals(that.sessionId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {sessionId});
    }

    @Override
    public String toString() {
        return "Session(" + "sessionId:" + this.sessionId + ")";
    }
}
