package com.valreVel.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native ALAC encoder in tests: each 16-bit stereo frame goes out as it came in
 * (the escape form of an ALAC frame carries the samples uncompressed), so a session can send.
 */
@Implements(ALACEncoder.class)
public class ShadowStandInALACEncoder {
    @Implementation
    protected void nativeCreate() {
    }

    @Implementation
    protected void nativeDispose() {
    }

    @Implementation
    protected void nativeInitialize(int sampleRate, int channels, int bitsPerSample, int maxSamplesPerFrame) {
    }

    /** Writes the frame after the RTP header at outbuf[offset] and returns its length. */
    @Implementation
    protected int nativeEncode(byte[] inbuf, byte[] outbuf, int offset) {
        int length = Math.min(inbuf.length, outbuf.length - offset);
        System.arraycopy(inbuf, 0, outbuf, offset, length);
        return length;
    }
}
