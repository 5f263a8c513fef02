/*
 * Speaks a line-based request/response protocol to a discovered network service over a single TCP
 * socket. connect tries the service's addresses in a fixed order, and every request then goes
 * through the synchronized sendRequest: it writes a request line with an increasing sequence
 * number, then headers and an optional body, and parses the reply into an RtspResponse. Once a
 * digest challenge has been answered, the answer is repeated on later requests. authenticate runs
 * an SRP exchange and then an AES-GCM round trip that returns decrypted server data. handshake
 * runs an X25519 exchange with Ed25519 signatures and stores its inputs so that reauthenticate can
 * repeat it. Every protocol string comes from a masked byte table through decodeString.
 */
package com.valreVel.media;

import android.text.TextUtils;
import android.util.Base64;

import com.nimbusds.srp6.SRP6Exception;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.crypto.InvalidCipherTextException;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import unnamed.ZeroConfBrowser;
import unnamed.AuthChallenge;
import unnamed.CryptoUtils;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.ClientEvidenceRoutine;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientEvidenceContext;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ServerEvidenceContext;
import com.nimbusds.srp6.ServerEvidenceRoutine;
import com.nimbusds.srp6.XRoutineWithUserIdentity;
import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * The instance holds one socket, one sequence counter and the authentication state, so it serves
 * one connection at a time; only sendRequest is synchronized.
 */
public class RTSPClient {

    /**
     * Thrown by RtspResponse.checkStatus for status 470, for status 511 and for the extra code a
     * caller passes in; reauthenticate catches it to drop the stored credentials.
     */
    public static class AuthRequiredException extends IOException {
        public AuthRequiredException(String s) {
            super(s);
        }
    }

    /**
     * Holds the source bytes of every constant string. Output byte j of decodeString depends on
     * table bytes j and j-1, so editing one byte alters two adjacent decoded characters, and the
     * fixed offsets used throughout the class must stay valid.
     */
    private static final byte[] xorTable =
            new byte[]{94, 52, 95, 40, 88, 53, 67, 38, 88, 51, 69, 53, 68, 97, 94, 5, 115, 11, 113, 29, 118, 73, 35, 79, 53, 88, 41, 87, 37, 95, 125, 64, 122, 22, 43, 24, 39, 74, 48, 78, 61, 79, 109, 80, 106, 6, 59, 8, 55, 70, 54, 71, 59, 65, 99, 94, 100, 8, 53, 6, 57, 83, 62, 72, 106, 87, 109, 1, 60, 15, 48, 93, 39, 75, 36, 84, 37, 73, 51, 17, 44, 22, 122, 71, 85, 64, 127, 125, 94, 102, 85, 112, 9, 110, 10, 114, 19, 107, 9, 127, 1, 26, 45, 24, 39, 31, 61, 4, 33, 31, 114, 4, 29, 24, 110, 96, 22, 113, 23, 111, 8, 108, 20, 116, 11, -74, 61, -95, 57, -78, 46, -32, 124, -9, 109, -10, 106, -22, 97, -21, 37, -125, 57, -125, 61, -13, 111, -28, 121, -25, 102, -26, 123, -16, 62, -77, 50, -72, 51, -25, 41, -118, 56, -118, 36, -113, 46, -115, 59, -112, 61, -111, 124, -58, 41, -118, 56, -118, 36, -125, 108, -52, 103, -53, 104, -40, 99, -116, 62, -112, 59, -118, 60, -87, 7, -76, 1, -79, 1, -82, 28, -88, 13, -87, 73, -31, 64, -13, 91, -69, 26, -74, 17, -66, 12, -91, 17, -71, 20, -12, 19, -101, 124, -122, 102, 29, 81, 9, 85, 25, 67, 30, 23, 88, 16, 80, 21, 89, 20, 17, 24, 83, 27, 86, 95, 30, 82, 26, 87, 27, 64, 83, 90, -40, 127, -59, 126, -52, 57, -98, 46, -120, 45, -105, 44, -118, 58, -49, 106, -34, 121, -51, 117, -59, 100, -44, 115, -100, 105, -53, 94, -33, 90, -49, 76, -56, 24, -114, 31, -122, 26, -113, 27, -57, 23, -107, 0, -111, 5, -43, 64, -62, 64, -33, 93, -77, 122, -85, 109, -90, 104, -85, 44, -7, 59, -17, 56, -16, 57, -19, 47, -88, 108, -92, 109, -66, 124, -75, 102, -5, 124, 112, 88, 106, 88, 112, 95, 121, 24, 43, 15, 61, 12, 34, 13, 63, 27, 122, 88, 118, 89, 108, 72, 103, 82, -92, 67, -92, 95, -95, 85, -93, 64, -66, 70, -65, 7, -1, 11, -24, 26, -7, 67, -89, 68, -95, 83, -91, 95, -75, 69, -69, 76, -76, 89, -75, 94, -94, 27, -12, 8, -29, 19, -20, 12, -75, 74, -78, 66, -73, 75, -74, -26, -78, -20, -66, -103, -57, -101, -71, -25, -90, -14, -92, -104, -58, -121, -45, -123, -71, -25, -90, -14, -92, -104, -10, -76, -9, -82, -26, -91, -4, -4, -99, -43, -106, -36, -123, -64, -41, -38, -46, -101, -69, -100, 81, -80, 92, -70, 85, -89, 74, -81, 75, -21, 25, -4, 15, -1, 16, -2, 13, -24, 82, -14, -45, -34, -46, -60, -61, -49, -39, -106, -96, -69, -87, -82, -10, -76, -13, -30, -115, -27, -125, -44, -117, -49, -44, -76, -25, -93, -4, -84, -29, -8, -113, -4, -103, -126, -1, -84, -29, -94, -46, -86, -55, -11, -73, -61, -90, -62, -93, -97, -49, -101, -39, -27, -65, -53, -93, 58, -110, 50, -119, 109, -14, 94, -27, 69, -22, 90, -66, 54, -70, 32, -60, 68, -37, 121, -115, 42, -120, 124, -37, 14, -35, 9, -34, 118, -64, 105, -34, 84, -39, -64, -1, -42, -24, -119, -124, -81, -122, -92, -100, -22, -122, -17, -48, -111, -41, 122, -45, 108, -81, 0, -72, 6, -59, 103, -28, 88, -43, 93, -43, 80, -46, 89, -35, 104, -43, 115, -118, 13, -68, 28, -67, 25, -32, 117, -28, 99, -102, 7, -123, -107, -123, -107, -1, -7, -53, -8, -41, -11, -36, -17, -63, -27, -61, -16, -46, -103, -45, -102, -46, -99, -45, -98, -46, -111, -45, -55, -48, -56, -41, -55, -44, -78, -59, -81, -55, -12, -106, -27, -123, -10, -119, -2, -104, -17, -113, -18, 67, -79, 82, -71, 73, -26, 23, -16, 6, -15, 3, -84, 94, -75, 89, 38, 6, 55, 14, 44, 81, 113, 72, 118, 11, 40, 12, 61, 31, 59, -77, 42, -77, 54, -74, 60, -76, 41, -87, 47, -88, 110, -12, 121, -32, -11, -32, -11, -4, -121, -21, -127, -19, -115, -14, -98, -105, -126, -105, -126, -118, -82, -117, -76, -102, -65, -128, -26, -31, -49, -22, -58, -7, -38, 21, -40, 4, -45, 11, -62, 24, -47, 20, -39, 5, -56, 18, 25, 4, 8, 15, 7, 30, 20, 13, 24, 5, 9, 20, 30, 102, 14, 80, 26, 27, 0, 30, 65, 119, 70, 126, 25, 111, 17, 116, 78, 47, 93, 56, 70, 55, 89, -78, 117, -77, 111, -94, 100, -72, 61, -63, 16, -56, 5, 120, 5, 120, 27, 11, 13, 0, 7, 100, 25, 100, 25, 48, 87, 36, 86, 56, 19, 102, 5, 119, 4, 114, -2, 116, -7, 119, -22, 88, -17, 84, -28, 78, 52, 24, 125, 2, 120, 84, 6, 83, -36, 26, -38, 30, -34, 3, -38, 11, -126, 64, -92, 83, -85, 78, -88, 81, -75, 87, 12, 70, 8, 85, 30, 94, 6, 71, 78, 72, 78, 73, 84, 82, 89, 84, -35, 82, -39, 47, -67, 8, -75, 1, -53, 7, -49, 3, -46, 7, -38, 95, 3, 64, 7, 93, 1, 92, 28, 68, 8, 69, 20, 121, 33, 127, 32, 100, 41, 8, 49, 12, 50, 104, 19, 62, 20, 62, 16, 54, -80, 11, -111, 16, -102, 6, -117, 24, -113, 81, -126, 76, 13, 68, 28, 88, 27, 83, -43, 68, -45, 72, -50, 94, -31, 72, -16, 73, -11, 86, -12, 68, -97, 81, -63, 98, -50, 107, -52, 35, -41, 42, -69, 54, 88, 60, 65, 58, 90, -33, 88, -62, 88, -53, -3, -45, -6, -53, -113, -52, 82, -54, 68, -35, -65, -62, -93, -59, -6, -35, -2, -58, -14, -44, -1, -52, 10, -38, 30, -106, -120, -110, -98, 35, -121, 36, -12, 38, -27, 24, -20, 105, 88, 124, 67, -8, 95, 127, 68, 23, -58, 14, 109};
    private static final String protocolToken = decodeString(808, 10, (byte) -34);
    /**
     * Header name under which sendGetParameter sends the requested parameter.
     */
    public static final String parameterName = decodeString(835, 9, (byte) -106);
    /**
     * User name placed in the digest authorization header and hashed into HA1 by digestResponse.
     */
    private static final String username = decodeString(904, 6, (byte) -17);
    /**
     * Content type of all three dictionary requests sent by authenticate.
     */
    private static final String srpContentType = decodeString(161, 32, (byte) -62);
    /**
     * Content type shared by sendKeyExchange and both requests sent by handshake.
     */
    private static final String contentType = decodeString(355, 24, (byte) -105);
    /**
     * Placed in a header line of every request built by sendRequest.
     */
    private static final String userAgent = decodeString(86, 39, (byte) 86);
    private static final Comparator<InetAddress> addressOrder = new Comparator<InetAddress>() {
        @Override
        public int compare(final InetAddress o1, final InetAddress o2) {
            final byte[] first = o1.getAddress();
            final byte[] second = o2.getAddress();
            if (first.length < second.length) return -1;
            if (first.length > second.length) return 1;
            final boolean aLocal = o1.isLinkLocalAddress();
            final boolean bLocal = o2.isLinkLocalAddress();
            if (bLocal && !aLocal) return -1;
            if (aLocal && !bLocal) return 1;
            return 0;
        }
    };

