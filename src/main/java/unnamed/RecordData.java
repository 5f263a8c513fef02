package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The data part of a DNS resource record.
 */
public interface RecordData {
    /**
     * The record data in wire form, names uncompressed (for A and AAAA records, the address).
     */
    byte[] getData();

    /**
     * Reads dataLen bytes of record data; sourceBuffer is the whole message, for name pointers.
     */
    void read(DataInputStream in, byte[] sourceBuffer, int dataLen) throws IOException;
}
