/*
 * Holds a link record of two Device structs, a hash string and an int version, and converts it to
 * and from the Thrift wire format. read() walks field headers from a TProtocol until the stop
 * marker and fills matching fields, handing nested structs to Device.read. write() emits only
 * present fields, then the stop marker. The three reference fields count as present when non-null,
 * while the int version relies on a flag in __isset_vector that the constructors, the setter and
 * read() keep in step.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct ConnectionInfo; fields as its callers use them. */
public class ConnectionInfo implements Serializable {

    /**
     * Each descriptor pairs a field name with its Thrift TType code and id (12 STRUCT, 11 STRING,
     * 8 I32); the ids must match the cases in read() for a round trip to restore every field.
     */
    private static final TField SOURCE_FIELD_DESC = new TField("source", (byte) 12, (short) 1);
    private static final TField DESTINATION_FIELD_DESC = new TField("destination", (byte) 12, (short) 2);
    private static final TField SOURCESERVICESHASH_FIELD_DESC = new TField("sourceServicesHash", (byte) 11, (short) 3);
    private static final TField CONNECTIONINFOVERSION_FIELD_DESC = new TField("connectionInfoVersion", (byte) 8, (short) 4);

    public Device source;
    public Device destination;
    public String sourceServicesHash;
    public int connectionInfoVersion;
    /**
     * Flags are indexed by field position, so field id 4 uses slot 3. Only that slot is touched,
     * because the other fields are references whose presence is tested by null checks.
     */
    private boolean[] __isset_vector = new boolean[4];

    public ConnectionInfo() {
    }

    /**
     * Marks the version as set even when it is 0, so write() emits field 4 for any object built
     * this way.
     */
    public ConnectionInfo(Device source, Device destination, String sourceServicesHash, int connectionInfoVersion) {
        this();
        this.source = source;
        this.destination = destination;
        this.sourceServicesHash = sourceServicesHash;
        this.connectionInfoVersion = connectionInfoVersion;
        this.__isset_vector[3] = true;
    }

    /**
     * Both Devices are cloned through Device's copy constructor, so changing a copy's routes or
     * exInfo leaves the original untouched. The String is shared, which needs no copy since
     * Strings are immutable.
     */
    public ConnectionInfo(ConnectionInfo other) {
        if (other.source != null) {
            this.source = new Device(other.source);
        }
        if (other.destination != null) {
            this.destination = new Device(other.destination);
        }
        this.sourceServicesHash = other.sourceServicesHash;
        this.connectionInfoVersion = other.connectionInfoVersion;
        this.__isset_vector[3] = other.__isset_vector[3];
    }

    public ConnectionInfo deepCopy() {
        return new ConnectionInfo(this);
    }

    public Device getSource() {
        return this.source;
    }

    /**
     * Passing null makes isSetSource() false and drops field 1 from the next write().
     */
    public ConnectionInfo setSource(Device source) {
        this.source = source;
        return this;
    }

    public boolean isSetSource() {
        return this.source != null;
    }

    public Device getDestination() {
        return this.destination;
    }

    public ConnectionInfo setDestination(Device destination) {
        this.destination = destination;
        return this;
    }

    public boolean isSetDestination() {
        return this.destination != null;
    }

    public String getSourceServicesHash() {
        return this.sourceServicesHash;
    }

    public ConnectionInfo setSourceServicesHash(String sourceServicesHash) {
        this.sourceServicesHash = sourceServicesHash;
        return this;
    }

    public boolean isSetSourceServicesHash() {
        return this.sourceServicesHash != null;
    }

    public int getConnectionInfoVersion() {
        return this.connectionInfoVersion;
    }

    /**
     * Raises the presence flag too, so setConnectionInfoVersion(0) still makes write() send field
     * 4 with value 0.
     */
    public ConnectionInfo setConnectionInfoVersion(int connectionInfoVersion) {
        this.connectionInfoVersion = connectionInfoVersion;
        this.__isset_vector[3] = true;
        return this;
    }

    public boolean isSetConnectionInfoVersion() {
        return this.__isset_vector[3];
    }

    /**
     * Loops until a header of type 0 (Thrift STOP). Unknown ids, or known ids arriving with an
     * unexpected type, are skipped with TProtocolUtil.skip instead of aborting. Fields absent from
     * the stream keep whatever value the object already had.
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
                        // A fresh Device is built for each occurrence, so a repeated field 1
                        // replaces the earlier value instead of merging into it.
                        this.source = new Device();
                        this.source.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 12) {
                        this.destination = new Device();
                        this.destination.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 11) {
                        this.sourceServicesHash = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 8) {
                        this.connectionInfoVersion = iprot.readI32();
                        this.__isset_vector[3] = true;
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
     * Fields are written in id order, each only when present. An object from the no-arg
     * constructor produces a struct holding just the stop marker.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("ConnectionInfo"));
        if (this.source != null) {
            oprot.writeFieldBegin(SOURCE_FIELD_DESC);
            this.source.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.destination != null) {
            oprot.writeFieldBegin(DESTINATION_FIELD_DESC);
            this.destination.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.sourceServicesHash != null) {
            oprot.writeFieldBegin(SOURCESERVICESHASH_FIELD_DESC);
            oprot.writeString(this.sourceServicesHash);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[3]) {
            oprot.writeFieldBegin(CONNECTIONINFOVERSION_FIELD_DESC);
            oprot.writeI32(this.connectionInfoVersion);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof ConnectionInfo)) {
            return false;
        }
        ConnectionInfo that = (ConnectionInfo) o;
        if (this.source == null ? that.source != null : !this.source.equals(that.source)) {
            return false;
        }
        if (this.destination == null ? that.destination != null : !this.destination.equals(that.destination)) {
            return false;
        }
        if (this.sourceServicesHash == null ? that.sourceServicesHash != null : !this.sourceServicesHash.equals(that.sourceServicesHash)) {
            return false;
        }
        // Compares the presence flag as well as the value, so an unset version of 0 and an
        // explicitly set 0 are unequal.
        if (this.__isset_vector[3] != that.__isset_vector[3] || this.connectionInfoVersion != that.connectionInfoVersion) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The version is boxed into the array, and null references hash as 0. The flag is left
        // out, yet equal objects still hash alike because they always share the version value.
        return java.util.Arrays.hashCode(new Object[] {source, destination, sourceServicesHash, connectionInfoVersion});
    }

    @Override
    public String toString() {
        return "ConnectionInfo(" + "source:" + this.source + ", " + "destination:" + this.destination + ", " + "sourceServicesHash:" + this.sourceServicesHash + ", " + "connectionInfoVersion:" + this.connectionInfoVersion + ")";
    }
}
