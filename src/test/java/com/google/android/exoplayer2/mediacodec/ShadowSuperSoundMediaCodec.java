/*
 * Robolectric shadow that sends SuperSoundMediaCodec's native calls to a StandInSuperSound held
 * per shadowed instance. nativeCreate makes the DSP and sets the real object's mNativeHandle to 1,
 * and nativeDispose sets them back to null and 0. nativeConfigure only resets the DSP, so
 * nativeCreate has to run before it.
 */
package com.google.android.exoplayer2.mediacodec;

import com.google.android.exoplayer2.audio.StandInSuperSound;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** In tests SuperSoundMediaCodec's natives reach the DSP stand-in (stubs/StandInSuperSound). */
@Implements(SuperSoundMediaCodec.class)
public class ShadowSuperSoundMediaCodec {
    @RealObject
    private SuperSoundMediaCodec real;
    private StandInSuperSound dsp;

    /**
     * There is no native library to set up, so the static initialisation does nothing.
     */
    @Implementation
    protected static void nativeInitialize() {
    }

    @Implementation
    protected void nativeCreate() {
        dsp = new StandInSuperSound();
        ReflectionHelpers.setField(real, "mNativeHandle", 1L);
    }

    @Implementation
    protected void nativeDispose() {
        dsp = null;
        ReflectionHelpers.setField(real, "mNativeHandle", 0L);
    }

    @Implementation
    protected void nativeConfigure(SuperSoundMediaCodec.Config config, int inputEncoding, int inputSampleRate,
            int inputChannels, int outputEncoding, int outputSampleRate, int outputChannels) {
        // The format arguments are ignored; only the DSP's reset takes effect.
        dsp.reset();
    }

    @Implementation
    protected int nativeProcess(ByteBuffer in, ByteBuffer out) {
        // A single call consumes input and fills output; the int returned is whatever the DSP's
        // process gives.
        return dsp.process(in, out);
    }
}
