/*
 * Holds one discovered service endpoint: a device, a service description and a list of channel
 * ids, each of which may be unset (null). read and write move the struct over a Protocol; write
 * emits only the set fields, and read skips unknown ones. equals, hashCode and compareTo all treat
 * "unset" as its own state and check it before comparing contents.
 * ServiceDiscoveryCb.servicesUpdate_args encodes its endpoint list as a sequence of these structs.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class ServiceEndpointData implements Serializable {
    /**
     * Null means unset. An empty list counts as set and is written as a list of length zero.
     */
    public List<String> channelIds;
    public Device device;
    public Description serviceDescription;
    /**
     * These field ids and type codes must match read(), which accepts device and
     * serviceDescription only with code 12 and channelIds only with code 15.
     */
    private static final TField DEVICE_FIELD_DESC = new TField("device", (byte) 12, (short) 1);
    private static final TField SERVICE_DESCRIPTION_FIELD_DESC = new TField("serviceDescription", (byte) 12, (short) 2);
    private static final TField CHANNEL_IDS_FIELD_DESC = new TField("channelIds", (byte) 15, (short) 3);

    public ServiceEndpointData() {
    }

    /**
     * Stores the given objects directly without copying them, so later changes to the passed list
     * are visible through this instance.
     */
    public ServiceEndpointData(Device device, Description description, List<String> list) {
        this();
        this.device = device;
        this.serviceDescription = description;
        this.channelIds = list;
    }

    /**
     * Device and Description are duplicated through their copy constructors, and channelIds gets a
     * new ArrayList holding the same strings. Unset fields stay null, and a null argument throws
     * NullPointerException.
     */
    public ServiceEndpointData(ServiceEndpointData serviceEndpointData) {
        if (serviceEndpointData.device != null) {
            this.device = new Device(serviceEndpointData.device);
        }
        if (serviceEndpointData.serviceDescription != null) {
            this.serviceDescription = new Description(serviceEndpointData.serviceDescription);
        }
        if (serviceEndpointData.channelIds != null) {
            ArrayList arrayList = new ArrayList();
            for (String str : serviceEndpointData.channelIds) {
                arrayList.add(str);
            }
            this.channelIds = arrayList;
        }
    }

    /**
     * Creates the list on first use, so adding to an unset instance turns channelIds into a
     * one-element list.
     */
    public void addToChannelIds(String str) {
        if (this.channelIds == null) {
            this.channelIds = new ArrayList();
        }
        this.channelIds.add(str);
    }

    public void clear() {
        this.device = null;
        this.serviceDescription = null;
        this.channelIds = null;
    }

    /**
     * Orders by class name when the two classes differ. Otherwise it compares device, then
     * serviceDescription, then channelIds; for each field, presence is compared before contents,
     * and the first nonzero result wins. Two instances with all fields unset compare as 0. A null
     * argument throws NullPointerException at getClass.
     */
    public int compareTo(Object obj) {
        int compare;
        int compareTo2;
        int compareTo3;
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        ServiceEndpointData serviceEndpointData = (ServiceEndpointData) obj;
        int compare2 = TBaseHelper.compareTo(this.device != null, serviceEndpointData.device != null);
        if (compare2 != 0) {
            return compare2;
        }
        Device device = this.device;
        if (device != null && (compareTo3 = device.compareTo(serviceEndpointData.device)) != 0) {
            return compareTo3;
        }
        int compare3 = TBaseHelper.compareTo(this.serviceDescription != null, serviceEndpointData.serviceDescription != null);
        if (compare3 != 0) {
            return compare3;
        }
        Description description = this.serviceDescription;
        if (description != null && (compareTo2 = description.compareTo(serviceEndpointData.serviceDescription)) != 0) {
            return compareTo2;
        }
        int compare4 = TBaseHelper.compareTo(this.channelIds != null, serviceEndpointData.channelIds != null);
        if (compare4 != 0) {
            return compare4;
        }
        List<String> list = this.channelIds;
        // Reached only when both lists are set, because the presence check above has already
        // returned in every other case.
        if (list != null && (compare = TBaseHelper.compareTo(list, serviceEndpointData.channelIds)) != 0) {
            return compare;
        }
        return 0;
    }

    public ServiceEndpointData deepCopy() {
        return new ServiceEndpointData(this);
    }

    /**
     * Two unset fields count as equal, and one set with one unset count as unequal. Two set fields
     * defer to their own equals; for channelIds that is List.equals, so both order and duplicates
     * matter.
     */
    public boolean equals(ServiceEndpointData serviceEndpointData) {
        if (serviceEndpointData == null) {
            return false;
        }
        boolean isSetDevice = isSetDevice();
        boolean isSetDevice2 = serviceEndpointData.isSetDevice();
        if ((isSetDevice || isSetDevice2) && (!isSetDevice || !isSetDevice2 || !this.device.equals(serviceEndpointData.device))) {
            return false;
        }
        boolean isSetServiceDescription = isSetServiceDescription();
        boolean isSetServiceDescription2 = serviceEndpointData.isSetServiceDescription();
        if ((isSetServiceDescription || isSetServiceDescription2) && (!isSetServiceDescription || !isSetServiceDescription2 || !this.serviceDescription.equals(serviceEndpointData.serviceDescription))) {
            return false;
        }
        boolean isSetChannelIds = isSetChannelIds();
        boolean isSetChannelIds2 = serviceEndpointData.isSetChannelIds();
        if (!isSetChannelIds && !isSetChannelIds2) {
            return true;
        }
        if (isSetChannelIds && isSetChannelIds2 && this.channelIds.equals(serviceEndpointData.channelIds)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Subclass instances pass this check, unlike compareTo, which orders different classes by
        // their names.
        if (obj instanceof ServiceEndpointData) {
            return equals((ServiceEndpointData) obj);
        }
        return false;
    }

    public List<String> getChannelIds() {
        return this.channelIds;
    }

    /**
     * Returns null rather than an empty iterator when channelIds is unset, so callers must check
     * for null. getChannelIdsSize returns 0 in the same case.
     */
    public Iterator<String> getChannelIdsIterator() {
        List<String> list = this.channelIds;
        if (list == null) {
            return null;
        }
        return list.iterator();
    }

    public int getChannelIdsSize() {
        List<String> list = this.channelIds;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    public Device getDevice() {
        return this.device;
    }

    public Description getServiceDescription() {
        return this.serviceDescription;
    }

    @Override
    public int hashCode() {
        // A presence flag is mixed in before each set field, mirroring equals, so two instances
        // that are equal under equals feed the same flags and values.
        HashCodeBuilder hashBuilder = new HashCodeBuilder();
        boolean devicePresent = this.device != null;
        hashBuilder.append(devicePresent);
        if (devicePresent) {
            hashBuilder.append(this.device);
        }
        boolean serviceDescriptionPresent = this.serviceDescription != null;
        hashBuilder.append(serviceDescriptionPresent);
        if (serviceDescriptionPresent) {
            hashBuilder.append(this.serviceDescription);
        }
        boolean channelIdsPresent = this.channelIds != null;
        hashBuilder.append(channelIdsPresent);
        if (channelIdsPresent) {
            hashBuilder.append(this.channelIds);
        }
        return hashBuilder.build();
    }

    public boolean isSetChannelIds() {
        return this.channelIds != null;
    }

    public boolean isSetDevice() {
        return this.device != null;
    }

    public boolean isSetServiceDescription() {
        return this.serviceDescription != null;
    }

    public void read(TProtocol protocol) throws TException {
        protocol.readStructBegin();
        while (true) {
            TField readFieldBegin = protocol.readFieldBegin();
            if (readFieldBegin.type == 0) {
                protocol.readStructEnd();
                // Called only after the whole struct, including its end, has been consumed, so it
                // sees every field that was read.
                validate();
                return;
            }
            // Unknown ids, and known ids with an unexpected type, are skipped. A field absent from
            // the input keeps the value it had before read; it is not reset to null.
            short s = readFieldBegin.id;
            if (s != 1) {
                if (s != 2) {
                    if (s != 3) {
                        TProtocolUtil.skip(protocol, readFieldBegin.type);
                    } else if (readFieldBegin.type == 15) {
                        TList readListBegin = protocol.readListBegin();
                        // The list is sized from the declared count, and each element is read as a
                        // string in order.
                        this.channelIds = new ArrayList(readListBegin.size);
                        for (int i = 0; i < readListBegin.size; i++) {
                            this.channelIds.add(protocol.readString());
                        }
                        protocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(protocol, readFieldBegin.type);
                    }
                } else if (readFieldBegin.type == 12) {
                    // A fresh Description is created before reading, so any previous value is
                    // replaced rather than merged into.
                    this.serviceDescription = new Description();
                    this.serviceDescription.read(protocol);
                } else {
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                }
            } else if (readFieldBegin.type == 12) {
                this.device = new Device();
                this.device.read(protocol);
            } else {
                TProtocolUtil.skip(protocol, readFieldBegin.type);
            }
            protocol.readFieldEnd();
        }
    }

    public void setChannelIds(List<String> list) {
        this.channelIds = list;
    }

    /**
     * Passing true leaves the field untouched. Only false has an effect, and it clears the field.
     */
    public void setChannelIdsIsSet(boolean value) {
        if (value) {
            return;
        }
        this.channelIds = null;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setDeviceIsSet(boolean value) {
        if (value) {
            return;
        }
        this.device = null;
    }

    public void setServiceDescription(Description description) {
        this.serviceDescription = description;
    }

    public void setServiceDescriptionIsSet(boolean value) {
        if (value) {
            return;
        }
        this.serviceDescription = null;
    }

    /**
     * Unset fields print as null. For example, an instance with only channelIds [a, b] prints as
     * ServiceEndpointData(device:null, serviceDescription:null, channelIds:[a, b]).
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("ServiceEndpointData(");
        stringBuffer.append("device:");
        Device device = this.device;
        if (device == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(device);
        }
        stringBuffer.append(", ");
        stringBuffer.append("serviceDescription:");
        Description description = this.serviceDescription;
        if (description == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(description);
        }
        stringBuffer.append(", ");
        stringBuffer.append("channelIds:");
        List<String> list = this.channelIds;
        if (list == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(list);
        }
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    public void unsetChannelIds() {
        this.channelIds = null;
    }

    public void unsetDevice() {
        this.device = null;
    }

    public void unsetServiceDescription() {
        this.serviceDescription = null;
    }

    public void validate() {
    }

    public void write(TProtocol protocol) throws TException {
        // validate runs before anything is written, so a check that throws leaves the output
        // untouched.
        validate();
        protocol.writeStructBegin(new TStruct("ServiceEndpointData"));
        if (this.device != null) {
            protocol.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(protocol);
            protocol.writeFieldEnd();
        }
        if (this.serviceDescription != null) {
            protocol.writeFieldBegin(SERVICE_DESCRIPTION_FIELD_DESC);
            this.serviceDescription.write(protocol);
            protocol.writeFieldEnd();
        }
        if (this.channelIds != null) {
            protocol.writeFieldBegin(CHANNEL_IDS_FIELD_DESC);
            // Channel ids are tagged with element type 11 and written with writeString, the
            // pairing that read() decodes with readString.
            protocol.writeListBegin(new TList((byte) 11, this.channelIds.size()));
            for (String str : this.channelIds) {
                protocol.writeString(str);
            }
            protocol.writeListEnd();
            protocol.writeFieldEnd();
        }
        // The stop is written even when every field is unset. The result is an empty struct that
        // read() decodes back into an instance with all fields null.
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }
}