    /**
     * Indexed by a 4-bit value in bytesToHex, so it must hold exactly 16 characters in nibble
     * order.
     */
    protected static final char[] hexDigits = decodeString(620, 16, (byte) 123).toCharArray();

    /**
     * Supplies the address list, port and attributes; connect and resolve read it.
     */
    private ZeroConfBrowser.ServiceInfo settings = null;
    protected InetAddress connectedAddress = null;
    private Socket socket = null;
    private String baseUrl = null;
    /**
     * Reset by connect and pre-incremented in sendRequest, so the first request on a new
     * connection carries 1.
     */
    private int cseq = 0;
    /**
     * Headers set through setHeader; they are added to every request after the per-call headers,
     * in insertion order.
     */
    private Map<String, String> extraHeaders = null;

    /**
     * Set in sendRequest only after a 401 digest challenge arrives while a password is set;
     * cleared by disconnect and by a second challenge.
     */
    private AuthChallenge digestAuth = null;
    private String password = null;

    /**
     * Together with credentials, set only at the end of a successful handshake and used by
     * reauthenticate.
     */
    private byte[] sessionKey;
    private AuthToken credentials;

    /**
     * Rebuilds size bytes from the table, starting at start. Each output byte is table[j] ^
     * table[j-1] ^ key. The bytes are turned into a String with the platform default charset.
     */
    private static String decodeString(int start, int size, byte key) {

        final byte[] buffer = new byte[size];
        for (int i = buffer.length - 1; i >= 0; --i) {

            // each table byte is masked with the preceding table byte and the key
            final int j = start + i;
            // At table index 0 there is no preceding byte, so the key alone is the mask.
            final byte mask = j > 0 ? (byte) (xorTable[j - 1] ^ key) : key;

            buffer[i] = (byte) (xorTable[j] ^ mask);
        }

        return new String(buffer);
    }

