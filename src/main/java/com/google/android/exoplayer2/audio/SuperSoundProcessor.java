/*
 * Runs PCM audio through a native effect engine (mode, bass boost, a ten-band EQ with pre-amp
 * gain, and loudness normalization), or copies it unchanged when the current settings have no
 * effect for the stream's format. Settings are held in Config objects, built with a Builder or
 * parsed from JSON. setConfig stores a pending Config, and the audio thread swaps it in during
 * configure or getOutput. configure must run before queueInput, because it records the format,
 * recreates the native instance and decides whether the effect is active. When the effect is
 * active, queueInput feeds native code and getOutput pulls results into one reusable direct
 * buffer; otherwise queueInput copies input into that buffer for getOutput to return.
 */
package com.google.android.exoplayer2.audio;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.android.exoplayer2.util.Util;

import unnamed.NativeLibraryLoader;

public final class SuperSoundProcessor implements AudioProcessor {

    /**
     * Becomes true only when the loader reports availability and nativeInitialize returns without
     * throwing; it stays false if linking fails.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            if(NativeLibraryLoader.isAvailable()) {
                nativeInitialize();
                nativeLoaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
            // A link failure is logged rather than rethrown, so loading the class still succeeds
            // and callers can check isLoaded.
            Log.e("SuperSoundProcessor", "error loading native library", e);
        }
    }

    public static boolean isLoaded() {
        return nativeLoaded;
    }

    /**
     * Mode and bass boost are stored as ints, EQ enabled is 1 or 0, and loudnorm settings are
     * doubles. A loudnormI of 0.0 means loudness normalization is off.
     */
    public static class Config {

        protected int mMode = 0;
        protected int mBassBoost = 0;
        protected int mEqEnabled = 0;
        protected double[] mEqBandGains;
        protected double mEqPreAmpGain = 0.0;
        protected double mLoudnormI = 0.0;
        protected double mLoudnormLRA = 0.0;
        protected double mLoudnormTP = 0.0;

        protected Config() { }

        public int getMode() {
            return mMode;
        }

        /**
         * Any positive stored value counts as on; the Builder only ever stores 5 or 0.
         */
        public boolean getBassBoost() {
            return mBassBoost > 0;
        }

        public boolean isEqEnabled() {
            return mEqEnabled == 1;
        }

        public double[] getEqBandGains() {
            return mEqBandGains;
        }

        public double getEqPreAmpGain() {
            return mEqPreAmpGain;
        }

        /**
         * Only the integrated target is tested, so non-zero LRA or TP values alone do not enable
         * normalization.
         */
        public boolean hasLoudnorm() {
            return mLoudnormI != 0.0 ;
        }

        public boolean hasEffect(int sampleRate, int channelCount) {
            // Without EQ, bass boost or loudnorm, a non-zero mode only applies to stereo,
            // and mode 1 additionally requires 44.1 kHz.
            return mEqEnabled == 1 ||
                mBassBoost > 0 ||
                mLoudnormI != 0.0 ||
                (mMode != 0 && channelCount == 2 && (mMode != 1 || sampleRate == 44100));
        }

        /**
         * Starts with all ten band gains at 0.0 and every effect off.
         */
        public static class Builder {
            private int mode = 0;
            private int bassBoost = 0;
            private int eqEnabled = 0;
            private double[] eqBandGains;
            private double eqPreAmpGain = 0.0;
            protected double loudnormI = 0.0;
            protected double loudnormLRA = 0.0;
            protected double loudnormTP = 0.0;

            public Builder() {
                eqBandGains = new double[10];
            }

            /**
             * Copies exactly ten gains into a fresh array, so changes to the builder never reach
             * the source config.
             */
            public Builder(Config config) {
                mode = config.mMode;
                bassBoost = config.mBassBoost;
                eqEnabled = config.mEqEnabled;
                eqBandGains = new double[10];
                for(int i = 0; i < eqBandGains.length; i++) {
                    eqBandGains[i] = config.mEqBandGains[i];
                }
                eqPreAmpGain = config.mEqPreAmpGain;
                loudnormI = config.mLoudnormI;
                loudnormLRA = config.mLoudnormLRA;
                loudnormTP = config.mLoudnormTP;
            }

