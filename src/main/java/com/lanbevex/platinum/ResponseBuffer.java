/*
 * Reply to a file request, giving a data stream or file path, its MIME type and a modified flag.
 */
package com.lanbevex.platinum;

import java.io.InputStream;

public interface ResponseBuffer {
    public InputStream getData();
    public boolean isModified();
    public String getFilePath();
    public String getMimeType();
}
