/*
 * Holds a key and value string pair and serializes it as a Thrift struct with ids 1 and 2. Each
 * string is optional on its own: null means absent, so write may emit the key, the value, both or
 * neither. SubscriptionReply reads and writes lists of these and copies them with the copy
 * constructor.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct Property; fields as its callers use them. */
public class Property implements Serializable {

    /**
     * Both fields use type 11, Thrift's string code; read requires that type before reading a
     * field and skips it otherwise.
     */
    private static final TField KEY_FIELD_DESC = new TField("key", (byte) 11, (short) 1);
    private static final TField VALUE_FIELD_DESC = new TField("value", (byte) 11, (short) 2);

    public String key;
    public String value;

    public Property() {
    }

    public Property(String key, String value) {
        this();
        this.key = key;
        this.value = value;
    }

    /**
     * Shares both String references with other, which is enough for a full copy since Strings are
     * immutable.
     */
    public Property(Property other) {
        this.key = other.key;
        this.value = other.value;
    }

    public Property deepCopy() {
        return new Property(this);
    }

    public String getKey() {
        return this.key;
    }

    public Property setKey(String key) {
        this.key = key;
        return this;
    }

    public boolean isSetKey() {
        return this.key != null;
    }

    public String getValue() {
        return this.value;
    }

    public Property setValue(String value) {
        this.value = value;
        return this;
    }

    public boolean isSetValue() {
        return this.value != null;
    }

    /**
     * Loops until the stop marker of type 0. Unknown ids and mismatched types are skipped, so a
     * peer that adds fields does not break parsing. Fields absent from the stream keep their
     * current values; for example, reading a struct with only id 2 into a Property whose key is
     * already set keeps that key.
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
                        this.key = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 11) {
                        this.value = iprot.readString();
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
     * Writes key and then value, in id order, then the stop marker that ends read's loop.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("Property"));
        if (this.key != null) {
            oprot.writeFieldBegin(KEY_FIELD_DESC);
            oprot.writeString(this.key);
            oprot.writeFieldEnd();
        }
        if (this.value != null) {
            oprot.writeFieldBegin(VALUE_FIELD_DESC);
            oprot.writeString(this.value);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Both fields must match, with null equal only to null; hashCode combines the same two fields,
     * so equal pairs share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Property)) {
            return false;
        }
        Property that = (Property) o;
        if (this.key == null ? that.key != null : !this.key.equals(that.key)) {
            return false;
        }
        if (this.value == null ? that.value != null : !this.value.equals(that.value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {key, value});
    }

    @Override
    public String toString() {
        return "Property(" + "key:" + this.key + ", " + "value:" + this.value + ")";
    }
}