    public RTSPClient(ZeroConfBrowser.ServiceInfo aSettings) {
        settings = aSettings;
    }

    /**
     * Tries each address in sorted order and keeps the first socket that connects. Failures on
     * earlier addresses are swallowed, and only a failure on the last address is rethrown.
     * Arrays.asList is a view of settings.addresses, so sorting reorders that array itself. With
     * an empty address list the loop never runs and no exception is thrown.
     */
    public void connect(final int timeout) throws IOException {
        final List<InetAddress> addresses = Arrays.asList(settings.addresses);
        Collections.sort(addresses, addressOrder);
        for (int i = 0; i < addresses.size(); i++) {
            try {
                final Socket s = new Socket();
                // The read timeout governs every later readLine and body read; the connect timeout
                // is passed separately below.
                s.setSoTimeout(timeout);
                final InetAddress ia = addresses.get(i);
                s.connect(new InetSocketAddress(ia, settings.port), timeout);
                connectedAddress = ia;
                socket = s;
                break;
            } catch (final Exception e) {
                if (i == addresses.size() - 1) throw e;
            }
        }
        // Restarts numbering for the new connection.
        cseq = 0;
    }

    /**
     * The finally block clears the connection state even if close throws. The password,
     * extraHeaders and cseq survive and are reused after the next connect.
     */
    public void disconnect() throws IOException {
        if (socket == null) return;
        try {
            socket.close();
        } finally {
            digestAuth = null;
            socket = null;
            connectedAddress = null;
        }
    }

    /**
     * Reports only that a socket is held between connect and disconnect; it does not probe the
     * connection.
     */
    public boolean isStreaming() {
        return (socket != null);
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    /**
     * Delegates to the service's attribute lookup.
     */
    public String resolve(final String path) {
        return settings.getAttribute(path);
    }

    protected void setBaseUrl(final String url) {
        baseUrl = url;
    }

    /**
     * A null value removes the header. The map is created lazily and keeps insertion order for
     * output.
     */
    protected void setHeader(final String header, final String value) {
        if (extraHeaders == null) {
            extraHeaders = new LinkedHashMap<String, String>();
        }
        if (value != null) {
            extraHeaders.put(header, value);
        } else {
            extraHeaders.remove(header);
        }
    }

    /**
     * Builds the request text, writes it and any body, then reads the status line, the headers and
     * a body of Content-Length bytes. A 401 digest challenge may trigger one recursive resend. The
     * call holds the instance lock, so requests from different threads never interleave on the
     * socket.
     */
    private synchronized RtspResponse sendRequest(final String method, final Map<String, String> headers, final Object body, final long bodyLength, final String bodyType) throws IOException {
        String url = baseUrl;
        String actualMethod = method;
        // This one method name is sent with a fixed one-character URL instead of baseUrl.
        if (decodeString(876, 7, (byte) 19).equals(method)) {
            url = decodeString(1004, 1, (byte) -5);
        } else if (method.startsWith(decodeString(1005, 1, (byte) -25))) {
            actualMethod = (body != null ? decodeString(968, 4, (byte) 50) : decodeString(990, 3, (byte) -105));
            url = method;
        }
        // The sequence number is incremented before use; Locale.US keeps the number formatting
        // fixed.
        String req = String.format(Locale.US, decodeString(538, 16, (byte) -121) + decodeString(751, 10, (byte) 59), actualMethod, url, ++cseq);
        // Content headers are written only when body, length and type are all given. For example,
        // sendKeepAlive passes an empty body with a null type, so it sends none.
        if (body != null && bodyLength != -1 && bodyType != null) {
            req += String.format(Locale.US, decodeString(465, 18, (byte) 98) + decodeString(425, 20, (byte) 45), bodyType, bodyLength);
        }
        req += String.format(decodeString(554, 16, (byte) 76), userAgent);
        // Per-call headers come first and extraHeaders follow, so a name present in both is sent
        // twice.
        if (headers != null) {
            for (final String name : headers.keySet()) {
                final String value = headers.get(name);
                req += String.format(decodeString(818, 8, (byte) 95), name, value);
            }
        }
        if (extraHeaders != null) {
            for (final String name : extraHeaders.keySet()) {
                final String value = extraHeaders.get(name);
                req += String.format(decodeString(818, 8, (byte) 95), name, value);
            }
        }

        // Once a digest challenge has been answered, every later request carries a response
        // computed for its own method and URI, until disconnect or a second 401 clears it.
        if (digestAuth != null) {
            req += String.format(decodeString(0, 86, (byte) 31), username, digestAuth.getRealm(), digestAuth.getNonce(), url, digestResponse(actualMethod, url));
        }

        // Ends the header block; any body bytes follow directly.
        req += decodeString(962, 2, (byte) 73);

        final byte[] reqdata = req.getBytes(decodeString(933, 5, (byte) -10));
        // A new buffered wrapper is made on each call; the flush below is what actually pushes the
        // request onto the socket.
        final BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
        os.write(reqdata, 0, reqdata.length);
        if (body != null) {
            if (body instanceof byte[]) {
                final byte[] b = (byte[]) body;
                os.write(b, 0, b.length);
            } else if (body instanceof InputStream) {
                final byte[] buffer = new byte[4096];
                final InputStream is = (InputStream) body;
                int read;
                while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, read);
                }
            }
        }
        os.flush();

        final DataInputStream is = new DataInputStream(socket.getInputStream());

        // DataInputStream.readLine reads one byte per char and stops at a line terminator, so the
        // header text is read without a charset.
        final String firstLine = is.readLine();
        if (firstLine == null || firstLine.length() == 0)
            throw new IOException(decodeString(279, 26, (byte) -16));

        final RtspResponse result = new RtspResponse();
        // The second token must be numeric; otherwise Integer.valueOf throws
        // NumberFormatException.
        final String[] tokens = firstLine.split(decodeString(1003, 1, (byte) 115));
        if (tokens.length < 2) throw new IOException(decodeString(445, 20, (byte) -128) + firstLine);

        result.statusCode = Integer.valueOf(tokens[1]);
        final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
        String lastHeader = null;

