/*
 * Wraps a single optional userId string and serializes it to and from a Thrift protocol; null
 * means absent, so write omits the field and isSetUserId reports false.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct UserInfo; fields as its callers use them. */
public class UserInfo implements Serializable {

    private static final TField USERID_FIELD_DESC = new TField("userId", (byte) 11, (short) 1);

    public String userId;

    public UserInfo() {
    }

    public UserInfo(String userId) {
        this();
        this.userId = userId;
    }

    /**
     * The copy shares the String reference; Strings cannot change, so the copy stays independent
     * of the original.
     */
    public UserInfo(UserInfo other) {
        this.userId = other.userId;
    }

    public UserInfo deepCopy() {
        return new UserInfo(this);
    }

    public String getUserId() {
        return this.userId;
    }

    public UserInfo setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public boolean isSetUserId() {
        return this.userId != null;
    }

    /**
     * Loops until the stop field of type 0. Field 1 is taken only when its type is 11, the string
     * type that userId is written with; anything else is skipped. A userId already held is kept if
     * the stream has no field 1.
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
                        this.userId = iprot.readString();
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
     * An absent userId produces an empty struct that holds only the stop marker.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("UserInfo"));
        if (this.userId != null) {
            oprot.writeFieldBegin(USERID_FIELD_DESC);
            oprot.writeString(this.userId);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Two null userIds compare equal; instanceof rejects null and every class other than UserInfo.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserInfo)) {
            return false;
        }
        UserInfo that = (UserInfo) o;
        if (this.userId == null ? that.userId != null : !this.userId.equals(that.userId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {userId});
    }

    @Override
    public String toString() {
        return "UserInfo(" + "userId:" + this.userId + ")";
    }
}
