/*
 * Wraps another CodecBase and applies native audio effects in place to each decoded output buffer
 * before its index is returned. Every call except dequeueOutputBuffer is forwarded unchanged,
 * apart from native setup in configure and teardown in release. A format change reads the channel
 * count and sample rate from the delegate, and Config.hasEffect uses them to decide whether
 * processing runs at all. updateConfig may be called from any thread; the pending config is
 * applied under the object lock at the next buffer with data. start caches the delegate's output
 * buffers, which are refreshed when the delegate reports INFO_OUTPUT_BUFFERS_CHANGED.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;

public class SuperSoundMediaCodec extends CodecBase
{
    /**
     * Set only when loading and nativeInitialize both succeed; link errors are logged, not thrown.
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
            Log.e("SuperSoundMediaCodec", "error loading native library", error);
        }
    }

    public static boolean isLibraryLoaded()
    {
        return libraryLoaded;
    }


    private long mNativeHandle = 0;

    private CodecBase delegate = null;
    /**
     * Both fields are volatile because updateConfig and dequeueOutputBuffer may run on different
     * threads; the swap from pending to active happens inside synchronized blocks.
     */
    private volatile Config pendingConfig = null;
    private volatile Config config = null;

    /**
     * Indexed by the output index the delegate returns; start must run before any data buffer, or
     * this is null.
     */
    private ByteBuffer[] outputBuffers = null;

    private int channelCount = 0;
    private int sampleRate = 0;


    /**
     * The initial config is used without a null check, so a null config fails at the first format
     * change or data buffer.
     */
    public SuperSoundMediaCodec(CodecBase delegate, Config config)
    {
        this.delegate = delegate;
        this.config = config;
    }

    public void updateConfig(Config config)
    {
        // A config equal to the active one drops any pending change, and one equal to the pending
        // config is ignored, so repeated identical updates do not trigger reconfiguration.
        synchronized (this)
        {
            if (this.config != null && this.config.equals(config))
            {
                this.pendingConfig = null;
            }
            else if (this.pendingConfig == null || !this.pendingConfig.equals(config))
            {
                this.pendingConfig = config;
            }
        }
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
    {
        if (mNativeHandle != 0)
        {
            nativeDispose();
        }

        // The native effect instance is recreated before the delegate is configured;
        // nativeConfigure is called later, once the output format is known.
        nativeCreate();
        this.delegate.configure(format, surface, crypto, flags);
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs)
    {
        return this.delegate.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo, long timeoutUs)
    {
        int index = this.delegate.dequeueOutputBuffer(bufferInfo, timeoutUs);
        // Status codes are returned unchanged to the caller after the side effects below.
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            this.outputBuffers = this.delegate.getOutputBuffers();
        }
        else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            // format changed, get details and update native effects processing
            MediaFormat format = this.delegate.getOutputFormat();
            // Both values are kept for all later hasEffect checks until the next format change.
            this.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

            if (this.config.hasEffect(this.channelCount, this.sampleRate))
            {
                nativeConfigure(this.config, this.sampleRate);
            }
        }
        else if (index >= 0 && bufferInfo.size > 0)
        {
            // process data in this buffer
            Config pending;
            // The pending config is read and cleared under the same lock updateConfig uses, so an
            // update arriving meanwhile is either applied now or kept for the next buffer.
            synchronized (this)
            {
                pending = this.pendingConfig;
                if (pending != null)
                {
                    // update the pending config to our working config
                    this.config = pending;
                    this.pendingConfig = null;
                }
            }
            if (pending != null)
            {
                // A new config is pushed to native code only when it has an effect for the current
                // format; otherwise it is just stored.
                if (this.config.hasEffect(this.channelCount, this.sampleRate))
                {
                    nativeConfigure(this.config, this.sampleRate);
                }
            }

            if (this.config.hasEffect(this.channelCount, this.sampleRate))
            {
                ByteBuffer buffer = this.outputBuffers[index];
                // Limit is set before position so the position never exceeds the limit; offset 0
                // and size 4096 give position 0 and limit 4096.
                buffer.limit(bufferInfo.offset + bufferInfo.size);
                buffer.position(bufferInfo.offset);

                // pass buffer through native processing code (applies the configured effects in place)
                int ret = nativeProcess(buffer, buffer);
                if (ret != 0)
                {
                    Log.e("SuperSoundMediaCodec", "nativeProcess error " + ret);
                }
                else
                {
                    // A size difference is only logged; the bufferInfo returned to the caller
                    // keeps the delegate's values.
                    int size = (buffer.limit() - buffer.position());
                    if (size != bufferInfo.size)
                    {
                        Log.d("SuperSoundMediaCodec", "nativeProcess size change: " +
                            bufferInfo.size + " to " + size);
                    }
                }
            }
        }
        return index;
    }

    @Override
    public void flush()
    {
        this.delegate.flush();
    }

    @Override
    public ByteBuffer[] getInputBuffers()
    {
        return this.delegate.getInputBuffers();
    }

    @Override
    public ByteBuffer[] getOutputBuffers()
    {
        return this.delegate.getOutputBuffers();
    }

    @Override
    public MediaFormat getOutputFormat()
    {
        return this.delegate.getOutputFormat();
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags)
    {
        this.delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset,
            MediaCodec.CryptoInfo info, long presentationTimeUs, int flags)
    {
        this.delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
    }

    @Override
    public void release()
    {
        // The native instance is disposed before the delegate is released.
        if (mNativeHandle != 0)
        {
            nativeDispose();
        }

        this.delegate.release();
        // After release the delegate is null, so none of the forwarding methods may be called
        // again.
        this.delegate = null;
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render)
    {
        this.delegate.releaseOutputBuffer(index, render);
    }

    @Override
    public void renderOutputBuffer(int index, long renderTimestampNs)
    {
        this.delegate.renderOutputBuffer(index, renderTimestampNs);
    }

    @Override
    public void setVideoScalingMode(int mode)
    {
        this.delegate.setVideoScalingMode(mode);
    }

    @Override
    public void start()
    {
        this.delegate.start();
        // Cached right after start so dequeueOutputBuffer can index buffers without asking the
        // delegate each time.
        this.outputBuffers = this.delegate.getOutputBuffers();
    }

    @Override
    public void stop()
    {
        this.delegate.stop();
    }


    public static native void nativeInitialize();
    public native void nativeCreate();
    public native void nativeDispose();
    public native void nativeConfigure(Config config, int sampleRate);
    public native int nativeProcess(ByteBuffer inputBuffer, ByteBuffer outputBuffer);

    /**
     * Holds the effect settings, read by native code through the getters; the constructor is
     * protected, so fromJson is the public way to build one.
     */
    public static class Config
    {
        // mode
        protected int mMode = 0;

        // behavior settings
        protected int mBassBoost = 0;

        // EQ settings
        protected int mEqEnabled = 0;
        protected double[] mEqBandGains;
        protected double mEqPreAmpGain = 0.0;

        protected Config()
        {
        }

        // getters used by native code

        public int getMode()
        {
            return mMode;
        }

        /**
         * Any positive value counts as enabled, while EQ needs exactly 1.
         */
        public boolean getBassBoost()
        {
            return mBassBoost > 0;
        }

        public boolean isEqEnabled()
        {
            return mEqEnabled == 1;
        }

        public double[] getEqBandGains()
        {
            return mEqBandGains;
        }

        public double getEqPreAmpGain()
        {
            return mEqPreAmpGain;
        }

        /**
         * Example: stereo at 48000 in mode 1 is false, since mode 1 needs exactly 44100; stereo at
         * 44100 in mode 0 with bass boost 0 and EQ off is false; any other mode at 44100 or more
         * in stereo is true.
         */
        public boolean hasEffect(int channels, int sampleRate)
        {
            // only support stereo
            if (channels != 2)
            {
                return false;
            }
            // only process sample rates of at least 44100
            if (sampleRate < 44100)
            {
                return false;
            }
            // mode 1 is only supported at exactly 44100
            if (mMode == 1 && sampleRate != 44100)
            {
                return false;
            }
            // mode 0 requires one of the effects to be active
            if (mMode == 0 && (mBassBoost <= 0 && mEqEnabled != 1))
            {
                return false;
            }
            return true;
        }

        /**
         * mode and bassBoost are required: if either is missing the exception is logged and a
         * config with the fields read so far, defaulting to zero, is still returned, never null.
         */
        public static Config fromJson(String jsonString)
        {
            Config config = new Config();
            config.mEqBandGains = new double[10];
            try
            {
                JSONObject json = new JSONObject(jsonString);
                config.mMode = json.getInt("mode");
                config.mBassBoost = json.getInt("bassBoost");

                // EQ
                config.mEqEnabled = json.optInt("eqEnabled", 0);
                JSONArray eqBandGains = json.optJSONArray("eqBandGains");
                // Gains are copied only when exactly ten are given; otherwise all ten stay at 0.0.
                if (eqBandGains != null && eqBandGains.length() == 10)
                {
                    for (int i = 0; i < config.mEqBandGains.length; i++)
                    {
                        config.mEqBandGains[i] = eqBandGains.getDouble(i);
                    }
                }
                config.mEqPreAmpGain = json.optDouble("eqPreAmpGain", 0.0f);
            }
            catch (Exception e)
            {
                Log.e("SuperSoundMediaCodec", "error reading config from json", e);
            }
            return config;
        }

        public String toJson()
        {
            String result = null;
            try
            {
                JSONObject json = new JSONObject();
                json.put("mode", mMode);
                json.put("bassBoost", mBassBoost);

                // EQ
                json.put("eqEnabled", mEqEnabled);
                // The first accumulate stores a single value and later ones turn it into an array,
                // so ten gains produce a JSON array of ten.
                for (int i = 0; i < mEqBandGains.length; i++)
                {
                    json.accumulate("eqBandGains", mEqBandGains[i]);
                }
                json.put("eqPreAmpGain", mEqPreAmpGain);

                result = json.toString();
            }
            catch (Exception e)
            {
                Log.e("SuperSoundMediaCodec", "error converting config to json", e);
            }
            // Null when serialization throws, which toString passes on as is.
            return result;
        }

        @Override
        public String toString()
        {
            return toJson();
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof Config)
            {
                Config config = (Config)o;
                // Array lengths are compared before the element loop so indexing the other array
                // cannot go out of range.
                if (mMode == config.mMode &&
                    mBassBoost == config.mBassBoost &&
                    mEqEnabled == config.mEqEnabled &&
                    mEqPreAmpGain == config.mEqPreAmpGain &&
                    (mEqBandGains.length == config.mEqBandGains.length))
                {
                    for (int i = 0; i < mEqBandGains.length; i++)
                    {
                        if (mEqBandGains[i] != config.mEqBandGains[i])
                        {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // Each field is folded in with multiplier 31; doubles are reduced to an int by XOR of
            // the upper and lower 32 bits of their bit pattern, so configs equal under equals hash
            // alike for ordinary values.
            int result = 42;
            result = 31 * result + mMode;
            result = 31 * result + mBassBoost;
            result = 31 * result + mEqEnabled;
            for (int i = 0; i < mEqBandGains.length; i ++)
            {
                long bits = Double.doubleToLongBits(mEqBandGains[i]);
                result = 31 * result + (int)(bits ^ (bits >>> 32));
            }
            {
                long bits = Double.doubleToLongBits(mEqPreAmpGain);
                result = 31 * result + (int)(bits ^ (bits >>> 32));
            }
            return result;
        }
    }
}
