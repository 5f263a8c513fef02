/*
 * Fetches a URL over HttpURLConnection and reads the body with the shared copy loop.
 */
package com.valreVel.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the bytes of remote artwork. */
public final class UrlArtworkLoader {
    private UrlArtworkLoader() {
    }

    public static byte[] readBytes(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Ten seconds to connect and ten for each read, so a stalled server ends in an IOException
        // rather than a hang.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return UriArtworkLoader.readAll(in);
        } finally {
            connection.disconnect();
        }
    }
}
