/*
 * Wraps a native decoder behind an API shaped like MediaCodec's buffer-index calls. configure
 * builds the native decoder from the csd-0 cookie, creates four direct input slots and four direct
 * output slots, and arms a one-time format-changed report. start launches a worker thread that
 * takes filled input slots from inputQueue, waits for a free output slot, calls nativeDecode, then
 * frees the input slot and queues the output slot. Callers use the usual order:
 * dequeueInputBuffer, fill, queueInputBuffer, then dequeueOutputBuffer and releaseOutputBuffer.
 * Each slot's fields are guarded by the slot's own monitor, always taken inside the inputSlots or
 * outputSlots array monitor, and those array monitors also carry the wait/notify for free slots.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.CodecBase;
import unnamed.NativeLibraryLoader;

/**
 * The -1 and -2 results from dequeueOutputBuffer match MediaCodec's try-again-later and
 * output-format-changed values.
 */
public class AlacMediaCodec extends CodecBase {
    /**
     * configure and release call nativeDispose only when this is nonzero.
     */
    private long                                        mNativeHandle = 0;
    /**
     * Holds the slots' own buffer objects in slot order, so a list index equals the index the
     * dequeue methods return.
     */
    ArrayList<ByteBuffer>                               inputBuffers = null;
    ArrayList<ByteBuffer>                               outputBuffers = null;

    /**
     * A slot's state moves FREE to FILLED and back to FREE, and inUse marks it as claimed by the
     * caller or the worker.
     */
    private BufferSlot[]                                inputSlots = null;
    private BufferSlot[]                                outputSlots = null;
    /**
     * Capacity 4 matches the slot count, and a slot enters a queue only on its FREE-to-FILLED
     * step, so put never meets a full queue.
     */
    private ArrayBlockingQueue<BufferSlot>              inputQueue = null;
    private ArrayBlockingQueue<BufferSlot>              outputQueue = null;
    /**
     * Set by configure so that the first dequeueOutputBuffer returns -2 before any buffer index.
     */
    private boolean                                     formatChanged = false;
    /**
     * Non-null exactly while started, and isStarted tests only this.
     */
    private Thread                                      decodeThread = null;
    /**
     * Null until configure succeeds, yet getOutputFormat reads it.
     */
    private Config                                      config = null;

    private static boolean                              libraryLoaded = false;

    // =========================================================================================
    // Public APIs
    // =========================================================================================

    public static boolean isLibraryLoaded () {
        return libraryLoaded;
    }