        String header;
        while ((header = is.readLine()) != null) {
            if (header.length() <= 0) break;
            // A line starting with whitespace continues the previous header and is appended
            // without a separator.
            if (lastHeader != null && Character.isWhitespace(header.charAt(0))) {
                responseHeaders.put(lastHeader, responseHeaders.get(lastHeader) + header);
                continue;
            }
            final int sep = header.indexOf(decodeString(1006, 1, (byte) 89));
            if (sep == -1) throw new IOException(decodeString(225, 28, (byte) 41) + header);
            // Header names are case-sensitive map keys, and a repeated header keeps only its last
            // value.
            lastHeader = header.substring(0, sep);
            responseHeaders.put(lastHeader, header.substring(sep + 1).trim());
        }

        // The body is read only when the length header is present and positive; otherwise body and
        // contentType stay null.
        final String contentLength = responseHeaders.get(decodeString(711, 14, (byte) 75));
        if (contentLength != null) {
            final int bodylen = Integer.valueOf(contentLength);
            if (bodylen > 0) {
                result.contentType = responseHeaders.get(decodeString(773, 12, (byte) -88));
                result.body = readBody(is, bodylen);
            }
        }
        result.headers = responseHeaders;

        // For a digest challenge: the first 401 with a password stores the challenge and resends
        // once; a 401 while a challenge is stored clears the challenge and the password. In both
        // the no-password case and the second-401 case, the 401 response is returned to the
        // caller.
        if (result.statusCode == 401) {
            String auth = responseHeaders.get(decodeString(604, 16, (byte) 71));
            if (!TextUtils.isEmpty(auth)) {
                final AuthChallenge ch = new AuthChallenge(auth);
                if (ch.isDigest()) {
                    if (digestAuth != null) {
                        digestAuth = null;
                        password = null;
                    } else if (password != null) {
                        digestAuth = ch;
                        return sendRequest(actualMethod, headers, body, bodyLength, bodyType);
                    }
                }
            }
        }

