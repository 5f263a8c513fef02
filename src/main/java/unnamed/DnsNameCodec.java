/*
 * Converts between dotted names and the DNS label encoding. encodeName writes each non-empty label
 * as a length byte followed by its UTF-8 bytes, closes with a zero byte, and never compresses. The
 * stream reader reads labels in place until it reaches a zero byte or a compression pointer. On a
 * pointer, it hands off to the array reader, which walks the whole message from the pointer's
 * offset and follows further pointers up to a depth limit. appendLabel joins the labels with dots
 * and drops empty ones.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes DNS names: dot-separated labels, each prefixed by its length, ending with a
 * zero byte; a read follows compression pointers into the whole message.
 */
public final class DnsNameCodec {
    private DnsNameCodec() {
    }

    public static byte[] encodeName(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        if (name != null) {
            // split drops or yields empty labels for leading, trailing or doubled dots, and these
            // are skipped. So "a..b." encodes like "a.b", and null or "" gives the single zero
            // byte of the root name.
            for (String label : name.split("\\.")) {
                if (label.isEmpty()) {
                    continue;
                }
                byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        out.write(0);
        return out.toByteArray();
    }

    public static String readName(DataInputStream in, byte[] sourceBuffer) throws IOException {
        StringBuilder name = new StringBuilder();
        int c = in.readUnsignedByte();
        while (c != 0) {
            // Two top bits set mark a pointer, whose 14-bit offset comes from this byte and the
            // next; 0xC0 0x0C gives offset 12. A pointer ends the name, so the stream is left just
            // after its two bytes.
            if ((c & 0xc0) == 0xc0) {
                int offset = ((c & 0x3f) << 8) + in.readUnsignedByte();
                appendLabel(name, readName(sourceBuffer, offset, 0));
                return name.toString();
            }
            byte[] label = new byte[c];
            in.readFully(label);
            appendLabel(name, new String(label, StandardCharsets.UTF_8));
            c = in.readUnsignedByte();
        }
        return name.toString();
    }

    private static String readName(byte[] data, int offset, int depth) throws IOException {
        // Each pointer hop adds one to depth. A chain of more than 32 hops, such as a pointer
        // leading back to itself, fails with IOException instead of recursing without end.
        if (depth > 32) {
            throw new IOException("name pointer loop");
        }
        StringBuilder name = new StringBuilder();
        while (true) {
            // These bounds checks turn an offset or length past the end of the message into
            // IOException rather than ArrayIndexOutOfBoundsException.
            if (offset >= data.length) {
                throw new IOException("name beyond message");
            }
            int c = data[offset] & 0xff;
            if (c == 0) {
                return name.toString();
            }
            if ((c & 0xc0) == 0xc0) {
                if (offset + 1 >= data.length) {
                    throw new IOException("name beyond message");
                }
                int pointer = ((c & 0x3f) << 8) + (data[offset + 1] & 0xff);
                appendLabel(name, readName(data, pointer, depth + 1));
                return name.toString();
            }
            if (offset + 1 + c > data.length) {
                throw new IOException("name beyond message");
            }
            appendLabel(name, new String(data, offset + 1, c, StandardCharsets.UTF_8));
            // Moves past the length byte and the label; with c = 3 at offset 12, the next length
            // byte is read at offset 16.
            offset += c + 1;
        }
    }

    private static void appendLabel(StringBuilder name, String label) {
        // An empty label, including the empty text returned for a pointer to the root, adds
        // nothing, so no stray dots appear.
        if (label.isEmpty()) {
            return;
        }
        if (name.length() > 0) {
            name.append('.');
        }
        name.append(label);
    }
}
