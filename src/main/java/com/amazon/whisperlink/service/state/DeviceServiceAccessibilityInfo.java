/*
 * Serializable record that pairs a Device and a last known access level with two lists of service
 * Descriptions, one for accessible services and one for inaccessible ones. read fills the fields
 * from a Protocol by field id, and skips unknown ids and mismatched types. write emits every
 * non-null object field, and always emits the access level. For object fields, "set" just means
 * non-null, but the primitive access level keeps its set flag in __isset_vector. The copy
 * constructor and deepCopy clone the nested Device and Description objects, so a copy shares no
 * mutable state with its source. equals, hashCode and compareTo walk the fields in id order.
 */
package com.amazon.whisperlink.service.state;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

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

public class DeviceServiceAccessibilityInfo implements Serializable {
    /**
     * Descriptor for field id 3; write uses it only when accessibleServices is non-null, and
     * read's case 3 expects the same type code.
     */
    private static final TField ACCESSIBLE_SERVICES_FIELD_DESC = new TField("accessibleServices", (byte) 15, (short) 3);
    /**
     * Slot in __isset_vector for the set flag of lastKnownAccessLevel, the only flag that the
     * one-element array holds.
     */
    private static final int __LASTKNOWNACCESSLEVEL_ISSET_ID = 0;
    private static final TField DEVICE_FIELD_DESC = new TField("device", (byte) 12, (short) 1);
    private static final TField INACCESSIBLE_SERVICES_FIELD_DESC = new TField("inaccessibleServices", (byte) 15, (short) 4);
    private static final TField LAST_KNOWN_ACCESS_LEVEL_FIELD_DESC = new TField("lastKnownAccessLevel", (byte) 8, (short) 2);
    public List<Description> accessibleServices;
    public Device device;
    public List<Description> inaccessibleServices;
    /**
     * A primitive cannot be null, so whether it was set is tracked in __isset_vector[0] rather
     * than by a null check.
     */
    public int lastKnownAccessLevel;
    /**
     * Starts all false, so a fresh instance reports lastKnownAccessLevel as unset even though its
     * value is 0.
     */
    private boolean[] __isset_vector = new boolean[1];

