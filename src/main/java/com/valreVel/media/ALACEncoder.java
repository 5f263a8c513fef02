/*
 * Wraps a native encoder by delegating each call to a native method. The constructor creates
 * native state that is tracked in mNativeHandle, initialize passes the stream format, encode turns
 * input bytes into outbuf, and release frees the native state.
 */
package com.valreVel.media;

import android.util.Log;

import androidx.annotation.Keep;

import unnamed.NativeLibraryLoader;

@Keep
public final class ALACEncoder
{
    private static boolean loaded;
    static {
        try {
            // loaded is set only when the shared loader reports success. An UnsatisfiedLinkError
            // is logged rather than thrown, so class initialization still completes.
            if (NativeLibraryLoader.isLoaded())
                loaded = true;
        } catch (UnsatisfiedLinkError ule) {
            Log.e("ALACEncoder", "error loading native library", ule);
        }
    }

    /* accessed by native methods */
    @Keep
    private long mNativeHandle = 0;

    public ALACEncoder()
    {
        nativeCreate();
    }
    
    public void release()
    {
        nativeDispose();
    }
    
    public void initialize(int sampleRate, int channels, int bitsPerSample, int maxSamplesPerFrame)
    {
        nativeInitialize(sampleRate, channels, bitsPerSample, maxSamplesPerFrame);
    }
    
    public int encode(byte[] inbuf, byte[] outbuf, int input)
    {
        // Returns whatever nativeEncode returns, and inbuf, outbuf and input reach native code
        // without any check.
        return nativeEncode(inbuf, outbuf, input);
    }

    public native void nativeCreate();
    public native void nativeDispose();
    public native int nativeEncode(byte[] inbuf, byte[] outbuf, int input);
    public native void nativeInitialize(int sampleRate, int channels, int bitsPerSample, int maxSamplesPerFrame);
}
