/*
 * Carries manufacturer and model strings plus a nested Dictionary of capabilities, and moves them
 * across an Apache Thrift protocol as fields 1, 2 and 3. read fills the fields by id, skips
 * anything it does not recognize, and hands field 3 to Dictionary.read. write emits only the
 * non-null fields, followed by a stop marker. The copy constructor, compareTo, equals and hashCode
 * each visit the three fields in the same order, and compareTo relies on Dictionary being
 * Comparable for its last step.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct ExtendedInfo; fields as its callers use them. */
public class ExtendedInfo implements Serializable, Comparable<ExtendedInfo> {

    private static final TField MANUFACTURER_FIELD_DESC = new TField("manufacturer", (byte) 11, (short) 1);
    private static final TField MODEL_FIELD_DESC = new TField("model", (byte) 11, (short) 2);
    /**
     * Type code 12 marks a nested struct, while the 11 on the two fields above marks strings.
     */
    private static final TField CAPABILITIES_FIELD_DESC = new TField("capabilities", (byte) 12, (short) 3);

    public String manufacturer;
    public String model;
    public Dictionary capabilities;

    public ExtendedInfo() {
    }

    public ExtendedInfo(String manufacturer, String model, Dictionary capabilities) {
        this();
        this.manufacturer = manufacturer;
        this.model = model;
        this.capabilities = capabilities;
    }

    /**
     * The strings are shared, since Java strings are immutable. capabilities gets a new Dictionary
     * whose map is a separate HashMap, so edits to one object's capabilities map do not show up in
     * the other.
     */
    public ExtendedInfo(ExtendedInfo other) {
        this.manufacturer = other.manufacturer;
        this.model = other.model;
        if (other.capabilities != null) {
            this.capabilities = new Dictionary(other.capabilities);
        }
    }

    public ExtendedInfo deepCopy() {
        return new ExtendedInfo(this);
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public ExtendedInfo setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public boolean isSetManufacturer() {
        return this.manufacturer != null;
    }

    public String getModel() {
        return this.model;
    }

    public ExtendedInfo setModel(String model) {
        this.model = model;
        return this;
    }

    public boolean isSetModel() {
        return this.model != null;
    }

    public Dictionary getCapabilities() {
        return this.capabilities;
    }

    public ExtendedInfo setCapabilities(Dictionary capabilities) {
        this.capabilities = capabilities;
        return this;
    }

    public boolean isSetCapabilities() {
        return this.capabilities != null;
    }

    /**
     * Fields missing from the input keep their prior values when an instance is reused.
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
                    // A manufacturer field that arrives with another type code is skipped, leaving
                    // the current value unchanged.
                    if (field.type == 11) {
                        this.manufacturer = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 11) {
                        this.model = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 12) {
                        // A fresh Dictionary is created each time field 3 appears, so a repeated
                        // field 3 replaces the earlier capabilities rather than merging with them.
                        this.capabilities = new Dictionary();
                        this.capabilities.read(iprot);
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
        oprot.writeStructBegin(new TStruct("ExtendedInfo"));
        if (this.manufacturer != null) {
            oprot.writeFieldBegin(MANUFACTURER_FIELD_DESC);
            oprot.writeString(this.manufacturer);
            oprot.writeFieldEnd();
        }
        if (this.model != null) {
            oprot.writeFieldBegin(MODEL_FIELD_DESC);
            oprot.writeString(this.model);
            oprot.writeFieldEnd();
        }
        if (this.capabilities != null) {
            oprot.writeFieldBegin(CAPABILITIES_FIELD_DESC);
            this.capabilities.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public int compareTo(ExtendedInfo other) {
        int c;
        if ((c = TBaseHelper.compareTo(this.isSetManufacturer(), other.isSetManufacturer())) != 0) {
            return c;
        }
        // Checking isSetManufacturer on this alone is enough, because the step above has already
        // returned unless both sides agree on set-ness.
        if (isSetManufacturer() && (c = TBaseHelper.compareTo(this.manufacturer, other.manufacturer)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.isSetModel(), other.isSetModel())) != 0) {
            return c;
        }
        if (isSetModel() && (c = TBaseHelper.compareTo(this.model, other.model)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.isSetCapabilities(), other.isSetCapabilities())) != 0) {
            return c;
        }
        return isSetCapabilities() ? TBaseHelper.compareTo(this.capabilities, other.capabilities) : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExtendedInfo)) {
            return false;
        }
        ExtendedInfo that = (ExtendedInfo) o;
        if (this.manufacturer == null ? that.manufacturer != null : !this.manufacturer.equals(that.manufacturer)) {
            return false;
        }
        if (this.model == null ? that.model != null : !this.model.equals(that.model)) {
            return false;
        }
        if (this.capabilities == null ? that.capabilities != null : !this.capabilities.equals(that.capabilities)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects hash alike.
        return java.util.Arrays.hashCode(new Object[] {manufacturer, model, capabilities});
    }

    @Override
    public String toString() {
        return "ExtendedInfo(" + "manufacturer:" + this.manufacturer + ", " + "model:" + this.model + ", " + "capabilities:" + this.capabilities + ")";
    }
}
