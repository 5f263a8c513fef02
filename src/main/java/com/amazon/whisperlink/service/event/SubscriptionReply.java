/*
 * Carries a subscription answer: an id string, an expiry as a long, a list of Property entries,
 * and result and reason codes that are held as enums but sent as ints. Reference fields count as
 * present when non-null. The one primitive, expirationTimeInMillis, has its presence held in
 * __isset_vector slot 1, which the setter, the full constructor, the copy constructor and read
 * keep in step. read and write walk the five field ids in order and delegate each list element to
 * Property's own read and write.
 */
package com.amazon.whisperlink.service.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct SubscriptionReply; fields as its callers use them. */
public class SubscriptionReply implements Serializable {

    /**
     * Type codes follow Thrift: 11 is string, 10 is i64, 15 is list and 8 is i32. The enum fields
     * travel as 8 because write sends getValue() and read rebuilds the enum through findByValue.
     */
    private static final TField SUBSCRIPTIONID_FIELD_DESC = new TField("subscriptionId", (byte) 11, (short) 1);
    private static final TField EXPIRATIONTIMEINMILLIS_FIELD_DESC = new TField("expirationTimeInMillis", (byte) 10, (short) 2);
    private static final TField SUBSCRIBEDPROPERTIES_FIELD_DESC = new TField("subscribedProperties", (byte) 15, (short) 3);
    private static final TField RESULT_FIELD_DESC = new TField("result", (byte) 8, (short) 4);
    private static final TField REASON_FIELD_DESC = new TField("reason", (byte) 8, (short) 5);

    public String subscriptionId;
    public long expirationTimeInMillis;
    public List<Property> subscribedProperties;
    public SubscriptionResult result;
    public SubscriptionResultReason reason;
    /**
     * Slot 1 holds whether expirationTimeInMillis is set; a long cannot be null, so without this
     * flag write could not tell an unset expiry from 0.
     */
    private boolean[] __isset_vector = new boolean[5];

    public SubscriptionReply() {
    }

    /**
     * Flags the expiry as set even when it is 0, so write always sends it. The list is stored as
     * given, not copied, so later changes to the caller's list show up here.
     */
    public SubscriptionReply(String subscriptionId, long expirationTimeInMillis, List<Property> subscribedProperties, SubscriptionResult result, SubscriptionResultReason reason) {
        this();
        this.subscriptionId = subscriptionId;
        this.expirationTimeInMillis = expirationTimeInMillis;
        this.__isset_vector[1] = true;
        this.subscribedProperties = subscribedProperties;
        this.result = result;
        this.reason = reason;
    }

    /**
     * Builds a new ArrayList and copies each Property, so adding to or editing the copy's list
     * leaves the original alone. The enum fields can be shared because enum constants are
     * singletons.
     */
    public SubscriptionReply(SubscriptionReply other) {
        this.subscriptionId = other.subscriptionId;
        this.expirationTimeInMillis = other.expirationTimeInMillis;
        this.__isset_vector[1] = other.__isset_vector[1];
        if (other.subscribedProperties != null) {
            this.subscribedProperties = new ArrayList<Property>();
            for (Property e : other.subscribedProperties) {
                this.subscribedProperties.add(new Property(e));
            }
        }
        this.result = other.result;
        this.reason = other.reason;
    }

    public SubscriptionReply deepCopy() {
        return new SubscriptionReply(this);
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    public SubscriptionReply setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
        return this;
    }

    public boolean isSetSubscriptionId() {
        return this.subscriptionId != null;
    }

    public long getExpirationTimeInMillis() {
        return this.expirationTimeInMillis;
    }

    public SubscriptionReply setExpirationTimeInMillis(long expirationTimeInMillis) {
        this.expirationTimeInMillis = expirationTimeInMillis;
        this.__isset_vector[1] = true;
        return this;
    }

    public boolean isSetExpirationTimeInMillis() {
        return this.__isset_vector[1];
    }

    public List<Property> getSubscribedProperties() {
        return this.subscribedProperties;
    }

    /**
     * Stores the caller's list itself, so any changes made to it later are picked up by write.
     */
    public SubscriptionReply setSubscribedProperties(List<Property> subscribedProperties) {
        this.subscribedProperties = subscribedProperties;
        return this;
    }

    public boolean isSetSubscribedProperties() {
        return this.subscribedProperties != null;
    }

    /**
     * Reports 0 for both a null list and an empty one, although write sends the field only when
     * the list is non-null, so a size of 0 can mean either case.
     */
    public int getSubscribedPropertiesSize() {
        return this.subscribedProperties == null ? 0 : this.subscribedProperties.size();
    }

