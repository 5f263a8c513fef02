/*
 * Robolectric shadow that replaces ALACEncoder's native methods with calls on a StandInAlacEncoder
 * held by each shadow instance: nativeCreate makes it, nativeDispose drops it, and
 * nativeInitialize and nativeEncode pass their arguments through.
 */
package com.valreVel.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** In tests ALACEncoder's natives reach the ALAC encoder stand-in (stubs/StandInAlacEncoder). */
@Implements(ALACEncoder.class)
public class ShadowALACEncoder {
    /**
     * Null before nativeCreate and after nativeDispose; initializing or encoding in those states
     * throws NullPointerException.
     */
    private StandInAlacEncoder encoder;

    @Implementation
    protected void nativeCreate() {
        encoder = new StandInAlacEncoder();
    }

    @Implementation
    protected void nativeDispose() {
        encoder = null;
    }

    @Implementation
    protected void nativeInitialize(int sampleRate, int channels, int bitsPerSample, int maxSamplesPerFrame) {
        encoder.initialize(sampleRate, channels, bitsPerSample, maxSamplesPerFrame);
    }

    @Implementation
    protected int nativeEncode(byte[] inbuf, byte[] outbuf, int input) {
        return encoder.encode(inbuf, outbuf, input);
    }
}
