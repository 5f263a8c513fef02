/*
 * Round-trips fields of mixed widths through BitWriter and BitReader. It also drives a 10-byte
 * RingBuffer through a wrap-around and a full state, checking the counts that write and read
 * return.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bit packing and the ring buffer that the AirPlay stream's audio frames pass through. */
public class AudioFramingTest {
    @Test
    public void fieldsWrittenAcrossByteBoundariesReadBackAlike() {
        BitWriter writer = new BitWriter(16);
        writer.writeBits(1, 3);
        writer.writeBits(0x15, 5);
        // The 3-bit and 5-bit fields fill exactly the first byte, so this 11-bit field ends at bit
        // 19, mid-byte. The byte and the int written after it therefore straddle byte boundaries
        // too.
        writer.writeBits(0x5A5, 11);
        writer.writeBits((byte) 0xC3, 8);
        writer.writeInt(0xDEADBEEF);
        byte[] packed = writer.toByteArray();
        assertEquals(8, packed.length); // 59 bits round up to 8 bytes

        BitReader reader = new BitReader(packed);
        assertEquals(1, reader.readBits(3));
        assertEquals(0x15, reader.readBits(5));
        assertEquals(0x5A5, reader.readBits(11));
        assertEquals((byte) 0xC3, reader.readByte());
        assertEquals(0xDEADBEEF, reader.readInt());
    }

    @Test
    public void ringBufferWrapsAroundAndNeverOverfills() {
        RingBuffer ring = new RingBuffer(10);
        assertEquals(8, ring.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8));
        byte[] out = new byte[10];
        assertEquals(6, ring.read(out, 0, 6));
        assertEquals(5, ring.write(new byte[] {9, 10, 11, 12, 13}, 0, 5)); // wraps past the end
        assertEquals(7, ring.size());
        // After 8 bytes in and 6 out, 2 were held; adding 5 made 7, so only 3 of these 5 fit in
        // the 10-byte capacity.
        assertEquals(3, ring.write(new byte[] {14, 15, 16, 17, 18}, 0, 5)); // only the free space
        assertEquals(0, ring.remaining());

        assertEquals(10, ring.read(out, 0, 10));
        assertArrayEquals(new byte[] {7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, out);
        // Reading from an empty buffer returns 0 instead of blocking or throwing.
        assertEquals(0, ring.read(out, 0, 4));
    }
}