    public SubscriptionResult getResult() {
        return this.result;
    }

    public SubscriptionReply setResult(SubscriptionResult result) {
        this.result = result;
        return this;
    }

    public boolean isSetResult() {
        return this.result != null;
    }

    public SubscriptionResultReason getReason() {
        return this.reason;
    }

    public SubscriptionReply setReason(SubscriptionResultReason reason) {
        this.reason = reason;
        return this;
    }

    public boolean isSetReason() {
        return this.reason != null;
    }

    /**
     * Reads until the stop field of type 0, skipping unknown ids and wrongly typed fields. Fields
     * missing from the stream, the expiry flag included, keep their earlier values.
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
                        this.subscriptionId = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 10) {
                        this.expirationTimeInMillis = iprot.readI64();
                        this.__isset_vector[1] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 15) {
                        // The list header gives the element count l.size, and exactly that many
                        // Property structs follow, each read in place; the ArrayList is sized from
                        // the header up front. For a header of size 2, the loop reads two Property
                        // bodies and then readListEnd closes the list.
                        TList l = iprot.readListBegin();
                        this.subscribedProperties = new ArrayList<Property>(l.size);
                        for (int i = 0; i < l.size; i++) {
                            Property e = new Property();
                            e.read(iprot);
                            this.subscribedProperties.add(e);
                        }
                        iprot.readListEnd();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 8) {
                        // The int on the wire becomes an enum through findByValue; if that gives
                        // null, the result counts as unset, isSetResult returns false, and a later
                        // write omits it.
                        this.result = SubscriptionResult.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5:
                    if (field.type == 8) {
                        this.reason = SubscriptionResultReason.findByValue(iprot.readI32());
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
     * Each field is written only if it is present: non-null for references, flag set for the
     * expiry. The list header declares element type 12, struct, and the current size, then each
     * Property writes itself.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("SubscriptionReply"));
        if (this.subscriptionId != null) {
            oprot.writeFieldBegin(SUBSCRIPTIONID_FIELD_DESC);
            oprot.writeString(this.subscriptionId);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[1]) {
            oprot.writeFieldBegin(EXPIRATIONTIMEINMILLIS_FIELD_DESC);
            oprot.writeI64(this.expirationTimeInMillis);
            oprot.writeFieldEnd();
        }
        if (this.subscribedProperties != null) {
            oprot.writeFieldBegin(SUBSCRIBEDPROPERTIES_FIELD_DESC);
            oprot.writeListBegin(new TList((byte) 12, this.subscribedProperties.size()));
            for (Property e : this.subscribedProperties) {
                e.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        if (this.result != null) {
            oprot.writeFieldBegin(RESULT_FIELD_DESC);
            oprot.writeI32(this.result.getValue());
            oprot.writeFieldEnd();
        }
        if (this.reason != null) {
            oprot.writeFieldBegin(REASON_FIELD_DESC);
            oprot.writeI32(this.reason.getValue());
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Lists compare with List.equals, element by element through Property.equals, so order
     * matters. The expiry matches only when both the flag and the value agree, so new
     * SubscriptionReply() and one given setExpirationTimeInMillis(0) differ.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubscriptionReply)) {
            return false;
        }
        SubscriptionReply that = (SubscriptionReply) o;
        if (this.subscriptionId == null ? that.subscriptionId != null : !this.subscriptionId.equals(that.subscriptionId)) {
            return false;
        }
        if (this.__isset_vector[1] != that.__isset_vector[1] || this.expirationTimeInMillis != that.expirationTimeInMillis) {
            return false;
        }
        if (this.subscribedProperties == null ? that.subscribedProperties != null : !this.subscribedProperties.equals(that.subscribedProperties)) {
            return false;
        }
        if (this.result == null ? that.result != null : !this.result.equals(that.result)) {
            return false;
        }
        if (this.reason == null ? that.reason != null : !this.reason.equals(that.reason)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the values but not the flag; objects that equals accepts share every hashed value, so
     * they hash alike.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {subscriptionId, expirationTimeInMillis, subscribedProperties, result, reason});
    }

    /**
     * The expiry prints as its raw value, which is 0 when it was never set, and the list prints
     * through its own toString.
     */
    @Override
    public String toString() {
        return "SubscriptionReply(" + "subscriptionId:" + this.subscriptionId + ", " + "expirationTimeInMillis:" + this.expirationTimeInMillis + ", " + "subscribedProperties:" + this.subscribedProperties + ", " + "result:" + this.result + ", " + "reason:" + this.reason + ")";
    }
}
