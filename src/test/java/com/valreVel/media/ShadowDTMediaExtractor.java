/*
 * Routes DTMediaExtractor's native methods to a StandInDemuxer opened for each data source.
 * nativeCreate and nativeDispose set the real object's mNativeHandle to 1 and 0, so it sees a live
 * or freed handle. Track count, sample reads and seeks treat a missing demuxer as zero tracks, no
 * sample and no seek. getTrackFormat is the exception and needs a demuxer.
 */
package com.valreVel.media;

import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** In tests DTMediaExtractor's natives reach the demuxer stand-in (stubs/StandInDemuxer). */
@Implements(DTMediaExtractor.class)
public class ShadowDTMediaExtractor {
    @RealObject
    private DTMediaExtractor real;
    /**
     * Set by nativeSetDataSource and cleared by nativeDispose.
     */
    private StandInDemuxer demuxer;

    @Implementation
    protected static void nativeInitialize() {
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
        demuxer = null;
        ReflectionHelpers.setField(real, "mNativeHandle", 0L);
    }

    @Implementation
    protected void nativeSetDataSource(String path, String cookies) {
        demuxer = StandInDemuxer.open(path, cookies);
    }

    @Implementation
    protected int getTrackCount() {
        return demuxer != null ? demuxer.getTrackCount() : 0;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // No null check here: calling this before nativeSetDataSource throws NullPointerException.
        return demuxer.getTrackFormat(index);
    }

    @Implementation
    protected boolean readSample(ByteBuffer bb, DTMediaExtractor.SampleInfo sampleInfo) {
        // False with no demuxer, so reading before a data source is set yields no sample.
        return demuxer != null && demuxer.readSample(bb, sampleInfo);
    }

    @Implementation
    protected void seekTo(long to) {
        if (demuxer != null) {
            demuxer.seekTo(to);
        }
    }
}
