/*
 * Reads or copies byte streams through a 64 KiB buffer; copyStream does the work for
 * copyStreamToFile, counts bytes, reports each chunk to an optional listener and closes both
 * streams when done.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    /**
     * Reads the stream to its end and returns all bytes read.
     * The stream is not closed.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        final int bufLen = 0x10000; // 64k
        byte[] buf = new byte[bufLen];
        int readLen;

        // The output starts at the buffer's size and grows as needed; an empty stream yields an
        // empty array.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(buf.length);
        while ((readLen = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, readLen);
        }

        return outputStream.toByteArray();
    }

    public static int copyStreamToFile(InputStream inStream, File destinationFile, WriteListener listener)
            throws IOException {

        // Creates or truncates the file; this stream is closed inside copyStream.
        FileOutputStream outStream = new FileOutputStream(destinationFile);

        final int bytesCopied = copyStream(inStream, outStream, listener, null);

        Log.e("StreamUtils", "Finished writing file: " + destinationFile.getPath());
        return bytesCopied;
    }

    public static int copyStream(InputStream inStream, OutputStream outStream, WriteListener listener, byte[] buf)
            throws IOException {

        if (buf == null) {
            buf = new byte[0x10000];
        }

        int totalBytes = 0;
        try {
            int bytesRead = inStream.read(buf);
            while (bytesRead != -1) {
                outStream.write(buf, 0, bytesRead);
                totalBytes += bytesRead;

                // The listener gets the shared buffer, of which only the first bytesRead bytes
                // belong to this chunk; the next read overwrites it.
                if (listener != null) listener.onWrite(bytesRead, buf);

                bytesRead = inStream.read(buf);
            }
        } finally {
            // The nested finally blocks attempt the flush, the output close and the input close
            // even when an earlier step throws.
            try {
                outStream.flush();
            } finally {
                try {
                    outStream.close();
                } finally {
                    inStream.close();
                }
            }
        }

        return totalBytes;
    }
}
