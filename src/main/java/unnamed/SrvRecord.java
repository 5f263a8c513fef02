/*
 * Holds SRV record data. getData writes priority, weight and port as big-endian 16-bit values
 * followed by the encoded target name, and read takes them back in the same order. The message
 * buffer is passed on so that a compressed target name can be resolved.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Service location: priority, weight, port and target host.
 */
public class SrvRecord implements RecordData {
    private int priority;
    private int weight;
    private int port;
    private String target;

    public SrvRecord() {
        super();
    }

    public SrvRecord(int priority, int weight, int port, String target) {
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.target = target;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public int getPort() {
        return port;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public byte[] getData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeShort keeps only the low 16 bits: a port of 70000 would be written as 4464.
            out.writeShort(priority);
            out.writeShort(weight);
            out.writeShort(port);
            out.write(DnsNameCodec.encodeName(target));
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writing to an in-memory stream does not fail in practice, so the checked exception
            // is turned into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void read(DataInputStream in, byte[] sourceBuffer, int dataLen) throws IOException {
        // Unsigned reads give 0..65535, so 0xFFFF reads as 65535 and not -1.
        this.priority = in.readUnsignedShort();
        this.weight = in.readUnsignedShort();
        this.port = in.readUnsignedShort();
        // dataLen is not used, and the name reader finds where the target ends.
        this.target = DnsNameCodec.readName(in, sourceBuffer);
    }

    @Override
    public String toString() {
        // Printed like "0 5 8009 host", in the order the fields are written.
        return priority + " " + weight + " " + port + " " + target;
    }
}
