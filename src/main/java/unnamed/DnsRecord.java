/*
 * Holds one resource record and converts it to and from the wire format. read takes the name
 * through DnsNameCodec, then the type, class, TTL and data length. It hands the data to a
 * RecordData chosen by newData: A, AAAA, PTR, SRV and TXT have one, and any other type has its
 * bytes skipped. toBytes writes the name in full, the fixed fields, and the bytes from
 * RecordData.getData preceded by their length. The two enums map the 16-bit codes both ways and
 * return null for a code they do not list.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A DNS resource record: name, type, class, time to live and the typed data.
 */
public class DnsRecord {
    public enum DnsType {
        A(1), NS(2), CNAME(5), SOA(6), PTR(12), MX(15), TXT(16), AAAA(28), SRV(33), NSEC(47), ANY(255);

        private final int value;

        DnsType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Null for a type this codec does not name. */
        public static DnsType fromValue(int value) {
            // This is a linear scan of the constants. An unlisted code yields null, which read
            // stores as the type and newData turns into a skip.
            for (DnsType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum DnsClass {
        IN(1), CH(3), HS(4), NONE(254), ANY(255);

        private final int value;

        DnsClass(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The top bit (mDNS cache-flush / unicast-response flag) is ignored. */
        public static DnsClass fromValue(int value) {
            // Clearing the top bit lets 0x8001 map to IN. Any value not in the list still gives
            // null.
            value &= 0x7fff;
            for (DnsClass c : values()) {
                if (c.value == value) {
                    return c;
                }
            }
            return null;
        }
    }

    private String name;
    private DnsType type;
    /**
     * IN is the class for records built by the four-argument constructor, which sets none. read
     * always overwrites this field, with null for an unlisted class.
     */
    private DnsClass dnsClass = DnsClass.IN;
    private long ttl;
    private RecordData recordData;

    public DnsRecord() {
        super();
    }

    public DnsRecord(String name, DnsType type, long ttl, RecordData recordData) {
        this.name = name;
        this.type = type;
        this.ttl = ttl;
        this.recordData = recordData;
    }

    public String getName() {
        return name;
    }

    public DnsType getType() {
        return type;
    }

    public DnsClass getDnsClass() {
        return dnsClass;
    }

    public long getTtl() {
        return ttl;
    }

    /** Null for a record type without a parser here; its bytes are skipped. */
    public RecordData getRecordData() {
        return recordData;
    }

    public void read(DataInputStream in, byte[] sourceBuffer) throws IOException {
        this.name = DnsNameCodec.readName(in, sourceBuffer);
        this.type = DnsType.fromValue(in.readUnsignedShort());
        this.dnsClass = DnsClass.fromValue(in.readUnsignedShort());
        // readInt is signed, so the mask produces the unsigned 32-bit TTL; 0xFFFFFFFF becomes
        // 4294967295 instead of -1.
        this.ttl = in.readInt() & 0xffffffffL;
        int dataLen = in.readUnsignedShort();
        this.recordData = newData(type);
        // A type without a parser still has its dataLen bytes passed over, so the next record is
        // read from where this record's data ends.
        if (recordData == null) {
            in.skipBytes(dataLen);
        } else {
            // The parser receives the data length and the whole message, since names inside PTR
            // and SRV data may be compressed on the wire.
            recordData.read(in, sourceBuffer, dataLen);
        }
    }

    private static RecordData newData(DnsType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case A:
                return new ARecord();
            case AAAA:
                return new AaaaRecord();
            case PTR:
                return new PtrRecord();
            case SRV:
                return new SrvRecord();
            case TXT:
                return new TxtRecord();
            default:
                return null;
        }
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        DataOutputStream out = new DataOutputStream(bytes);
        // A record without data is written with length 0. type and dnsClass must be non-null here,
        // so a record read with an unlisted type or class throws NullPointerException in toBytes.
        byte[] data = recordData != null ? recordData.getData() : new byte[0];
        out.write(DnsNameCodec.encodeName(name));
        out.writeShort(type.getValue());
        out.writeShort(dnsClass.getValue());
        // The cast keeps the low 32 bits, so a TTL read as 4294967295 is written back as the same
        // four bytes.
        out.writeInt((int) ttl);
        out.writeShort(data.length);
        out.write(data);
        out.flush();
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        return name + " " + type + " " + recordData;
    }
}
