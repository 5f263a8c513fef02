/*
 * Carries a service's identity as two strings plus four numeric attributes, and serializes them
 * with Thrift. The strings count as present when non-null. The three ints and the short each have
 * a flag in __isset_vector, raised by the full constructor, the matching setter or read(), and
 * copied by the copy constructor. write() emits only present fields, and read() accepts fields in
 * any order until the stop marker. compareTo, equals and hashCode work field by field over all six
 * values.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct Description; fields as its callers use them. */
public class Description implements Serializable, Comparable<Description> {

    /**
     * Type bytes are Thrift TType codes (11 STRING, 8 I32, 6 I16); field ids 1 to 6 must match the
     * cases in read().
     */
    private static final TField SID_FIELD_DESC = new TField("sid", (byte) 11, (short) 1);
    private static final TField FRIENDLYNAME_FIELD_DESC = new TField("friendlyName", (byte) 11, (short) 2);
    private static final TField ACCESSLEVEL_FIELD_DESC = new TField("accessLevel", (byte) 8, (short) 3);
    private static final TField FLAGS_FIELD_DESC = new TField("flags", (byte) 8, (short) 4);
    private static final TField SECURITY_FIELD_DESC = new TField("security", (byte) 8, (short) 5);
    private static final TField VERSION_FIELD_DESC = new TField("version", (byte) 6, (short) 6);

    public String sid;
    public String friendlyName;
    public int accessLevel;
    public int flags;
    public int security;
    public short version;
    /**
     * Slot n holds the flag for field id n+1. Slots 0 and 1 stay false because the two string
     * fields use null checks instead.
     */
    private boolean[] __isset_vector = new boolean[6];

    public Description() {
    }

    /**
     * All four numeric flags are raised here, so an object made with this constructor writes
     * fields 3 to 6 even when their values are 0.
     */
    public Description(String sid, String friendlyName, int accessLevel, int flags, int security, short version) {
        this();
        this.sid = sid;
        this.friendlyName = friendlyName;
        this.accessLevel = accessLevel;
        this.__isset_vector[2] = true;
        this.flags = flags;
        this.__isset_vector[3] = true;
        this.security = security;
        this.__isset_vector[4] = true;
        this.version = version;
        this.__isset_vector[5] = true;
    }

    /**
     * Every field is a String or a primitive, so copying values and flags yields an independent
     * object with no nested structs to clone.
     */
    public Description(Description other) {
        this.sid = other.sid;
        this.friendlyName = other.friendlyName;
        this.accessLevel = other.accessLevel;
        this.__isset_vector[2] = other.__isset_vector[2];
        this.flags = other.flags;
        this.__isset_vector[3] = other.__isset_vector[3];
        this.security = other.security;
        this.__isset_vector[4] = other.__isset_vector[4];
        this.version = other.version;
        this.__isset_vector[5] = other.__isset_vector[5];
    }

    public Description deepCopy() {
        return new Description(this);
    }

    public String getSid() {
        return this.sid;
    }

    public Description setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public boolean isSetSid() {
        return this.sid != null;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public Description setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
        return this;
    }

    public boolean isSetFriendlyName() {
        return this.friendlyName != null;
    }

    public int getAccessLevel() {
        return this.accessLevel;
    }