        return result;
    }

    /**
     * HA1 = H(user:realm:password), HA2 = H(method:url), response = H(HA1:nonce:HA2), with the
     * realm and nonce of the challenge. Each hash is hex-encoded before it feeds the next one.
     */
    private String digestResponse(final String method, final String url) {
        // Realm and nonce come from the stored challenge, so this is only called while digestAuth
        // is non-null.
        final String ha1string = username + decodeString(1006, 1, (byte) 89) + digestAuth.getRealm() + decodeString(1006, 1, (byte) 89) + password;
        final String ha1 = bytesToHex(digestSecondary(ha1string));
        final String ha2string = method + decodeString(1006, 1, (byte) 89) + url;
        final String ha2 = bytesToHex(digestSecondary(ha2string));
        final String termstring = ha1 + decodeString(1006, 1, (byte) 89) + digestAuth.getNonce() + decodeString(1006, 1, (byte) 89) + ha2;
        return bytesToHex(digestSecondary(termstring));
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192 and throws EOFException if the stream
     * ends early. For example, length 10000 reads 8192 bytes and then 1808.
     */
    private static byte[] readBody(final InputStream in, final int length) throws IOException {
        final byte[] buffer = new byte[8192];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            final int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) throw new EOFException();
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * A null body maps to length -1, which suppresses the content headers in sendRequest.
     */
    private RtspResponse sendRequestWithBody(final String method, final Map<String, String> headers, final byte[] body, final String type) throws IOException {
        return sendRequest(method, headers, body, body != null ? body.length : -1, type);
    }

    private RtspResponse sendRequestWithHeaders(final String method, final Map<String, String> headers) throws IOException {
        return sendRequestWithBody(method, headers, null, null);
    }

    private RtspResponse sendSimple(final String method) throws IOException {
        return sendRequestWithBody(method, null, null, null);
    }

    /**
     * Returns the response only when it is 2xx; any other status throws from ensureSuccess.
     */
    protected RtspResponse sendOptions(final Map<String, String> headers) throws IOException {
        final RtspResponse r = sendRequestWithHeaders(decodeString(876, 7, (byte) 19), headers);
        r.ensureSuccess();
        return r;
    }

    public RtspResponse queryOptions() throws IOException {
        return sendOptions(null);
    }

    /**
     * Sends a 33-byte body: one byte of value 1 followed by the 32-byte X25519 public key. The
     * response status is not checked, and the secret key is not kept.
     */
    protected void sendKeyExchange() throws IOException {

        // ecdh key exchange
        final byte[] ecdhSk = new byte[32];
        CryptoUtils.invokeWithBytes(ecdhSk);
        // Clamps the scalar as X25519 requires: the low three bits are cleared, the top bit is
        // cleared and the second-highest bit is set.
        ecdhSk[0] &= 0xf8;
        ecdhSk[31] &= 0x7f;
        ecdhSk[31] |= 0x40;
        final byte[] ecdhPk = new byte[32];
        X25519.scalarMultBase(ecdhSk, 0, ecdhPk, 0);

        final ByteArrayOutputStream b = new ByteArrayOutputStream(33);
        b.write((byte) 1);
        b.write(ecdhPk);

        sendRequestWithBody(decodeString(797, 11, (byte) 6), null, b.toByteArray(), contentType);
    }

    protected void sendAnnouncement(final String txt) throws IOException {

        // The announcement text is encoded with the same charset used for request headers.
        sendRequestWithBody(decodeString(852, 8, (byte) 72), null,
                txt.getBytes(decodeString(933, 5, (byte) -10)),
                decodeString(681, 15, (byte) -23)).ensureSuccess();
    }

    /**
     * Sends the parameter name as a header value and returns the response only if it is 2xx.
     */
    protected RtspResponse sendGetParameter(final String name) throws IOException {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put(parameterName, name);
        final RtspResponse r = sendRequestWithHeaders(decodeString(928, 5, (byte) -20), headers);
        r.ensureSuccess();
        return r;
    }

    /**
     * Sends two headers; the second is built from the queue id and first sequence number with
     * fixed separators.
     */
    protected void sendPlayRange(final int queueId, final long firstSeq) throws IOException {
        final Map<String, String> lastHeaders = new LinkedHashMap<String, String>();
        lastHeaders.put(decodeString(938, 5, (byte) -62), decodeString(910, 6, (byte) -29));
        lastHeaders.put(decodeString(860, 8, (byte) -37),
                decodeString(980, 4, (byte) -75) + queueId + decodeString(826, 9, (byte) -76) + firstSeq);
        sendRequestWithHeaders(decodeString(922, 6, (byte) -44), lastHeaders).ensureSuccess();
    }

    /**
     * Sends the name followed by a line terminator. It expects a reply of name, separator and
     * value, with the same separator that splits response headers. It throws when the body is
     * missing, the separator is absent or the name differs, and returns the trimmed value.
     */
    protected String requestVerified(final String name) throws Exception {
        final RtspResponse r = sendRequestWithBody(decodeString(725, 13, (byte) -120), null,
                (name + decodeString(962, 2, (byte) 73)).getBytes(decodeString(933, 5, (byte) -10)),
                decodeString(636, 15, (byte) 18));
        r.ensureSuccess();
        final String resp = r.getBodyText();
        if (resp == null) throw new Exception(decodeString(331, 24, (byte) 65));
        final int colon = resp.indexOf(decodeString(1006, 1, (byte) 89));
        if (colon == -1) throw new Exception(decodeString(305, 26, (byte) -89) + resp);
        final String paramName = resp.substring(0, colon);
        if (!paramName.equals(name))
            throw new Exception(decodeString(253, 26, (byte) -43) + paramName);
        return resp.substring(colon + 1).trim();
    }

    protected void sendParameterValue(final String name, final String val) throws IOException {
        // Uses the same template as header lines, so the body reads as one name/value line.
        final byte[] body = String.format(decodeString(818, 8, (byte) 95), name, val).getBytes(decodeString(933, 5, (byte) -10));
        sendRequestWithBody(decodeString(738, 13, (byte) 88), null, body, decodeString(636, 15, (byte) 18)).ensureSuccess();
    }

    /**
     * Carries the sequence number in a header and the data as the body with the caller's type.
     */
    protected void sendBinary(final long seq, final byte[] data, final String type) throws IOException {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put(decodeString(860, 8, (byte) -37), decodeString(868, 8, (byte) -72) + seq);
        sendRequestWithBody(decodeString(738, 13, (byte) 88), headers, data, type).ensureSuccess();
    }

    protected void sendSeek(final int queueId, final long pos) throws IOException {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put(decodeString(860, 8, (byte) -37),
                decodeString(980, 4, (byte) -75) + queueId + decodeString(826, 9, (byte) -76) + pos);
        sendRequestWithHeaders(decodeString(948, 5, (byte) 40), headers).ensureSuccess();
    }

    protected void sendTeardown() throws IOException {
        sendSimple(decodeString(844, 8, (byte) 15)).ensureSuccess();
    }

    /**
     * Sends an empty non-null body with no type, so no content headers are written.
     */
    public void sendKeepAlive() throws IOException {
        sendRequestWithBody(decodeString(666, 15, (byte) 80), null, new byte[0], null).ensureSuccess();
    }

    /**
     * Runs three dictionary round trips. The first sends the client id and receives a salt and a
     * server value. The second sends SRP A and M1 and receives M2, which step3 verifies. The third
     * sends auth.publicValue encrypted with AES-GCM and returns the decrypted server reply. The
     * password parameter shadows the field and is the one used for SRP.
     */
    public byte[] authenticate(final AuthToken auth, final String password) throws SRP6Exception, IOException, InvalidCipherTextException {

        RtspResponse r = sendRequestWithBody(decodeString(651, 15, (byte) -126), null, encodeDictionary(
                decodeString(916, 6, (byte) 44), decodeString(987, 3, (byte) -51),
                decodeString(964, 4, (byte) -21), auth.clientId
        ), srpContentType);

        r.ensureSuccess();

        final byte[] salt = r.getBytesValue(decodeString(1001, 2, (byte) 80));
        final byte[] serverValue = r.getBytesValue(decodeString(976, 4, (byte) 71));

        final SRP6ClientSession clientSession = new SRP6ClientSession();
        clientSession.setXRoutine(new XRoutineWithUserIdentity());
        SrpDigestCalculator dc = new SrpDigestCalculator();
        // Both evidence values are computed by SrpDigestCalculator instead of the library's
        // default routines.
        clientSession.setClientEvidenceRoutine((ClientEvidenceRoutine) dc);
        clientSession.setServerEvidenceRoutine((ServerEvidenceRoutine) dc);
        clientSession.step1(auth.clientId, password);
        // Uses the library's 2048-bit group with the hash named by the table string; the server
        // value and salt are read as unsigned big-endian numbers.
        final SRP6ClientCredentials creds = clientSession.step2(SRP6CryptoParams.getInstance(2048, decodeString(943, 5, (byte) -68)), BigIntegerUtils.bigIntegerFromBytes(serverValue), BigIntegerUtils.bigIntegerFromBytes(salt));
        final byte[] m1 = BigIntegerUtils.bigIntegerToBytes(creds.A);
        // M1 is left-padded to 20 bytes; longer values are sent unchanged.
        final byte[] m2 = toPaddedBytes(creds.M1, 20);

        r = sendRequestWithBody(decodeString(651, 15, (byte) -126), null, encodeDictionary(
                decodeString(1001, 2, (byte) 80), m1, decodeString(953, 5, (byte) -11), m2
        ), srpContentType);
        // A 500 here is reported as AuthRequiredException rather than a plain IOException.
        r.checkStatus(500);

        final byte[] serverM2 = r.getBytesValue(decodeString(953, 5, (byte) -11));
        clientSession.step3(BigIntegerUtils.bigIntegerFromBytes(serverM2));
        // K is derived from the SRP shared secret by hashWithInteger and feeds both derivations
        // below.
        final byte[] sessionKey = computeSessionHash(clientSession);

        // Create cipher key and IV (initialization vector) for encryption and decryption.
        final byte[] enck = copyRange(digestPrimary(decodeString(502, 18, (byte) 17), sessionKey), 0, 16);
        final byte[] enciv = copyRange(digestPrimary(decodeString(587, 17, (byte) -44), sessionKey), 0, 16);
        // Adds one to the IV as a big-endian counter, so a last byte of 0xFF becomes 0x00 and
        // carries into the byte before it.
        for (int i = enciv.length - 1; i >= 0; --i) {
            if (++enciv[i] != 0) break;
        }
        final AesGcmCipher encrypt = new AesGcmCipher(1, enck, enciv);
        final byte[] enc = encrypt.transform(auth.publicValue);
        // GCM encryption output is ciphertext followed by a 16-byte tag; the two parts are sent as
        // separate dictionary entries.
        final byte[] tag = copyFrom(enc, enc.length - 16);
        final byte[] ciphertext = copyRange(enc, 0, enc.length - 16);

        r = sendRequestWithBody(decodeString(651, 15, (byte) -126), null, encodeDictionary(
                decodeString(996, 3, (byte) 84), ciphertext, decodeString(883, 7, (byte) 57), tag
        ), srpContentType);

        r.ensureSuccess();

        // A second increment makes the reply use IV+2, one step past the request.
        for (int i = enciv.length - 1; i >= 0; --i) {
            if (++enciv[i] != 0) break;
        }
        final AesGcmCipher decrypt = new AesGcmCipher(2, enck, enciv);
        // The reply's two entries are joined as ciphertext then tag, the layout GCM decryption
        // expects. If the tag does not verify, InvalidCipherTextException propagates.
        final byte[] encryptedResponse = concat(
                r.getBytesValue(decodeString(996, 3, (byte) 84)),
                r.getBytesValue(decodeString(883, 7, (byte) 57)));

        return decrypt.transform(encryptedResponse);
    }

    /**
     * Sends the client's X25519 key and auth.publicValue, and receives the server's key and an
     * encrypted signature. It verifies that signature with sessionKey used as an Ed25519 public
     * key, then returns the client's own signature encrypted under the same derived key. The
     * credentials are stored only after the final request succeeds.
     */
    public void handshake(final AuthToken auth, final byte[] sessionKey) throws Exception {

        // ecdh key exchange
        final byte[] ecdhSk = new byte[32];
        CryptoUtils.invokeWithBytes(ecdhSk);
        ecdhSk[0] &= 0xf8;
        ecdhSk[31] &= 0x7f;
        ecdhSk[31] |= 0x40;
        final byte[] ecdhPk = new byte[32];
        X25519.scalarMultBase(ecdhSk, 0, ecdhPk, 0);

        // The body is four bytes of 1,0,0,0, then the 32-byte X25519 key, then auth.publicValue.
        final byte[] ke_body = concat(new byte[]{1, 0, 0, 0}, ecdhPk, auth.publicValue);
        final RtspResponse r = sendRequestWithBody(decodeString(761, 12, (byte) 23), null, ke_body, contentType);
        // A 500 reply raises AuthRequiredException, which reauthenticate relies on to drop its
        // stored state.
        r.checkStatus(500);

        // The reply must hold at least 32 bytes: the server key, followed by the encrypted
        // signature.
        final byte[] serverPublicKey = copyRange(r.body, 0, 32);
        final byte[] serverEncryptedSignature = copyFrom(r.body, 32);
        final byte[] sharedSecret = new byte[32];
        X25519.scalarMult(ecdhSk, 0, serverPublicKey, 0, sharedSecret, 0);

        // create cipher key and initialization vector
        final byte[] aesKey = copyRange(digestPrimary(decodeString(483, 19, (byte) 54), sharedSecret), 0, 16);
        final byte[] aesIv = copyRange(digestPrimary(decodeString(520, 18, (byte) -55), sharedSecret), 0, 16);

        final javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance(decodeString(570, 17, (byte) -20));
        // After doFinal the Cipher returns to this initialized state, so the later encryption of
        // the client signature starts again from the same key and IV.
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, decodeString(984, 3, (byte) 95)), new javax.crypto.spec.IvParameterSpec(aesIv));

        // decrypt serverEncryptedSignature
        final byte[] serverSignature = aes.doFinal(serverEncryptedSignature);

        // verify server signature of ecdhServerPk and ecdhPk
        final EdDSAEngine sgv = new EdDSAEngine();
        final EdDSAParameterSpec ecspec = EdDSANamedCurveTable.getByName(decodeString(897, 7, (byte) 31));
        final EdDSAPublicKey ecsvk = new EdDSAPublicKey(new EdDSAPublicKeySpec(sessionKey, ecspec));
        sgv.initVerify(ecsvk);
        // The server signed its own key followed by the client key; the client signs in the
        // opposite order below.
        if (!sgv.verifyOneShot(concat(serverPublicKey, ecdhPk), serverSignature)) {
            throw new Exception(decodeString(379, 23, (byte) -103));
        }

        // create signature of ecdhPk and ecdhServerPk for sending to speaker
        final EdDSAEngine sgs = new EdDSAEngine();
        // The stored private value is the expanded hash form, which is why the spec is built with
        // the constructor that takes it directly.
        final EdDSAPrivateKey ecpubk = new EdDSAPrivateKey(new EdDSAPrivateKeySpec(ecspec, auth.privateValue));
        sgs.initSign(ecpubk);

        // encrypt and send the signature
        final byte[] signature = aes.doFinal(sgs.signOneShot(concat(ecdhPk, serverPublicKey)));
        final byte[] cr_body = concat(new byte[]{0, 0, 0, 0}, signature);
        sendRequestWithBody(decodeString(761, 12, (byte) 23), null, cr_body, contentType).ensureSuccess();

        this.credentials = auth;
        this.sessionKey = sessionKey;
    }

    /**
     * Does nothing unless a handshake has succeeded. On AuthRequiredException it forgets the
     * stored values and rethrows; other exceptions leave them in place.
     */
    public void reauthenticate() throws Exception {
        if (credentials != null && sessionKey != null) {
            try {
                handshake(credentials, sessionKey);
            } catch (AuthRequiredException e) {
                credentials = null;
                sessionKey = null;
                throw e;
            }
        }
    }

    /**
     * Feeds byte[] parts as-is and String parts in the table charset; other types are skipped. Any
     * exception, such as an unavailable algorithm, yields null.
     */
    private static byte[] digest(final String algorithm, final Object... data) {
        try {
            final CryptoUtils.ReflectiveDigest digest = CryptoUtils.ReflectiveDigest.fromProvider(algorithm);
            for (int i = 0; i < data.length; ++i) {
                final Object dt = data[i];
                if (dt instanceof byte[]) {
                    digest.update((byte[]) dt);
                } else if (dt instanceof String) {
                    digest.update(((String) dt).getBytes(decodeString(933, 5, (byte) -10)));
                }
            }
            return digest.digest();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Used for the AES key and IV derivations in authenticate and handshake.
     */
    private static byte[] digestPrimary(final Object... data) {
        return digest(decodeString(890, 7, (byte) 12), data);
    }

    /**
     * Used for the three hex-encoded hashes of digest authentication.
     */
    private static byte[] digestSecondary(final Object... data) {
        return digest(decodeString(993, 3, (byte) -80), data);
    }

    /**
     * System.arraycopy throws IndexOutOfBoundsException if offset plus size exceeds the source
     * length.
     */
    private static byte[] copyRange(final byte[] source, final int offset, final int size) {
        final byte[] result = new byte[size];
        System.arraycopy(source, offset, result, 0, size);
        return result;
    }

    private static byte[] copyFrom(final byte[] source, final int offset) {
        return copyRange(source, offset, source.length - offset);
    }

    /**
     * Sums the lengths, then copies each part in order. For example, 4 + 32 + 32 bytes gives a
     * 68-byte array.
     */
    private static byte[] concat(final byte[]... parts) {
        int size = 0;
        for (int i = 0; i < parts.length; ++i) size += parts[i].length;
        byte[] result = new byte[size];
        int pos = 0;
        for (int i = 0; i < parts.length; ++i) {
            System.arraycopy(parts[i], 0, result, pos, parts[i].length);
            pos += parts[i].length;
        }
        return result;
    }

    /**
     * Reads two hex characters per byte, so "0aff" gives {10, -1}. An odd length runs past the end
     * and throws StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(final String str) {
        final int len = str.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Writes the high nibble and then the low nibble of each byte. For example, 0xA5 becomes
     * hexDigits[10] followed by hexDigits[5].
     */
    public static String bytesToHex(final byte[] data) {
        final char[] str = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            final int v = data[i] & 0xFF;
            str[i * 2] = hexDigits[v >>> 4];
            str[i * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(str);
    }

    /**
     * Supplies both SRP evidence computations to the client session in authenticate, so M1 and M2
     * follow the layouts below rather than the library defaults.
     */
    public static class SrpDigestCalculator implements ClientEvidenceRoutine, ServerEvidenceRoutine {
        public SrpDigestCalculator() {
        }

        /**
         * The result has the length of a, so b must be at least as long.
         */
        private static byte[] xorBytes(final byte[] a, final byte[] b) {
            byte[] result = new byte[a.length];
            for (int i = 0; i < a.length; i++) {
                result[i] = (byte) (a[i] ^ b[i]);
            }
            return result;
        }

        @Override
        public BigInteger computeServerEvidence(final SRP6CryptoParams aGroup, final SRP6ServerEvidenceContext aServer) {
            final String algorithm = aGroup.H;
            final CryptoUtils.ReflectiveDigest digest = CryptoUtils.ReflectiveDigest.fromProvider(algorithm);
            if (digest == null) {
                throw new IllegalArgumentException(RTSPClient.decodeString(193, 32, (byte) -64) + algorithm);
            }
            final byte[] kt = hashWithInteger(digest, aServer.S);
            digest.update(BigIntegerUtils.bigIntegerToBytes(aServer.A));
            digest.update(toPaddedBytes(aServer.M1, 20));
            digest.update(kt);
            return BigIntegerUtils.bigIntegerFromBytes(digest.digest());
        }

        @Override
        public BigInteger computeClientEvidence(final SRP6CryptoParams aGroup, final SRP6ClientEvidenceContext anUser) {
            final String algorithm = aGroup.H;
            final CryptoUtils.ReflectiveDigest digest = CryptoUtils.ReflectiveDigest.fromProvider(algorithm);
            if (digest == null) {
                throw new IllegalArgumentException(RTSPClient.decodeString(193, 32, (byte) -64) + algorithm);
            }
            digest.update(BigIntegerUtils.bigIntegerToBytes(aGroup.N));
            final byte[] nh = digest.digest();
            digest.update(BigIntegerUtils.bigIntegerToBytes(aGroup.g));

            final byte[] ngh = xorBytes(nh, digest.digest());
            // getBytes without a charset uses the platform default encoding.
            digest.update(anUser.userID.getBytes());


            final byte[] uh = digest.digest();
            final byte[] kt = hashWithInteger(digest, anUser.S);
            digest.update(ngh);
            digest.update(uh);
            digest.update(toPaddedBytes(anUser.s, 16));
            digest.update(BigIntegerUtils.bigIntegerToBytes(anUser.A));
            digest.update(BigIntegerUtils.bigIntegerToBytes(anUser.B));
            digest.update(kt);

            return BigIntegerUtils.bigIntegerFromBytes(digest.digest());
        }
    }

    /**
     * Returns H(value | 0,0,0,0) followed by H(value | 0,0,0,1), twice the digest length; a
     * 64-byte hash gives 128 bytes. The digest must be reset on entry, and it is left reset.
     */
    private static byte[] hashWithInteger(final CryptoUtils.ReflectiveDigest digest, final BigInteger value) {
        final byte[] valueBytes = BigIntegerUtils.bigIntegerToBytes(value);
        digest.update(valueBytes);
        digest.update(new byte[]{0, 0, 0, 0});
        final byte[] kt0 = digest.digest();
        digest.update(valueBytes);
        digest.update(new byte[]{0, 0, 0, 1});
        final byte[] kt1 = digest.digest();
        return concat(kt0, kt1);
    }

    /**
     * Applies the same expansion to the SRP shared secret using the session's hash algorithm.
     */
    private static byte[] computeSessionHash(final SRP6ClientSession session) {
        return hashWithInteger(CryptoUtils.ReflectiveDigest.fromProvider(session.getCryptoParams().H), session.getSessionKey());
    }

    /**
     * Wraps one BouncyCastle AES-GCM instance with a 128-bit tag; mode 1 encrypts and any other
     * mode decrypts.
     */
    static class AesGcmCipher {

        private GCMBlockCipher mCipher;

        public AesGcmCipher(int mode, byte[] key, byte[] iv) {
            final boolean enc = mode == 1;
            final AESEngine engine = new AESEngine();
            engine.init(enc, new KeyParameter(key));
            mCipher = new GCMBlockCipher(engine);
            mCipher.init(enc, new AEADParameters(new KeyParameter(key), 128, iv));
        }

        /**
         * The output size includes the 16-byte tag when encrypting and excludes it when
         * decrypting, so 32 bytes in gives 48 bytes out for encryption. Decryption throws
         * InvalidCipherTextException on a tag mismatch.
         */
        public byte[] transform(byte[] data) throws InvalidCipherTextException {
            byte[] buffer = new byte[mCipher.getOutputSize(data.length)];
            final int len = mCipher.processBytes(data, 0, data.length, buffer, 0);
            mCipher.doFinal(buffer, len);
            return buffer;
        }
    }

    /**
     * Treats the arguments as key/value pairs; a trailing odd element is ignored. Values are
     * converted to plist objects by NSDictionary.put, and the result is a binary plist.
     */
    private static byte[] encodeDictionary(Object... values) throws IOException {
        final NSDictionary dict = new NSDictionary();
        for (int i = 0; i < values.length - 1; i += 2) {
            dict.put((String) values[i], values[i + 1]);
        }
        return BinaryPropertyListWriter.writeToArray(dict);
    }

    /**
     * Left-pads with zeros and never truncates; an 18-byte value padded to 20 gains two leading
     * zero bytes.
     */
    private static byte[] padLeft(byte[] bytes, int size) {
        if (bytes.length >= size) return bytes;
        byte[] result = new byte[size];
        System.arraycopy(bytes, 0, result, size - bytes.length, bytes.length);
        return result;
    }

    private static byte[] toPaddedBytes(BigInteger value, int size) {
        return padLeft(BigIntegerUtils.bigIntegerToBytes(value), size);
    }

    /**
     * Holds a client id and a key pair that persist across sessions; toString and parse convert it
     * to and from a Base64 binary plist.
     */
    public static class AuthToken {

        protected String clientId;
        protected byte[] privateValue;
        protected byte[] publicValue;

        @Override
        public String toString() {
            try {
                return Base64.encodeToString(encodeDictionary(
                        decodeString(972, 4, (byte) 83), publicValue,
                        decodeString(958, 4, (byte) 90), privateValue,
                        decodeString(964, 4, (byte) -21), clientId
                ), Base64.NO_WRAP);
            } catch (Exception e) {
                // Any serialization failure yields null instead of a string.
                return null;
            }
        }

        public static AuthToken parse(final String txt) {
            try {
                // A missing key, a wrong type or bad Base64 raises an exception inside the try, so
                // parse returns null.
                final NSDictionary dict = (NSDictionary) PropertyListParser.parse(Base64.decode(txt, Base64.NO_WRAP));
                final AuthToken result = new AuthToken();
                result.publicValue = ((NSData) dict.get(decodeString(972, 4, (byte) 83))).bytes();
                result.privateValue = ((NSData) dict.get(decodeString(958, 4, (byte) 90))).bytes();
                result.clientId = ((NSString) dict.get(decodeString(964, 4, (byte) -21))).getContent();
                return result;
            } catch (final Exception e) {
                return null;
            }
        }

        public static AuthToken generate() {
            final AuthToken result = new AuthToken();
            final byte[] clientIdBytes = new byte[3];
            CryptoUtils.invokeWithBytes(clientIdBytes);
            // The id is formatted from three bytes supplied by CryptoUtils.invokeWithBytes.
            result.clientId = String.format(Locale.US, decodeString(402, 23, (byte) 100),
                    clientIdBytes[0], clientIdBytes[1], clientIdBytes[2]);

            final EdDSANamedCurveSpec spec = EdDSANamedCurveTable.getByName(decodeString(897, 7, (byte) 31));
            // The seed length is the field bit length divided by 8.
            final byte[] ed25519Sk = new byte[spec.getCurve().getField().getb() / 8];
            CryptoUtils.invokeWithBytes(ed25519Sk);
            final EdDSAPrivateKeySpec key = new EdDSAPrivateKeySpec(ed25519Sk, spec);
            final EdDSAPublicKeySpec pub = new EdDSAPublicKeySpec(key.getA(), spec);
            // Stores the encoded public point and the expanded private hash, the two forms
            // handshake and authenticate read back.
            result.publicValue = pub.getA().toByteArray();
            result.privateValue = key.getH();

            return result;
        }
    }

    /**
     * Filled by sendRequest; body and contentType stay null when the reply has no positive length.
     */
    public static class RtspResponse {
        public int statusCode;
        public Map<String, String> headers;
        public byte[] body;
        public String contentType;

        private NSDictionary parsedBody = null;

        protected RtspResponse() {
        }

        /**
         * Only 2xx counts as success; 204 passes and 301 does not.
         */
        public boolean isSuccess() {
            return statusCode / 100 == 2;
        }

        /**
         * Because && binds tighter than ||, extra400 applies only when it is non-zero, while 470
         * and 511 always raise AuthRequiredException. For example, checkStatus(500) on a 500
         * raises AuthRequiredException, while ensureSuccess on a 500 raises IOException.
         */
        public void checkStatus(int extra400) throws IOException {
            if (!isSuccess()) {
                final String message = decodeString(125, 36, (byte) -18) + statusCode;
                if (extra400 != 0 && statusCode == extra400 || statusCode == 470 || statusCode == 511) {
                    throw new AuthRequiredException(message);
                } else throw new IOException(message);
            }
        }

        public void ensureSuccess() throws IOException {
            checkStatus(0);
        }

        /**
         * Returns null when there is no body or when decoding fails.
         */
        public String getBodyText() {
            String result = null;
            try {
                if (this.body != null)
                    result = new String(this.body, decodeString(933, 5, (byte) -10));
            } catch (final Exception e) {
            }
            return result;
        }

        /**
         * Caches a successful parse. A failed parse, or a root that is not a dictionary, leaves
         * the cache null, so the next call parses again.
         */
        public NSDictionary getParsedBody() {
            if (parsedBody == null) {
                try {
                    parsedBody = (NSDictionary) PropertyListParser.parse(this.body);
                } catch (final Exception e) {
                }
            }
            return parsedBody;
        }

        public byte[] getBytesValue(final String name) {
            final NSDictionary dict = getParsedBody();
            if (dict == null) return null;
            // A value of a type other than NSData throws ClassCastException.
            final NSData value = (NSData) dict.get(name);
            if (value == null) return null;
            return value.bytes();
        }

        /**
         * Matches the exact, case-sensitive name as stored by sendRequest.
         */
        public boolean hasHeader(final String header) {
            return headers.containsKey(header);
        }

        public String getHeader(final String header) {
            return headers.get(header);
        }
    }
}
