/*
 * Opens the URI through the content resolver and buffers its whole content into a byte array; the
 * copy loop is shared with the URL loader.
 */
package com.valreVel.util;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the bytes of a local artwork file, by content or file URI. */
public final class UriArtworkLoader {
    private UriArtworkLoader() {
    }

    public static byte[] readBytes(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The resolver may return no stream, which is reported as null rather than as an
            // exception.
            if (in == null) {
                return null;
            }
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
