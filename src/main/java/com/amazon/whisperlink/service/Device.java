/*
 * Describes a device by name, uuid, integer type, a map of named Route structs, an account string
 * and a nested ExtendedInfo, and moves it across a Thrift protocol. read() and write() walk fields
 * 1 to 6, passing each map value to Route.read or Route.write and exInfo to ExtendedInfo.read or
 * ExtendedInfo.write. Only deviceType uses a presence flag; every other field is present when
 * non-null. The copy constructor clones the map, each Route and the ExtendedInfo, so a deepCopy's
 * nested structs can be changed without affecting the original.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct Device; fields as its callers use them. */
public class Device implements Serializable, Comparable<Device> {

    /**
     * TType codes: 11 STRING, 8 I32, 13 MAP, 12 STRUCT. The routes map is further described at
     * write time as STRING keys mapped to STRUCT values.
     */
    private static final TField FRIENDLYNAME_FIELD_DESC = new TField("friendlyName", (byte) 11, (short) 1);
    private static final TField UUID_FIELD_DESC = new TField("uuid", (byte) 11, (short) 2);
    private static final TField DEVICETYPE_FIELD_DESC = new TField("deviceType", (byte) 8, (short) 3);
    private static final TField ROUTES_FIELD_DESC = new TField("routes", (byte) 13, (short) 4);
    private static final TField ACCOUNTHINT_FIELD_DESC = new TField("accountHint", (byte) 11, (short) 5);
    private static final TField EXINFO_FIELD_DESC = new TField("exInfo", (byte) 12, (short) 6);

    public String friendlyName;
    public String uuid;
    public int deviceType;
    public Map<String, Route> routes;
    public String accountHint;
    public ExtendedInfo exInfo;
    /**
     * Only slot 2, for field id 3 (deviceType), is read or written. The other fields are
     * references whose presence is their non-null state.
     */
    private boolean[] __isset_vector = new boolean[6];

    public Device() {
    }

    /**
     * The routes map and exInfo are stored as given, not copied, so later changes through the
     * caller's references show up in this Device.
     */
    public Device(String friendlyName, String uuid, int deviceType, Map<String, Route> routes, String accountHint, ExtendedInfo exInfo) {
        this();
        this.friendlyName = friendlyName;
        this.uuid = uuid;
        this.deviceType = deviceType;
        this.__isset_vector[2] = true;
        this.routes = routes;
        this.accountHint = accountHint;
        this.exInfo = exInfo;
    }

    /**
     * Route values are cloned one by one into a fresh HashMap, with null values kept as null. Keys
     * are Strings and are shared.
     */
    public Device(Device other) {
        this.friendlyName = other.friendlyName;
        this.uuid = other.uuid;
        this.deviceType = other.deviceType;
        this.__isset_vector[2] = other.__isset_vector[2];
        if (other.routes != null) {
            this.routes = new HashMap<String, Route>();
            for (Map.Entry<String, Route> e : other.routes.entrySet()) {
                this.routes.put(e.getKey(), e.getValue() == null ? null : new Route(e.getValue()));
            }
        }
        this.accountHint = other.accountHint;
        if (other.exInfo != null) {
            this.exInfo = new ExtendedInfo(other.exInfo);
        }
    }

    public Device deepCopy() {
        return new Device(this);
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public Device setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
        return this;
    }

    public boolean isSetFriendlyName() {
        return this.friendlyName != null;
    }

    public String getUuid() {
        return this.uuid;
    }

