/*
 * Holds a string-to-string map and serializes it as a single Thrift map field, id 1, whose keys
 * and values are both strings (type code 11). read rebuilds the map from the count in the map
 * header, and write emits it only when it is set. compareTo, equals and hashCode all treat an
 * unset map as distinct from a set one, even an empty one.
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

/** WhisperLink wire struct Dictionary; fields as its callers use them. */
public class Dictionary implements Serializable, Comparable<Dictionary> {

    private static final TField ENTRIES_FIELD_DESC = new TField("entries", (byte) 13, (short) 1);

    public Map<String, String> entries;

    public Dictionary() {
    }

    public Dictionary(Map<String, String> entries) {
        this();
        this.entries = entries;
    }

    public Dictionary(Dictionary other) {
        if (other.entries != null) {
            // Makes a new HashMap with the same entries; the strings themselves are shared, which
            // is harmless because Java strings cannot change.
            this.entries = new HashMap<String, String>(other.entries);
        }
    }

    public Dictionary deepCopy() {
        return new Dictionary(this);
    }

    public Map<String, String> getEntries() {
        return this.entries;
    }

    public Dictionary setEntries(Map<String, String> entries) {
        this.entries = entries;
        return this;
    }

    public boolean isSetEntries() {
        return this.entries != null;
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == 0) {
                break;
            }
            switch (field.id) {
                case 1:
                    if (field.type == 13) {
                        TMap m = iprot.readMapBegin();
                        // A capacity of twice the announced count keeps the entries under
                        // HashMap's default 0.75 load factor, so filling the map triggers no
                        // resize.
                        this.entries = new HashMap<String, String>(2 * m.size);
                        for (int i = 0; i < m.size; i++) {
                            // The key is read before its value because the protocol interleaves
                            // them. A key repeated on the wire overwrites the earlier value, so a
                            // header announcing 3 pairs with one duplicated key yields a map of 2.
                            String key = iprot.readString();
                            this.entries.put(key, iprot.readString());
                        }
                        iprot.readMapEnd();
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
        oprot.writeStructBegin(new TStruct("Dictionary"));
        if (this.entries != null) {
            oprot.writeFieldBegin(ENTRIES_FIELD_DESC);
            oprot.writeMapBegin(new TMap((byte) 11, (byte) 11, this.entries.size()));
            // HashMap iteration order is unspecified, so two equal dictionaries may put their
            // pairs on the wire in different orders.
            for (Map.Entry<String, String> e : this.entries.entrySet()) {
                oprot.writeString(e.getKey());
                oprot.writeString(e.getValue());
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public int compareTo(Dictionary other) {
        int c;
        // Set-ness is compared first and false sorts before true, so an unset Dictionary precedes
        // any set one, including one whose map is empty.
        if ((c = TBaseHelper.compareTo(this.isSetEntries(), other.isSetEntries())) != 0) {
            return c;
        }
        // Both maps are set here, since their set-ness matched above; two unset dictionaries
        // compare as 0.
        return isSetEntries() ? TBaseHelper.compareTo(this.entries, other.entries) : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dictionary)) {
            return false;
        }
        Dictionary that = (Dictionary) o;
        if (this.entries == null ? that.entries != null : !this.entries.equals(that.entries)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {entries});
    }

    @Override
    public String toString() {
        return "Dictionary(" + "entries:" + this.entries + ")";
    }
}
