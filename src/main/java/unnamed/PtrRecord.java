/*
 * Holds one domain name as PTR record data. It is written with DnsNameCodec.encodeName and read
 * with DnsNameCodec.readName.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Pointer to a domain name (for DNS-SD, a service instance of the queried type).
 */
public class PtrRecord implements RecordData {
    private String domainName;

    public PtrRecord() {
        super();
    }

    public PtrRecord(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainName() {
        return domainName;
    }

    @Override
    public byte[] getData() {
        return DnsNameCodec.encodeName(domainName);
    }

    @Override
    public void read(DataInputStream in, byte[] sourceBuffer, int dataLen) throws IOException {
        // dataLen is not used here. The reader gets the whole message so that compressed names can
        // be followed.
        this.domainName = DnsNameCodec.readName(in, sourceBuffer);
    }

    @Override
    public String toString() {
        return domainName;
    }
}
