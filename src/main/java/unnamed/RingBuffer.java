package unnamed;

/**
* A FIFO ring buffer (can reuse a fixed size buffer). This class is thread safe and puts threads in wait state when blocking
*
*/
public class RingBuffer
{
	private Object writeLock = null;
	private Object readLock = null;
	private Object monitor = null;
	
	private byte[] buffer;
	private int capacity = 0;
	private int count = 0;		// number of bytes available to read
	private int readPos = 0;
	private int writePos = 0;
	private int spare = 0;
	private boolean written = false;	// a write happened since waitForData last returned
	
	/**
	* Initializes a new empty RingBuffer
	* @param bufferSize the size of the fixed size buffer
	*/
	public RingBuffer(int bufferSize) {
		buffer = new byte[bufferSize];
		capacity = bufferSize;
		writeLock = new Object();
		readLock = new Object();
		monitor = new Object();
	}
	
	/**
	* Gets the number of bytes in the buffer available to read
	* @return the number of bytes in the buffer available to read
	*/
	public int size() {
		synchronized (this) {
			return count;
		}
	}
	
	/**
	* Gets the number of available bytes in the buffer available to fill with new data
	* @return the number of available bytes in the buffer available to fill with new data
	*/
	public int remaining() {
		synchronized (this) {
			return capacity - count;
		}
	}
	
	/**
	* Clears all unread data from the RingBuffer
	*/
	public void clear() {
		synchronized (this) {
			count = 0;
			readPos = 0;
			writePos = 0;
			spare = 0;
			synchronized (readLock) {
				readLock.notify();
			}
		}
	}

	
	
	/**
	* Fills the ring buffer with the specified data.
	* If there is not enough room left, only as many bytes as fit are written.
	* @return the number of bytes written
	*/
	public int write(byte[] data, int offset, int length) {
		int spare, offA, lenA, offB, lenB;
		
		// synchronized since it accesses shared state
		synchronized (this) {
			// store the number of remaining bytes
			if (data == null || data.length == 0 || offset+length > data.length)
				return 0; 

			// Never writes more than the free space, so writes are partial and count stays at most
			// capacity.
			spare = Math.min(length, capacity - count);
			if (spare == 0)
				return 0;

			// check if we have to chunk the data (will happen if our write window is larger than the available spare data)
			if (spare <= capacity - writePos) {
				// The free span fits before the end of the array, so one copy is enough; writePos
				// wraps to 0 at the end.
				System.arraycopy(data, offset, buffer, writePos, spare);
				writePos += spare;
				if (writePos == capacity)
					writePos = 0;
			}
			else {
				// The data wraps: the first part fills up to the array end, the rest starts at
				// index 0, e.g. capacity 10, writePos 8, spare 5 gives lenA 2 and lenB 3.
				offA = writePos;
				lenA = capacity - writePos;
				offB = 0;
				lenB = spare - lenA;
				System.arraycopy(data, offset, buffer, offA, lenA);
				System.arraycopy(data, offset+lenA, buffer, offB, lenB);
				writePos = lenB;
			}
			// Updated only after both copies, and under the same lock read uses, so readers never
			// see bytes that are not yet in place.
			count += spare;
			
			// our data has been written, notify readers
			synchronized (writeLock) {
				// Only one thread blocked in waitForData is woken per write.
				written = true;
				writeLock.notify();
			}
			
			return spare;
		}
	}
	
	
	/**
	* Reads the specified number of bytes into the specified data buffer at the specified offset.
	* If not enough data is available to fulfill to length parameter, the method will return the minimum amount available and not wait.
	* @return the number of bytes copied
	*/
	public int read(byte[] buf, int offset, int length) {
		int toRead, offA, lenA, offB, lenB;
		
		// synchronized since it accesses shared state
		synchronized (this) {
			// offset+length beyond the array yields 0 instead of a partial copy; a zero count
			// gives toRead 0.
			if (buf == null || buf.length == 0 || offset+length > buf.length)
				return 0;

			// truncate our num bytes to read to match num bytes available
			toRead = Math.min(length, count);
			
			// check if we have to chunk the data (will happen if our read window is larger than the available amount of readable data)
			// 3 indexes: 0^^^^^readPos------------^^^^^^^^^^^writePos^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^capacity^^^^^^^^^^^^^
			if (toRead <= capacity - readPos) {
				System.arraycopy(buffer, readPos, buf, offset, toRead);
				readPos += toRead;		// our read position moves forward
				if (readPos == capacity)
					readPos = 0;
			}
			else {
				// 4 indexes: 0^^^^^^^^^^^^^^^^^^^^^^^writePos-----readPos^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^capacity
				offA = readPos;
				lenA = capacity - readPos;		// read from current position to end
				offB = 0;						// read from 0
				lenB = toRead - lenA;			// read the remaining amount of bytes
				System.arraycopy(buffer, offA, buf, offset, lenA);
				System.arraycopy(buffer, offB, buf, offset + lenA, lenB);
				// After a wrapped read, the next read starts just past the bytes taken from the
				// front.
				readPos = lenB;
			}
			
			count -= toRead;
			
			// our data has been read, notify writers
			synchronized (readLock) {
				// readLock is notified here and in clear, but no method in this class waits on it.
				readLock.notify();
			}
			
			return toRead;
		}
	}

	
	/**
	* Note this will block until data becomes available.
	* @return false if the wait was interrupted
	*/
	public boolean waitForData() {
		// blocks
		synchronized (writeLock) {
			try {
				// written is set under writeLock, so a write that notified before this wait
				// started is not missed.
				while (!written)
					writeLock.wait();
				written = false;
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag so callers further up can still see the
				// interruption.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
