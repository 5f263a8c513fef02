/*
 * An HTTP entity that streams a byte range of a file to an output stream. It skips offset bytes
 * and then writes length bytes, where a length of 0 means through to the end of the file. It is
 * meant for writeTo only, since getContent returns null. An optional WriteListener is told about
 * each chunk written, which callers use to track progress.
 */
package com.valreVel.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

import unnamed.WriteListener;

public class FileEntity extends AbstractHttpEntity implements Cloneable {

    protected final File file;
    protected long offset;
    protected long length;
    private WriteListener progressListener;

    public FileEntity(File file, String contentType, long fileOffset, long fileLength) {
        super();
        if (file == null) {
            throw new IllegalArgumentException("File may not be null");
        }
        this.file = file;
        setContentType(contentType);
        this.offset = fileOffset;
        this.length = fileLength;
    }

    public void setProgressListener(WriteListener listener) {
        progressListener = listener;
    }

    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        // Example: a 1000-byte file with offset 100 and length 0 reports 900; a nonzero length is
        // reported as given.
        return this.length == 0 ? this.file.length() - this.offset : this.length;
    }

    @Override
    public InputStream getContent() {
        // file entities are only suitable for writeTo
        return null;
    }

    public boolean isStreaming() {
        return false;
    }

    public void writeTo(final OutputStream outstream) throws IOException {

        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        FileInputStream instream = new FileInputStream(this.file);
        try {
            if (offset != 0) {
                instream.skip(offset);
            }
            byte[] tmp = new byte[4096];
            int l;
            long count = 0;
            long dataToSend = getContentLength();
            while ((l = instream.read(tmp)) != -1) {
                // The last chunk is cut so that no more than the content length is written; for
                // example, if 4096 bytes are read with 100 still due, only 100 are written.
                if (l + count > dataToSend) {
                    l = new Long(dataToSend - count).intValue();
                }
                outstream.write(tmp, 0, l);
                count += l;
                if (progressListener != null) {
                    // The listener receives the count written and the whole buffer, of which only
                    // the first bytesWritten bytes belong to this chunk.
                    progressListener.onWrite(l, tmp);
                }
                // Stops once the range is complete instead of reading on to the end of the file.
                if (count == dataToSend) {
                    break;
                }
            }
            outstream.flush();
        } finally {
            // The file stream is closed even when writing to the client fails.
            instream.close();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