    // =========================================================================================
    // DecoderBase overrides
    // ==========================================================================================

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // When an earlier native decoder exists, it is disposed before nativeCreate makes a new
        // one.
        if (mNativeHandle != 0) {
            nativeDispose();
        }
        nativeCreate();
        // array() needs a heap buffer with an accessible backing array, and it returns the whole
        // array, ignoring position and limit.
        byte[] magicCookie = format.getByteBuffer("csd-0").array();
        config = nativeConfigure(magicCookie);
        if (config == null) {
            Log.e("AlacMediaCodec", "nativeConfigure failed");
            throw new IllegalArgumentException("bad magic cookie");
        }
        // Example: frameLength 4096 with 2 output channels at 16 bits gives 4096*2*2 = 16384
        // bytes; with the same input values, the input size is 16384 + 8 = 16392.
        int outputBufferSize = bufferSize(config.frameLength, config.outNumChannels, config.outBitDepth, 0);
        int inputBufferSize = bufferSize(config.frameLength, config.numChannels, config.bitDepth, 8);
        // A Config that nativeConfigure returned can still be rejected here, because bufferSize
        // yields -1 for unusable fields or for int overflow.
        if (outputBufferSize <= 0 || inputBufferSize <= 0) {
            Log.e("AlacMediaCodec", "invalid config " + config);
            throw new IllegalArgumentException("bad magic cookie");
        }
        int i;
        // Slots and lists are rebuilt on every configure, and slot i always owns buffer i in both
        // lists.
        inputSlots = new BufferSlot[4];
        inputBuffers = new ArrayList<>();
        for (i = 0; i < inputSlots.length; i++) {
            inputSlots[i] = new BufferSlot(i, inputBufferSize);
            inputBuffers.add(inputSlots[i].buffer);
        }
        outputSlots = new BufferSlot[4];
        outputBuffers = new ArrayList<>();
        for (i = 0; i < outputSlots.length; i++) {
            outputSlots[i] = new BufferSlot(i, outputBufferSize);
            outputBuffers.add(outputSlots[i].buffer);
        }
        inputQueue = new ArrayBlockingQueue<>(4);
        outputQueue = new ArrayBlockingQueue<>(4);
        formatChanged = true;
    }

    @Override
    public void release() {
        // Stops the worker before disposal so that nothing is still decoding against the native
        // decoder.
        if (isStarted()) {
            stopThread();
        }
        if (mNativeHandle != 0) {
            nativeDispose();
        }
    }

    @Override
    public MediaFormat getOutputFormat() {
        // Reads config, so configure must have succeeded first. A depth of 16 maps to 16-bit PCM
        // and 32 maps to float PCM; any other depth throws.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, config.outSampleRate, config.outNumChannels);
        switch (config.outBitDepth) {
            case 16:
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                break;
            case 32:
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
                break;
            default:
                throw new IllegalStateException("invalid outBitDepth " + config.outBitDepth);
        }
        return format;
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        return inputBuffers.get(index);
    }

    @Override
    public ByteBuffer[] getInputBuffers() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        // Returns a new array on each call, but it holds the same buffer objects as the slots.
        return inputBuffers.toArray(new ByteBuffer[inputBuffers.size()]);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        return outputBuffers.get(index);
    }

    @Override
    public ByteBuffer[] getOutputBuffers() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        return outputBuffers.toArray(new ByteBuffer[outputBuffers.size()]);
    }

    /**
     * Claims the first slot that is neither handed out nor waiting to be decoded by setting inUse
     * under the slot's monitor. It returns that index, or -1 when all four are busy; its callers
     * hold the inputSlots monitor.
     */
    private int findFreeInputSlot () {
        for (int i = 0; i < inputSlots.length; i++) {
            BufferSlot slot = inputSlots[i];
            synchronized (slot) {
                if (!slot.inUse && slot.state == BufferSlot.STATE_FREE) {
                    slot.inUse = true;
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        // Holding inputSlots lets wait release it, and the worker notifies on it after freeing an
        // input slot.
        synchronized (inputSlots) {
            int index = findFreeInputSlot();
            // With a timeout of 0 the call never blocks, and -1 means no slot is free.
            if (index != -1 || timeoutUs == 0) {
                return index;
            }
            try {
                if (timeoutUs < 0) {
                    // A negative timeout waits until notified, and the single rescan afterwards
                    // can still return -1 after a spurious wakeup or an interrupt.
                    inputSlots.wait();
                } else {
                    // Example: 2500 us gives 2 ms plus 500 us, which is passed on as 500000 ns.
                    long millis = timeoutUs / 1000;
                    // remaining microseconds converted to nanoseconds
                    inputSlots.wait(millis, (int) ((timeoutUs - (millis * 1000)) * 1000));
                }
            }
            catch (InterruptedException e) {
                // Catching the exception cleared the interrupt flag, so it is set again before the
                // one remaining scan.
                Thread.currentThread().interrupt();
            }
            return findFreeInputSlot();
        }
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        if (formatChanged) {
            formatChanged = false;
            return -2;       // INFO_OUTPUT_FORMAT_CHANGED
        }
        try {
            BufferSlot slot = null;
            // A timeout of 0 polls without waiting, a negative one blocks until the worker queues
            // a slot, and a positive one waits at most timeoutUs.
            if (timeoutUs == 0) {
                slot = outputQueue.poll();
            } else if (timeoutUs < 0) {
                slot = outputQueue.take();
            } else {
                slot = outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);
            }
            if (slot == null) {
                return -1;      // INFO_TRY_AGAIN_LATER
            }
            synchronized (slot) {
                // Position and limit are those left by the worker, so an output emptied by a
                // decode error or an empty input reports size 0 but still carries timeUs and an
                // end-of-stream flag.
                int offset = slot.buffer.position();
                info.set(offset, slot.buffer.limit() - offset, slot.timeUs, slot.flags);
                // The slot stays inUse from the worker's claim until releaseOutputBuffer, so
                // findFreeOutputSlot cannot pick it in the meantime.
                slot.inUse = true;
            }
            return slot.index;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;         // INFO_TRY_AGAIN_LATER
        }
    }

    @Override
    public void queueInputBuffer(
            int index,
            int offset,
            int size,
            long presentationTimeUs,        // in microseconds since start of stream.
            int flags) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        // Locks inputSlots before the slot, the same order the worker uses.
        synchronized (inputSlots) {
            BufferSlot slot = inputSlots[index];
            synchronized (slot) {
                // Only a slot that dequeueInputBuffer claimed and that is not yet queued passes;
                // any other index is logged and ignored without throwing.
                if (!slot.inUse || slot.state != BufferSlot.STATE_FREE) {
                    Log.e("AlacMediaCodec",
                            "queueInputBuffer index=" + index + " has invalid state");
                    return;
                }
                // The limit is set before the position because position may not exceed the current
                // limit, and offset never exceeds offset + size.
                slot.buffer.limit(offset + size);
                slot.buffer.position(offset);
                slot.timeUs = presentationTimeUs;
                // Only the end-of-stream bit is kept, and every other flag is dropped.
                slot.flags = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                slot.state = BufferSlot.STATE_FILLED;
                // With inUse cleared but the state FILLED, findFreeInputSlot skips this slot until
                // the worker frees it.
                slot.inUse = false;
                try {
                    inputQueue.put(slot);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void queueSecureInputBuffer(
            int index,
            int offset,
            MediaCodec.CryptoInfo info,
            long presentationTimeUs,
            int flags) {
        // Only logs and checks the started state; no slot or queue is changed.
        Log.d("AlacMediaCodec", "queueSecureInputBuffer index=" + index);
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        // Lock order is outputSlots and then the slot, as in the worker, and notify wakes the
        // worker if it is waiting for a free output slot.
        synchronized (outputSlots) {
            BufferSlot slot = outputSlots[index];
            synchronized (slot) {
                // Rejects a slot that dequeueOutputBuffer did not hand out or that was already
                // released, logging instead of throwing.
                if (!slot.inUse || slot.state != BufferSlot.STATE_FILLED) {
                    Log.e("AlacMediaCodec",
                          "releaseOutputBuffer index=" + index + " has invalid state");
                    return;
                }
                slot.inUse = false;
                slot.state = BufferSlot.STATE_FREE;
                outputSlots.notify();
            }
        }
    }

    @Override
    public void releaseOutputBuffer(int index, long renderTimestampNs) {
        // Only logs and checks the started state; the slot's state is unchanged.
        Log.d("AlacMediaCodec", "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
    }

    @Override
    public void flush() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        // The worker is stopped first so that it cannot move slots between queues while they are
        // reset.
        stopThread();
        synchronized (inputSlots) {
            // Discards queued input, and slots the caller still held are marked free too, so their
            // old indices must not be queued or released afterwards.
            inputQueue.clear();
            for (BufferSlot slot : inputSlots) {
                synchronized (slot) {
                    slot.inUse = false;
                    slot.state = BufferSlot.STATE_FREE;
                }
            }
        }
        synchronized (outputSlots) {
            outputQueue.clear();
            for (BufferSlot slot : outputSlots) {
                synchronized (slot) {
                    slot.inUse = false;
                    slot.state = BufferSlot.STATE_FREE;
                }
            }
        }
        // A new worker thread starts with all eight slots free.
        startThread();
    }

    @Override
    public void setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener listener, Handler handler) {
        // The listener and handler are ignored apart from a log line.
        Log.d("AlacMediaCodec", "setOnFrameRenderedListener");
    }

    @Override
    public void setOutputSurface(Surface surface) {
        Log.d("AlacMediaCodec", "setOutputSurface");
    }

    @Override
    public void setParameters(Bundle params) {
        Log.d("AlacMediaCodec", "setParameters params=" + params);
    }

    @Override
    public void setVideoScalingMode(int mode) {
        Log.d("AlacMediaCodec", "setVideoScalingMode mode=" + mode);
    }

    // =========================================================================================
    // Private helpers
    // =========================================================================================
    private boolean isStarted () {
        return decodeThread != null;
    }

    /**
     * Returns -1 when any dimension is zero or negative, when bitDepth is below 8, or when the
     * size would overflow an int. Bit depths that are not whole bytes round up (20 bits counts
     * as 3 bytes).
     */
    private static int bufferSize (int frameLength, int numChannels, int bitDepth, int extra) {
        // Example: a 20-bit depth gives (20+7)/8 = 3 bytes, while a 7-bit depth gives 0 and the
        // call returns -1.
        int bytesPerSample = bitDepth < 8 ? 0 : (bitDepth + 7) / 8;
        if (frameLength <= 0 || numChannels <= 0 || bytesPerSample <= 0) {
            return -1;
        }
        // Widened to long so the sample count and byte count cannot wrap before they are checked
        // against Integer.MAX_VALUE.
        long samples = (long) frameLength * numChannels;
        if (samples > Integer.MAX_VALUE) {
            return -1;
        }
        long size = samples * bytesPerSample + extra;
        return size > Integer.MAX_VALUE ? -1 : (int) size;
    }

    private void startThread () {
        // Both start and flush pass through here, so calling start twice throws.
        if (decodeThread != null) {
            throw new IllegalStateException("already started");
        }
        decodeThread = new Thread(decodeRunnable);
        decodeThread.start();
    }

    private void stopThread () {
        if (decodeThread == null) {
            throw new IllegalStateException("already stopped");
        }
        // The interrupt breaks the worker out of a blocking take, wait or put, and its loop then
        // ends once it sees the flag.
        decodeThread.interrupt();
        joinUntilEnded(decodeThread, "AlacMediaCodec");
        // Cleared only after joinUntilEnded has been given the thread, so isStarted stays true
        // until then.
        decodeThread = null;
    }

    @Override
    public void start() {
        startThread();
    }

    @Override
    public void stop() {
        stopThread();
    }
    /**
     * Called only by the worker with the outputSlots monitor held, and the claimed slot stays
     * inUse until releaseOutputBuffer.
     */
    private BufferSlot findFreeOutputSlot () {
        for (BufferSlot slot : outputSlots) {
            synchronized (slot) {
                if (!slot.inUse && slot.state == BufferSlot.STATE_FREE) {
                    slot.inUse = true;
                    return slot;
                }
            }
        }
        return null;
    }

    // =========================================================================================
    // Worker thread
    // =========================================================================================

    private Runnable decodeRunnable = new Runnable() {
        @Override
        public void run() {
            Thread       thisThread = Thread.currentThread();
            // Sets Android's audio thread priority for this worker thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // Each pass handles one input slot: take it, claim an output slot, decode, free the
            // input and queue the output.
            while (!thisThread.isInterrupted()) {
                try {
                    BufferSlot inSlot = inputQueue.take();
                    BufferSlot outSlot;
                    synchronized (outputSlots) {
                        // Loops because a wakeup does not guarantee a free slot, and wait releases
                        // outputSlots so that releaseOutputBuffer can take it.
                        while ((outSlot = findFreeOutputSlot()) == null) {
                            outputSlots.wait();
                        }
                    }
                    // clear sets position 0 and limit to capacity, giving nativeDecode the whole
                    // buffer.
                    outSlot.buffer.clear();
                    outSlot.flags = inSlot.flags;
                    outSlot.timeUs = inSlot.timeUs;
                    // An input with no bytes, such as a bare end-of-stream buffer, yields an empty
                    // output that still passes on the flags and timestamp.
                    if (inSlot.buffer.limit() - inSlot.buffer.position() > 0) {
                        int resultAlac = nativeDecode(inSlot.buffer, outSlot.buffer);
                        if (resultAlac != 0) {
                            Log.e("AlacMediaCodec", "nativeDecode error: " + resultAlac);
                            // A failed decode still produces an output slot, with limit 0, so
                            // timestamps and end of stream keep flowing.
                            outSlot.buffer.limit(0);
                        }
                    } else {
                        outSlot.buffer.limit(0);
                    }
                    synchronized (inputSlots) {
                        synchronized (inSlot) {
                            // The input slot is freed only after decoding because nativeDecode
                            // reads its buffer, and notify wakes a dequeueInputBuffer that is
                            // waiting.
                            inSlot.state = BufferSlot.STATE_FREE;
                            inputSlots.notify();
                        }
                    }
                    synchronized (outputSlots) {
                        synchronized (outSlot) {
                            outSlot.state = BufferSlot.STATE_FILLED;
                            // put cannot block, because at most four output slots are FILLED at
                            // once.
                            outputQueue.put(outSlot);
                        }
                    }
                }
                catch (InterruptedException e) {
                    // The catch clears the interrupt flag, so it is set again so the loop test can
                    // end the thread.
                    thisThread.interrupt();
                }
            }
        }
    };

    // =========================================================================================
    // JNI helpers
    // =========================================================================================

    private native void nativeCreate ();
    private native void nativeDispose ();
    /**
     * Returns null for a rejected cookie, which configure turns into IllegalArgumentException.
     */
    private native Config nativeConfigure (byte[] magicCookie);
    /**
     * A nonzero result is logged by the worker and leaves the output empty.
     */
    private native int  nativeDecode (ByteBuffer src, ByteBuffer dst);

    // =========================================================================================
    // JNI load library
    // =========================================================================================
    static {
        try {
            // libraryLoaded stays false if load returns false or throws UnsatisfiedLinkError, and
            // that error is logged, not rethrown.
            if (NativeLibraryLoader.load()) {
                libraryLoaded = true;
            }
        }
        catch (UnsatisfiedLinkError e) {
            Log.e("AlacMediaCodec", "error loading native library", e);
        }
    }

    //==========================================================================================
    // BufferSlot - input/output buffer wrapper
    //==========================================================================================
    static class BufferSlot {
        /**
         * New slots start at state 0, which is STATE_FREE.
         */
        static final int STATE_FREE = 0;
        static final int STATE_FILLED = 1;

        protected boolean      inUse;         // set while the slot is handed out
        /**
         * The slot's position in its array, returned to callers as the buffer index.
         */
        protected int          index;
        protected ByteBuffer   buffer;
        /**
         * FREE or FILLED, guarded together with inUse by the slot's monitor.
         */
        protected int          state;

        protected long         timeUs;
        /**
         * On input, only the end-of-stream bit survives, and the worker copies it to the output
         * slot.
         */
        protected int          flags;

        public BufferSlot (int index_, int capacity) {
            inUse = false;
            index = index_;
            state = 0;
            // These direct buffers are the ones passed to nativeDecode, with capacity taken from
            // bufferSize in configure.
            buffer = ByteBuffer.allocateDirect(capacity);
        }
    }

    // =========================================================================================
    // Config class
    // =========================================================================================

    // Fields are filled in by the native code, which looks them up by name.
    @SuppressWarnings("unused")
    public static class Config {
        /**
         * Filled by nativeConfigure. configure sizes input buffers from frameLength, numChannels
         * and bitDepth, while output sizing and getOutputFormat use the out fields.
         */
        int frameLength;
        int compatibleVersion;
        int bitDepth;
        int pb;
        int mb;
        int kb;
        int numChannels;
        int maxRun;
        int maxFrameBytes;
        int avgBitRate;
        int sampleRate;
        int outBitDepth;
        int outNumChannels;
        int outSampleRate;

        @Override
        public String toString () {
            // Builds the single line that configure logs for a config it rejects.
            String s = "";
            s += "frameLength=" + frameLength + ", ";
            s += "compatibleVersion=" + compatibleVersion + ", ";
            s += "bitDepth=" + bitDepth + ", ";
            s += "pb=" + pb + ", ";
            s += "mb=" + mb + ", ";
            s += "kb=" + kb + ", ";
            s += "numChannels=" + numChannels + ", ";
            s += "maxRun=" + maxRun + ", ";
            s += "maxFrameBytes=" + maxFrameBytes + ", ";
            s += "avgBitRate=" + avgBitRate + ", ";
            s += "sampleRate=" + sampleRate + ", ";
            s += "outBitDepth=" + outBitDepth + ", ";
            s += "outSampleRate=" + outSampleRate + ", ";
            s += "outNumChannels=" + outNumChannels;
            return "Config { " + s + " }";
        }
    }
}
