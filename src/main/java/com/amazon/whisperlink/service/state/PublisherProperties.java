/*
 * Serializable record that pairs a publisher Description with a list of PropertySubscribers
 * entries. read decodes fields by id from a Protocol and skips unknown ids and unexpected types.
 * write emits only the non-null fields and then a stop marker, so null is the only notion of
 * "unset" here. The copy constructor clones the publisher and each list element. equals, hashCode
 * and compareTo all treat a null field as absent and go through the fields in id order.
 */
package com.amazon.whisperlink.service.state;

import com.amazon.whisperlink.service.Description;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.thrift.TBaseHelper;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;

public class PublisherProperties implements Serializable {
    /**
     * Descriptor for field id 2, which write uses only when propertySubcribers is non-null; read's
     * case 2 expects the same type code.
     */
    private static final TField PROPERTY_SUBCRIBERS_FIELD_DESC = new TField("propertySubcribers", (byte) 15, (short) 2);
    private static final TField PUBLISHER_FIELD_DESC = new TField("publisher", (byte) 12, (short) 1);
    /**
     * Null means absent and not written, while an empty list is written as a zero-length list.
     */
    public List<PropertySubscribers> propertySubcribers;
    public Description publisher;

    /**
     * Clones publisher and each PropertySubscribers element, so the copy shares no nested objects
     * with other; a null source list stays null.
     */
    public PublisherProperties(PublisherProperties other) {
        if (other.publisher != null) {
            this.publisher = new Description(other.publisher);
        }
        if (other.propertySubcribers != null) {
            List<PropertySubscribers> __this__propertySubcribers = new ArrayList<>();
            for (PropertySubscribers other_element : other.propertySubcribers) {
                __this__propertySubcribers.add(new PropertySubscribers(other_element));
            }
            this.propertySubcribers = __this__propertySubcribers;
        }
    }

    /**
     * Stores both arguments by reference without copying, so later changes to the caller's list
     * show through.
     */
    public PublisherProperties(Description publisher, List<PropertySubscribers> propertySubcribers) {
        this();
        this.publisher = publisher;
        this.propertySubcribers = propertySubcribers;
    }

    public PublisherProperties() {
    }

    public Description getPublisher() {
        return this.publisher;
    }

    public void setPublisher(Description publisher) {
        this.publisher = publisher;
    }

    public void unsetPublisher() {
        this.publisher = null;
    }

    public boolean isSetPublisher() {
        return this.publisher != null;
    }

    /**
     * Passing true does nothing; only a non-null publisher makes the field count as set.
     */
    public void setPublisherIsSet(boolean value) {
        if (!value) {
            this.publisher = null;
        }
    }

    public int getPropertySubcribersSize() {
        if (this.propertySubcribers == null) {
            return 0;
        }
        return this.propertySubcribers.size();
    }

    /**
     * Returns null when the list is absent, while getPropertySubcribersSize returns 0, so callers
     * must check before iterating.
     */
    public Iterator<PropertySubscribers> getPropertySubcribersIterator() {
        if (this.propertySubcribers == null) {
            return null;
        }
        return this.propertySubcribers.iterator();
    }

    /**
     * Creates the list on the first add, after which the field counts as set and write emits it.
     */
    public void addToPropertySubcribers(PropertySubscribers elem) {
        if (this.propertySubcribers == null) {
            this.propertySubcribers = new ArrayList();
        }
        this.propertySubcribers.add(elem);
    }

    public List<PropertySubscribers> getPropertySubcribers() {
        return this.propertySubcribers;
    }

    public void setPropertySubcribers(List<PropertySubscribers> propertySubcribers) {
        this.propertySubcribers = propertySubcribers;
    }

    public void unsetPropertySubcribers() {
        this.propertySubcribers = null;
    }

    public boolean isSetPropertySubcribers() {
        return this.propertySubcribers != null;
    }

    public void setPropertySubcribersIsSet(boolean value) {
        if (!value) {
            this.propertySubcribers = null;
        }
    }

    /**
     * Loops until readFieldBegin returns a type-0 field. Field 1 must carry the type code in
     * PUBLISHER_FIELD_DESC and field 2 the one in PROPERTY_SUBCRIBERS_FIELD_DESC; otherwise the
     * value is skipped, as are unknown ids. Nothing is reset first, so fields missing from the
     * input keep their earlier values.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                iprot.readStructEnd();
                validate();
                return;
            }
            switch (field.id) {
                case 1:
                    if (field.type != 12) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        // A new Description replaces any earlier publisher, so if id 1 repeats the
                        // last value wins.
                        this.publisher = new Description();
                        this.publisher.read(iprot);
                        break;
                    }
                case 2:
                    if (field.type != 15) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        TList list = iprot.readListBegin();
                        // The size from the list header presizes the ArrayList and fixes how many
                        // PropertySubscribers entries are read.
                        this.propertySubcribers = new ArrayList(list.size);
                        for (int i = 0; i < list.size; i++) {
                            PropertySubscribers subscribers = new PropertySubscribers();
                            subscribers.read(iprot);
                            this.propertySubcribers.add(subscribers);
                        }
                        iprot.readListEnd();
                        break;
                    }
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Called after every field, skipped ones included, so reading stays aligned with the
            // field framing.
            iprot.readFieldEnd();
        }
    }

    /**
     * Empty body, so neither field is required on read or write.
     */
    public void validate() {
    }

