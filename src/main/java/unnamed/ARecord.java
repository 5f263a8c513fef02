/*
 * Reads a four-byte IPv4 address from a record's data stream and prints it in dotted-decimal form.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * IPv4 address.
 */
public class ARecord implements RecordData {
    private byte[] address;

    public ARecord() {
        super();
    }

    public ARecord(byte[] address) {
        this.address = address;
    }

    @Override
    public byte[] getData() {
        return this.address;
    }

    @Override
    public void read(DataInputStream in, byte[] sourceBuffer, int dataLen) throws IOException {
        this.address = new byte[4];
        in.readFully(this.address);
    }

    @Override
    public String toString() {
        // Masking with 0xff turns signed bytes into 0–255, e.g. byte -64 prints as 192.
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }
}