            public Builder setMode(int mode) {
                this.mode = mode;
                return this;
            }

            public Builder setBassBoost(boolean boost) {
                this.bassBoost = boost ? 5 : 0;
                return this;
            }

            /**
             * Order matters: enabling EQ resets mode and bass boost to 0, so calling setMode or
             * setBassBoost afterwards turns them back on alongside EQ.
             */
            public Builder setEqEnabled(boolean eqEnabled) {
                if(eqBandGains == null) {
                    eqBandGains = new double[10];
                }
                this.eqEnabled = eqEnabled ? 1 : 0;
                if(eqEnabled) {
                    this.mode = 0;
                    this.bassBoost = 0;
                }
                return this;
            }

            /**
             * Only arrays of exactly ten gains are accepted, and the values are copied rather than
             * kept by reference.
             */
            public Builder setEqBandGains(double[] eqBandGains) {
                if(eqBandGains == null || eqBandGains.length != 10) {
                    throw new IllegalArgumentException("invalid eqBandGains");
                }
                for(int i = 0; i < this.eqBandGains.length; i++) {
                    this.eqBandGains[i] = eqBandGains[i];
                }
                return this;
            }

            /**
             * Valid indices are 0 through 9; anything else throws without changing the builder.
             */
            public Builder setEqBandGain(int bandIndex, double gain) {
                if(bandIndex < 0 || bandIndex >= eqBandGains.length) {
                    throw new IllegalArgumentException("invalid bandIndex");
                }
                this.eqBandGains[bandIndex] = gain;
                return this;
            }

            public Builder setEqPreAmpGain(double gain) {
                this.eqPreAmpGain = gain;
                return this;
            }

            public Builder setLoudnorm(double I, double LRA, double TP) {
                this.loudnormI = I;
                this.loudnormLRA = LRA;
                this.loudnormTP = TP;
                return this;
            }

            /**
             * The built config holds a copy of this builder's gain array, so further band-gain
             * setters on the same builder do not change the returned config.
             */
            public Config build() {
                Config config = new Config();
                config.mMode = this.mode;
                config.mBassBoost = this.bassBoost;
                config.mEqEnabled = this.eqEnabled;
                config.mEqBandGains = this.eqBandGains.clone();
                config.mEqPreAmpGain = this.eqPreAmpGain;
                config.mLoudnormI = this.loudnormI;
                config.mLoudnormLRA = this.loudnormLRA;
                config.mLoudnormTP = this.loudnormTP;
                return config;
            }
        }

        /**
         * mode and bassBoost are required (getInt), and the other keys fall back to defaults. If a
         * required key is missing, the exception is logged and the config is returned with
         * whatever fields were set before the failure, so the result is never null.
         */
        public static Config fromJson(String json) {
            Config config = new Config();
            config.mEqBandGains = new double[10];
            try {
                JSONObject obj = new JSONObject(json);
                config.mMode = obj.getInt("mode");
                config.mBassBoost = obj.getInt("bassBoost");
                config.mEqEnabled = obj.optInt("eqEnabled", 0);
                JSONArray eqBandGains = obj.optJSONArray("eqBandGains");
                // An absent array, or one whose length is not ten, leaves every gain at 0.0
                // instead of failing the whole parse.
                if(eqBandGains != null && eqBandGains.length() == 10) {
                    for(int i = 0; i < config.mEqBandGains.length; i++) {
                        config.mEqBandGains[i] = eqBandGains.getDouble(i);
                    }
                }
                config.mEqPreAmpGain = obj.optDouble("eqPreAmpGain", 0.0);
                config.mLoudnormI = obj.optDouble("loudnormI", 0.0);
                config.mLoudnormLRA = obj.optDouble("loudnormLRA", 0.0);
                config.mLoudnormTP = obj.optDouble("loudnormTP", 0.0);
            } catch (Exception e) {
                Log.e("SuperSoundProcessor", "error reading config from json", e);
            }
            return config;
        }

