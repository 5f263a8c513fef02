/*
 * Holds three optional strings describing a media item and moves them to and from a Thrift
 * protocol as a struct. Each field counts as set when non-null: write emits only those, and read
 * fills any that arrive with string type. equals and hashCode compare all three fields, treating
 * null as a value. The setters return this, so fields can be chained after the no-argument
 * constructor.
 */
package com.amazon.whisperlink.service.fling.media;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

/** WhisperLink wire struct SimplePlayerMediaInfo; fields as its callers use them. */
public class SimplePlayerMediaInfo implements Serializable {

    /**
     * Wire ids 1 to 3 all use string type 11. read matches the same id and type pairs, so changing
     * an id here without changing read breaks round trips.
     */
    private static final TField SOURCE_FIELD_DESC = new TField("source", (byte) 11, (short) 1);
    private static final TField METADATA_FIELD_DESC = new TField("metadata", (byte) 11, (short) 2);
    private static final TField EXTRA_FIELD_DESC = new TField("extra", (byte) 11, (short) 3);

    public String source;
    public String metadata;
    public String extra;

    public SimplePlayerMediaInfo() {
    }

    public SimplePlayerMediaInfo(String source, String metadata, String extra) {
        this();
        this.source = source;
        this.metadata = metadata;
        this.extra = extra;
    }

    /**
     * Copies the three references. Strings are immutable and the setters only reassign fields, so
     * the copy and the source never see each other's later changes.
     */
    public SimplePlayerMediaInfo(SimplePlayerMediaInfo other) {
        this.source = other.source;
        this.metadata = other.metadata;
        this.extra = other.extra;
    }

    public SimplePlayerMediaInfo deepCopy() {
        return new SimplePlayerMediaInfo(this);
    }

    public String getSource() {
        return this.source;
    }

    public SimplePlayerMediaInfo setSource(String source) {
        this.source = source;
        return this;
    }

    public boolean isSetSource() {
        return this.source != null;
    }

    public String getMetadata() {
        return this.metadata;
    }

    public SimplePlayerMediaInfo setMetadata(String metadata) {
        this.metadata = metadata;
        return this;
    }

    public boolean isSetMetadata() {
        return this.metadata != null;
    }

    public String getExtra() {
        return this.extra;
    }

    public SimplePlayerMediaInfo setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public boolean isSetExtra() {
        return this.extra != null;
    }

    /**
     * Each field is decoded only when both its id and its type match; otherwise its bytes are
     * skipped so the next readFieldBegin lands on a field header. Fields absent from the stream
     * keep whatever value they held before the call, so reading into a reused object can leave
     * earlier values in place.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // Type 0 is the stop marker that write puts after the last field.
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                case 1:
                    if (field.type == 11) {
                        this.source = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 11) {
                        this.metadata = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 11) {
                        this.extra = iprot.readString();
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
     * Example: with source set and metadata and extra null, the struct carries only field 1
     * followed by the stop marker, and a reader sees the other two fields as unset.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("SimplePlayerMediaInfo"));
        if (this.source != null) {
            oprot.writeFieldBegin(SOURCE_FIELD_DESC);
            oprot.writeString(this.source);
            oprot.writeFieldEnd();
        }
        if (this.metadata != null) {
            oprot.writeFieldBegin(METADATA_FIELD_DESC);
            oprot.writeString(this.metadata);
            oprot.writeFieldEnd();
        }
        if (this.extra != null) {
            oprot.writeFieldBegin(EXTRA_FIELD_DESC);
            oprot.writeString(this.extra);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimplePlayerMediaInfo)) {
            return false;
        }
        SimplePlayerMediaInfo that = (SimplePlayerMediaInfo) o;
        // Null equals null here, so two empty objects compare equal. The hash is built over the
        // same three fields, so equal objects hash alike.
        if (this.source == null ? that.source != null : !this.source.equals(that.source)) {
            return false;
        }
        if (this.metadata == null ? that.metadata != null : !this.metadata.equals(that.metadata)) {
            return false;
        }
        if (this.extra == null ? that.extra != null : !this.extra.equals(that.extra)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {source, metadata, extra});
    }

    @Override
    public String toString() {
        return "SimplePlayerMediaInfo(" + "source:" + this.source + ", " + "metadata:" + this.metadata + ", " + "extra:" + this.extra + ")";
    }
}
