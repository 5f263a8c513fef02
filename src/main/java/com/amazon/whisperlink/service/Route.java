/*
 * Holds a network route as two address strings and two int ports, and moves it to and from a
 * Thrift protocol stream. The strings count as present when non-null. The int ports carry explicit
 * presence flags in __isset_vector slots 2 and 3, which the setters, the full constructor, read
 * and the copy constructor keep in step. write emits only present fields, so a port that was never
 * set, or was cleared with setUnsecurePortIsSet(false), is left off the wire even if its value is
 * nonzero. equals, compareTo and hashCode give identity and ordering over the four fields.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct Route; fields as its callers use them. */
public class Route implements Serializable, Comparable<Route> {

    /**
     * Each descriptor pairs a wire name with a Thrift type code and a field id. read matches
     * incoming ids 1 to 4 against these same ids and types, so changing one here without changing
     * the matching case in read breaks round trips.
     */
    private static final TField IPV4_FIELD_DESC = new TField("ipv4", (byte) 11, (short) 1);
    private static final TField IPV6_FIELD_DESC = new TField("ipv6", (byte) 11, (short) 2);
    private static final TField UNSECUREPORT_FIELD_DESC = new TField("unsecurePort", (byte) 8, (short) 3);
    private static final TField SECUREPORT_FIELD_DESC = new TField("securePort", (byte) 8, (short) 4);

    public String ipv4;
    public String ipv6;
    public int unsecurePort;
    public int securePort;
    /**
     * Presence flags for the primitive ports: index 2 for unsecurePort and index 3 for securePort.
     * An int cannot be null, so without these flags write could not tell an unset port from port
     * 0.
     */
    private boolean[] __isset_vector = new boolean[4];

    public Route() {
    }

    /**
     * Marks both ports as set even when they are passed as 0, so write always emits them; a null
     * ipv4 or ipv6 is simply left out on write.
     */
    public Route(String ipv4, String ipv6, int unsecurePort, int securePort) {
        this();
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
        this.unsecurePort = unsecurePort;
        this.__isset_vector[2] = true;
        this.securePort = securePort;
        this.__isset_vector[3] = true;
    }

    /**
     * Copies the values and the port flags; the string fields share references to immutable String
     * objects.
     */
    public Route(Route other) {
        this.ipv4 = other.ipv4;
        this.ipv6 = other.ipv6;
        this.unsecurePort = other.unsecurePort;
        this.__isset_vector[2] = other.__isset_vector[2];
        this.securePort = other.securePort;
        this.__isset_vector[3] = other.__isset_vector[3];
    }

    public Route deepCopy() {
        return new Route(this);
    }

    public String getIpv4() {
        return this.ipv4;
    }

    public Route setIpv4(String ipv4) {
        this.ipv4 = ipv4;
        return this;
    }

    public boolean isSetIpv4() {
        return this.ipv4 != null;
    }

    public String getIpv6() {
        return this.ipv6;
    }

    public Route setIpv6(String ipv6) {
        this.ipv6 = ipv6;
        return this;
    }

    public boolean isSetIpv6() {
        return this.ipv6 != null;
    }

    public int getUnsecurePort() {
        return this.unsecurePort;
    }

    public Route setUnsecurePort(int unsecurePort) {
        this.unsecurePort = unsecurePort;
        this.__isset_vector[2] = true;
        return this;
    }

    public boolean isSetUnsecurePort() {
        return this.__isset_vector[2];
    }

    /**
     * Clears or sets the flag without touching the value; a cleared port is skipped by write and
     * makes equals fail against a route whose flag is set.
     */
    public void setUnsecurePortIsSet(boolean value) {
        this.__isset_vector[2] = value;
    }

    public int getSecurePort() {
        return this.securePort;
    }

    public Route setSecurePort(int securePort) {
        this.securePort = securePort;
        this.__isset_vector[3] = true;
        return this;
    }

    public boolean isSetSecurePort() {
        return this.__isset_vector[3];
    }

    public void setSecurePortIsSet(boolean value) {
        this.__isset_vector[3] = value;
    }

    /**
     * Reads fields until it meets a field of type 0, Thrift's stop marker. Ids or types it does
     * not expect are skipped with TProtocolUtil.skip rather than failing, so data from a writer
     * with extra fields still parses. Fields missing from the stream keep whatever this object
     * held before, flags included.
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
                        this.ipv4 = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 11) {
                        this.ipv6 = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 8) {
                        // Setting the flag here is what lets a port of 0 read from the wire be
                        // written out again later.
                        this.unsecurePort = iprot.readI32();
                        this.__isset_vector[2] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 8) {
                        this.securePort = iprot.readI32();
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
     * Writes the present fields in id order and closes with writeFieldStop, which read relies on
     * to end its loop.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("Route"));
        if (this.ipv4 != null) {
            oprot.writeFieldBegin(IPV4_FIELD_DESC);
            oprot.writeString(this.ipv4);
            oprot.writeFieldEnd();
        }
        if (this.ipv6 != null) {
            oprot.writeFieldBegin(IPV6_FIELD_DESC);
            oprot.writeString(this.ipv6);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[2]) {
            oprot.writeFieldBegin(UNSECUREPORT_FIELD_DESC);
            oprot.writeI32(this.unsecurePort);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[3]) {
            oprot.writeFieldBegin(SECUREPORT_FIELD_DESC);
            oprot.writeI32(this.securePort);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public int compareTo(Route other) {
        int c;
        if ((c = TBaseHelper.compareTo(this.isSetIpv4(), other.isSetIpv4())) != 0) {
            return c;
        }
        // The value comparison runs only when this side's ipv4 is set; the presence check above
        // has already ensured the other side is set too, so neither string is null here.
        if (isSetIpv4() && (c = TBaseHelper.compareTo(this.ipv4, other.ipv4)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.isSetIpv6(), other.isSetIpv6())) != 0) {
            return c;
        }
        if (isSetIpv6() && (c = TBaseHelper.compareTo(this.ipv6, other.ipv6)) != 0) {
            return c;
        }
        if ((c = TBaseHelper.compareTo(this.unsecurePort, other.unsecurePort)) != 0) {
            return c;
        }
        return TBaseHelper.compareTo(this.securePort, other.securePort);
    }

    /**
     * Equal routes need equal strings (two nulls count as equal), the same port flags and the same
     * port values. So new Route() and new Route().setUnsecurePort(0) differ: both hold 0, but only
     * the second has its flag set.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Route)) {
            return false;
        }
        Route that = (Route) o;
        if (this.ipv4 == null ? that.ipv4 != null : !this.ipv4.equals(that.ipv4)) {
            return false;
        }
        if (this.ipv6 == null ? that.ipv6 != null : !this.ipv6.equals(that.ipv6)) {
            return false;
        }
        if (this.__isset_vector[2] != that.__isset_vector[2] || this.unsecurePort != that.unsecurePort) {
            return false;
        }
        if (this.__isset_vector[3] != that.__isset_vector[3] || this.securePort != that.securePort) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the four values without the flags; routes that equals accepts always share those
     * values, so they hash alike.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {ipv4, ipv6, unsecurePort, securePort});
    }

    /**
     * Prints the port values whether or not they are flagged as set, so an unset port shows as 0.
     */
    @Override
    public String toString() {
        return "Route(" + "ipv4:" + this.ipv4 + ", " + "ipv6:" + this.ipv6 + ", " + "unsecurePort:" + this.unsecurePort + ", " + "securePort:" + this.securePort + ")";
    }
}
