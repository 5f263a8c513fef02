/*
 * Pairs one Device with the list of Description entries offered with it, and moves that pair
 * across an Apache Thrift protocol. read walks the incoming fields by id until the stop marker and
 * builds the nested Device and Description objects through their own read methods. write emits
 * only the non-null fields, in id order, and closes with a stop marker. The copy constructor,
 * equals and hashCode all work field by field over the same two members, and the setters return
 * this so that calls can be chained.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct DeviceServices; fields as its callers use them. */
public class DeviceServices implements Serializable {

    /**
     * Field id 1 with Thrift type code 12, a nested struct; read matches on this same id and type,
     * so the two must change together.
     */
    private static final TField DEVICE_FIELD_DESC = new TField("device", (byte) 12, (short) 1);
    /**
     * Field id 2 with type code 15, a list; write tags each element as a struct (code 12).
     */
    private static final TField SERVICES_FIELD_DESC = new TField("services", (byte) 15, (short) 2);

    public Device device;
    public List<Description> services;

    public DeviceServices() {
    }

    public DeviceServices(Device device, List<Description> services) {
        this();
        this.device = device;
        this.services = services;
    }

    /**
     * Builds new Device and Description objects through their copy constructors and puts them in a
     * fresh ArrayList, so adding to or removing from the copy's list leaves the source list
     * untouched; a null field in the source stays null here.
     */
    public DeviceServices(DeviceServices other) {
        if (other.device != null) {
            this.device = new Device(other.device);
        }
        if (other.services != null) {
            this.services = new ArrayList<Description>();
            for (Description e : other.services) {
                this.services.add(new Description(e));
            }
        }
    }

    public DeviceServices deepCopy() {
        return new DeviceServices(this);
    }

    public Device getDevice() {
        return this.device;
    }

    public DeviceServices setDevice(Device device) {
        this.device = device;
        return this;
    }

    public boolean isSetDevice() {
        return this.device != null;
    }

    public List<Description> getServices() {
        return this.services;
    }

    public DeviceServices setServices(List<Description> services) {
        this.services = services;
        return this;
    }

    public boolean isSetServices() {
        return this.services != null;
    }

    public int getServicesSize() {
        // An unset list reports 0, the same as an empty one; use isSetServices to tell the two
        // apart.
        return this.services == null ? 0 : this.services.size();
    }

    /**
     * Fields absent from the input keep whatever value this object already had, so a reused
     * instance can carry an old device or list forward.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // Type code 0 is the stop marker that ends the struct's field sequence.
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                case 1:
                    if (field.type == 12) {
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        // A field with the expected id but the wrong type is skipped rather than
                        // rejected, as unknown ids are in the default branch, so an extra or
                        // changed field from a peer does not break decoding.
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 15) {
                        TList l = iprot.readListBegin();
                        // The list is presized from the header; a header announcing 3 elements
                        // reads exactly three Description structs, in order.
                        this.services = new ArrayList<Description>(l.size);
                        for (int i = 0; i < l.size; i++) {
                            Description e = new Description();
                            e.read(iprot);
                            this.services.add(e);
                        }
                        iprot.readListEnd();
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
        oprot.writeStructBegin(new TStruct("DeviceServices"));
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.services != null) {
            oprot.writeFieldBegin(SERVICES_FIELD_DESC);
            oprot.writeListBegin(new TList((byte) 12, this.services.size()));
            // Every element must be non-null, since write is called on each one.
            for (Description e : this.services) {
                e.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceServices)) {
            return false;
        }
        DeviceServices that = (DeviceServices) o;
        if (this.device == null ? that.device != null : !this.device.equals(that.device)) {
            return false;
        }
        if (this.services == null ? that.services != null : !this.services.equals(that.services)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects hash alike;
        // Arrays.hashCode accepts null fields.
        return java.util.Arrays.hashCode(new Object[] {device, services});
    }

    @Override
    public String toString() {
        return "DeviceServices(" + "device:" + this.device + ", " + "services:" + this.services + ")";
    }
}
