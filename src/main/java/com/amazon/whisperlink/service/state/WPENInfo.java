/*
 * Holds one publisher's device together with its list of publisher properties, and converts the
 * record to and from a Protocol stream. A field counts as set exactly when it is non-null.
 * Copying, equality, hashing, ordering and writing all check presence first and only then look at
 * the value. read fills fields by id as they arrive and write emits only the set ones, so a round
 * trip keeps absent fields absent.
 */
package com.amazon.whisperlink.service.state;

import com.amazon.whisperlink.service.Device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.protocol.TField;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;

public class WPENInfo implements Serializable {
    /**
     * Either field may be null at any time; null means unset, and an unset field is left out of
     * the written form.
     */
    public Device publisherDevice;
    public List<PublisherProperties> publisherProps;

    /**
     * These ids and type codes must match the cases read switches on and what a peer expects for
     * this record.
     */
    private static final TField PUBLISHER_DEVICE_FIELD_DESC =
        new TField("publisherDevice", (byte) 12, (short)1);
    private static final TField PUBLISHER_PROPS_FIELD_DESC =
        new TField("publisherProps", (byte) 15, (short)2);


    public WPENInfo() {
    }

    public WPENInfo(
        Device publisherDevice,
        List<PublisherProperties> publisherProps) {
        this();
        this.publisherDevice = publisherDevice;
        this.publisherProps = publisherProps;
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public WPENInfo(WPENInfo other) {
        // The device is rebuilt through its copy constructor and each property through its own, so
        // the new list shares no elements with other. An unset field stays null rather than
        // becoming empty.
        if (other.isSetPublisherDevice()) {
            this.publisherDevice = new Device(other.publisherDevice);
        }
        if (other.isSetPublisherProps()) {
            List<PublisherProperties> __this__publisherProps = new ArrayList<PublisherProperties>();
            for (PublisherProperties other_element : other.publisherProps) {
                __this__publisherProps.add(new PublisherProperties(other_element));
            }
            this.publisherProps = __this__publisherProps;
        }
    }

    public WPENInfo deepCopy() {
        return new WPENInfo(this);
    }

    public Device getPublisherDevice() {
        return this.publisherDevice;
    }

    public void setPublisherDevice(Device publisherDevice) {
        this.publisherDevice = publisherDevice;
    }

    public void unsetPublisherDevice() {
        this.publisherDevice = null;
    }

    /** Returns true if field publisherDevice is set (has been assigned a value) and false otherwise */
    public boolean isSetPublisherDevice() {
        return this.publisherDevice != null;
    }

    /**
     * Passing true does nothing, since being set is just being non-null; only false clears the
     * device.
     */
    public void setPublisherDeviceIsSet(boolean __value) {
        if (!__value) {
            this.publisherDevice = null;
        }
    }

    /**
     * Returns 0 both when the list is unset and when it is empty, so it cannot tell those cases
     * apart; isSetPublisherProps can.
     */
    public int getPublisherPropsSize() {
        return (this.publisherProps == null) ? 0 : this.publisherProps.size();
    }

    /**
     * Unlike the size getter, this returns null rather than an empty iterator when the list is
     * unset, so callers must check before iterating.
     */
    public Iterator<PublisherProperties> getPublisherPropsIterator() {
        return (this.publisherProps == null) ? null : this.publisherProps.iterator();
    }

    /**
     * Creates the list on first use, so adding to an unset record makes it set with one element.
     */
    public void addToPublisherProps(PublisherProperties elem) {
        if (this.publisherProps == null) {
            this.publisherProps = new ArrayList<PublisherProperties>();
        }
        this.publisherProps.add(elem);
    }

    /**
     * Hands out the stored list itself, so changes made through it change this record.
     */
    public List<PublisherProperties> getPublisherProps() {
        return this.publisherProps;
    }

    public void setPublisherProps(List<PublisherProperties> publisherProps) {
        this.publisherProps = publisherProps;
    }

    public void unsetPublisherProps() {
        this.publisherProps = null;
    }

    /** Returns true if field publisherProps is set (has been assigned a value) and false otherwise */
    public boolean isSetPublisherProps() {
        return this.publisherProps != null;
    }

    public void setPublisherPropsIsSet(boolean __value) {
        if (!__value) {
            this.publisherProps = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) { return false; }
        if (that instanceof WPENInfo) {
            return this.equals((WPENInfo)that);
        }
        return false;
    }

    public boolean equals(WPENInfo that) {
        if (that == null) { return false; }

        boolean this_present_publisherDevice = this.isSetPublisherDevice();
        boolean that_present_publisherDevice = that.isSetPublisherDevice();
        // Both unset counts as equal for that field, while exactly one set makes the records
        // differ; a null device against any device gives false.
        if (this_present_publisherDevice || that_present_publisherDevice) {
            if (!(this_present_publisherDevice && that_present_publisherDevice)) { return false; }
            if (!this.publisherDevice.equals(that.publisherDevice)) { return false; }
        }

        boolean this_present_publisherProps = this.isSetPublisherProps();
        boolean that_present_publisherProps = that.isSetPublisherProps();
        if (this_present_publisherProps || that_present_publisherProps) {
            if (!(this_present_publisherProps && that_present_publisherProps)) { return false; }
            // List equality compares elements pairwise in order, so the same properties in a
            // different order are not equal.
            if (!this.publisherProps.equals(that.publisherProps)) { return false; }
        }

        return true;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_publisherDevice = isSetPublisherDevice();
        // The presence flag is mixed in before the value, so an unset field and a set one
        // contribute differently to the hash.
        builder.append(present_publisherDevice);
        if (present_publisherDevice)
            builder.append(publisherDevice);

        boolean present_publisherProps = isSetPublisherProps();
        builder.append(present_publisherProps);
        if (present_publisherProps)
            builder.append(publisherProps);

        return builder.build();
    }

    public int compareTo(Object __that) {
        // Records of different classes are ordered by class name. A null argument fails at
        // getClass.
        if (!this.getClass().equals(__that.getClass())) {
            return this.getClass().getName().compareTo(__that.getClass().getName());
        }
        WPENInfo that = (WPENInfo)__that;
        int lastComparison = 0;

        // Presence is compared first and a value only when both sides have it, with the device
        // deciding before the properties list.
        lastComparison = TBaseHelper.compareTo(this.isSetPublisherDevice(), that.isSetPublisherDevice());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetPublisherDevice()) {
            lastComparison = this.publisherDevice.compareTo(that.publisherDevice);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }

        lastComparison = TBaseHelper.compareTo(this.isSetPublisherProps(), that.isSetPublisherProps());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.isSetPublisherProps()) {
            lastComparison = TBaseHelper.compareTo(this.publisherProps, that.publisherProps);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }

