/*
 * Sends a GET request to a base URL with HttpURLConnection and returns the status code and body.
 * execute builds the URL from the base, an optional already-encoded path and repeated query
 * parameters. It adds Referer and Authorization headers when they have been set, and reads the
 * whole response body into memory. Any IOException is logged and turned into a null result. The
 * setters return this for chaining, and their values apply to every later execute on the same
 * instance.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A GET request against a base URL, optionally with a path below it and query parameters.
 */
public final class HttpRequest {
    /**
     * The 20-second limit applies to connecting and to each wait for data while reading, not to
     * the request as a whole.
     */
    private static final int TIMEOUT_MS = 20000;

    private final Context context;
    private final String baseUrl;
    private String referer;
    private String authorization;

    public HttpRequest(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    public HttpRequest setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    public HttpRequest setAuthorization(String authorization) {
        this.authorization = authorization;
        return this;
    }

    public HttpResponse execute() {
        return execute(null, null);
    }

    public HttpResponse execute(String path) {
        return execute(path, null);
    }

    /** Null when the request could not be made or read. */
    public HttpResponse execute(String path, MultiValueMap<String, String> args) {
        try {
            return run(path, args);
        } catch (IOException e) {
            Logger.error("HttpRequest", "request failed: " + baseUrl, e);
            return null;
        }
    }

    private HttpResponse run(String path, MultiValueMap<String, String> args) throws IOException {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        if (path != null && path.length() > 0) {
            // appendEncodedPath takes the path as already percent-encoded, so the caller must
            // escape it. Query values, by contrast, are encoded by appendQueryParameter.
            builder.appendEncodedPath(path);
        }
        if (args != null) {
            // A key is repeated once per value, so tag mapped to [x, y] gives tag=x&tag=y.
            for (Map.Entry<String, List<String>> e : args.asMap().entrySet()) {
                for (String value : e.getValue()) {
                    builder.appendQueryParameter(e.getKey(), value);
                }
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (referer != null) connection.setRequestProperty("Referer", referer);
        // a header carries visible ASCII only (servers refuse control characters): others go as '?'
        if (authorization != null) connection.setRequestProperty("Authorization", authorization.replaceAll("[^\\x20-\\x7e]", "?"));
        try {
            // getResponseCode sends the request. A status of 400 or above reads getErrorStream
            // instead of getInputStream, so the error body is returned rather than an exception. A
            // null error stream becomes an empty body.
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = in != null ? readAll(in) : new byte[0];
            return new HttpResponse(status, data);
        } finally {
            // Disconnecting in finally releases the connection even when reading the body throws.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // For a non-empty buffer, read blocks until at least one byte arrives or returns -1 at
            // the end, so the loop ends only at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when a read throws, and the exception still reaches
            // execute.
            in.close();
        }
    }

    /** The status code and body of a finished request. */
    public static final class HttpResponse {
        public final int statusCode;
        public final byte[] data;

        public HttpResponse(int statusCode, byte[] data) {
            this.statusCode = statusCode;
            this.data = data;
        }

        public boolean isSuccessful() {
            // Only 2xx codes count as success, so a 3xx or 4xx response with a body is still not
            // successful.
            return statusCode >= 200 && statusCode < 300;
        }

        public String getText() {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return data != null ? new String(data, StandardCharsets.UTF_8) : null;
        }
    }
}