    /**
     * Raising the flag is what makes write() include field 3. Assigning the public field directly
     * leaves the flag false, and the value is then not sent.
     */
    public Description setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
        this.__isset_vector[2] = true;
        return this;
    }

    public boolean isSetAccessLevel() {
        return this.__isset_vector[2];
    }

    public int getFlags() {
        return this.flags;
    }

    public Description setFlags(int flags) {
        this.flags = flags;
        this.__isset_vector[3] = true;
        return this;
    }

    public boolean isSetFlags() {
        return this.__isset_vector[3];
    }

    public int getSecurity() {
        return this.security;
    }

    public Description setSecurity(int security) {
        this.security = security;
        this.__isset_vector[4] = true;
        return this;
    }

    public boolean isSetSecurity() {
        return this.__isset_vector[4];
    }

    public short getVersion() {
        return this.version;
    }

    public Description setVersion(short version) {
        this.version = version;
        this.__isset_vector[5] = true;
        return this;
    }

    public boolean isSetVersion() {
        return this.__isset_vector[5];
    }

    /**
     * Each header is checked for both id and type. A match reads the value and, for numeric
     * fields, raises its flag. Anything else is skipped, so the loop stays aligned with the stream
     * until the type-0 stop header.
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
                        this.sid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 11) {
                        this.friendlyName = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 8) {
                        this.accessLevel = iprot.readI32();
                        this.__isset_vector[2] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 8) {
                        this.flags = iprot.readI32();
                        this.__isset_vector[3] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5:
                    if (field.type == 8) {
                        this.security = iprot.readI32();
                        this.__isset_vector[4] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                // Field 6 must arrive as type 6 (I16) and is read with readI16 to fit the short.
                // An I32 under id 6 would be skipped, leaving version unchanged.
                case 6:
                    if (field.type == 6) {
                        this.version = iprot.readI16();
                        this.__isset_vector[5] = true;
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
     * Write order follows field ids. A default-constructed Description emits only the stop marker,
     * since both strings are null and all flags are false.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("Description"));
        if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        if (this.friendlyName != null) {
            oprot.writeFieldBegin(FRIENDLYNAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[2]) {
            oprot.writeFieldBegin(ACCESSLEVEL_FIELD_DESC);
            oprot.writeI32(this.accessLevel);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[3]) {
            oprot.writeFieldBegin(FLAGS_FIELD_DESC);
            oprot.writeI32(this.flags);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[4]) {
            oprot.writeFieldBegin(SECURITY_FIELD_DESC);
            oprot.writeI32(this.security);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[5]) {
            oprot.writeFieldBegin(VERSION_FIELD_DESC);
            oprot.writeI16(this.version);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Orders by sid, then friendlyName, then the four numbers. For each string, TBaseHelper's
     * boolean compare puts unset before set: a null sid against "a" compares false with true and
     * returns a negative result. Values are compared only when this side is set, which after the
     * first check means both are. The numeric fields are compared by value alone, ignoring their
     * presence flags.
     */
    @Override
    public int compareTo(Description other) {
        int c;
        if ((c = TBaseHelper.compareTo(this.isSetSid(), other.isSetSid())) != 0) {
            return c;
        }
        if (isSetSid() && (c = TBaseHelper.compareTo(this.sid, other.sid)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.isSetFriendlyName(), other.isSetFriendlyName())) != 0) {
            return c;
        }
        if (isSetFriendlyName() && (c = TBaseHelper.compareTo(this.friendlyName, other.friendlyName)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.accessLevel, other.accessLevel)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.flags, other.flags)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.security, other.security)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.version, other.version)) != 0) {
            return c;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Description)) {
            return false;
        }
        Description that = (Description) o;
        if (this.sid == null ? that.sid != null : !this.sid.equals(that.sid)) {
            return false;
        }
        if (this.friendlyName == null ? that.friendlyName != null : !this.friendlyName.equals(that.friendlyName)) {
            return false;
        }
        // A numeric field matches only when both flag and value agree, so new
        // Description().setFlags(0) does not equal new Description().
        if (this.__isset_vector[2] != that.__isset_vector[2] || this.accessLevel != that.accessLevel) {
            return false;
        }
        if (this.__isset_vector[3] != that.__isset_vector[3] || this.flags != that.flags) {
            return false;
        }
        if (this.__isset_vector[4] != that.__isset_vector[4] || this.security != that.security) {
            return false;
        }
        if (this.__isset_vector[5] != that.__isset_vector[5] || this.version != that.version) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Flags are left out of the hash, so objects differing only by a flag share a hash code,
        // and equals then tells them apart.
        return java.util.Arrays.hashCode(new Object[] {sid, friendlyName, accessLevel, flags, security, version});
    }

    @Override
    public String toString() {
        // Numeric fields print even when unset, showing their default 0.
        return "Description(" + "sid:" + this.sid + ", " + "friendlyName:" + this.friendlyName + ", " + "accessLevel:" + this.accessLevel + ", " + "flags:" + this.flags + ", " + "security:" + this.security + ", " + "version:" + this.version + ")";
    }
}