        /**
         * Returns null, after logging, if building the JSON fails; toString inherits that null.
         */
        public String toJson() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("mode", mMode);
                obj.put("bassBoost", mBassBoost);
                obj.put("eqEnabled", mEqEnabled);
                // accumulate stores the first gain as a plain number and turns the key into an
                // array on the second call, so ten gains become a ten-element array that fromJson
                // reads back.
                for(int i = 0; i < mEqBandGains.length; i++) {
                    obj.accumulate("eqBandGains", mEqBandGains[i]);
                }
                obj.put("eqPreAmpGain", mEqPreAmpGain);
                obj.put("loudnormI", mLoudnormI);
                obj.put("loudnormLRA", mLoudnormLRA);
                obj.put("loudnormTP", mLoudnormTP);
                return obj.toString();
            } catch (Exception e) {
                Log.e("SuperSoundProcessor", "error converting config to json", e);
            }
            return null;
        }

        @Override
        public String toString() {
            return toJson();
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof Config)) {
                return false;
            }
            Config c = (Config)o;
            // Doubles are compared with !=, so values must match exactly. The gain lengths are
            // checked before the element loop indexes both arrays.
            if(mMode != c.mMode ||
                    mBassBoost != c.mBassBoost ||
                    mEqEnabled != c.mEqEnabled ||
                    mEqPreAmpGain != c.mEqPreAmpGain ||
                    mEqBandGains.length != c.mEqBandGains.length ||
                    mLoudnormI != c.mLoudnormI ||
                    mLoudnormLRA != c.mLoudnormLRA ||
                    mLoudnormTP != c.mLoudnormTP) {
                return false;
            }
            for(int i = 0; i < mEqBandGains.length; i++) {
                if(mEqBandGains[i] != c.mEqBandGains[i]) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same fields that equals compares, so equal configs hash alike. Each
            // double is folded as the high 32 bits XOR the low 32 bits of its bit pattern.
            int hash = 42;
            hash = 31 * hash + mMode;
            hash = 31 * hash + mBassBoost;
            hash = 31 * hash + mEqEnabled;
            for(int i = 0; i < mEqBandGains.length; i++) {
                long val = Double.doubleToLongBits(mEqBandGains[i]);
                hash = 31 * hash + (int)(val ^ (val >>> 32));
            }
            double[] arr = new double [] {mEqPreAmpGain, mLoudnormI, mLoudnormLRA, mLoudnormTP};
            for(int i = 0; i < arr.length; i++) {
                long val = Double.doubleToLongBits(arr[i]);
                hash = 31 * hash + (int)(val ^ (val >>> 32));
            }
            return hash;
        }

    }

    private long mNativeHandle = 0;
    /**
     * Written by setConfig on any thread and read on the audio thread; volatile together with the
     * synchronized take keeps a swap from being lost or applied twice.
     */
    private volatile Config pendingConfig = null;
    /**
     * The config currently applied to the native engine, replaced only on the audio thread in
     * configure or getOutput.
     */
    private volatile Config config = null;

    /**
     * Recomputed by applyConfig. When false, audio is copied through and no native processing or
     * end-of-stream draining happens.
     */
    private boolean effectActive = false;

    private int sampleRate = -1;
    private int channelCount = -1;
    // 0 means no format has been configured
    private int encoding = 0;

    /**
     * Minimum size of the output buffer when loudnorm is on, in bytes.
     */
    private int bufferSize;

    /**
     * Direct buffer in native byte order, reused across calls and replaced only when a larger size
     * is needed. Both native processing and passthrough copies write into it.
     */
    private ByteBuffer nativeOutputBuffer;

    /**
     * Holds output not yet taken by getOutput; EMPTY_BUFFER means none is waiting.
     */
    private ByteBuffer outputBuffer = EMPTY_BUFFER;
    private boolean inputEnded;
    private boolean outputEnded;

    public native static void nativeInitialize();

    public native void nativeCreate();

    public native void nativeConfigure(Config config,
                                       int inEncoding,
                                       int inSampleRate,
                                       int inChannelCount,
                                       int outEncoding,
                                       int outSampleRate,
                                       int outChannelCount);

    public native void nativeDispose();

    /**
     * A null argument marks end of input, as queueEndOfStream uses it.
     */
    public native int nativeQueueInput(ByteBuffer input);

    public native int nativeGetOutput(ByteBuffer output);

    public SuperSoundProcessor(Config config) {
        this.config = config;
    }

    /**
     * A config equal to the pending one is ignored, and one equal to the current one drops any
     * pending change, so repeated calls do not cause a native reconfigure. Otherwise it takes
     * effect at the next configure or getOutput.
     */
    public synchronized void setConfig(Config config) {
        if(this.config != null && this.config.equals(config)) {
            pendingConfig = null;
            return;
        }
        if(pendingConfig != null && pendingConfig.equals(config)) {
            return;
        }
        pendingConfig = config;
    }

    /**
     * Reads and clears the pending config in one synchronized step, so a concurrent setConfig is
     * either taken now or kept for the next call.
     */
    private synchronized Config takePendingConfig() {
        Config pending = pendingConfig;
        pendingConfig = null;
        return pending;
    }

    /**
     * A format identical to the last one returns early, before the pending config is taken; in
     * that case the swap happens in getOutput instead.
     */
    @Override
    public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        int sampleRate = inputAudioFormat.sampleRate;
        int channelCount = inputAudioFormat.channelCount;
        int encoding = inputAudioFormat.encoding;
        // Accepts 8-bit, 16-bit and 32-bit PCM
        if(encoding != 3 &&
                encoding != 2 &&
                encoding != 1073741824) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        // An unchanged format keeps the native instance and its state.
        if (this.sampleRate == sampleRate &&
                this.channelCount == channelCount &&
                this.encoding == encoding) {
            return inputAudioFormat;
        }
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.encoding = encoding;
        // For example, 16-bit stereo at 44100 Hz gives 4-byte frames, so 4 × 44100 × 3 = 529200
        // bytes.
        bufferSize = Util.getPcmFrameSize(encoding, channelCount) * sampleRate * 3; // ~3s of audio
        // Any previous native instance is disposed before a new one is created for the new format.
        if(mNativeHandle != 0) {
            nativeDispose();
        }
        nativeCreate();
        Config pending = takePendingConfig();
        if(pending != null) {
            config = pending;
        }
        // Runs after the pending swap, so the new native instance is configured with the newest
        // settings.
        applyConfig();
        return inputAudioFormat;
    }

    /**
     * hasEffect depends on the format, so the same config can be active for one stream and not
     * another. For example, mode 1 with stereo audio at 48000 Hz and no EQ, bass boost or loudnorm
     * gives false, and that audio is copied through.
     */
    private void applyConfig() {
        effectActive = config.hasEffect(sampleRate, channelCount);
        if(effectActive) {
            nativeConfigure(config,
                    encoding,
                    sampleRate,
                    channelCount,
                    encoding,
                    sampleRate,
                    channelCount);
        }
    }

    /**
     * True whenever a supported format has been configured, even when no effect applies, because
     * passthrough still goes through this processor.
     */
    @Override
    public boolean isActive() {
        return encoding != 0;
    }

    /**
     * Output matches input on all three values, as applyConfig passes the same format for input
     * and output to nativeConfigure.
     */
    public int getOutputChannelCount() {
        return channelCount;
    }

    public int getOutputEncoding() {
        return encoding;
    }

    public int getOutputSampleRateHz() {
        return sampleRate;
    }

    /**
     * Both paths consume the whole input, with the position moved to the limit at the end, so the
     * caller always sees the buffer as fully read.
     */
    @Override
    public void queueInput(ByteBuffer buffer) {
        int start = buffer.position();
        int size = buffer.limit() - start;
        // Output from an earlier call that getOutput has not taken is replaced here.
        outputBuffer = EMPTY_BUFFER;
        if(size > 0) {
            int outputSize = size;
            // With loudnorm, the output buffer is grown to at least bufferSize even for small
            // inputs. For example, a 4096-byte input at 16-bit stereo, 44100 Hz, still gets a
            // 529200-byte buffer.
            if(config.hasLoudnorm() && outputSize < bufferSize) {
                outputSize = bufferSize;
            }
            // The cast to Buffer binds clear and flip to Buffer's own methods rather than the
            // ByteBuffer overrides with covariant returns found in newer Java releases.
            if(nativeOutputBuffer == null || nativeOutputBuffer.capacity() < outputSize) {
                nativeOutputBuffer = ByteBuffer.allocateDirect(outputSize).order(ByteOrder.nativeOrder());
            } else {
                ((Buffer) nativeOutputBuffer).clear();
            }
            // When the effect is active, results are not available here; getOutput fetches them
            // from native code.
            if(effectActive) {
                nativeQueueInput(buffer);
            } else {
                // Passthrough copies the bytes and flips the buffer so getOutput returns exactly
                // the copied range.
                nativeOutputBuffer.put(buffer);
                ((Buffer) nativeOutputBuffer).flip();
                outputBuffer = nativeOutputBuffer;
            }
        }
        ((Buffer) buffer).position(buffer.limit());
    }

    @Override
    public void queueEndOfStream() {
        if(effectActive) {
            // Tells native code that input has ended, so it can release remaining output, which
            // getOutput collects until the end code arrives.
            nativeQueueInput(null);
        }
        inputEnded = true;
    }

    @Override
    public ByteBuffer getOutput() {
        // nativeOutputBuffer is null until the first non-empty queueInput, so nothing is requested
        // from native code before then.
        if(effectActive && nativeOutputBuffer != null) {
            ((Buffer) nativeOutputBuffer).clear();
            int ret = nativeGetOutput(nativeOutputBuffer);
            // Return 0 means the buffer now holds output. Any other value except -4 leaves
            // outputBuffer unchanged.
            if(ret == 0) {
                outputBuffer = nativeOutputBuffer;
            } else if(ret == -4) {
                // native side has no more output
                outputEnded = true;
            }
        }
        // Settings change between buffers. applyConfig may switch effectActive, so the next
        // queueInput can move between native processing and passthrough.
        Config pending = takePendingConfig();
        if(pending != null) {
            config = pending;
            applyConfig();
        }
        // Each buffer is handed out once; later calls return EMPTY_BUFFER until new output
        // arrives.
        ByteBuffer ret = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return ret;
    }

    /**
     * In passthrough, ending needs only end of input and taken output. With the effect active, it
     * also waits for native code to report -4.
     */
    @Override
    public boolean isEnded() {
        return inputEnded && outputBuffer == EMPTY_BUFFER && (!effectActive || outputEnded);
    }

    @Override
    public void flush() {
        // The native instance is rebuilt only when the effect is active and either input had ended
        // or loudnorm is on, so it starts without state from earlier audio. Otherwise the existing
        // instance is kept.
        if(effectActive && (inputEnded || config.hasLoudnorm())) {
            if(mNativeHandle != 0) {
                nativeDispose();
            }
            nativeCreate();
            applyConfig();
        }
        outputBuffer = EMPTY_BUFFER;
        outputEnded = false;
        inputEnded = false;
        if(nativeOutputBuffer != null) {
            ((Buffer) nativeOutputBuffer).clear();
        }
    }

    /**
     * Clearing the format makes isActive false and forces the next configure to rebuild, even for
     * the same format. The direct buffer is dropped, so the next queueInput allocates a new one.
     */
    @Override
    public void reset() {
        sampleRate = -1;
        channelCount = -1;
        encoding = 0;
        outputBuffer = EMPTY_BUFFER;
        outputEnded = false;
        inputEnded = false;
        nativeOutputBuffer = null;
        if(mNativeHandle != 0) {
            nativeDispose();
        }
    }

}
