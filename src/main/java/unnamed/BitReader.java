/*
 * Reads big-endian bit fields of any width from a byte array, keeping a position counted in bits
 * so each read continues where the previous one stopped. The typed readers all go through readBits
 * and narrow its result to their own width.
 */
package unnamed;

public class BitReader
{
    private byte[] buffer;
    private int bitOffset;

    public BitReader(byte[] data)
    {
        this(data, 0);
    }

    public BitReader(byte[] data, int offset)
    {
        buffer = data;
        bitOffset = offset;
    }

    public void setBitOffset(int value)
    {
        bitOffset = value;
    }

    public byte readByte()
    {
        return readByte(8);
    }

    public byte readByte(int n)
    {
        return (byte)(readBits(n) & 0xff);
    }

    public short readShort()
    {
        return readShort(16);
    }

    public short readShort(int n)
    {
        return (short)(readBits(n) & 0xffff);
    }

    public int readInt()
    {
        return readInt(32);
    }

    public int readInt(int n)
    {
        return (int)(readBits(n) & 0xffffffffL);
    }

    public long readLong()
    {
        return readBits(64);
    }

    // Reads n bits, most significant first, and advances the bit offset

    public long readBits(int n)
    {
        long value = 0;
        int byteIndex = bitOffset / 8;

        // Read the first bits

        final int bitsToByteBoundary = (8 - (bitOffset % 8));
        // When the offset is mid-byte, the leading bits come from the rest of the current byte.
        // For example, offset 3 and n 10 take the low 5 bits of byte 0 into value bits 9 to 5.
        if (bitsToByteBoundary != 8)
        {
            int bitsMask = Math.min(n, bitsToByteBoundary);
            byte b = buffer[byteIndex++];
            // If fewer bits are wanted than remain in this byte, the unwanted low bits are shifted
            // off before masking.
            if (bitsMask < bitsToByteBoundary)
                b >>>= bitsToByteBoundary - bitsMask;
            value = ((long)(b & ((1 << bitsMask) - 1))) << (n -= bitsMask);
            bitOffset += bitsMask;
        }

        // Read as many bytes as needed

        while (n >= 8)
        {
            value |= (buffer[byteIndex++] & 0xffL) << (n -= 8);
            bitOffset += 8;
        }

        // Read remaining bits

        if (n > 0)
        {
            // The final partial byte gives its top n bits. byteIndex is not advanced because the
            // next call recomputes it from bitOffset.
            value |= (buffer[byteIndex] & 0xffL) >>> (8 - n);
            bitOffset += n;
        }

        return value;
    }
}