    /**
     * Copies the set flag first, then clones device and every Description element, so changes to
     * the copy never reach other; a null source list stays null rather than becoming empty.
     */
    public DeviceServiceAccessibilityInfo(DeviceServiceAccessibilityInfo other) {
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.device != null) {
            this.device = new Device(other.device);
        }
        this.lastKnownAccessLevel = other.lastKnownAccessLevel;
        if (other.accessibleServices != null) {
            List<Description> __this__accessibleServices = new ArrayList<>();
            for (Description other_element : other.accessibleServices) {
                __this__accessibleServices.add(new Description(other_element));
            }
            this.accessibleServices = __this__accessibleServices;
        }
        if (other.inaccessibleServices != null) {
            List<Description> __this__inaccessibleServices = new ArrayList<>();
            for (Description other_element : other.inaccessibleServices) {
                __this__inaccessibleServices.add(new Description(other_element));
            }
            this.inaccessibleServices = __this__inaccessibleServices;
        }
    }

    /**
     * Marks the access level as set but leaves inaccessibleServices null, so write omits field 4
     * until something is added. The device and list are stored by reference, not copied.
     */
    public DeviceServiceAccessibilityInfo(Device device, int lastKnownAccessLevel, List<Description> accessibleServices) {
        this();
        this.device = device;
        this.lastKnownAccessLevel = lastKnownAccessLevel;
        setLastKnownAccessLevelIsSet(true);
        this.accessibleServices = accessibleServices;
    }

    public DeviceServiceAccessibilityInfo() {
    }

    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void unsetDevice() {
        this.device = null;
    }

    /**
     * Presence of an object field is only its non-nullness; there is no separate flag for it.
     */
    public boolean isSetDevice() {
        return this.device != null;
    }

    /**
     * Passing true does nothing here; the field only becomes set when a non-null Device is
     * assigned.
     */
    public void setDeviceIsSet(boolean value) {
        if (!value) {
            this.device = null;
        }
    }

    public int getLastKnownAccessLevel() {
        return this.lastKnownAccessLevel;
    }

    public void setLastKnownAccessLevel(int lastKnownAccessLevel) {
        this.lastKnownAccessLevel = lastKnownAccessLevel;
        setLastKnownAccessLevelIsSet(true);
    }

    /**
     * Clears only the flag. The stored int keeps its value, write still writes it, and equals
     * still compares it.
     */
    public void unsetLastKnownAccessLevel() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetLastKnownAccessLevel() {
        return this.__isset_vector[0];
    }

    public void setLastKnownAccessLevelIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    public int getAccessibleServicesSize() {
        if (this.accessibleServices == null) {
            return 0;
        }
        return this.accessibleServices.size();
    }

    /**
     * Returns null rather than an empty iterator when the list is absent, while
     * getAccessibleServicesSize returns 0 in that case, so callers must check before iterating.
     */
    public Iterator<Description> getAccessibleServicesIterator() {
        if (this.accessibleServices == null) {
            return null;
        }
        return this.accessibleServices.iterator();
    }

    /**
     * Creates the list on the first add, after which isSetAccessibleServices reports true and
     * write emits field 3.
     */
    public void addToAccessibleServices(Description elem) {
        if (this.accessibleServices == null) {
            this.accessibleServices = new ArrayList();
        }
        this.accessibleServices.add(elem);
    }

    /**
     * Returns the stored list itself, so changes made through it alter this struct.
     */
    public List<Description> getAccessibleServices() {
        return this.accessibleServices;
    }

    public void setAccessibleServices(List<Description> accessibleServices) {
        this.accessibleServices = accessibleServices;
    }

    public void unsetAccessibleServices() {
        this.accessibleServices = null;
    }

    public boolean isSetAccessibleServices() {
        return this.accessibleServices != null;
    }

    public void setAccessibleServicesIsSet(boolean value) {
        if (!value) {
            this.accessibleServices = null;
        }
    }

    public int getInaccessibleServicesSize() {
        if (this.inaccessibleServices == null) {
            return 0;
        }
        return this.inaccessibleServices.size();
    }

    public Iterator<Description> getInaccessibleServicesIterator() {
        if (this.inaccessibleServices == null) {
            return null;
        }
        return this.inaccessibleServices.iterator();
    }

    /**
     * Like addToAccessibleServices, this creates the list on the first add, which is the only way,
     * besides a setter or read, that field 4 starts being written.
     */
    public void addToInaccessibleServices(Description elem) {
        if (this.inaccessibleServices == null) {
            this.inaccessibleServices = new ArrayList();
        }
        this.inaccessibleServices.add(elem);
    }

    public List<Description> getInaccessibleServices() {
        return this.inaccessibleServices;
    }

    public void setInaccessibleServices(List<Description> inaccessibleServices) {
        this.inaccessibleServices = inaccessibleServices;
    }

    public void unsetInaccessibleServices() {
        this.inaccessibleServices = null;
    }

    public boolean isSetInaccessibleServices() {
        return this.inaccessibleServices != null;
    }

    public void setInaccessibleServicesIsSet(boolean value) {
        if (!value) {
            this.inaccessibleServices = null;
        }
    }

    /**
     * Reads fields until readFieldBegin reports type 0, dispatching on field id. A known id whose
     * type code differs from what write emits is skipped rather than rejected, and so is any
     * unknown id. Nothing is cleared first, so fields absent from the input keep whatever values
     * this instance already had.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                iprot.readStructEnd();
                // validate has an empty body, so no field is required after reading.
                validate();
                return;
            }
            switch (field.id) {
                case 1:
                    if (field.type != 12) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        // A fresh Device replaces any earlier one, so if id 1 appears twice the
                        // last value wins.
                        this.device = new Device();
                        this.device.read(iprot);
                        break;
                    }
                case 2:
                    if (field.type != 8) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        this.lastKnownAccessLevel = iprot.readI32();
                        // Reading the int also raises its set flag, which compareTo consults.
                        setLastKnownAccessLevelIsSet(true);
                        break;
                    }
                case 3:
                    if (field.type != 15) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        TList list = iprot.readListBegin();
                        // The size from the list header presizes the ArrayList and fixes how many
                        // nested Description elements the loop reads.
                        this.accessibleServices = new ArrayList(list.size);
                        for (int i = 0; i < list.size; i++) {
                            Description description = new Description();
                            description.read(iprot);
                            this.accessibleServices.add(description);
                        }
                        iprot.readListEnd();
                        break;
                    }
                case 4:
                    if (field.type != 15) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        TList list = iprot.readListBegin();
                        this.inaccessibleServices = new ArrayList(list.size);
                        for (int i = 0; i < list.size; i++) {
                            Description description = new Description();
                            description.read(iprot);
                            this.inaccessibleServices.add(description);
                        }
                        iprot.readListEnd();
                        break;
                    }
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // readFieldEnd follows every field, skipped ones included, so reading stays aligned
            // with the field framing.
            iprot.readFieldEnd();
        }
    }

    /**
     * Empty body: no field is mandatory, so read and write accept any combination of absent
     * fields.
     */
    public void validate() {
    }

    /**
     * Writes fields in id order, 1 to 4. Null object fields are left out entirely, but
     * lastKnownAccessLevel is always written, even when its flag is false, so a reader always sees
     * field 2 and marks it set. Example: an instance from the no-arg constructor writes only field
     * 2 with value 0, then the stop marker.
     */
    public void write(TProtocol oprot) throws TException {
        validate();
        oprot.writeStructBegin(new TStruct("DeviceServiceAccessibilityInfo"));
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(LAST_KNOWN_ACCESS_LEVEL_FIELD_DESC);
        oprot.writeI32(this.lastKnownAccessLevel);
        oprot.writeFieldEnd();
        if (this.accessibleServices != null) {
            oprot.writeFieldBegin(ACCESSIBLE_SERVICES_FIELD_DESC);
            // The list header carries the element type code and the count before the elements, so
            // the count must equal the number of elements written after it.
            oprot.writeListBegin(new TList((byte) 12, this.accessibleServices.size()));
            for (Description description : this.accessibleServices) {
                description.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        // Only a non-null list is written; an empty list is still written as a zero-length list.
        if (!(this.inaccessibleServices == null || this.inaccessibleServices == null)) {
            oprot.writeFieldBegin(INACCESSIBLE_SERVICES_FIELD_DESC);
            oprot.writeListBegin(new TList((byte) 12, this.inaccessibleServices.size()));
            for (Description description : this.inaccessibleServices) {
                description.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        // The stop marker is what ends read's loop through its type-0 check.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Always shows device, the access level and accessibleServices, printing null for absent ones,
     * but appends inaccessibleServices only when it is non-null, so an absent value leaves no
     * entry at all.
     */
    @Override
    public String toString() {
        Object str;
        StringBuffer sb = new StringBuffer("DeviceServiceAccessibilityInfo(");
        sb.append("device:");
        if (this.device == null) {
            sb.append("null");
        } else {
            sb.append(this.device);
        }
        sb.append(", ");
        sb.append("lastKnownAccessLevel:");
        sb.append(this.lastKnownAccessLevel);
        sb.append(", ");
        sb.append("accessibleServices:");
        if (this.accessibleServices == null) {
            sb.append("null");
        } else {
            sb.append(this.accessibleServices);
        }
        if (this.inaccessibleServices != null) {
            sb.append(", ");
            sb.append("inaccessibleServices:");
            if (this.inaccessibleServices == null) {
                str = "null";
            } else {
                str = this.inaccessibleServices;
            }
            sb.append(str);
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof DeviceServiceAccessibilityInfo) {
            return equals((DeviceServiceAccessibilityInfo) that);
        }
        return false;
    }

    /**
     * Each object field matches when both sides are null, or both are non-null and equal.
     * lastKnownAccessLevel is compared by value alone and its set flag is ignored, so a set 0
     * equals an unset 0.
     */
    public boolean equals(DeviceServiceAccessibilityInfo that) {
        if (that == null) {
            return false;
        }
        boolean this_present_device = this.device != null;
        boolean that_present_device = that.device != null;
        if ((this_present_device || that_present_device) && (!this_present_device || !that_present_device || !this.device.equals(that.device))) {
            return false;
        }
        if (this.lastKnownAccessLevel != that.lastKnownAccessLevel) {
            return false;
        }
        boolean this_present_accessibleServices = this.accessibleServices != null;
        boolean that_present_accessibleServices = that.accessibleServices != null;
        if ((this_present_accessibleServices || that_present_accessibleServices) && (!this_present_accessibleServices || !that_present_accessibleServices || !this.accessibleServices.equals(that.accessibleServices))) {
            return false;
        }
        boolean this_present_inaccessibleServices = this.inaccessibleServices != null;
        boolean that_present_inaccessibleServices = that.inaccessibleServices != null;
        if ((this_present_inaccessibleServices || that_present_inaccessibleServices) && (!this_present_inaccessibleServices || !that_present_inaccessibleServices || !this.inaccessibleServices.equals(that.inaccessibleServices))) {
            return false;
        }
        return true;
    }

    /**
     * A presence boolean comes before each object field, so null and present values hash
     * differently. The constant true stands in for the access level's presence, in line with
     * equals, which ignores that flag.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_device = this.device != null;
        builder.append(present_device);
        if (present_device) {
            builder.append(this.device);
        }
        builder.append(true);
        builder.append(this.lastKnownAccessLevel);
        boolean present_accessibleServices = this.accessibleServices != null;
        builder.append(present_accessibleServices);
        if (present_accessibleServices) {
            builder.append(this.accessibleServices);
        }
        boolean present_inaccessibleServices = this.inaccessibleServices != null;
        builder.append(present_inaccessibleServices);
        if (present_inaccessibleServices) {
            builder.append(this.inaccessibleServices);
        }
        return builder.toHashCode();
    }

    /**
     * An object of another class is ordered by class name. Otherwise, for each field in id order,
     * presence is compared first and then the value when present, and the first non-zero result is
     * returned. The access level's value is compared only when this side's flag is set, so two
     * instances with different levels and both flags unset compare as 0. A null argument throws
     * NullPointerException at getClass.
     */
    public int compareTo(Object otherObject) {
        if (!getClass().equals(otherObject.getClass())) {
            return getClass().getName().compareTo(otherObject.getClass().getName());
        }
        DeviceServiceAccessibilityInfo other = (DeviceServiceAccessibilityInfo) otherObject;
        int lastComparison = TBaseHelper.compareTo(this.device != null, other.device != null);
        if (lastComparison != 0) {
            return lastComparison;
        }
        // Presence already matched, so other.device is non-null here whenever this.device is.
        if (this.device != null && (lastComparison = this.device.compareTo(other.device)) != 0) {
            return lastComparison;
        }
        int lastComparison2 = TBaseHelper.compareTo(this.__isset_vector[0], other.__isset_vector[0]);
        if (lastComparison2 != 0) {
            return lastComparison2;
        }
        if (this.__isset_vector[0] && (lastComparison2 = TBaseHelper.compareTo(this.lastKnownAccessLevel, other.lastKnownAccessLevel)) != 0) {
            return lastComparison2;
        }
        int lastComparison3 = TBaseHelper.compareTo(this.accessibleServices != null, other.accessibleServices != null);
        if (lastComparison3 != 0) {
            return lastComparison3;
        }
        if (this.accessibleServices != null && (lastComparison3 = TBaseHelper.compareTo(this.accessibleServices, other.accessibleServices)) != 0) {
            return lastComparison3;
        }
        int lastComparison4 = TBaseHelper.compareTo(this.inaccessibleServices != null, other.inaccessibleServices != null);
        if (lastComparison4 != 0) {
            return lastComparison4;
        }
        if (this.inaccessibleServices == null || (lastComparison4 = TBaseHelper.compareTo(this.inaccessibleServices, other.inaccessibleServices)) == 0) {
            return 0;
        }
        return lastComparison4;
    }

    /**
     * Leaves the same state as the no-arg constructor: every object field null, the int zeroed and
     * its flag cleared.
     */
    public void clear() {
        this.device = null;
        setLastKnownAccessLevelIsSet(false);
        this.lastKnownAccessLevel = 0;
        this.accessibleServices = null;
        this.inaccessibleServices = null;
    }

    /**
     * Delegates to the copy constructor, so the nested Device and Description objects are cloned
     * too.
     */
    public DeviceServiceAccessibilityInfo deepCopy() {
        return new DeviceServiceAccessibilityInfo(this);
    }
}
