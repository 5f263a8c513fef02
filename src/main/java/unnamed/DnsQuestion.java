/*
 * Represents one question of a DNS message: a name plus a record type and class, with the class
 * defaulting to IN. read fills the fields from a stream and gives the name codec the whole message
 * buffer as well as the stream. toBytes writes the encoded name followed by type and class as
 * 16-bit values, the same order read expects.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * DNS question.
 *
 */
public class DnsQuestion {
    private String name;
    private DnsRecord.DnsType type;
    private DnsRecord.DnsClass dnsClass;

    public DnsQuestion() {
        super();
        this.dnsClass = DnsRecord.DnsClass.IN;
    }
    /**
     * Gets the type.
     */
    public DnsRecord.DnsType getType() {
        return this.type;
    }

    /**
     * Sets the type.
     */
    public void setType(DnsRecord.DnsType type) {
        this.type = type;
    }

    /**
     * Sets the DNS class.
     */
    public void setDnsClass(DnsRecord.DnsClass dnsClass) {
        this.dnsClass = dnsClass;
    }

    /**
     * Gets the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads DNS question bytes.
     */
    public void read(DataInputStream in, byte[] sourceBuffer) throws IOException {
        this.name = DnsNameCodec.readName(in, sourceBuffer);
        this.type = DnsRecord.DnsType.fromValue(in.readUnsignedShort());
        this.dnsClass = DnsRecord.DnsClass.fromValue(in.readUnsignedShort());
    }

    /**
     * Gets the DNS question bytes.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baout = new ByteArrayOutputStream(512);
        DataOutputStream out = new DataOutputStream(baout);

        out.write(DnsNameCodec.encodeName(name));
        // type has no default, so it must be set before toBytes is called; writeShort keeps only
        // the low 16 bits of each value.
        out.writeShort(type.getValue());
        out.writeShort(dnsClass.getValue());

        out.flush();
        return baout.toByteArray();
    }
}