    /**
     * Writes only non-null fields: the publisher first as id 1, then the subscriber list with its
     * element type code and count in the header. Example: with publisher set and
     * propertySubcribers null, the output is field 1 and then the stop marker.
     */
    public void write(TProtocol oprot) throws TException {
        validate();
        oprot.writeStructBegin(new TStruct("PublisherProperties"));
        if (this.publisher != null) {
            oprot.writeFieldBegin(PUBLISHER_FIELD_DESC);
            this.publisher.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.propertySubcribers != null) {
            oprot.writeFieldBegin(PROPERTY_SUBCRIBERS_FIELD_DESC);
            oprot.writeListBegin(new TList((byte) 12, this.propertySubcribers.size()));
            for (PropertySubscribers subscribers : this.propertySubcribers) {
                subscribers.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Always shows both fields, printing null for an absent one.
     */
    @Override
    public String toString() {
        Object str;
        StringBuffer sb = new StringBuffer("PublisherProperties(");
        sb.append("publisher:");
        if (this.publisher == null) {
            sb.append("null");
        } else {
            sb.append(this.publisher);
        }
        sb.append(", ");
        sb.append("propertySubcribers:");
        if (this.propertySubcribers == null) {
            str = "null";
        } else {
            str = this.propertySubcribers;
        }
        sb.append(str);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof PublisherProperties) {
            return equals((PublisherProperties) that);
        }
        return false;
    }

    /**
     * A field matches when both sides are null, or both are non-null and equal. The list uses
     * List.equals, so element order matters.
     */
    public boolean equals(PublisherProperties that) {
        if (that == null) {
            return false;
        }
        boolean this_present_publisher = this.publisher != null;
        boolean that_present_publisher = that.publisher != null;
        if ((this_present_publisher || that_present_publisher) && (!this_present_publisher || !that_present_publisher || !this.publisher.equals(that.publisher))) {
            return false;
        }
        boolean this_present_propertySubcribers = this.propertySubcribers != null;
        boolean that_present_propertySubcribers = that.propertySubcribers != null;
        if ((this_present_propertySubcribers || that_present_propertySubcribers) && (!this_present_propertySubcribers || !that_present_propertySubcribers || !this.propertySubcribers.equals(that.propertySubcribers))) {
            return false;
        }
        return true;
    }

    /**
     * A presence boolean comes before each field, so a null field and a present one hash
     * differently, and instances that equals accepts hash alike.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_publisher = this.publisher != null;
        builder.append(present_publisher);
        if (present_publisher) {
            builder.append(this.publisher);
        }
        boolean present_propertySubcribers = this.propertySubcribers != null;
        builder.append(present_propertySubcribers);
        if (present_propertySubcribers) {
            builder.append(this.propertySubcribers);
        }
        return builder.toHashCode();
    }

    /**
     * An object of another class is ordered by class name. Otherwise publisher presence and then
     * its value are compared, followed by presence and then value of the list, and the first
     * non-zero result wins. A null argument throws NullPointerException at getClass.
     */
    public int compareTo(Object otherObject) {
        if (!getClass().equals(otherObject.getClass())) {
            return getClass().getName().compareTo(otherObject.getClass().getName());
        }
        PublisherProperties other = (PublisherProperties) otherObject;
        int lastComparison = TBaseHelper.compareTo(this.publisher != null, other.publisher != null);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.publisher != null && (lastComparison = this.publisher.compareTo(other.publisher)) != 0) {
            return lastComparison;
        }
        int lastComparison2 = TBaseHelper.compareTo(this.propertySubcribers != null, other.propertySubcribers != null);
        if (lastComparison2 != 0) {
            return lastComparison2;
        }
        if (this.propertySubcribers == null || (lastComparison2 = TBaseHelper.compareTo(this.propertySubcribers, other.propertySubcribers)) == 0) {
            return 0;
        }
        return lastComparison2;
    }

    /**
     * Leaves the same state as the no-arg constructor, so write then emits only the stop marker.
     */
    public void clear() {
        this.publisher = null;
        this.propertySubcribers = null;
    }

    /**
     * Delegates to the copy constructor, so the publisher and every list element are cloned.
     */
    public PublisherProperties deepCopy() {
        return new PublisherProperties(this);
    }
}
