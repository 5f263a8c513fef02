/*
 * Pairs a Device with the Description of a callback service and serializes the pair as a Thrift
 * struct, delegating fields 1 and 2 to Device and Description. Both fields are structs, so
 * presence is simply non-null and no flag array is kept. The copy constructor clones each nested
 * struct through that struct's own copy constructor.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct DeviceCallback; fields as its callers use them. */
public class DeviceCallback implements Serializable {

    /**
     * Both descriptors use TType 12 (STRUCT); ids 1 and 2 must match the cases in read().
     */
    private static final TField DEVICE_FIELD_DESC = new TField("device", (byte) 12, (short) 1);
    private static final TField CALLBACKSERVICE_FIELD_DESC = new TField("callbackService", (byte) 12, (short) 2);

    public Device device;
    public Description callbackService;

    public DeviceCallback() {
    }

    /**
     * Stores both references as given, so the callback shares them with the caller until deepCopy
     * is used.
     */
    public DeviceCallback(Device device, Description callbackService) {
        this();
        this.device = device;
        this.callbackService = callbackService;
    }

    /**
     * A null field in other stays null here, and a non-null one is replaced by an independent
     * copy.
     */
    public DeviceCallback(DeviceCallback other) {
        if (other.device != null) {
            this.device = new Device(other.device);
        }
        if (other.callbackService != null) {
            this.callbackService = new Description(other.callbackService);
        }
    }

    public DeviceCallback deepCopy() {
        return new DeviceCallback(this);
    }

    public Device getDevice() {
        return this.device;
    }

    public DeviceCallback setDevice(Device device) {
        this.device = device;
        return this;
    }

    public boolean isSetDevice() {
        return this.device != null;
    }

    public Description getCallbackService() {
        return this.callbackService;
    }

    public DeviceCallback setCallbackService(Description callbackService) {
        this.callbackService = callbackService;
        return this;
    }

    public boolean isSetCallbackService() {
        return this.callbackService != null;
    }

    /**
     * Reads until the type-0 stop header. Each struct field gets a fresh object filled by its own
     * read(), and unknown or mistyped fields are skipped.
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
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 12) {
                        this.callbackService = new Description();
                        this.callbackService.read(iprot);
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
     * A callback with both fields null writes only the stop marker.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("DeviceCallback"));
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.callbackService != null) {
            oprot.writeFieldBegin(CALLBACKSERVICE_FIELD_DESC);
            this.callbackService.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceCallback)) {
            return false;
        }
        DeviceCallback that = (DeviceCallback) o;
        // Delegates to Device.equals and Description.equals, so the presence flags inside those
        // structs also affect the result.
        if (this.device == null ? that.device != null : !this.device.equals(that.device)) {
            return false;
        }
        if (this.callbackService == null ? that.callbackService != null : !this.callbackService.equals(that.callbackService)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null fields add 0 to the hash that Arrays.hashCode computes.
        return java.util.Arrays.hashCode(new Object[] {device, callbackService});
    }

    @Override
    public String toString() {
        return "DeviceCallback(" + "device:" + this.device + ", " + "callbackService:" + this.callbackService + ")";
    }
}
