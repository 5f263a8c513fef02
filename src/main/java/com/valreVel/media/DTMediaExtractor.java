/*
 * Wraps a native media extractor. Once the shared loader reports success, the static block runs
 * native class setup, and each constructor creates native state that is tracked in mNativeHandle.
 * setDataSource turns a Uri and optional headers into a path string and a header block for native
 * code. Track queries, sample reads and seeks all happen in native code. release frees the native
 * state and closes any descriptor opened for a document Uri, and finalize calls it as a fallback.
 */
package com.valreVel.media;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Keep;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

import unnamed.NativeLibraryLoader;

@Keep
public class DTMediaExtractor
{
    static {
        // If the loader reports failure, nativeInitialize is skipped and nothing is logged here.
        if (NativeLibraryLoader.isLoaded()) {
            nativeInitialize();
        }
    }

    /* accessed by native methods */
    @Keep
    private long mNativeHandle = 0;
    /**
     * Holds the descriptor opened for a document Uri so it stays open while native code reads its
     * pipe: path. It is closed in release.
     */
    @Keep
    private ParcelFileDescriptor fileDescriptor = null;

    public DTMediaExtractor()
    {
        nativeCreate();
    }
    
    public void release()
    {
        // nativeDispose runs only while the handle is nonzero. Because the descriptor is nulled
        // after closing, a repeated release or finalize does not close it twice.
        if (mNativeHandle != 0)
            nativeDispose();
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (Exception ignore) {}
            fileDescriptor = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
           release();
        } finally {
            super.finalize();
        }
    }
    
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws FileNotFoundException
    {
        String cookies = null;
        // Each header becomes a "Key: Value" line ending in CRLF, so {Cookie=a=1} gives "Cookie:
        // a=1\r\n". A null or empty map leaves cookies null.
        if (headers != null && headers.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                sb.append(entry.getKey());
                sb.append(": ");
                sb.append(entry.getValue());
                sb.append("\r\n");
            }
            cookies = sb.toString();
        }

        String uri_path;
        // A file Uri passes its filesystem path, and any other scheme passes the full Uri string.
        if ("file".equals(uri.getScheme())) {
            uri_path = uri.getPath();
        } else {
            uri_path = uri.toString();
        }

        final String stringURIPrefix = "content://com.android.externalstorage.documents/document/";
        // A document from the external storage provider is opened through the ContentResolver and
        // passed as pipe:<fd>, for example pipe:57. A second such call on the same object throws.
        if (uri_path.startsWith(stringURIPrefix)) {
            if (fileDescriptor != null)
                throw new IllegalStateException("setDataSource already called");
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            uri_path = String.format(Locale.US, "pipe:%d", fileDescriptor.getFd());
        }

        nativeSetDataSource(uri_path, cookies);
    }

    public native int getTrackCount();

    public native MediaFormat getTrackFormat(int index);

    public native boolean readSample(ByteBuffer bb, SampleInfo sampleInfo);
    public native void seekTo(long to);

    @Keep
    private native void nativeSetDataSource(String path, String cookies);

    private native long nativeCreate();
    private native void nativeDispose();
    private static native void nativeInitialize();

    /**
     * Carries per-sample results for readSample. It has no setters, so its values arrive only
     * through that native call.
     */
    public static class SampleInfo {
        int index;
        int flags;
        long time;

        public int getIndex()
        {
            return index;
        }

        public int getFlags()
        {
            return flags;
        }

        public long getTime()
        {
            return time;
        }

    }

}
