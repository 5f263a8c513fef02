/*
 * Routes DTMediaMetadataRetriever's native calls to one StandInTagLibrary per shadow. The data
 * source, metadata keys and embedded picture are passed through. nativeCreate and nativeDispose
 * switch the real object's mNativeHandle between 1 and 0, and dispose also closes the library. The
 * static setup hooks do nothing, and getFrameAtTime always returns null.
 */
package com.valreVel.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** In tests DTMediaMetadataRetriever's natives reach the tag library stand-in (stubs/StandInTagLibrary). */
@Implements(DTMediaMetadataRetriever.class)
public class ShadowDTMediaMetadataRetriever {
    @RealObject
    private DTMediaMetadataRetriever real;
    /**
     * Created with the shadow, so it exists before nativeSetDataSource; nativeDispose closes it
     * but never replaces it.
     */
    private final StandInTagLibrary library = new StandInTagLibrary();

    @Implementation
    protected static void nativeInitialize() {
    }

    @Implementation
    protected static void nativeSetIcuDir(String path) {
    }

    @Implementation
    protected long nativeCreate() {
        // Sets the real object's field as well as returning the handle, so code that reads
        // mNativeHandle sees a nonzero value.
        ReflectionHelpers.setField(real, "mNativeHandle", 1L);
        return 1L;
    }

    @Implementation
    protected void nativeDispose() {
        library.close();
        ReflectionHelpers.setField(real, "mNativeHandle", 0L);
    }

    @Implementation
    protected void nativeSetDataSource(String path, String cookies) {
        library.setDataSource(path, cookies);
    }

    @Implementation
    protected String extractMetadata(String key) {
        return library.extractMetadata(key);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return library.getEmbeddedPicture();
    }

    @Implementation
    protected byte[] getFrameAtTime(long timeUs) {
        return null; // audio only: no video frames
    }
}
