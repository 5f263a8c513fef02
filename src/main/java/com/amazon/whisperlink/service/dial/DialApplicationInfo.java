/*
 * Holds the reported state of an application and moves it to and from a Protocol field by field:
 * its status, whether it may be stopped, a map of extra string pairs and a version string. Each
 * field has a numbered descriptor, and write emits the present fields under those ids. read
 * matches incoming ids and type codes against the same numbers and skips anything it does not
 * recognize. A null marks an object field as absent, while the boolean allowStop keeps a separate
 * flag in __isset_vector, which the setters, clear, the copy constructor and read keep in step.
 * equals, hashCode and compareTo all walk the fields in id order.
 */
package com.amazon.whisperlink.service.dial;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.protocol.TField;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public class DialApplicationInfo implements Serializable {
    /**
     * Index of allowStop's flag in __isset_vector. A primitive boolean cannot be null, so this
     * flag is the only way to tell an unset false from an explicit false.
     */
    private static final int __ALLOWSTOP_ISSET_ID = 0;
    /**
     * Each descriptor pairs a field name with the type code that read checks for and the field id.
     * read's switch repeats ids 1 to 4 with the same type codes, so changing one side alone breaks
     * decoding.
     */
    private static final TField ADDITIONAL_DATA_FIELD_DESC = new TField("additionalData", (byte) 13, (short) 3);
    private static final TField ALLOW_STOP_FIELD_DESC = new TField("allowStop", (byte) 2, (short) 2);
    private static final TField DIAL_VERSION_FIELD_DESC = new TField("dialVersion", (byte) 11, (short) 4);
    private static final TField STATUS_FIELD_DESC = new TField("status", (byte) 8, (short) 1);
    public Map<String, String> additionalData;
    public boolean allowStop;
    /**
     * One slot per primitive field; only allowStop needs one.
     */
    private boolean[] __isset_vector = new boolean[1];
    public String dialVersion;
    public ApplicationStatus status;

    /**
     * allowStop is assigned directly here, so its flag is raised by hand. additionalData and
     * dialVersion stay null and write omits them.
     */
    public DialApplicationInfo(ApplicationStatus applicationStatus, boolean allowStop) {
        this();
        this.status = applicationStatus;
        this.allowStop = allowStop;
        this.__isset_vector[0] = true;
    }

    public DialApplicationInfo(DialApplicationInfo dialApplicationInfo) {
        // Copies the presence flags first, so an unset allowStop stays unset in the copy even
        // though its value is copied too.
        System.arraycopy(dialApplicationInfo.__isset_vector, 0, this.__isset_vector, 0, dialApplicationInfo.__isset_vector.length);
        if (dialApplicationInfo.status != null) {
            this.status = dialApplicationInfo.status;
        }
        this.allowStop = dialApplicationInfo.allowStop;
        if (dialApplicationInfo.additionalData != null) {
            // Builds a fresh HashMap so that later puts on either object leave the other
            // unchanged. The string keys and values are shared, and status keeps the same
            // constant.
            Map hashMap = new HashMap();
            for (Entry entry : dialApplicationInfo.additionalData.entrySet()) {
                hashMap.put((String) entry.getKey(), (String) entry.getValue());
            }
            this.additionalData = hashMap;
        }
        if (dialApplicationInfo.dialVersion != null) {
            this.dialVersion = dialApplicationInfo.dialVersion;
        }
    }

    public DialApplicationInfo() {
    }

    /**
     * Returns every field to the state left by the no-argument constructor, including lowering
     * allowStop's flag.
     */
    public void clear() {
        this.status = null;
        setAllowStopIsSet(false);
        this.allowStop = false;
        this.additionalData = null;
        this.dialVersion = null;
    }

    /**
     * Orders by field id. For each field it compares presence first and compares values only when
     * both sides have the field, returning at the first difference. An object of another class is
     * ordered by class name, and a null argument throws NullPointerException at getClass.
     */
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        DialApplicationInfo dialApplicationInfo = (DialApplicationInfo) obj;
        int compare = TBaseHelper.compareTo(this.status != null, dialApplicationInfo.status != null);
        if (compare != 0) {
            return compare;
        }
        if (this.status != null) {
            compare = TBaseHelper.compareTo(this.status, dialApplicationInfo.status);
            if (compare != 0) {
                return compare;
            }
        }
        // allowStop's presence comes from its flag, so two objects with the same allowStop value
        // still differ here when only one has the flag set.
        compare = TBaseHelper.compareTo(this.__isset_vector[0], dialApplicationInfo.__isset_vector[0]);
        if (compare != 0) {
            return compare;
        }
        if (this.__isset_vector[0]) {
            compare = TBaseHelper.compareTo(this.allowStop, dialApplicationInfo.allowStop);
            if (compare != 0) {
                return compare;
            }
        }
        compare = TBaseHelper.compareTo(this.additionalData != null, dialApplicationInfo.additionalData != null);
        if (compare != 0) {
            return compare;
        }
        if (this.additionalData != null) {
            compare = TBaseHelper.compareTo(this.additionalData, dialApplicationInfo.additionalData);
            if (compare != 0) {
                return compare;
            }
        }
        compare = TBaseHelper.compareTo(this.dialVersion != null, dialApplicationInfo.dialVersion != null);
        if (compare != 0) {
            return compare;
        }
        if (this.dialVersion != null) {
            compare = TBaseHelper.compareTo(this.dialVersion, dialApplicationInfo.dialVersion);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    public DialApplicationInfo deepCopy() {
        return new DialApplicationInfo(this);
    }

    /**
     * A null field matches only another null. allowStop is compared by value alone, without its
     * flag.
     */
    public boolean equals(DialApplicationInfo dialApplicationInfo) {
        if (dialApplicationInfo == null) {
            return false;
        }
        boolean thisPresent = this.status != null;
        boolean thatPresent = dialApplicationInfo.status != null;
        if (thisPresent || thatPresent) {
            if (!thisPresent || !thatPresent) {
                return false;
            }
            if (!this.status.equals(dialApplicationInfo.status)) {
                return false;
            }
        }
        if (this.allowStop != dialApplicationInfo.allowStop) {
            return false;
        }
        thisPresent = this.additionalData != null;
        thatPresent = dialApplicationInfo.additionalData != null;
        if (thisPresent || thatPresent) {
            if (!thisPresent || !thatPresent) {
                return false;
            }
            if (!this.additionalData.equals(dialApplicationInfo.additionalData)) {
                return false;
            }
        }
        thisPresent = this.dialVersion != null;
        thatPresent = dialApplicationInfo.dialVersion != null;
        // Both dialVersions are null and every earlier field already matched, so the objects are
        // equal.
        if (!thisPresent && !thatPresent) {
            return true;
        }
        if (!thisPresent || !thatPresent) {
            return false;
        }
        if (this.dialVersion.equals(dialApplicationInfo.dialVersion)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof DialApplicationInfo) {
            return equals((DialApplicationInfo) obj);
        }
        return false;
    }

    public Map<String, String> getAdditionalData() {
        return this.additionalData;
    }

    public int getAdditionalDataSize() {
        return this.additionalData == null ? 0 : this.additionalData.size();
    }

    public String getDialVersion() {
        return this.dialVersion;
    }

    public ApplicationStatus getStatus() {
        return this.status;
    }

    /**
     * Appends a presence marker before each field, so an absent field and a present one feed
     * different sequences into the builder. status contributes its integer code rather than the
     * object.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder hashBuilder = new HashCodeBuilder();
        boolean present = this.status != null;
        hashBuilder.append(present);
        if (present) {
            hashBuilder.append(this.status.getValue());
        }
        // allowStop is always treated as present here, in line with equals, which ignores its
        // flag.
        hashBuilder.append(true);
        hashBuilder.append(this.allowStop);
        present = this.additionalData != null;
        hashBuilder.append(present);
        if (present) {
            hashBuilder.append(this.additionalData);
        }
        present = this.dialVersion != null;
        hashBuilder.append(present);
        if (present) {
            hashBuilder.append(this.dialVersion);
        }
        return hashBuilder.build();
    }

    public boolean isAllowStop() {
        return this.allowStop;
    }

    public boolean isSetAdditionalData() {
        return this.additionalData != null;
    }

    public boolean isSetAllowStop() {
        return this.__isset_vector[0];
    }

    public boolean isSetDialVersion() {
        return this.dialVersion != null;
    }

    public boolean isSetStatus() {
        return this.status != null;
    }

    /**
     * Creates the map on first use, so the first put works on an object whose additionalData is
     * null. A repeated key replaces the earlier value.
     */
    public void putToAdditionalData(String str, String str2) {
        if (this.additionalData == null) {
            this.additionalData = new HashMap();
        }
        this.additionalData.put(str, str2);
    }

    /**
     * Reads fields in any order until a field of type 0 marks the end. A known id with a type code
     * other than its descriptor's is skipped instead of read, and so is an unknown id, so input
     * with extra fields still decodes. Fields missing from the input keep their previous values.
     */
    public void read(TProtocol protocol) throws TException {
        protocol.readStructBegin();
        while (true) {
            TField readFieldBegin = protocol.readFieldBegin();
            if (readFieldBegin.type == (byte) 0) {
                protocol.readStructEnd();
                validate();
                return;
            }
            switch (readFieldBegin.id) {
                case (short) 1:
                    if (readFieldBegin.type == (byte) 8) {
                        // An unknown code leaves status null, so the field then counts as unset
                        // and write will omit it.
                        this.status = ApplicationStatus.findByValue(protocol.readI32());
                        break;
                    }
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                    break;
                case (short) 2:
                    if (readFieldBegin.type == (byte) 2) {
                        this.allowStop = protocol.readBool();
                        this.__isset_vector[0] = true;
                        break;
                    }
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                    break;
                case (short) 3:
                    if (readFieldBegin.type == (byte) 13) {
                        TMap readMapBegin = protocol.readMapBegin();
                        // Pre-sizes the map from the declared entry count. If the input holds a
                        // duplicate key, only its last value is kept.
                        this.additionalData = new HashMap((readMapBegin.size * 2) & -1);
                        int i = 0;
                        // Exactly size string pairs follow the map header, each key before its
                        // value, in the order write emits them.
                        while (i < readMapBegin.size) {
                            String readString = protocol.readString();
                            String readString2 = protocol.readString();
                            this.additionalData.put(readString, readString2);
                            i++;
                        }
                        protocol.readMapEnd();
                        break;
                    }
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                    break;
                case (short) 4:
                    if (readFieldBegin.type == (byte) 11) {
                        this.dialVersion = protocol.readString();
                        break;
                    }
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                    break;
                default:
                    TProtocolUtil.skip(protocol, readFieldBegin.type);
                    break;
            }
            // Runs after every field, whether it was read or skipped.
            protocol.readFieldEnd();
        }
    }

    public void setAdditionalData(Map<String, String> map) {
        this.additionalData = map;
    }

    /**
     * Passing true has no effect, because a reference field only becomes set when a value is
     * assigned.
     */
    public void setAdditionalDataIsSet(boolean value) {
        if (!value) {
            this.additionalData = null;
        }
    }

    public void setAllowStop(boolean allowStop) {
        this.allowStop = allowStop;
        this.__isset_vector[0] = true;
    }

    /**
     * Only touches the flag; allowStop keeps its current value.
     */
    public void setAllowStopIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    public void setDialVersion(String str) {
        this.dialVersion = str;
    }

    public void setDialVersionIsSet(boolean value) {
        if (!value) {
            this.dialVersion = null;
        }
    }

    public void setStatus(ApplicationStatus applicationStatus) {
        this.status = applicationStatus;
    }

    public void setStatusIsSet(boolean value) {
        if (!value) {
            this.status = null;
        }
    }

    /**
     * status and allowStop always appear in the text, while additionalData and dialVersion appear
     * only when they are non-null.
     */
    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("DialApplicationInfo(");
        stringBuffer.append("status:");
        if (this.status == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(this.status);
        }
        stringBuffer.append(", ");
        stringBuffer.append("allowStop:");
        stringBuffer.append(this.allowStop);
        if (this.additionalData != null) {
            stringBuffer.append(", ");
            stringBuffer.append("additionalData:");
            if (this.additionalData == null) {
                stringBuffer.append("null");
            } else {
                stringBuffer.append(this.additionalData);
            }
        }
        if (this.dialVersion != null) {
            stringBuffer.append(", ");
            stringBuffer.append("dialVersion:");
            if (this.dialVersion == null) {
                stringBuffer.append("null");
            } else {
                stringBuffer.append(this.dialVersion);
            }
        }
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    public void unsetAdditionalData() {
        this.additionalData = null;
    }

    /**
     * Lowers only the flag. allowStop keeps its value, and write still emits it.
     */
    public void unsetAllowStop() {
        this.__isset_vector[0] = false;
    }

    public void unsetDialVersion() {
        this.dialVersion = null;
    }

    public void unsetStatus() {
        this.status = null;
    }

    public void validate() {
    }

    /**
     * Writes the fields in id order and ends with a stop marker, which read needs in order to
     * finish.
     */
    public void write(TProtocol protocol) throws TException {
        validate();
        protocol.writeStructBegin(new TStruct("DialApplicationInfo"));
        if (this.status != null) {
            protocol.writeFieldBegin(STATUS_FIELD_DESC);
            protocol.writeI32(this.status.getValue());
            protocol.writeFieldEnd();
        }
        // allowStop is written whether or not its flag is set, so a reader always receives a value
        // and raises the flag itself.
        protocol.writeFieldBegin(ALLOW_STOP_FIELD_DESC);
        protocol.writeBool(this.allowStop);
        protocol.writeFieldEnd();
        if (!(this.additionalData == null || this.additionalData == null)) {
            protocol.writeFieldBegin(ADDITIONAL_DATA_FIELD_DESC);
            // The header gives string types for keys and values, plus the entry count that read
            // will loop over.
            protocol.writeMapBegin(new TMap((byte) 11, (byte) 11, this.additionalData.size()));
            Iterator it = this.additionalData.entrySet().iterator();
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                protocol.writeString((String) entry.getKey());
                protocol.writeString((String) entry.getValue());
            }
            protocol.writeMapEnd();
            protocol.writeFieldEnd();
        }
        if (!(this.dialVersion == null || this.dialVersion == null)) {
            protocol.writeFieldBegin(DIAL_VERSION_FIELD_DESC);
            protocol.writeString(this.dialVersion);
            protocol.writeFieldEnd();
        }
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }
}
