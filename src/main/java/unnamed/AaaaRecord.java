/*
 * Holds the 16-byte IPv6 address of a DNS AAAA record, filled by read and returned raw by getData
 * or as text by toString.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * IPv6 address.
 *
 */
public class AaaaRecord implements RecordData {
    private byte[] address;

    public AaaaRecord() {
        super();
    }

    @Override
    public byte[] getData() {
        return this.address;
    }

    @Override
    public void read(DataInputStream in, byte[] sourceBuffer, int dataLen) throws IOException {
        // Exactly 16 bytes are consumed whatever dataLen says; readFully throws if the stream ends
        // first.
        this.address = new byte[16];
        in.readFully(this.address);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < this.address.length; i = i + 2) {
            if (i != 0) {
                buf.append(':');
            }
            // Each byte pair becomes one unpadded hex group, so bytes 0x0d,0xb8 print as "db8".
            buf.append(Integer.toHexString(((this.address[i] & 0xff) << 8) + (this.address[i + 1] & 0xff)));
        }
        return buf.toString();
    }
}
