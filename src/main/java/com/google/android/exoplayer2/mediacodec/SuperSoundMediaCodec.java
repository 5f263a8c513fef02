/*
 * Wraps another codec and rewrites its decoded PCM output in place through native code before the
 * caller sees each buffer. Most calls pass straight to the delegate. dequeueOutputBuffer is the
 * exception. On a format change it records the decoded encoding, rate and channels, picks an
 * output rate and reconfigures the native side. On each non-empty data buffer it first adopts any
 * config queued by setPendingConfig under the object lock, then runs nativeProcess and corrects
 * info.size. configure creates the native instance, and start fills the buffer array that data
 * buffers index into. getOutputFormat reports the processed format rather than the delegate's.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CodecBase;
import unnamed.NativeLibraryLoader;

public class SuperSoundMediaCodec extends CodecBase {

  /**
   * Effect settings kept as ints with 0/1 flags; equals and hashCode cover every field so
   * setPendingConfig can detect real changes.
   */
  public static class Config {
    protected int mMode = 0;
    protected int mBassBoost = 0;
    protected int mEqEnabled = 0;
    /**
     * fromJson and Builder.build set this to ten entries; the protected constructor alone leaves
     * it null.
     */
    protected double[] mEqBandGains;
    protected double mEqPreAmpGain = 0;

    protected Config() {}

    /**
     * Any positive level counts as on; the Builder stores 5 when enabled.
     */
    public boolean getBassBoost() {
      return mBassBoost > 0;
    }
    
    public double[] getEqBandGains() {
      return mEqBandGains;
    }

    public double getEqPreAmpGain() {
      return mEqPreAmpGain;
    }

    public int getMode() {
      return mMode;
    }

    /**
     * Parse errors are logged and swallowed. The returned config keeps whatever was read before
     * the failure, with zeroed defaults for the rest, including ten zero band gains.
     */
    public static Config fromJson(String json) {
      Config config = new Config();
      config.mEqBandGains = new double[10];
      try {
          JSONObject obj = new JSONObject(json);
          // mode and bassBoost are read with getInt and so are required, while the later keys use
          // opt* defaults of zero.
          config.mMode = obj.getInt("mode");
          config.mBassBoost = obj.getInt("bassBoost");
          config.mEqEnabled = obj.optInt("eqEnabled", 0);
          JSONArray arr = obj.optJSONArray("eqBandGains");
          // An array of any other length is ignored, so nine values leave all ten gains at zero.
          if(arr != null && arr.length() == 10) {
            for(int i = 0; i < config.mEqBandGains.length; i++) {
              config.mEqBandGains[i] = arr.getDouble(i);
            }
          }
          config.mEqPreAmpGain = obj.optDouble("eqPreAmpGain", 0);
      } catch (Exception e) {
        Log.e(TAG, "error reading config from json", e);
      }
      return config;
    }

    /**
     * EQ on or any bass boost means an effect regardless of format. Otherwise mode 0 never has
     * one, mode 1 needs 44100 Hz stereo, and other modes need only stereo. Example: mode 1 at
     * 48000 Hz stereo gives false, and mode 2 at 48000 Hz stereo gives true.
     */
    public boolean hasEffect(int sampleRate, int channelCount) {
      if(mEqEnabled == 1 || mBassBoost > 0) {
          return true;
      }
      if(mMode == 1 && sampleRate != 44100) {
          return false;
      }
      if(mMode == 0 || channelCount != 2) {
          return false;
      }
      return true;
    }

    public boolean isEqEnabled() {
      return mEqEnabled == 1;
    }

    public String toJson() {
      try {
        JSONObject obj = new JSONObject();
        obj.put("mode", mMode);
        obj.put("bassBoost", mBassBoost);
        obj.put("eqEnabled", mEqEnabled);
        for(int i = 0; i < mEqBandGains.length; i++) {
          // Repeated accumulate calls on one key build a JSON array, the shape fromJson reads back
          // with optJSONArray.
          obj.accumulate("eqBandGains", mEqBandGains[i]);
        }
        obj.put("eqPreAmpGain", mEqPreAmpGain);
        return obj.toString();
      } catch (Exception e) {
        Log.e(TAG, "error converting config to json", e);
      }
      return null;
    }

    public String toString() {
      return toJson();
    }

    @Override
    public int hashCode() {
      // Each double is folded from its 64-bit pattern into an int before the usual multiply-by-31
      // step.
      int hash = 42;
      hash = 31 * hash + mMode;
      hash = 31 * hash + mBassBoost;
      hash = 31 * hash + mEqEnabled;
      for(int i = 0; i < mEqBandGains.length; i++) {
        long bits = Double.doubleToLongBits(mEqBandGains[i]);
        hash = 31 * hash + (int)(bits ^ (bits >>> 32));
      }
      long bits = Double.doubleToLongBits(mEqPreAmpGain);
      hash = 31 * hash + (int)(bits ^ (bits >>> 32));
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      if(o instanceof Config)
      {
        Config c = (Config)o;
        if(this.mMode != c.mMode) return false;
        if(this.mBassBoost != c.mBassBoost) return false;
        if(this.mEqEnabled != c.mEqEnabled) return false;
        if(this.mEqPreAmpGain != c.mEqPreAmpGain) return false;
        if(this.mEqBandGains.length != c.mEqBandGains.length) return false;
        for(int i = 0; i < this.mEqBandGains.length; i++) {
          if(this.mEqBandGains[i] != c.mEqBandGains[i]) return false;
        }
        return true;
      }
      return false;
    }

    public static class Builder {
      private int mode = 0;
      private int bassBoost = 0;
      private int eqEnabled = 0;
      private double[] eqBandGains = new double[10];
      private double preAmpGain = 0;

      public Builder() {}

      /**
       * Copies ten gains from prior, so prior must hold at least ten.
       */
      public Builder(Config prior) {
          this.mode = prior.mMode;
          this.bassBoost = prior.mBassBoost;
          this.eqEnabled = prior.mEqEnabled;
          this.eqBandGains = new double[10];
          for(int i = 0; i < eqBandGains.length; i++) {
              eqBandGains[i] = prior.mEqBandGains[i];
          }
          this.preAmpGain = prior.mEqPreAmpGain;
      }

      public Config build() {
        Config c = new Config();
        c.mMode = this.mode;
        c.mBassBoost = this.bassBoost;
        c.mEqEnabled = this.eqEnabled;
        // The builder's array is copied rather than shared, so setters called after build() do not
        // change the built Config.
        c.mEqBandGains = this.eqBandGains.clone();
        c.mEqPreAmpGain = this.preAmpGain;
        return c;
      }

      public Builder setPreAmpGain(double preAmpGain) {
          this.preAmpGain = preAmpGain;
          return this;
      }

      /**
       * Turning EQ on clears mode and bass boost, so call order matters: setBassBoost(true) then
       * setEqEnabled(true) ends with bass boost off, while the reverse order keeps both.
       */
      public Builder setEqEnabled(boolean enabled) {
          if(eqBandGains == null) {
              eqBandGains = new double[10];
          }
          eqEnabled = enabled ? 1 : 0;
          if(enabled) {
            mode = 0;
            bassBoost = 0;
          }
          return this;
      }

      public Builder setMode(int mode) {
        this.mode = mode;
        return this;
      }

      public Builder setEqBandGain(int bandIndex, double gain) {
        if(bandIndex < 0 || bandIndex >= eqBandGains.length) {
            throw new IllegalArgumentException("invalid bandIndex");
        }
        eqBandGains[bandIndex] = gain;
        return this;
      }

      public Builder setBassBoost(boolean enabled) {
        // Enabled stores level 5, which getBassBoost and hasEffect treat as on.
        bassBoost = enabled ? 5 : 0;
        return this;
      }

      /**
       * Values are copied into the builder's own array, so later edits to the caller's array do
       * not reach it.
       */
      public Builder setEqBandGains(double[] bandGains) {
        if(bandGains == null || bandGains.length != 10) {
            throw new IllegalArgumentException("invalid eqBandGains");
        }

        for(int i = 0; i < eqBandGains.length; i++) {
          eqBandGains[i] = bandGains[i];
        }
        return this;
      }
    }
  }

  private static final String TAG = "SuperSoundMediaCodec";
  /**
   * Only read here, to decide whether nativeDispose runs; no Java code in this class assigns it.
   */
  private long mNativeHandle = 0;
  /**
   * Stays false if the loader returns false or linking fails.
   */
  private static boolean nativeLoaded = false;
  private CodecBase delegate = null;
  /**
   * Written under the object lock by setPendingConfig and taken in dequeueOutputBuffer on the next
   * non-empty data buffer.
   */
  private volatile Config pendingConfig = null;
  private volatile Config config = null;
  /**
   * Holds the delegate's output buffers, which nativeProcess rewrites in place.
   */
  private ByteBuffer[] inputBuffers = null;

  private boolean configured = false;

  /**
   * The decoded format as reported by the delegate.
   */
  private int inputEncoding;
  private int inputSampleRate;
  private int inputChannels;
  /**
   * The format after native processing, which getOutputFormat reports.
   */
  private int pcmEncoding;
  private int outputSampleRate;
  private int outputChannels;

  static {
    try {
        if(NativeLibraryLoader.load()) {
            nativeInitialize();
            nativeLoaded = true;
        }
    } catch(UnsatisfiedLinkError e) {
        Log.e(TAG, "error loading native library", e);
    }
  }

  public SuperSoundMediaCodec(CodecBase delegate, Config config) {
    this.delegate = delegate;
    this.config = config;
  }

  public static boolean isNativeLoaded() {
    return nativeLoaded;
  }

  // Native processing is only needed when the format changes or the config has an audible effect.
  private void updateNativeConfig() {
      configured = inputEncoding != pcmEncoding ||
          inputSampleRate != outputSampleRate ||
          inputChannels != outputChannels || 
          config.hasEffect(inputSampleRate, inputChannels);
      // When not configured, nativeConfigure is skipped and data buffers pass through unchanged.
      if(configured) {
        nativeConfigure(
            config,
            inputEncoding,
            inputSampleRate,
            inputChannels,
            pcmEncoding,
            outputSampleRate,
            outputChannels);
      }
  }

  @Override
  public int dequeueInputBuffer(long timeoutUs) {
    return delegate.dequeueInputBuffer(timeoutUs);
  }

  @Override
  public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    int bufferIndex = delegate.dequeueOutputBuffer(info, timeoutUs);
    if(bufferIndex ==  MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        // After INFO_OUTPUT_BUFFERS_CHANGED, the array is refreshed through getOutputBuffers, because
        // later processing indexes this array by the returned buffer index.
        this.inputBuffers = delegate.getOutputBuffers();
    } else if(bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat mf = delegate.getOutputFormat();
        if(mf.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            this.inputEncoding = mf.getInteger(MediaFormat.KEY_PCM_ENCODING);
        } else {
            // A format without KEY_PCM_ENCODING is treated as 16-bit PCM.
            this.inputEncoding = AudioFormat.ENCODING_PCM_16BIT;
        }
        // Encoding and channel count always pass through unchanged; only the sample rate may
        // differ.
        this.pcmEncoding = this.inputEncoding;
        this.inputSampleRate = this.outputSampleRate = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        this.inputChannels = this.outputChannels = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        // High sample rates are resampled down to 48000, 44100 or the device's native rate.
        if(this.outputSampleRate > 48000) {
            // Examples: 96000 and 192000 become 48000, 88200 and 176400 become 44100, 64000 takes
            // the device rate, and rates up to 48000 stay as they are.
            if(this.outputSampleRate % 48000 == 0) {
                this.outputSampleRate = 48000;
            } else if(this.outputSampleRate % 44100 == 0) {
                this.outputSampleRate = 44100;
            } else {
                this.outputSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
            }
        }

        updateNativeConfig();
    } else if(bufferIndex >= 0 && info.size > 0) {
        Config next;
        // Taking and clearing the pending config under the lock means a concurrent
        // setPendingConfig call is either adopted now or kept for the next buffer.
        synchronized(this) {
            next = pendingConfig;
            pendingConfig = null;
            if(next != null) {
                config = next;
            }
        }
        if(next != null) {
            updateNativeConfig();
        } 
        if(configured) {
            ByteBuffer buffer = inputBuffers[bufferIndex];
            // The limit is set before the position because position() throws when the new position
            // exceeds the current limit.
            buffer.limit(info.offset + info.size);
            buffer.position(info.offset);
            // The same buffer is passed as source and destination. On success its remaining bytes
            // are the processed data; for example, resampling 96000 to 48000 roughly halves the
            // size.
            int result = nativeProcess(buffer, buffer);
            if(result == 0) {
                int final_size = buffer.limit() - buffer.position();
                if(final_size != info.size) {
                    // Resampling is expected to change the size, so a change is only logged when
                    // the rate is unchanged.
                    if(inputSampleRate == outputSampleRate) {
                        Log.d(TAG, "nativeProcess size change: " + info.size + " to " + final_size);
                    }
                    info.size = final_size;
                }
            } else {
                Log.e(TAG, "nativeProcess error " + result);
            }
        }
    }
    return bufferIndex;
  }
  @Override
  public void flush() {
    delegate.flush();
  }
  @Override
  public void setVideoScalingMode(int bufferIndex) {
    delegate.setVideoScalingMode(bufferIndex);
  }
  @Override
  public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
    delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
  }
  @Override
  public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
    delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
  }
  @Override
  public void releaseOutputBuffer(int index, long renderTimestampNs) {
    delegate.releaseOutputBuffer(index, renderTimestampNs);
  }
  @Override
  public void releaseOutputBuffer(int index, boolean render) {
    delegate.releaseOutputBuffer(index, render);
  }
  @Override
  public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
    // Any earlier native instance is disposed before a new one is created.
    if(mNativeHandle != 0) {
      nativeDispose();
    }
    nativeCreate();
    delegate.configure(format, surface, crypto, flags);
  }

  public void setPendingConfig(Config config) {
    // A config equal to the pending one is ignored, and one equal to the active one drops any queued
    // change, which avoids a needless native reconfigure. A null argument still sets pendingConfig
    // to null and so drops any queued change.
    synchronized(this) {
      if(this.config != null && this.config.equals(config)) {
        this.pendingConfig = null;
      } else if(this.pendingConfig == null || !this.pendingConfig.equals(config)) {
        this.pendingConfig = config;
      }
    }
  }

  @Override
  public ByteBuffer[] getInputBuffers() {
    return delegate.getInputBuffers();
  }
  @Override
  public ByteBuffer[] getOutputBuffers() {
    return delegate.getOutputBuffers();
  }
  @Override
  public MediaFormat getOutputFormat() {
    // Until the first format change the rate, channels and encoding fields are still zero.
    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, outputSampleRate, outputChannels);
    format.setInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncoding);
    return format;
  }
  @Override
  public void release() {
    if(mNativeHandle != 0) {
      nativeDispose();
    }
    delegate.release();
    // Any later call that reaches the delegate throws NullPointerException.
    delegate = null;
  }

  @Override
  public void start() {
    delegate.start();
    // The buffer array is fetched again after delegate.start(), because the next output call indexes
    // into it.
    this.inputBuffers = delegate.getOutputBuffers();
  }
  @Override
  public void stop() {
    delegate.stop();
  }

  /**
   * Called once, from the static initializer.
   */
  public static native void nativeInitialize();
  public native void nativeDispose();
  public native void nativeCreate();
  public native void nativeConfigure(
      Config config,
      int inputEncoding,
      int inputSampleRate,
      int inputChannels,
      int outputEncoding,
      int outputSampleRate,
      int outputChannels);
  /**
   * Returns 0 on success; dequeueOutputBuffer logs any other value as an error.
   */
  public native int nativeProcess(ByteBuffer in, ByteBuffer out);
}