    public Device setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public boolean isSetUuid() {
        return this.uuid != null;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public Device setDeviceType(int deviceType) {
        this.deviceType = deviceType;
        this.__isset_vector[2] = true;
        return this;
    }

    public boolean isSetDeviceType() {
        return this.__isset_vector[2];
    }

    public Map<String, Route> getRoutes() {
        return this.routes;
    }

    /**
     * Stores the map reference itself, so putToRoutes on this Device then writes into the caller's
     * map.
     */
    public Device setRoutes(Map<String, Route> routes) {
        this.routes = routes;
        return this;
    }

    public boolean isSetRoutes() {
        return this.routes != null;
    }

    public int getRoutesSize() {
        return this.routes == null ? 0 : this.routes.size();
    }

    /**
     * Creates the map lazily on first use. Calling this on a Device with no routes makes
     * isSetRoutes() true and getRoutesSize() 1.
     */
    public void putToRoutes(String key, Route val) {
        if (this.routes == null) {
            this.routes = new HashMap<String, Route>();
        }
        this.routes.put(key, val);
    }

    public String getAccountHint() {
        return this.accountHint;
    }

    public Device setAccountHint(String accountHint) {
        this.accountHint = accountHint;
        return this;
    }

    public boolean isSetAccountHint() {
        return this.accountHint != null;
    }

    public ExtendedInfo getExInfo() {
        return this.exInfo;
    }

    public Device setExInfo(ExtendedInfo exInfo) {
        this.exInfo = exInfo;
        return this;
    }

    public boolean isSetExInfo() {
        return this.exInfo != null;
    }

    /**
     * Reads until the type-0 stop header, skipping unknown ids and known ids of the wrong type. A
     * repeated field replaces the earlier value.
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
                        this.friendlyName = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 11) {
                        this.uuid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 8) {
                        this.deviceType = iprot.readI32();
                        this.__isset_vector[2] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 13) {
                        // readMapBegin yields the declared entry count. The loop reads that many
                        // pairs, each a String key followed by a Route struct, and a duplicate key
                        // keeps the last Route read.
                        TMap m = iprot.readMapBegin();
                        // The map is sized at twice the declared count. For 3 entries, HashMap(6)
                        // rounds its table to 8 with a resize threshold of 6, so all entries fit
                        // without rehashing. A negative count from the stream makes the HashMap
                        // constructor throw IllegalArgumentException.
                        this.routes = new HashMap<String, Route>(2 * m.size);
                        for (int i = 0; i < m.size; i++) {
                            String key = iprot.readString();
                            Route val = new Route();
                            val.read(iprot);
                            this.routes.put(key, val);
                        }
                        iprot.readMapEnd();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5:
                    if (field.type == 11) {
                        this.accountHint = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6:
                    if (field.type == 12) {
                        this.exInfo = new ExtendedInfo();
                        this.exInfo.read(iprot);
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
        oprot.writeStructBegin(new TStruct("Device"));
        if (this.friendlyName != null) {
            oprot.writeFieldBegin(FRIENDLYNAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }
        if (this.uuid != null) {
            oprot.writeFieldBegin(UUID_FIELD_DESC);
            oprot.writeString(this.uuid);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[2]) {
            oprot.writeFieldBegin(DEVICETYPE_FIELD_DESC);
            oprot.writeI32(this.deviceType);
            oprot.writeFieldEnd();
        }
        if (this.routes != null) {
            oprot.writeFieldBegin(ROUTES_FIELD_DESC);
            // The map header carries STRING keys, STRUCT values and the current size, which must
            // equal the number of pairs the loop then emits.
            oprot.writeMapBegin(new TMap((byte) 11, (byte) 12, this.routes.size()));
            for (Map.Entry<String, Route> e : this.routes.entrySet()) {
                oprot.writeString(e.getKey());
                // Each value is written as a nested Route struct immediately after its key,
                // mirroring the order read() expects.
                e.getValue().write(oprot);
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        if (this.accountHint != null) {
            oprot.writeFieldBegin(ACCOUNTHINT_FIELD_DESC);
            oprot.writeString(this.accountHint);
            oprot.writeFieldEnd();
        }
        if (this.exInfo != null) {
            oprot.writeFieldBegin(EXINFO_FIELD_DESC);
            this.exInfo.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Works through the fields in id order. For each reference field, unset sorts before set, and
     * values are compared only when set. deviceType is compared by value alone, ignoring its flag.
     * The routes map goes through TBaseHelper's map comparison.
     */
    @Override
    public int compareTo(Device other) {
        int c;
        if ((c = TBaseHelper.compareTo(this.isSetFriendlyName(), other.isSetFriendlyName())) != 0) {
            return c;
        }
        if (isSetFriendlyName() && (c = TBaseHelper.compareTo(this.friendlyName, other.friendlyName)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.isSetUuid(), other.isSetUuid())) != 0) {
            return c;
        }
        if (isSetUuid() && (c = TBaseHelper.compareTo(this.uuid, other.uuid)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.deviceType, other.deviceType)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.isSetRoutes(), other.isSetRoutes())) != 0) {
            return c;
        }
        if (isSetRoutes() && (c = TBaseHelper.compareTo(this.routes, other.routes)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.isSetAccountHint(), other.isSetAccountHint())) != 0) {
            return c;
        }
        if (isSetAccountHint() && (c = TBaseHelper.compareTo(this.accountHint, other.accountHint)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.isSetExInfo(), other.isSetExInfo())) != 0) {
            return c;
        }
        if (isSetExInfo() && (c = TBaseHelper.compareTo(this.exInfo, other.exInfo)) != 0) {
            return c;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }
        Device that = (Device) o;
        if (this.friendlyName == null ? that.friendlyName != null : !this.friendlyName.equals(that.friendlyName)) {
            return false;
        }
        if (this.uuid == null ? that.uuid != null : !this.uuid.equals(that.uuid)) {
            return false;
        }
        // deviceType matches only when both its flag and its value agree.
        if (this.__isset_vector[2] != that.__isset_vector[2] || this.deviceType != that.deviceType) {
            return false;
        }
        // Uses Map.equals, which relies on Route.equals for each value and ignores entry order.
        if (this.routes == null ? that.routes != null : !this.routes.equals(that.routes)) {
            return false;
        }
        if (this.accountHint == null ? that.accountHint != null : !this.accountHint.equals(that.accountHint)) {
            return false;
        }
        if (this.exInfo == null ? that.exInfo != null : !this.exInfo.equals(that.exInfo)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // routes contributes Map.hashCode, so the hash changes whenever an entry is added or
        // replaced. A Device used as a HashMap key must keep its routes unchanged while stored.
        return java.util.Arrays.hashCode(new Object[] {friendlyName, uuid, deviceType, routes, accountHint, exInfo});
    }

    @Override
    public String toString() {
        return "Device(" + "friendlyName:" + this.friendlyName + ", " + "uuid:" + this.uuid + ", " + "deviceType:" + this.deviceType + ", " + "routes:" + this.routes + ", " + "accountHint:" + this.accountHint + ", " + "exInfo:" + this.exInfo + ")";
    }
}
