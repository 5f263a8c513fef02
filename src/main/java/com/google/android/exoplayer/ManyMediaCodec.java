/*
 * Emulates the MediaCodec buffer protocol for audio by feeding a native decoder from a background
 * thread. Each side has NUM_BUFFERS slots, each owning a ByteBuffer, a state (0 free, 1 filled)
 * and a dequeued flag marking slots currently held by the caller. The caller dequeues a free input
 * slot, fills it and queues it onto inputQueue; filled output slots come back through outputQueue
 * and return to the pool with releaseOutputBuffer. configure must come first, then start, which
 * launches the thread and makes the buffer calls legal; flush stops the thread, resets every slot
 * and restarts it, and stop or release ends it.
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

public class ManyMediaCodec extends CodecBase
{
    /**
     * Set only when both library loading and nativeInitialize succeed; a link failure is logged
     * rather than thrown, so the class still loads.
     */
    private static boolean libraryLoaded = false;

    static
    {
        try
        {
            NativeLoader.loadLibraries();
            nativeInitialize();
            libraryLoaded = true;
        }
        catch (UnsatisfiedLinkError error)
        {
            Log.e("ManyMediaCodec", "error loading native library", error);
        }
    }

    /**
     * Checked against zero so nativeDispose runs only when a native handle is present.
     */
    private long mNativeHandle = 0;

    /**
     * Lists of the slot buffers in slot order, so the array index returned by getInputBuffers or
     * getOutputBuffers equals the slot index.
     */
    ArrayList<ByteBuffer> inputBuffers = null;
    ArrayList<ByteBuffer> outputBuffers = null;

    /**
     * These arrays also serve as the monitors that guard queueing, release and flush on each side.
     */
    BufferSlot[] inputSlots = null;
    BufferSlot[] outputSlots = null;
 
    /**
     * Capacity equals the slot count, so a put cannot block while each slot is queued at most
     * once.
     */
    ArrayBlockingQueue<BufferSlot> inputQueue = null;
    ArrayBlockingQueue<BufferSlot> outputQueue = null;

    /**
     * Set by configure so that the next dequeueOutputBuffer reports INFO_OUTPUT_FORMAT_CHANGED
     * once before any data.
     */
    private boolean formatChangePending = false;

    private Thread thread = null;

    private int sampleRate = 0;

    /**
     * Runs on the thread created by startThread; the same runnable instance is reused after each
     * flush.
     */
    private Runnable decodeLoop = new DecodeRunnable(this);


    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
    {
        // Reconfiguring disposes the previous native instance before creating a new one.
        if (mNativeHandle != 0)
        {
            nativeDispose();
        }

        nativeCreate();

        // set native output sample rate
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Caps the output rate: a 96000 Hz source yields 48000, while 44100 passes through
        // unchanged.
        if (sampleRate >= 48000)
        {
            sampleRate = 48000;
        }
        int outputBufferSize = 81920;

        // let native code configure for the decoder codec
        nativeConfigure(format, sampleRate);
        // Read after nativeConfigure, so it changes only the Java output buffer size and is not
        // passed to native code.
        String codecName = format.getString("codec-name");
        if (codecName != null && codecName.startsWith("wma"))
        {
            // wma output needs larger buffers
            outputBufferSize = 114688;
        }

        // create buffer pairs to mimic MediaCodec behavior
        this.inputSlots = new BufferSlot[NUM_BUFFERS];
        this.inputBuffers = new ArrayList<ByteBuffer>();
        // Input slots all get the same fixed capacity, independent of the codec name.
        for (int i=0; i<this.inputSlots.length; i++)
        {
            this.inputSlots[i] = new BufferSlot(i, 16 * 4098);
            this.inputBuffers.add(this.inputSlots[i].buffer);
        }
        this.outputSlots = new BufferSlot[NUM_BUFFERS];
        this.outputBuffers = new ArrayList<ByteBuffer>();
        for (int i=0; i<this.outputSlots.length; i++)
        {
            this.outputSlots[i] = new BufferSlot(i, outputBufferSize);
            this.outputBuffers.add(this.outputSlots[i].buffer);
        }

        // Queues are recreated empty on every configure, dropping any slots queued before.
        this.inputQueue = new ArrayBlockingQueue<BufferSlot>(NUM_BUFFERS);
        this.outputQueue = new ArrayBlockingQueue<BufferSlot>(NUM_BUFFERS);

        this.formatChangePending = true;
    }

    @Override
    public void release()
    {
        if (thread != null)
        {
            stopThread();
        }
        if (mNativeHandle != 0)
        {
            nativeDispose();
        }
    }

    @Override
    public MediaFormat getOutputFormat()
    {
        // Always reports stereo raw PCM at the rate chosen in configure, whatever the source
        // channel count.
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, 2);
    }

    @Override
    public ByteBuffer[] getInputBuffers()
    {
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }

        // Builds a new array on each call, but the buffers inside are the slot buffers themselves.
        return inputBuffers.toArray(new ByteBuffer[inputBuffers.size()]);
    }

    @Override
    public ByteBuffer[] getOutputBuffers()
    {
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }

        return outputBuffers.toArray(new ByteBuffer[outputBuffers.size()]);
    }

    /**
     * Claims the first slot that is free and not already handed out, marking it dequeued under the
     * slot lock so a second caller cannot claim it; returns -1 when all are busy.
     */
    private int acquireInputSlot() {
        for (int i=0; i<this.inputSlots.length; i++) {
            BufferSlot inputSlot = this.inputSlots[i];
            synchronized(inputSlot) {
                if (!inputSlot.dequeued && inputSlot.state == 0) {
                    inputSlot.dequeued = true;
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs)
    {
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }

        // Holding the inputSlots monitor lets the thread wait on it below; the wait releases the
        // monitor until it is notified or the timeout passes.
        synchronized (this.inputSlots)
        {
            int index = acquireInputSlot();
            // A zero timeout returns -1 at once; a negative one waits without limit; a positive
            // one waits at most that long.
            if (index == -1 && timeoutUs != 0)
            {
                try
                {
                    if (timeoutUs < 0)
                    {
                        inputSlots.wait();
                    }
                    else
                    {
                        long millis = timeoutUs / 1000;
                        // This converts the leftover microseconds to nanoseconds. For 2500 us, it
                        // gives 2 ms plus 500000 ns.
                        long nanos = (timeoutUs - (millis * 1000)) * 1000;
                        inputSlots.wait(millis, (int)nanos);
                    }
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                // Only a single retry after waking, so a wake-up without a free slot still returns
                // -1.
                index = acquireInputSlot();
            }
            return index;
        }
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs)
    {
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }

        // Takes precedence over queued output, so the caller learns the format before the first
        // buffer.
        if (this.formatChangePending)
        {
            this.formatChangePending = false;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }

        try
        {
            BufferSlot slot;
            // Zero polls without waiting, negative blocks until a slot arrives, positive waits up
            // to timeoutUs.
            if (timeoutUs == 0)
            {
                slot = this.outputQueue.poll();
            }
            else if (timeoutUs < 0)
            {
                slot = this.outputQueue.take();
            }
            else
            {
                slot = this.outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);
            }
            if (slot != null)
            {
                synchronized (slot)
                {
                    // Offset and size come from the buffer's position and limit: position 0 and
                    // limit 4096 report offset 0 and size 4096.
                    int pos = slot.buffer.position();
                    info.set(pos, slot.buffer.limit() - pos, slot.presentationTimeUs, slot.flags);
                    slot.dequeued = true;
                    return slot.index;
                }
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags)
    {
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }

        synchronized (this.inputSlots)
        {
            BufferSlot slot = this.inputSlots[index];
            synchronized (slot)
            {
                // Only a slot previously returned by dequeueInputBuffer and not yet queued is
                // accepted; anything else is logged and ignored.
                if (slot.dequeued && slot.state == 0) {
                    // The limit is set before the position because ByteBuffer.position throws when
                    // the new position exceeds the current limit; offset 0 and size 1000 give
                    // limit 1000, position 0.
                    slot.buffer.limit(offset + size);
                    slot.buffer.position(offset);
                    slot.presentationTimeUs = presentationTimeUs;
                    // All flags except end-of-stream are dropped before the slot is queued.
                    slot.flags = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    slot.state = 1;
                    slot.dequeued = false;
                    try {
                        // The interrupt status is restored on interruption, and the slot is then
                        // left in state 1 without being queued.
                        this.inputQueue.put(slot);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    Log.e("ManyMediaCodec", "queueInputBuffer index=" + index + " has invalid state");
                }
            }
        }
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset,
            MediaCodec.CryptoInfo info, long presentationTimeUs, int flags)
    {
        Log.d("ManyMediaCodec", "queueSecureInputBuffer index=" + index);
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render)
    {
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }

        synchronized (this.outputSlots)
        {
            BufferSlot slot = this.outputSlots[index];
            synchronized (slot)
            {
                // Valid only for a slot handed out by dequeueOutputBuffer and still filled; render
                // is not used.
                if (slot.dequeued && slot.state == 1) {
                    slot.dequeued = false;
                    slot.state = 0;
                    // Wakes one thread waiting on the outputSlots monitor now that a slot is free.
                    this.outputSlots.notify();
                } else {
                    Log.e("ManyMediaCodec", "releaseOutputBuffer index=" + index + " has invalid state");
                }
            }
        }
    }

    @Override
    public void renderOutputBuffer(int index, long renderTimestampNs)
    {
        Log.d("ManyMediaCodec", "releaseOutputBuffer index=" + index +
                ", renderTimestampNs=" + renderTimestampNs);
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }
    }

    @Override
    public void flush()
    {
        if (!isStarted())
        {
            throw new IllegalStateException("not started");
        }

        // The thread is stopped first so nothing touches the slots or native state while they are
        // reset.
        stopThread();

        nativeFlush();

        // release all buffers
        synchronized (this.inputSlots)
        {
            // Queued but undecoded input is discarded, and every slot, including those the caller
            // still holds, becomes free again.
            this.inputQueue.clear();
            for (int i=0; i<this.inputSlots.length; i++)
            {
                BufferSlot inputSlot = this.inputSlots[i];
                synchronized(inputSlot)
                {
                    inputSlot.dequeued = false;
                    inputSlot.state = 0;
                }
            }
        }
        synchronized (this.outputSlots)
        {
            this.outputQueue.clear();
            for (int i=0; i<this.outputSlots.length; i++)
            {
                BufferSlot outputSlot = this.outputSlots[i];
                synchronized(outputSlot)
                {
                    outputSlot.dequeued = false;
                    outputSlot.state = 0;
                }
            }
        }

        // Restarting the thread leaves the codec started, as it was before the flush.
        startThread();
    }

    @Override
    public void setVideoScalingMode(int mode)
    {
        // no-op for audio
        Log.d("ManyMediaCodec", "setVideoScalingMode mode=" + mode);
    }

    private boolean isStarted()
    {
        // Started means a decode thread exists; every buffer method relies on this check.
        return thread != null;
    }

    private void startThread()
    {
        if (thread != null)
        {
            throw new IllegalStateException("already started");
        }

        thread = new Thread(decodeLoop);
        thread.start();
    }

    private void stopThread()
    {
        // interrupts and joins the decode thread
        if (thread == null)
        {
            throw new IllegalStateException("already stopped");
        }
        // The interrupt asks the decode thread to end, and the loop joins until it has exited,
        // even if the caller's join is itself interrupted.
        thread.interrupt();
        boolean interrupted = false;
        while (thread.isAlive())
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                Log.e("ManyMediaCodec", "join interrupted", e);
                interrupted = true;
            }
        }
        // The caller's interruption is remembered during the join and restored only after the
        // thread is gone.
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
        // Clearing the field makes isStarted false and allows startThread to run again.
        thread = null;
    }

    @Override
    public void start()
    {
        startThread();
    }

    @Override
    public void stop()
    {
        stopThread();
    }

    // decodes an input buffer into an output buffer
    final native void nativeDecode(ByteBuffer inputBuffer, ByteBuffer outputBuffer, boolean isEOS);

    // returns the first output slot that is neither dequeued nor filled,
    // or null if no slot is available
    final BufferSlot acquireOutputSlot()
    {
        for (int i=0; i<this.outputSlots.length; i++)
        {
            BufferSlot slot = this.outputSlots[i];
            synchronized(slot)
            {
                if (!slot.dequeued && slot.state == 0)
                {
                    return slot;
                }
            }
        }
        return null;
    }
    
    /**
     * Four slots on each side, which also sets the capacity of both queues.
     */
    private static final int NUM_BUFFERS = 4;

    private static native void nativeInitialize();

    private native void nativeCreate();

    private native void nativeConfigure(MediaFormat format, int sampleRate);

    private native void nativeDispose();

    private native void nativeFlush();
}
