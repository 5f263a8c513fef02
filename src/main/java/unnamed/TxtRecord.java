/*
 * Keeps TXT record data as raw bytes, which are length-prefixed strings. The map constructor
 * builds those bytes, read copies exactly dataLen bytes from the message, and getAttributes parses
 * them back into a map in wire order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text strings; for DNS-SD each is "key=value" (or a bare key), read as a map of attributes.
 */
public class TxtRecord implements RecordData {
    /**
     * A new record has no strings, so getAttributes returns an empty map.
     */
    private byte[] data = new byte[0];

    public TxtRecord() {
        super();
    }

    public TxtRecord(Map<String, byte[]> attributes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : attributes.entrySet()) {
            byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] value = e.getValue();
            // One byte holds the length, so key, '=' and value together must fit in 255 bytes:
            // "id" with "42" gives 5.
            int len = key.length + (value != null ? 1 + value.length : 0);
            out.write(len);
            out.write(key, 0, key.length);
            // A null value writes a bare key with no '='.
            if (value != null) {
                out.write('=');
                out.write(value, 0, value.length);
            }
        }
        data = out.toByteArray();
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void read(DataInputStream in, byte[] sourceBuffer, int dataLen) throws IOException {
        this.data = new byte[dataLen];
        // readFully throws EOFException if the message ends before dataLen bytes.
        in.readFully(this.data);
    }

    /**
     * Keys with no '=' get a null value; a key seen twice keeps its first value.
     */
    public Map<String, byte[]> getAttributes() {
        Map<String, byte[]> attributes = new LinkedHashMap<String, byte[]>();
        int i = 0;
        while (i < data.length) {
            int len = data[i] & 0xff;
            int start = i + 1;
            // A length byte that runs past the data is cut off at the end of the data.
            int end = Math.min(data.length, start + len);
            int eq = start;
            while (eq < end && data[eq] != '=') {
                eq++;
            }
            String key = new String(data, start, eq - start, StandardCharsets.UTF_8);
            // "id=42" gives the value "42", "id=" gives an empty array and "flag" gives null.
            byte[] value = eq < end ? Arrays.copyOfRange(data, eq + 1, end) : null;
            // A zero-length string, or one that starts with '=', has an empty key and is skipped.
            if (!key.isEmpty() && !attributes.containsKey(key)) {
                attributes.put(key, value);
            }
            // Moves to the next length byte; an empty string advances by one byte.
            i = end;
        }
        return attributes;
    }
}
