/*
 * Pairs a BasicActivityKey with a provider Description and serializes both as nested Thrift
 * structs, each of which handles its own fields. Either part may be null, which means absent:
 * write skips it, read leaves it untouched when the stream lacks it, and equals treats two nulls
 * as a match. The copy constructor and deepCopy build new nested objects instead of sharing the
 * originals.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;
import com.amazon.whisperlink.service.Description;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct WPActivity; fields as its callers use them. */
public class WPActivity implements Serializable {

    /**
     * Type code 12 is Thrift's struct type; read checks for it before handing the stream to the
     * nested reader.
     */
    private static final TField ACTIVITYKEY_FIELD_DESC = new TField("activityKey", (byte) 12, (short) 1);
    private static final TField PROVIDER_FIELD_DESC = new TField("provider", (byte) 12, (short) 2);

    public BasicActivityKey activityKey;
    public Description provider;

    public WPActivity() {
    }

    public WPActivity(BasicActivityKey activityKey, Description provider) {
        this();
        this.activityKey = activityKey;
        this.provider = provider;
    }

    /**
     * Builds fresh nested objects through each type's copy constructor, so changes to the copy's
     * activityKey do not reach the original's; null parts stay null.
     */
    public WPActivity(WPActivity other) {
        if (other.activityKey != null) {
            this.activityKey = new BasicActivityKey(other.activityKey);
        }
        if (other.provider != null) {
            this.provider = new Description(other.provider);
        }
    }

    public WPActivity deepCopy() {
        return new WPActivity(this);
    }

    public BasicActivityKey getActivityKey() {
        return this.activityKey;
    }

    public WPActivity setActivityKey(BasicActivityKey activityKey) {
        this.activityKey = activityKey;
        return this;
    }

    public boolean isSetActivityKey() {
        return this.activityKey != null;
    }

    public Description getProvider() {
        return this.provider;
    }

    public WPActivity setProvider(Description provider) {
        this.provider = provider;
        return this;
    }

    public boolean isSetProvider() {
        return this.provider != null;
    }

    /**
     * For field 1 or 2, a new nested object is created and its own read takes the struct body;
     * readFieldEnd runs only after that returns. A wrong type or an unknown id is skipped as a
     * whole.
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
                        this.activityKey = new BasicActivityKey();
                        this.activityKey.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 12) {
                        this.provider = new Description();
                        this.provider.read(iprot);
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
     * Each nested struct is written by its own write between writeFieldBegin and writeFieldEnd, so
     * this method fixes only the field ids and their order: key, then provider, then stop.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("WPActivity"));
        if (this.activityKey != null) {
            oprot.writeFieldBegin(ACTIVITYKEY_FIELD_DESC);
            this.activityKey.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.provider != null) {
            oprot.writeFieldBegin(PROVIDER_FIELD_DESC);
            this.provider.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Compares the nested parts with their own equals; hashCode combines the same two parts.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WPActivity)) {
            return false;
        }
        WPActivity that = (WPActivity) o;
        if (this.activityKey == null ? that.activityKey != null : !this.activityKey.equals(that.activityKey)) {
            return false;
        }
        if (this.provider == null ? that.provider != null : !this.provider.equals(that.provider)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {activityKey, provider});
    }

    @Override
    public String toString() {
        return "WPActivity(" + "activityKey:" + this.activityKey + ", " + "provider:" + this.provider + ")";
    }
}
