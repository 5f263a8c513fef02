/*
 * Presents a buffer-slot interface over a native decoder: a(MediaFormat, ...) passes the csd-0
 * bytes to nativeConfigure, checks the returned Config and allocates four input and four output
 * slots with their ByteBuffers. After f() starts a thread running decodeRunnable, callers claim an
 * input slot with a(long), fill it and queue it with a(int, int, int, long, int), take filled
 * output slots with a(BufferInfo, long) and hand them back with a(int, boolean). Slot flags change
 * only under each slot's lock, scans and waits run under the slot array's lock, and the methods
 * that hand out, queue or release buffers throw IllegalStateException while no thread runs.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AlacMediaCodec extends a_2 {
	static private final String TAG = "AlacMediaCodec";

    static private boolean nativeLoaded = false;
    static {
        // If ar.a() throws UnsatisfiedLinkError the class still loads; the error is logged and
        // nativeLoaded stays false.
        try {
            ar.a();
            nativeLoaded = true;
        }
        catch (UnsatisfiedLinkError error) {
        	Log.e(TAG, "error loading native library", error);
        }
    }

    /**
     * Read only as a test before nativeDispose: a nonzero value is treated as native state to
     * release.
     */
    private long mNativeHandle = 0;

    /**
     * Hold the same ByteBuffer objects as the slots, in slot order, so an index into the arrays
     * from b() or c() names the slot with that index.
     */
    ArrayList<ByteBuffer> inputByteBuffers = null;
    ArrayList<ByteBuffer> outputByteBuffers = null;

    // slot fields: a = index, b = flags, c = timestamp, d = buffer, e = handed out, f = state (0=empty, 1=valid)
    d[] inputSlots = null;
    d[] outputSlots = null;

    /**
     * Both queues get a capacity equal to the slot count, so every slot can be queued at once.
     */
    ArrayBlockingQueue<d> inputQueue = null;
    ArrayBlockingQueue<d> outputQueue = null;

    /**
     * Set by configuration and consumed by the next a(BufferInfo, long) call, which then reports a
     * format change instead of a buffer.
     */
    private boolean formatChangePending = false;

    private Thread decodeThread = null;

    private AlacMediaCodec$Config config = null;

    private native void nativeCreate();
    private native void nativeDispose();
    private native AlacMediaCodec$Config nativeConfigure(byte[] magicCookie);
    final native int nativeDecode(ByteBuffer inBuffer, ByteBuffer outBuffer);

    private Runnable decodeRunnable = new c(this);

    @Override
    public void a(MediaFormat format, Surface surface,
            MediaCrypto crypto, int flags) {
        int nOut;

        if (mNativeHandle != 0) {
            nativeDispose();
        }
        nativeCreate();
        // array() returns the whole backing array, so the position and limit of the csd-0 buffer
        // are ignored.
        byte[] bytes = format.getByteBuffer("csd-0").array();
        config = nativeConfigure(bytes);
        if (config == null) {
        	Log.e(TAG, "nativeConfigure failed");
            throw new IllegalArgumentException("bad magic cookie");
        }
        Log.d(TAG, config.toString());
        // Computed as a long so the product cannot overflow before the size check below.
        long samplesPerFrame = (long) config.frameLength * config.numChannels;
        // Rounds the bit depth up to whole bytes: 16 gives 2, 20 gives 3, 24 gives 3.
        int bytesPerSample = (config.bitDepth + 7) / 8;
        // Rejects configs whose buffer sizes would leave int range: dividing by the larger of 2
        // and bytesPerSample bounds both the output size at 2 bytes per sample and the input size
        // at bytesPerSample per sample plus 8.
        if (config.frameLength <= 0 || config.numChannels <= 0 || bytesPerSample < 0
                || samplesPerFrame > (Integer.MAX_VALUE - 8) / Math.max(2, bytesPerSample)) {
            Log.e(TAG, "nativeConfigure returned invalid config");
            throw new IllegalArgumentException("bad magic cookie");
        }
        // Output keeps two bytes per sample whatever the bit depth; frameLength 4096 with 2
        // channels at 16 bits gives 16384 here and 16392 for the input below.
        int outBufferSize = config.frameLength * config.numChannels * 2;
        int inBufferSize = config.frameLength * config.numChannels * bytesPerSample + 8;
        Log.d(TAG, "outBufferSize=" + outBufferSize + ", inBufferSize=" + inBufferSize);
        // The same count sizes both slot arrays and both queues.
        nOut = 4; // Handle up to 4 buffers out and in
        inputSlots = new d[nOut];
        inputByteBuffers = new ArrayList<ByteBuffer>();
        for (int i = 0; i < inputSlots.length; ++i) {
        	inputSlots[i] = new d(i, inBufferSize);
            inputByteBuffers.add(inputSlots[i].d);
        }
        outputSlots = new d[nOut];
        outputByteBuffers = new ArrayList<ByteBuffer>();
        for (int i = 0; i < outputSlots.length; ++i) {
            outputSlots[i] = new d(i, outBufferSize);
            outputByteBuffers.add(outputSlots[i].d);
        }
        inputQueue = new ArrayBlockingQueue<d>(nOut);
        outputQueue = new ArrayBlockingQueue<d>(nOut);
        formatChangePending = true;
    }

    @Override
    public void e() {
        // The thread is stopped first so it has ended before the native state is disposed.
        if (decodeThread != null) {
            stopThread();
        }
        if (mNativeHandle != 0) {
            nativeDispose();
        }
    }

    @Override
    public MediaFormat d() {
        // Requires a prior configure call, since config is null until then.
        return MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_RAW, config.sampleRate, config.numChannels);
    }

    @Override
    public ByteBuffer[] b() {
    	if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
        // Returns a new array on each call, but its elements are the slot buffers themselves.
        return inputByteBuffers.toArray(new ByteBuffer[inputByteBuffers.size()]);
    }

    @Override
    public ByteBuffer[] c() {
    	if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
    	return outputByteBuffers.toArray(new ByteBuffer[outputByteBuffers.size()]);
    }

    /**
     * Claims the lowest-index slot that is neither handed out nor holding data by setting its
     * handed-out flag under the slot's lock, so two callers cannot claim the same slot; returns -1
     * when all four are busy.
     */
    private int findFreeInputSlot() {
    	int slotIndex = -1;

    	for (int i = 0; i < inputSlots.length; ++i) {
    		d slot = inputSlots[i];
    		synchronized (slot) {
    			if (!slot.e && slot.f == 0) {
    				slot.e = true;
    				slotIndex = i;
    				break;
    			}
    		}
    	}

    	return slotIndex;
    }

    @Override
	public int a(long timeoutUs) {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		// The array monitor is held across the scan and the wait, and wait releases it while
		// sleeping.
		synchronized (inputSlots) {
			int slotIndex = -1;

			slotIndex = findFreeInputSlot();
			// A zero timeout means one scan only; a negative one waits without limit, a positive
			// one at most that long.
			if (slotIndex == -1 && timeoutUs != 0) {
				try {
					if (timeoutUs < 0) {
						inputSlots.wait();
					}
					else {
						// Splits microseconds into ms and ns for wait: 2500 us becomes 2 ms plus
						// 500000 ns.
						long timeoutMs = timeoutUs/1000;
						int timeoutNs = (int) (timeoutUs - timeoutMs * 1000) * 1000;
						inputSlots.wait(timeoutMs, timeoutNs);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag, then falls through to the rescan rather than
					// returning early.
					Thread.currentThread().interrupt();
				}
				// see if something became available
				slotIndex = findFreeInputSlot();
			}

    	    // The scan after the wait runs once only, so a spurious wakeup or a slot taken by
    	    // another caller still yields -1.
    	    return slotIndex;
		}
	}

    @Override
	public int a(MediaCodec.BufferInfo info, long timeoutUs) {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}

		// The first call after configuration returns INFO_OUTPUT_FORMAT_CHANGED and leaves the
		// queue untouched.
		if (formatChangePending) {
			formatChangePending = false;
			return  MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
		}

		d slot = null;
		int slotIndex = -1;

		try {
			// Zero polls without waiting, a negative timeout blocks until a slot arrives, a
			// positive one waits up to that many microseconds.
			if (timeoutUs == 0) {
				slot = outputQueue.poll();
			}
			else if (timeoutUs < 0) {
				slot = outputQueue.take();
			}
			else {
				slot = outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);
			}
			if (slot != null) {
				synchronized (slot) {
					// Offset and size come from the buffer's position and limit: position 0 and
					// limit 16384 give offset 0 and size 16384.
					int startOffset = slot.d.position();
					int size = slot.d.limit() - startOffset;
					info.set(startOffset, size, slot.c, slot.b);
					slotIndex = slot.a;
					// Marking the slot handed out is what lets a(int, boolean) accept this index
					// later.
					slot.e = true;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// -1 means no slot arrived within the timeout or the wait was interrupted.
		return slotIndex;
	}

    /**
     * Accepts only a slot claimed through a(long) and still empty; any other slot state is logged
     * and ignored, while an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void a(int index, int offset, int size,
            long presentationTimeUs, int flags) {
    	if (!isStarted()) {
			throw new IllegalStateException("not started");
		}

    	synchronized (inputSlots) {
    		d slot = inputSlots[index];
    		synchronized (slot) {
    			if (!slot.e || slot.f != 0) {
    				Log.e(TAG, "queueInputBuffer index=" + index + " has invalid state");
    				return;
    			}
    			// Limit is set before position because position throws when the new value exceeds
    			// the current limit; offset 10 and size 100 give limit 110, position 10.
    			slot.d.limit(offset + size);
    			slot.d.position(offset);
    			slot.c = presentationTimeUs;
    			// Only the end-of-stream bit is kept; all other flags are dropped.
    			slot.b = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
    			slot.f = 1;
    			slot.e = false;
    			try {
					inputQueue.put(slot);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
    		}
		}
    }

    @Override
    public void a(int index, int offset,
            MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        Log.d(TAG, "queueSecureInputBuffer index=" + index);
    	if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
        return;
    }

    /**
     * Requires a slot handed out by a(BufferInfo, long) and holding data; render is ignored, and
     * the slot becomes empty and claimable again.
     */
    @Override
	public void a(int index, boolean render) {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		synchronized (outputSlots) {
			d slot = outputSlots[index];
			synchronized (slot) {
				if (!slot.e || slot.f != 1) {
					Log.e(TAG, "releaseOutputBuffer index=" + index + " has invalid state");
					return;
				}
				slot.e = false;
				slot.f = 0;
				// Wakes one thread waiting on the outputSlots monitor, if any.
				outputSlots.notify();
			}
		}
	}

    @Override
    public void a(int index, long renderTimestampNs) {
        Log.d(TAG, "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        return;
    }

    /**
     * Stops the thread before resetting so nothing runs while the queues are cleared and every
     * slot is marked empty and not handed out; buffer positions and limits keep their values, and
     * the thread is then restarted.
     */
    @Override
    public void a() {
    	if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
    	stopThread();
    	synchronized (inputSlots) {
    		inputQueue.clear();
    		for (int i = 0; i < inputSlots.length; ++i) {
    			d slot = inputSlots[i];
    			synchronized (slot) {
    				slot.e = false;
    				slot.f = 0;
    			}
    		}
    	}
    	synchronized (outputSlots) {
    		outputQueue.clear();
    		for (int i = 0; i < outputSlots.length; ++i) {
    			d slot = outputSlots[i];
    			synchronized (slot) {
    				slot.e = false;
    				slot.f = 0;
    			}
    		}
    	}
    	startThread();
    }

    @Override
    public void a(int mode) {
        Log.d(TAG, "setVideoScalingMode mode=" + mode);
    }

    /**
     * The codec counts as started exactly while decodeThread is set.
     */
    private boolean isStarted() {
    	return decodeThread != null;
	}

    /**
     * Each start builds a new Thread around the same runnable; starting twice without a stop
     * throws.
     */
    private void startThread() {
    	if (decodeThread != null) {
    		throw new IllegalStateException("already started");
    	}
    	decodeThread = (new Thread(decodeRunnable));
    	decodeThread.start();
	}

	private void stopThread() {
    	if (decodeThread == null) {
    		throw new IllegalStateException("already stopped");
    	}
    	// Interrupts, then joins until the thread has ended; an interrupt of the caller during
    	// join is logged, the wait goes on, and the flag is restored afterwards.
    	decodeThread.interrupt();
    	boolean interrupted = false;
    	while (decodeThread.isAlive()) {
    		try {
    			decodeThread.join();
    		} catch (InterruptedException e) {
    			Log.e(TAG, "join interrupted", e);
    			interrupted = true;
    		}
    	}
    	if (interrupted) {
    		Thread.currentThread().interrupt();
    	}
    	// Cleared only after the thread has ended, so isStarted stays true until then.
    	decodeThread = null;
    }

	@Override
    public void f() {
    	startThread();
    }

    @Override
    public void g() {
    	stopThread();
    }

	/**
	 * Same claim rule as findFreeInputSlot, but returns the slot itself, or null when all four
	 * output slots are busy.
	 */
	final d findFreeOutputSlot() {
		d foundSlot = null;

		for (int i = 0; i < outputSlots.length; ++i) {
			d slot = outputSlots[i];
			synchronized (slot) {
				if (!slot.e && slot.f == 0) {
					slot.e = true;
					foundSlot = slot;
					break;
				}
			}
		}

		return foundSlot;
	}
}
