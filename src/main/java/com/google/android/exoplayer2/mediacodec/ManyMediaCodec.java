/*
 * Implements the codec interface as an audio decoder that hands its work to native methods on a
 * worker thread. Input and output each have MAX_SLOTS direct-buffer slots. The caller dequeues a
 * free input slot, fills it and queues it. The worker takes the slot from inputQueue, waits for a
 * free output slot and calls nativeDecode. It then frees the input slot and puts the output slot
 * on outputQueue. The caller dequeues that output slot and releases it, which lets the worker
 * reuse it. configure must run before start, and most calls throw unless the worker thread exists.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.CodecBase;
import unnamed.NativeLibraryLoader;

public class ManyMediaCodec extends CodecBase {

  /**
   * configure and release call nativeDispose only when this is nonzero; nothing in the Java code
   * assigns it.
   */
  private long mNativeHandle = 0;

  private static native void nativeInitialize();

  private static boolean libraryLoaded = false;

  static {
    // nativeInitialize runs only if the loader reports success; a link error is logged and
    // isLoaded stays false.
    try {
      if (NativeLibraryLoader.load()) {
        ManyMediaCodec.nativeInitialize();
        libraryLoaded = true;
      }
    } catch (UnsatisfiedLinkError e) {
      Log.e("ManyMediaCodec", "error loading native library", e);
    }
  }

  public static boolean isLoaded() {
    return libraryLoaded;
  }

  /**
   * These lists hold the same ByteBuffer objects as the slots, so a caller writing through
   * getInputBuffer fills the slot the worker decodes.
   */
  ArrayList<ByteBuffer> inputBuffers = null;
  ArrayList<ByteBuffer> outputBuffers = null;

  /**
   * Tracks one buffer and its handoff state; index matches the buffer's position in the matching
   * list and the index given to callers.
   */
  static class BufferSlot {

    public BufferSlot(int i, int capacity) {
      index = i;
      buffer = ByteBuffer.allocateDirect(capacity);
    }

    protected int index;
    /**
     * True while the caller holds the slot between a dequeue and its matching queue or release
     * call.
     */
    protected boolean inUse;
    /**
     * 0 means free; 1 means an input slot waits for decoding or an output slot holds decoded data.
     */
    protected int state;
    protected ByteBuffer buffer;
    protected long presentationTimeUs;
    protected int flags;
  }

  private BufferSlot[] inputSlots = null;
  private BufferSlot[] outputSlots = null;
  /**
   * Blocking FIFOs of MAX_SLOTS entries that carry slots from caller to worker (input) and from
   * worker to caller (output).
   */
  private ArrayBlockingQueue<BufferSlot> inputQueue = null;
  private ArrayBlockingQueue<BufferSlot> outputQueue = null;
  /**
   * Set by configure so the first dequeueOutputBuffer afterwards reports
   * INFO_OUTPUT_FORMAT_CHANGED instead of data.
   */
  private boolean formatChanged = false;
  private Thread codecThread = null;

  private int channelCount = 2;
  private int sampleRate = 0;

  public ManyMediaCodec() {
  }

  public ManyMediaCodec(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public void setSampleRate(int rate) {
    sampleRate = rate;
  }

  private native void nativeCreate();

  private native void nativeConfigure(MediaFormat format, int channelCount, int sampleRate);

  private native void nativeDispose();

  private native void nativeFlush();

  private native void nativeDecode(ByteBuffer input, ByteBuffer output, boolean eos);

  @Override
  public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
    // Reconfiguring drops any earlier native instance before creating a new one.
    if (mNativeHandle != 0) {
      nativeDispose();
    }
    nativeCreate();
    if (channelCount == 0) {
      channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }
    // A zero rate is read from the format and capped, so 96000 becomes 48000 while 44100 is kept.
    if (sampleRate == 0) {
      sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      if (sampleRate >=48000) {
        sampleRate = 48000;
      }
    }
    nativeConfigure(format, channelCount, sampleRate);

    int outSize = 81920;
    final String codecName = format.getString("codec-name");
    if (codecName != null && codecName.startsWith("wma")) {
      outSize = 128 * 1024;
    }

    // Slots and queues are rebuilt on every configure, so buffers fetched earlier no longer belong
    // to this codec.
    inputSlots = new BufferSlot[MAX_SLOTS];
    inputBuffers = new ArrayList<>();
    for (int i = 0; i < inputSlots.length; i++) {
      inputSlots[i] = new BufferSlot(i, COMPRESS_BUFFER_SIZE);
      inputBuffers.add(inputSlots[i].buffer);
    }
    outputSlots = new BufferSlot[MAX_SLOTS];
    outputBuffers = new ArrayList<>();
    for (int i = 0; i < outputSlots.length; i++) {
      outputSlots[i] = new BufferSlot(i, outSize);
      outputBuffers.add(outputSlots[i].buffer);
    }
    inputQueue = new ArrayBlockingQueue<>(MAX_SLOTS);
    outputQueue = new ArrayBlockingQueue<>(MAX_SLOTS);
    formatChanged = true;
  }

  @Override
  public void release() {
    // Stops the worker first so it cannot call nativeDecode while native state is disposed.
    if (codecThread != null) {
      stopThread();
    }
    if (mNativeHandle != 0) {
      nativeDispose();
    }
  }

  @Override
  public MediaFormat getOutputFormat() {
    // Reports raw PCM using the rate and channel count chosen in configure, not the compressed
    // input format.
    return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channelCount);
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
   * Marks the slot inUse while still holding its lock, so no second caller can claim it; returns
   * -1 when all slots are busy.
   */
  private int findFreeInputSlot() {
    for (int i = 0; i < inputSlots.length; ++i) {
      BufferSlot slot = inputSlots[i];
      synchronized (slot) {
        if (!slot.inUse && slot.state == 0) {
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
    // The lock on inputSlots is taken before any slot lock, the same order the worker and flush
    // use, so the two threads cannot deadlock.
    synchronized (inputSlots) {
      int index = findFreeInputSlot();
      // A timeout of 0 returns at once, even with -1.
      if (index != -1 || timeoutUs == 0) {
        return index;
      }
      try {
        if (timeoutUs < 0) {
          // Woken by the worker's notify after it frees an input slot. After one wait the search
          // runs once more and may still return -1.
          inputSlots.wait();
        } else {
          // Splits microseconds into milliseconds and nanoseconds: 2500 µs gives 2 ms and (2500 −
          // 2000) × 1000 = 500000 ns.
          long ms = timeoutUs / 1000;
          inputSlots.wait(ms, (int) ((timeoutUs - ms * 1000) * 1000));
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      index = findFreeInputSlot();
      return index;
    }
  }

  @Override
  public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeoutUs) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
    // Returned before any queued output, so the first call after configure never yields a buffer
    // index.
    if (formatChanged) {
      formatChanged = false;
      return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
    }
    try {
      BufferSlot slot = null;
      // 0 polls without waiting, a negative timeout blocks until the worker queues a slot, and a
      // positive one waits that many microseconds.
      if (timeoutUs == 0) {
        slot = outputQueue.poll();
      } else if (timeoutUs < 0) {
        slot = outputQueue.take();
      } else {
        slot = outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);
      }
      if (slot != null) {
        synchronized (slot) {
          // Offset and size come from the buffer's position and limit as left after decoding;
          // position 0 and limit 1024 give offset 0 and size 1024.
          int offset = slot.buffer.position();
          int size = slot.buffer.limit() - offset;
          bufferInfo.set(offset, size, slot.presentationTimeUs, slot.flags);
          slot.inUse = true;
          return slot.index;
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    // Reached on timeout or interrupt; the interrupt flag is restored rather than thrown.
    return MediaCodec.INFO_TRY_AGAIN_LATER;
  }

  @Override
  public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
    synchronized (inputSlots) {
      BufferSlot slot = inputSlots[index];
      synchronized (slot) {
        // Rejects indexes not handed out by dequeueInputBuffer or already queued. The limit is
        // then set before the position so that position(offset) cannot exceed the old limit and
        // throw.
        if (!slot.inUse || slot.state != 0) {
          Log.e("ManyMediaCodec", "queueInputBuffer index=" + index + " has invalid state");
          return;
        }

        ((Buffer) slot.buffer).limit(offset + size);
        ((Buffer) slot.buffer).position(offset);
        slot.presentationTimeUs = presentationTimeUs;
        // Only the end-of-stream bit is kept and later copied to the output slot.
        slot.flags = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // State 1 with inUse false keeps findFreeInputSlot from handing the slot out again until
        // the worker resets it.
        slot.state = 1;
        slot.inUse = false;

        try {
          // Cannot block here because at most MAX_SLOTS slots exist and the queue holds that many.
          inputQueue.put(slot);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  @Override
  public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
    Log.d("ManyMediaCodec", "queueSecureInputBuffer index=" + index);
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
    //STUB
  }

  @Override
  public void releaseOutputBuffer(int index, boolean render) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
    synchronized (outputSlots) {
      BufferSlot slot = outputSlots[index];
      synchronized (slot) {
        // Only a slot that the caller dequeued and that holds data may be released; anything else
        // is logged and ignored.
        if (!slot.inUse || slot.state != 1) {
          Log.e("ManyMediaCodec", "releaseOutputBuffer index=" + index + " has invalid state");
          return;
        }
        slot.inUse = false;
        slot.state = 0;
        // Wakes the worker if it is waiting in its loop for a free output slot.
        outputSlots.notify();
      }
    }
  }

  @Override
  public void releaseOutputBuffer(int index, long renderTimestampNs) {
    Log.d("ManyMediaCodec", "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
    //STUB
  }

  @Override
  public void flush() {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
    // The worker is stopped first so it cannot touch slots or native state while they are reset.
    // After the reset every buffer index held by the caller is stale.
    stopThread();
    nativeFlush();
    synchronized (inputSlots) {
      inputQueue.clear();
      for (int i = 0; i < inputSlots.length; i++) {
        BufferSlot slot = inputSlots[i];
        synchronized (slot) {
          slot.inUse = false;
          slot.state = 0;
        }
      }
    }
    synchronized (outputSlots) {
      outputQueue.clear();
      for (int i = 0; i < outputSlots.length; i++) {
        BufferSlot slot = outputSlots[i];
        synchronized (slot) {
          slot.inUse = false;
          slot.state = 0;
        }
      }
    }
    startThread();
  }

  @Override
  public void setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener listener, Handler handler) {
    Log.d("ManyMediaCodec", "setOnFrameRenderedListener");
    //STUB
  }

  @Override
  public void setOutputSurface(Surface surface) {
    Log.d("ManyMediaCodec", "setOutputSurface");
    //STUB
  }

  @Override
  public void setParameters(Bundle params) {
    Log.d("ManyMediaCodec", "setParameters params=" + params);
    //STUB
  }

  @Override
  public void setVideoScalingMode(int mode) {
    Log.d("ManyMediaCodec", "setVideoScalingMode mode=" + mode);
    //STUB
  }

  /**
   * Started means the worker thread exists; stop and flush clear it.
   */
  private boolean isStarted() {
    return codecThread != null;
  }

  private void startThread() {
    if (codecThread != null) {
      throw new IllegalStateException("already started");
    }
    codecThread = new Thread(codecTask);
    codecThread.start();
  }

  private void stopThread() {
    if (codecThread == null) {
      throw new IllegalStateException("already stopped");
    }
    // Interrupting breaks the worker out of take or wait; its loop then sees the interrupt flag
    // and exits.
    codecThread.interrupt();
    joinUntilEnded(codecThread, "ManyMediaCodec");
    codecThread = null;
  }

  @Override
  public void start() {
    startThread();
  }

  @Override
  public void stop() {
    stopThread();
  }

  private static final int MAX_SLOTS = 4;
  private static final int COMPRESS_BUFFER_SIZE = 65568;
  /**
   * Runs until interrupted. Each pass decodes one input slot into one output slot, so one queued
   * input yields at most one output buffer.
   */
  private Runnable codecTask = new Runnable() {
    @Override
    public void run() {
      Thread thread = Thread.currentThread();
      Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
      while (!thread.isInterrupted()) {
        try {
          BufferSlot inSlot = inputQueue.take();
          BufferSlot outSlot = null;
          synchronized (outputSlots) {
            while (true) {
              // Waits under the outputSlots lock until releaseOutputBuffer frees a slot, so the
              // worker blocks while the caller holds or has not yet read all output slots.
              outSlot = findFreeOutputSlot();
              if (outSlot != null) {
                break;
              }
              outputSlots.wait();
            }
          }
          ((Buffer) outSlot.buffer).clear();

          outSlot.flags = inSlot.flags;
          outSlot.presentationTimeUs = inSlot.presentationTimeUs;
          boolean eos = (inSlot.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          // Empty input without end of stream skips decoding and leaves an empty output.
          if (inSlot.buffer.limit() - inSlot.buffer.position() > 0 || eos) {
            nativeDecode(inSlot.buffer, outSlot.buffer, eos);
          } else {
            ((Buffer) outSlot.buffer).limit(0);
          }

          // Freeing the slot and notifying lets a caller blocked in dequeueInputBuffer retry.
          synchronized (inputSlots) {
            synchronized (inSlot) {
              inSlot.state = 0;
              inputSlots.notify();
            }
          }

          synchronized (outputSlots) {
            synchronized (outSlot) {
              // Empty output that is not end of stream is not queued; the slot stays at state 0
              // and is reused on the next pass.
              if (outSlot.buffer.limit() > 0 || eos) {
                outSlot.state = 1;
                outputQueue.put(outSlot);
              }
            }
          }
        } catch (InterruptedException e) {
          // Restores the flag cleared by the exception so the while condition ends the loop.
          thread.interrupt();
        }
      }
    }
  };

  /**
   * Unlike findFreeInputSlot it does not mark the slot inUse; the worker is its only caller and
   * owns the slot until it queues it.
   */
  private BufferSlot findFreeOutputSlot() {
    for (int i = 0; i < outputSlots.length; ++i) {
      BufferSlot slot = outputSlots[i];
      synchronized (slot) {
        if (!slot.inUse && slot.state == 0) {
          return slot;
        }
      }
    }
    return null;
  }
}