        return 0;

    }

    public void read(TProtocol iprot) throws TException {

        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // Type 0 is the stop marker that ends the struct.
            if (field.type == 0) { break; }
            switch (field.id)
            {
            // Fields missing from the stream are not cleared, so reading into a reused instance
            // keeps its earlier values for them; call clear first to start empty.
            case 1:
                // A field with the expected id but a different type is skipped, which leaves the
                // old value in place.
                if (field.type == 12) {
                    this.publisherDevice = new Device();
                    this.publisherDevice.read(iprot);
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                break;
            case 2:
                if (field.type == 15) {
                    {
                        TList listHeader = iprot.readListBegin();
                        // Filled in stream order, one nested record per element; a header of size
                        // 0 yields an empty but set list.
                        this.publisherProps = new ArrayList<PublisherProperties>(listHeader.size);
                        for (int i = 0; i < listHeader.size; ++i) {
                            PublisherProperties elem;
                            elem = new PublisherProperties();
                            elem.read(iprot);
                            this.publisherProps.add(elem);
                        }
                        iprot.readListEnd();
                    }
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

        validate();
    }

    public void write(TProtocol oprot) throws TException {
        validate();

        TStruct struct = new TStruct("WPENInfo");
        oprot.writeStructBegin(struct);
        // Each field is written only when set, so a record with both fields null serializes as a
        // bare stop marker.
        if (this.isSetPublisherDevice()) {
            oprot.writeFieldBegin(PUBLISHER_DEVICE_FIELD_DESC);
            this.publisherDevice.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.isSetPublisherProps()) {
            oprot.writeFieldBegin(PUBLISHER_PROPS_FIELD_DESC);
            {
                // Elements are declared with type code 12, the code read expects before it decodes
                // each element.
                oprot.writeListBegin(new TList((byte) 12, this.publisherProps.size()));
                for (PublisherProperties element : this.publisherProps) {
                    element.write(oprot);
                }
                oprot.writeListEnd();
            }
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Returns both fields to unset, the same state a new WPENInfo() starts in.
     */
    public void clear() {
        this.publisherDevice = null;
        this.publisherProps = null;
    }

    public void validate() {
    }

    @Override
    public String toString() {
        // Unset fields print as null and set ones use their own toString; a record with only a
        // device ends in publisherProps:null).
        StringBuffer sb = new StringBuffer("WPENInfo(");

        sb.append("publisherDevice:");
        if (this.publisherDevice == null) {
            sb.append("null");
        } else {
            sb.append(this.publisherDevice);
        }
        sb.append(", ");
        sb.append("publisherProps:");
        if (this.publisherProps == null) {
            sb.append("null");
        } else {
            sb.append(this.publisherProps);
        }
        sb.append(")");
        return sb.toString();
    }
}
