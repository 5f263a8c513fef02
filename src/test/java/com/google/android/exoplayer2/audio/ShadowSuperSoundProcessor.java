/*
 * Robolectric shadow that sends SuperSoundProcessor's native calls to a StandInSuperSound held per
 * shadowed instance. nativeCreate makes the DSP and sets the real object's mNativeHandle to 1;
 * nativeDispose sets them back to null and 0. nativeConfigure makes the DSP if none exists yet,
 * then resets it. Queued input and output go straight to the DSP, and its counts are returned.
 */
package com.google.android.exoplayer2.audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** In tests SuperSoundProcessor's natives reach the DSP stand-in (stubs/StandInSuperSound). */
@Implements(SuperSoundProcessor.class)
public class ShadowSuperSoundProcessor {
    @RealObject
    private SuperSoundProcessor real;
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
        // The handle is written into the real object by reflection, so its code sees a non-zero
        // handle while the DSP exists.
        ReflectionHelpers.setField(real, "mNativeHandle", 1L);
    }

    @Implementation
    protected void nativeDispose() {
        dsp = null;
        ReflectionHelpers.setField(real, "mNativeHandle", 0L);
    }

    @Implementation
    protected void nativeConfigure(SuperSoundProcessor.Config config, int inEncoding, int inSampleRate,
            int inChannelCount, int outEncoding, int outSampleRate, int outChannelCount) {
        // Configuring before nativeCreate still works here, because the DSP is made on demand.
        if (dsp == null) {
            nativeCreate();
        }
        dsp.reset();
    }

    @Implementation
    protected int nativeQueueInput(ByteBuffer input) {
        return dsp.queueInput(input);
    }

    @Implementation
    protected int nativeGetOutput(ByteBuffer output) {
        return dsp.getOutput(output);
    }
}
