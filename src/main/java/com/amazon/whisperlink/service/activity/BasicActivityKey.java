/*
 * Carries one optional activityId string and reads or writes it as a Thrift struct; a null
 * activityId counts as unset and is left out of the output.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct BasicActivityKey; fields as its callers use them. */
public class BasicActivityKey implements Serializable {

    /**
     * Field id 1 with type code 11, the string type; read accepts field 1 only with that same
     * type.
     */
    private static final TField ACTIVITYID_FIELD_DESC = new TField("activityId", (byte) 11, (short) 1);

    public String activityId;

    public BasicActivityKey() {
    }

    public BasicActivityKey(String activityId) {
        this();
        this.activityId = activityId;
    }

    /**
     * other must not be null. The String reference is shared, since Strings are immutable.
     */
    public BasicActivityKey(BasicActivityKey other) {
        this.activityId = other.activityId;
    }

    public BasicActivityKey deepCopy() {
        return new BasicActivityKey(this);
    }

    public String getActivityId() {
        return this.activityId;
    }

    public BasicActivityKey setActivityId(String activityId) {
        this.activityId = activityId;
        return this;
    }

    public boolean isSetActivityId() {
        return this.activityId != null;
    }

    /**
     * Stops at the type-0 stop marker and skips unknown ids or mismatched types, so extra fields
     * from another writer do not cause errors. If the stream has no field 1, any previous
     * activityId is kept.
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
                        this.activityId = iprot.readString();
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
        oprot.writeStructBegin(new TStruct("BasicActivityKey"));
        if (this.activityId != null) {
            oprot.writeFieldBegin(ACTIVITYID_FIELD_DESC);
            oprot.writeString(this.activityId);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Equality depends on activityId alone, with two nulls counting as equal; hashCode hashes the
     * same single value, so equal keys always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicActivityKey)) {
            return false;
        }
        BasicActivityKey that = (BasicActivityKey) o;
        if (this.activityId == null ? that.activityId != null : !this.activityId.equals(that.activityId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {activityId});
    }

    @Override
    public String toString() {
        return "BasicActivityKey(" + "activityId:" + this.activityId + ")";
    }
}
