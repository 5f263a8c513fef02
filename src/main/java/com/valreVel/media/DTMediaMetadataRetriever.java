/*
 * Wraps a native metadata retriever that reads metadata, embedded pictures and frames from a media
 * source. Before each data source is set, it makes sure an ICU data file exists in app storage,
 * copying it from assets if it is missing, and hands its directory to native code. icuReady is
 * static, so the setup succeeds at most once per process. setDataSource then converts the Uri and
 * headers into a path and a header block. release frees the native state and closes any document
 * descriptor, and finalize calls it as a fallback.
 */
package com.valreVel.media;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import unnamed.ErrorReporter;
import unnamed.FileUtils;
import unnamed.IoUtils;
import unnamed.NativeLibraryLoader;

@Keep
public class DTMediaMetadataRetriever
{
    static {
        // A failed load is passed to ErrorReporter with the loader's stack trace instead of
        // throwing during class initialization.
        if (NativeLibraryLoader.isLoaded())
            nativeInitialize();
        else
            ErrorReporter.report(Log.getStackTraceString(NativeLibraryLoader.getLoadError()));
    }

    /* accessed by native methods */
    @Keep
    private long mNativeHandle = 0;
    @Keep
    private ParcelFileDescriptor fileDescriptor = null;

    public DTMediaMetadataRetriever()
    {
        nativeCreate();
    }
    
    public void release()
    {
        // nativeDispose is skipped once the handle is zero, and the descriptor is cleared
        // afterwards so repeated calls do not reuse it.
        if (mNativeHandle != 0)
            nativeDispose();
        IoUtils.closeQuietly(fileDescriptor);
        fileDescriptor = null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        try {
           release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Shared by all instances, and set only after nativeSetIcuDir returns.
     */
    private static boolean icuReady = false;

    private void initIcu(Context context)
    {
        if (icuReady)
            return;

        InputStream is = null;
        try {
            File dataDir = FileUtils.getStorageDir(context);
            File icuDir = new File(dataDir, "icu");
            File icu63File = new File(icuDir, "icudt63l.dat");
            // An existing file is reused without checking its contents, and only a missing file
            // triggers the copy.
            if (!icu63File.exists()) {
                // A mkdirs failure is only logged, because mkdirs also returns false when the
                // directory already exists. The copy step then reports any real problem.
                if (!icuDir.mkdirs())
                    Log.e("DTMediaMetadataRetriever", "error creating icu directory");
                // the ICU data file is copied out of the app's assets
                is = context.getAssets().open("gresk");
                if (!FileUtils.copyStreamToFile(is, icu63File)) {
                    Log.e("DTMediaMetadataRetriever", "error copying icu data file to " + icu63File.getPath());
                    // The partial file is removed so the exists check does not accept it on the
                    // next call.
                    icu63File.delete();
                    return;
                }
            }

            // Not reached after a failed copy, so the next call tries the copy again.
            nativeSetIcuDir(icuDir.getPath());
            icuReady = true;
        } catch (Exception e) {
            // Any exception is logged and leaves icuReady false, so setDataSource continues
            // without ICU setup.
            Log.e("DTMediaMetadataRetriever", "icu error", e);
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws FileNotFoundException
    {
        initIcu(context);

        String cookies = null;
        // Each header becomes a "Key: Value" line ending in CRLF. A null or empty map leaves
        // cookies null.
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
        if ("file".equals(uri.getScheme())) {
            uri_path = uri.getPath();
        } else {
            uri_path = uri.toString();
        }

        final String stringURIPrefix = "content://com.android.externalstorage.documents/document/";
        // A document from the external storage provider is read through a descriptor passed as
        // pipe:<fd>. Only one such descriptor is allowed per object.
        if (uri_path.startsWith(stringURIPrefix)) {
            if (fileDescriptor != null)
                throw new IllegalStateException("setDataSource already called");
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            // Locale.US keeps the descriptor number in ASCII digits
            uri_path = String.format(Locale.US, "pipe:%d", fileDescriptor.getFd());
        }

        nativeSetDataSource(uri_path, cookies);
    }

    public native String extractMetadata(String key);
    public native byte[] getEmbeddedPicture();
    public native byte[] getFrameAtTime(long timeUs);

    @Keep
    private native void nativeSetDataSource(String path, String cookies);

    private native long nativeCreate();
    private native void nativeDispose();
    private static native void nativeInitialize();
    private static native void nativeSetIcuDir(String path);
}
