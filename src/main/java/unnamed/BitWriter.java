package unnamed;

/**
* A simple bit writer
*
*/
public class BitWriter
{
	private byte[] buffer;
	private int bitPos;
	
	/**
	* Initializes a new empty BitWriter
	* @param size the size of the buffer, in bytes
	*/
	public BitWriter(int size) {
		// Buffer size is fixed; writes past its end throw ArrayIndexOutOfBoundsException since
		// nothing grows it.
		this(new byte[size], 0);
	}
	
	/**
	* Initializes a new BitWriter with the specified data, starting at bit 0.
	* @param data the data to start the write at
	*/
	public BitWriter(byte[] data) {
		this(data, 0);
	}
	
	/**
	* Initializes a new BitWriter with the specified data after the specified bit offset.
	* @param data the data to start the write at
	* @param offset the bit offset of the data
	*/
	public BitWriter(byte[] data, int offset) {
		buffer = data;
		bitPos = offset;
	}
	
	public void setBuffer(byte[] data, int offset) {
		this.buffer = data;
		this.bitPos = offset;
	}
	
	public void setBitPos(int offset) {
		this.bitPos = offset;
	}
	
	public void writeByte(byte value) {
		writeBits(value, 8);
	}
	
	public void writeByte(long value) {
		writeBits((value & 0xFFL), 8);
	}
	
	public void writeBits(byte value, int cnt) {
		// Masking with 0xFF stops a negative byte from sign-extending before the widening.
		writeBits((long)(value & 0xFF), cnt);
	}

	public void writeShort(int value) {
		writeBits((long)(value & 0xFFFF), 16);
	}

	public void writeInt(int value) {
		writeBits(value, 32);
	}
	
	// NOTE: the mask has no effect (0xFFFFFFFF is the int -1, widened to all ones)
	public void writeInt(long value) {
		writeBits((value & 0xFFFFFFFF), 32);
	}
	
	public void writeBits(int value, int cnt) {
		// Masks to 32 bits so a negative int does not sign-extend into the upper long bits.
		writeBits((value & 0xFFFFFFFFL), cnt);
	}
	
	public void writeLong(long value) {
		writeBits(value, 64);
	}

	public void writeBits(long value, int cnt) {
		int bytePos, bitsLeft;
		
		// compute parameters
		bytePos = bitPos / 8;
		// Bits fill each byte from the most significant end; bitsLeft is 8 when bitPos sits on a
		// byte boundary, e.g. bitPos 13 gives bytePos 1, bitsLeft 3.
		bitsLeft = 8 - (bitPos % 8);
		
		// if first byte has available bits
		if (bitsLeft != 8) {
			// determine the number of bits to read
			int s = Math.min(cnt, bitsLeft);
			
			// determine byte to write and skip unneeded bits
			// (subtract amount already written after we shift):
			cnt -= s;
			// The mask uses an int shift, so s stays at most 8 here; the top s of the remaining
			// cnt bits land in t.
			long t = (value >>> cnt) & ((1 << s) - 1);
			
			// shift value to the leftmost bits of the current byte
			if (s < bitsLeft)
				t <<= (bitsLeft - s);

			// combine 's' bits from t
			buffer[bytePos++] |= (byte)t;
			
			// update bit offset
			bitPos+= s;
		}
		
		// all future bytes should be shifted correctly
		// if cnt >= 8, that means we can write an entire byte:
		while (cnt >= 8) {
			cnt -= 8;
			// Whole bytes overwrite the target, while a partial first byte is OR-ed in, so earlier
			// bits in that byte are kept.
			buffer[bytePos++] = (byte)((value >>> cnt) & 0xFF);
			bitPos += 8;
		}
		
		// write any remaining part:
		if (cnt > 0) {
			// Only the low cnt bits of value remain, placed at the top of a fresh byte whose lower
			// bits become zero.
			buffer[bytePos] = (byte)(((value & ((1 << cnt) - 1)) << (8 - cnt)));
			bitPos += cnt;
		}
	}
	
	/**
	* Writes an entire byte array to the stream, starting at bit 0 of the first byte 
	* @param buf a byte array to write
	*/
	public void writeBytes(byte[] buf) {
		writeBytes(buf, 0, buf.length * 8);
	}
	
	/**
	* Writes an entire byte array to the stream, starting at the specified bit offset of the first byte 
	* @param buf a byte array to write
	* @param idx the bit offset to start
	* @param cnt the number of bits to write
	*/
	public void writeBytes(byte[] buf, int idx, int cnt) {
		int bytePos, bitsLeft;
		
		// compute parameters
		bytePos = idx / 8;
		bitsLeft = 8 - (idx % 8);
		
		// if first byte has available bits
		if (bitsLeft != 8) {
			// determine the number of bits to read
			int s = Math.min(cnt, bitsLeft);
			
			// determine byte to write and mask off the bits before the offset
			int t = buf[bytePos++] & ((1 << bitsLeft) - 1);
			
			// if we are writing less than left, shift rightmost bits
			if (s < bitsLeft)
				t >>>= (bitsLeft - s);

			// combine 's' bits from t
			writeBits(t, s);
			
			// update bit offset
			cnt -= s;
		}
		
		// all future bytes should be shifted correctly
		// if cnt >= 8, that means we can write an entire byte:
		while (cnt >= 8) {
			writeByte(buf[bytePos++]);
			cnt -= 8;
		}
		
		// write any remaining part:
		if (cnt > 0) {
			// The byte is promoted to int before the shift, so a negative byte keeps its sign
			// bits; writeBits(int) then keeps only the low cnt bits.
			writeBits(buf[bytePos] >>> (8 - cnt), cnt);
		}
	}
	
	/**
	* Returns the written data, trimmed to the number of bytes used
	* @return the buffer itself if its length matches, otherwise a trimmed copy
	*/
	public byte[] toByteArray() {
		int l = bitPos;
		if (l % 8 != 0)
			l = (l | 7) + 1;
		l /= 8;
				
		// Returns the live buffer when it matches exactly, so later writes are seen through that
		// array.
		if (buffer.length == l)
			return buffer;
		byte[] newBuf = new byte[l];
		System.arraycopy(buffer, 0, newBuf, 0, l);
		return newBuf;
	}
}
