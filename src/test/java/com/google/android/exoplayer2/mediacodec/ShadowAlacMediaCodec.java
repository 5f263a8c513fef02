/*
 * Robolectric shadow that sends AlacMediaCodec's native calls to a StandInAlacDecoder held per
 * shadowed instance. nativeCreate makes the decoder and sets mNativeHandle to 1, nativeDispose
 * drops it and sets 0, and configure and decode pass straight through with their results.
 */
package com.google.android.exoplayer2.mediacodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** In tests AlacMediaCodec's natives reach the ALAC decoder stand-in (stubs/StandInAlacDecoder). */
@Implements(AlacMediaCodec.class)
public class ShadowAlacMediaCodec {
    @RealObject
    private AlacMediaCodec real;
    private StandInAlacDecoder decoder;

    @Implementation
    protected void nativeCreate() {
        decoder = new StandInAlacDecoder();
        ReflectionHelpers.setField(real, "mNativeHandle", 1L);
    }

    @Implementation
    protected void nativeDispose() {
        decoder = null;
        ReflectionHelpers.setField(real, "mNativeHandle", 0L);
    }

    @Implementation
    protected AlacMediaCodec.Config nativeConfigure(byte[] magicCookie) {
        // The magic cookie goes to the decoder unchanged, and the Config it builds is returned to
        // the codec.
        return decoder.configure(magicCookie);
    }

    @Implementation
    protected int nativeDecode(ByteBuffer src, ByteBuffer dst) {
        return decoder.decode(src, dst);
    }
}
