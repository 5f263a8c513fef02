/*
 * Negotiates a streaming session over RTSP through its base client, then sends parameters, binary
 * payloads and UDP packets to the receiver. open runs a fixed sequence: session identifiers, an
 * options request that sets the authenticated flag and may lead to a key exchange, an announce
 * body, a get-parameter request whose headers supply the content id, timeout and receiver ports,
 * and a play-range request. Only after all of these is the UDP socket created, and every other
 * operation checks for that socket. setPorts must be called before open, and setCredentials too
 * when the receiver signals authentication. The string constants are rebuilt at class load from a
 * byte table by decodeString.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valreVel.media.RTSPClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.google.common.collect.ImmutableMap;

public class RtspStreamClient extends RTSPClient {
  /**
   * Source bytes for decodeString. Each constant reads a slice at its offset, and the byte just
   * before the slice also affects the first character, so offsets and contents must change
   * together.
   */
  private static final byte[] XOR_TABLE = {
      119, 6, 115, 121, 29, 110, 27, 17,
      97, 0, 117, 107, 59, 112, 60, 122,
      62, 104, 57, 39, 107, 32, 113, 49,
      102, 47, 111, 43, 120, 56, 121, 97,
      116, 124, 104, 118, 62, 116, 53, 117,
      109, 58, 122, 60, 118, 33, 96, 126,
      56, 114, 57, 104, 63, 117, 60, 70,
      19, 89, 14, 95, 71, 71, 6, 24,
      73, 5, 77, 1, 74, 8, 114, 39,
      109, 58, 107, 115, 115, 50, -92, 110,
      -1, 101, -26, 97, -84, 98, -93, 116,
      -80, 114, -73, 96, -89, 112, -74, 119,
      -96, 99, -92, 115, -75, 114, -91, 99,
      -96, 119, -78, 101, -96, 98, -96, 119,
      -80, 103, -96, 119, -76, 119, -79, 118,
      -79, 75, -74, -26, -96, -9, -95, -14,
      -15, -96, -26, -74, -27, -87, -28, -76,
      -14, -15, -69, -21, -24, -90, -20, -68,
      -20, -90, -21, -81, -84, -32, -83, -21,
      -24, -92, -11, -10, -72, -12, -91, -29,
      -32, -77, -1, -82, -7, -87, -9, -65,
      -26, -101, -39, -122, -33, -127, -116, -52,
      -108, -54, -109, -98, -47, -103, -108, -38,
      -106, -41, -106, -34, -105, -102, -57, -104,
      -36, -98, -63, -52, -107, -41, -38, -123,
      -51, -125, -63, -98, -41, -15, -22, -48,
      -15, -37, -25, -121, -7, -124, -27, -100,
      -13, -108, -106, -72, -108, -78, -109, -88,
      -120, -76, -109, -25, -120, -120, -108, -5,
      -20, -125, -3, -126, -29, -99, -32, -127,
      -3, -101, 30, -57, 81, -58, 67, -58,
      71, -48, 95, -34, 67, -99, 92, -53,
      34, -52, 73, -112, 21, -108, 3, -114,
      28, -62, 3, -108, 125, -109, 45, -49,
      98, -55, 102, -44, 106, -59, 32, -58,
      47, -48, 78, -31, 78, -3, 71, -44,
      100, -56, 100, -41, 109, -63, 109, -65,
      106, 4, 56, 80, 5, 113, 30, 122,
      8, 41, 13, 127, 94, 111, 78, 6,
      73, 104, 32, 113, 68, 101, 65, 51,
      63, 52, 117, 32, 100, 45, 98, 98,
      40, 105, 42, 97, 97, 40, 123, 123,
      53, 122, 46, 46, 109, 34, 108, 34,
      103, 36, 112, 53, 113, 63, 103, 46,
      102, 43, 54, 121, 33, 111, 34, 112,
      35, 109, 53, 40, 124, 50, 47, 127,
      43, 101, 43, 127, 44, 118, 107, -88,
      122, -88, 102, -83, 108, -81, 121, -78,
      127, -77, 62, -28, 107, -83, 98, -95,
      115, -4, 42, -23, 44, -23, 46, -24,
      -93, -72, -1, -84, -18, -95, -24, -18,
      -8, -2, -118, -8, -114, -121, -32, -112,
      -26, -32, -1, -17, -60, -24, -49, -36,
      -34, -47, -40, -109, -65, -72, -67, -80,
      -5, -50, -36, -37, -55, -38, -49, -91,
      -62, -69, -43, -65, -48, -94, -119, -16,
      -98, -10, -110, -21, -124, -26, -125, -17,
      -22, -17, -22, -17, -22, -17, -22, -17,
      -22, -17, -22, -17, -22, -17, -22, -17,
      98, -34, 98, -62, 107, -118, 5,
      -95, 12, -84, 12, -91, 7, -84, 5,
      -95, 42, -92, 38, -81, 60, -10, 88,
      -47, 69, -42, 80, -39, 93, -33, -51,
      -127, -71, -122, -41, -17, -50, -117, -38,
      -114, -116, -16, -117, -35, -102, -39, -119,
      -49, -126, -41, -101, -103, -34, -114, -34,
      -109, -61, -28, -14, -28, -18, -19, -90,
      -110, -111, -124, -110, -101, -109, -122, -123,
      -87, -124, -78, -48, -32, -57, -26, -53,
      -5, -35, -10, -38, -1, 121, -53, 104,
      -58, 110, -124, 15, -87, 26, -72, 17,
      -75, 11, -40, 13, -33, 14, -107, 27,
      -107, 17, -61, 77, -55, 27, 127, 23,
      126, 13, 120, 16, 123, 35, 84, 60,
      73, 58, 1, 116, 85, 73, 116, 82,
      127, 68, 1, 67, -34, 94, -38, 90,
      -35, 83, -27, 124, -6, 97, -4, -3,
      -22, -22, -18, -7, -7, -44, -42, -53,
      -53, -51, 4, -55, 8, -49, 10, -123,
      79, -97, 90, -99, -8, -99, -8, -99,
      -8, -99, -8, -99, -8, -99, 3, -114,
      13, -111, 30, -66, 27, -78, 16, -88,
      -95, -69, -65, -91, -65, -91, -65, -91,
      -65, 88, -10, 85, -26, 69, -37, 66,
      77, 78, 76, 78, 71, 72, 80, 89,
      81, -61, 83, -34, 91, -53, 76, -35,
      76, -111, 122, -121, 122, -99, 124, -100,
      7, -41, 10, -22, 13, 64, 40, 87,
      38, 82, 44, -57, 53, -60, 44, -36,
      36, 46, 37, 60, 78, 41, -58, 45,
      -63, 46, 74, 47, 79, 50, -33, 32,
      -51, 51, -16, 44, -20, 43, -110, 57,
      -128, 52, -37, -13, -92, -59
  };

  /**
   * Static initializers run in textual order, so XOR_TABLE must stay declared above every constant
   * built by decodeString.
   */
  private static final String TAG = decodeString(645, 10, (byte) -52);
  private static final String KEY_F = decodeString(205, 37, (byte) 79);

  /**
   * Each output byte is table[offset+i] XOR table[offset+i-1] XOR key; at table index 0 the key
   * alone is used. Output bytes don't depend on each other, so the reverse loop order makes no
   * difference. Indices offset-1 through offset+length-1 must lie inside the table, or
   * ArrayIndexOutOfBoundsException follows. The bytes become a String in the platform default
   * charset.
   */
  private static String decodeString(int offset, int length, byte key) {
    byte[] result = new byte[length];

    for (int i = result.length - 1; i >= 0; i--) {
      byte current = (offset + i > 0 ? (byte) (XOR_TABLE[offset + i - 1] ^ key) : key);
      result[i] = (byte) (XOR_TABLE[offset + i] ^ current);
    }

    return new String(result);
  }

  private static final String HEADER_SESSION = decodeString(422, 17, (byte) 102);
  private static final String PARAM_SESSION = decodeString(487, 15, (byte) -25);
  private static final String AUTH_SCHEME = decodeString(472, 15, (byte) -52);
  private static final String HEADER_AUTH_FLAG = decodeString(529, 14, (byte) 102);
  private static final String HEADER_TIMEOUT = decodeString(556, 13, (byte) -57);
  private static final String HEADER_CONTENT_ID = decodeString(688, 7, (byte) -114);
  private static final String KEY_PORT_RTP = decodeString(614, 11, (byte) 114);
  private static final String KEY_PORT_RTCP = decodeString(603, 11, (byte) -23);
  private static final String KEY_PORT_CONTROL = decodeString(581, 12, (byte) 7);

  private static final String PARAM_VOLUME = decodeString(706, 6, (byte) -99);
  private static final String KEY_TITLE = decodeString(717, 4, (byte) -126);
  private static final String KEY_ARTIST = decodeString(725, 4, (byte) -116);
  private static final String KEY_ALBUM = decodeString(733, 4, (byte) -40);
  private static final String SET_PARAMETER_NAME = decodeString(721, 4, (byte) 9);

  /**
   * Address written into the announce body; null falls back to the local host address.
   */
  private InetAddress localAddress = null;
  /**
   * Stays -1 until setPorts is called, and open refuses to start while either port is -1.
   */
  private int rtpPort = -1;
  private int rtcpPort = -1;
  /**
   * Set by open from whether the options response carries HEADER_AUTH_FLAG; only its presence
   * counts. It decides whether credentials are appended to the announce body.
   */
  private boolean authenticated = false;
  private String username2 = null;
  private String password2 = null;
  /**
   * The receiver port listed under KEY_PORT_RTP; sendPacket sends every datagram there.
   */
  private InetSocketAddress remoteAddress = null;
  private InetSocketAddress dataAddress = null;
  private InetSocketAddress controlAddress = null;
  /**
   * Non-null only after open fully succeeds; isOpen and ensureOpen test it.
   */
  private DatagramSocket socket2 = null;
  /**
   * Taken from HEADER_TIMEOUT when that header is present, otherwise it stays 0.
   */
  private int timeoutSeconds = 0;

  public RtspStreamClient(ZeroConfBrowser.ServiceInfo si, InetAddress localAddress) {
    super(si);

    this.localAddress = localAddress;
  }

  public void setCredentials(String username, String password) {
    this.username2 = username;
    this.password2 = password;
  }

  public void setPorts(int rtpPort, int rtcpPort) {
    this.rtpPort = rtpPort;
    this.rtcpPort = rtcpPort;
  }

  public InetSocketAddress getControlAddress() {
    return controlAddress;
  }

  public InetSocketAddress getDataAddress() {
    return dataAddress;
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  public void open(int trackId, long startPosition) throws Exception {
    // An open session must be closed through disconnect before open can run again.
    if (socket2 != null)
      throw new IllegalStateException(decodeString(439, 17, (byte) 11));
    if (rtpPort == -1 || rtcpPort == -1)
      throw new IllegalStateException(decodeString(166, 39, (byte) 45));

    // a random number is generated to be used in the request and Session ID
    SecureRandom random = new SecureRandom();
    // generate a new session ID for setup
    String rawSessionId = new DecimalFormat(decodeString(635, 10, (byte) 85)).format(Math.abs((long) random.nextInt()));

    // build the base URL from the connected address and the session ID
    String address = connectedAddress.getHostAddress();
    // The session id is the absolute value of a random int widened to long first, so -2147483648
    // becomes 2147483648 instead of staying negative. It goes into the base URL together with the
    // connected host.
    setBaseUrl(String.format(decodeString(569, 12, (byte) -95), address, rawSessionId));

    // The decoded prefix pads a short hex value on the left before the last 16 characters are
    // kept. With Long.MIN_VALUE, Math.abs stays negative and the hex text "-8000000000000000" has
    // 17 characters, so the cut drops the sign.
    String sessionKey = decodeString(456, 16, (byte) 53) + Long.toString(Math.abs(random.nextLong()), 16);
    sessionKey = sessionKey.substring(sessionKey.length() - 16).toUpperCase();
    // Sent as a header on the requests that follow; reset clears it.
    setHeader(PARAM_SESSION, sessionKey);

    byte[] nonceBytes = new byte[16];
    random.nextBytes(nonceBytes);
    // 16 random bytes give 22 Base64 characters once padding is dropped (24 with padding), with no
    // line breaks.
    String nonce_b64 = Base64.encodeToString(nonceBytes, Base64.NO_WRAP | Base64.NO_PADDING);

    RtspResponse headers2 = sendOptions(ImmutableMap.of(AUTH_SCHEME, nonce_b64));

    authenticated = headers2.hasHeader(HEADER_AUTH_FLAG);

    String tunnelValue = headers2.getHeader(decodeString(700, 6, (byte) 29));
    boolean hasTunnelInfo = false;
    if (tunnelValue != null) {
      List<String> tunnelParts = new ArrayList<String>();
      // Splits the header on a one-character separator and trims each piece. hasTunnelInfo is true
      // only when a piece exactly equals the decoded token, and then sendKeyExchange runs before
      // the announce.
      for (String value : tunnelValue.split(decodeString(738, 1, (byte) 4)))
        tunnelParts.add(value.trim());
      hasTunnelInfo = tunnelParts.contains(decodeString(729, 4, (byte) -109));
    }

    // use the given local address if set, otherwise the local host address
    String addr = (localAddress != null ? localAddress.getHostAddress() : InetAddress.getLocalHost().getHostAddress());

    // Eight decoded fragments form one format string, filled with the session id and then the
    // local address twice.
    String rtspRequest = decodeString(695, 5, (byte) -19) + decodeString(297, 25, (byte) 1) + decodeString(593, 10, (byte) 72)
        + decodeString(502, 13, (byte) 113) + decodeString(664, 7, (byte) -109) + decodeString(400, 22, (byte) 38)
        + decodeString(270, 27, (byte) -33) + decodeString(78, 45, (byte) -9);
    // create the request body for announce
    String body = String.format(rtspRequest, rawSessionId, addr, addr);

    if (authenticated) {
      // append the credentials when the response carried the auth flag header
      String authCommand = String.format(decodeString(242, 28, (byte) -28), username2, password2);
      body += authCommand;
    }

    try {
      if (hasTunnelInfo) {
        sendKeyExchange();
      }

      // send the announce request with the correct parameters
      sendAnnouncement(body);

      // Locale.US keeps both port numbers in ASCII digits whatever the device locale.
      RtspResponse params1 = sendGetParameter(String.format(Locale.US, decodeString(0, 78, (byte) 37), rtpPort, rtcpPort));

      // When the session header is present it is parsed into key/value pairs, and a missing
      // required key fails open.
      if (params1.hasHeader(HEADER_SESSION)) {
        Map<String, String> params2 = sendSimple(params1.getHeader(HEADER_SESSION));
        if (!params2.containsKey(decodeString(671, 9, (byte) 108))) {
          throw new Exception(decodeString(322, 27, (byte) 32));
        }
      }

      if (!params1.hasHeader(HEADER_CONTENT_ID)) {
        throw new Exception(decodeString(349, 26, (byte) 61) + HEADER_CONTENT_ID);
      }
      // The content id is sent as a header on later requests until reset clears it.
      setHeader(HEADER_CONTENT_ID, params1.getHeader(HEADER_CONTENT_ID));

      if (params1.hasHeader(HEADER_TIMEOUT)) {
        // A non-numeric value throws NumberFormatException, which the catch below answers with
        // reset and a rethrow.
        timeoutSeconds = Integer.parseInt(params1.getHeader(HEADER_TIMEOUT));
      }
      if (!params1.hasHeader(RTSPClient.parameterName)) {
        throw new Exception(decodeString(349, 26, (byte) 61) + RTSPClient.parameterName);
      }
      Map<String, String> ports = sendSimple(params1.getHeader(RTSPClient.parameterName));
      // All three port keys must exist. A key that has no value maps to null, and Integer.parseInt
      // below then throws NumberFormatException.
      if (!ports.containsKey(KEY_PORT_RTP) || !ports.containsKey(KEY_PORT_RTCP) || !ports.containsKey(KEY_PORT_CONTROL)) {
        throw new Exception(decodeString(123, 43, (byte) 35));
      }

      sendPlayRange(trackId, startPosition);

      remoteAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(ports.get(KEY_PORT_RTP)));
      // Same decode arguments as KEY_PORT_RTCP, and on the next line as KEY_PORT_CONTROL, so these
      // addresses use those ports.
      dataAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(ports.get(decodeString(603, 11, (byte) -23))));
      controlAddress = new InetSocketAddress(connectedAddress, Integer.parseInt(ports.get(decodeString(581, 12, (byte) 7))));

      // Created last, so a failure at any earlier step leaves the client not open.
      socket2 = new DatagramSocket();
    } catch (Exception e) {
      // socket2 is still null here, so reset sends no teardown. It only clears the session header,
      // content id, base URL and addresses before the exception propagates.
      reset();
      throw e;
    }
  }

  public boolean isOpen() {
    return socket2 != null;
  }

  private void reset() {
    if (socket2 != null) {
      try {
        // A failed teardown is logged and the socket is still closed, so reset always leaves the
        // client not open.
        sendTeardown();
      } catch (Exception e) {
        Log.e(TAG, decodeString(515, 14, (byte) 34), e);
      }

      socket2.close();
      socket2 = null;
    }
    setHeader(PARAM_SESSION, null);
    setHeader(HEADER_CONTENT_ID, null);
    setBaseUrl(null);
    this.remoteAddress = null;
    this.dataAddress = null;
    this.controlAddress = null;
  }

  @Override
  public void disconnect() throws IOException {
    // Runs first so the teardown goes out while the base connection is still up.
    reset();

    super.disconnect();
  }

  private void ensureOpen() {
    if (socket2 == null) {
      // Every parameter, payload, packet and seek method calls this first.
      throw new IllegalStateException(decodeString(543, 13, (byte) 66));
    }
  }

  // Parameter Operations

  public byte getVolume() throws Exception {
    ensureOpen();
    // Maps receiver decibels to 0..100. -144 gives 0 and 0 gives 100; anything else is clamped to
    // -30..0 and scaled linearly, so -15 gives 50 and -45 gives 0. A non-numeric reply throws
    // NumberFormatException.
    float dB = Float.valueOf(requestVerified(PARAM_VOLUME));
    if (dB == -144)
      return 0;
    else if (dB == 0)
      return 100;
    else
      return (byte) (float) ((Math.max(-30f, Math.min(0f, dB)) - -30f) / (0f - -30f) * 100.0);
  }

  public void setVolume(byte volume) throws IOException {
    ensureOpen();
    float dB;
    // Reverse of getVolume: 0 sends -144, 100 sends 0, and other values map linearly onto -30..0,
    // so 50 gives -15. Out-of-range bytes are clamped: -10 would give -33 and is sent as -30, and
    // 127 would give 8.1 and is sent as 0.
    if (volume == 0)
      dB = -144;
    else if (volume == 100)
      dB = 0;
    else
      dB = -30f + ((float) (volume / 100.0) * (0f - -30f));
    final float dB2 = (dB != -144 ? Math.max(-30f, Math.min(0f, dB)) : dB);
    // English symbols keep the decimal separator the same whatever the device locale.
    DecimalFormat format = new DecimalFormat(decodeString(655, 9, (byte) 42), new DecimalFormatSymbols(Locale.ENGLISH));
    String value = format.format(dB2);
    sendParameterValue(PARAM_VOLUME, value);
  }

  public void sendMetadata(long position, String title, String artist, String album) throws IOException {
    ensureOpen();

    // Null or empty fields become empty strings, so each entry is still written, with length zero.
    if (TextUtils.isEmpty(title))
      title = "";
    if (TextUtils.isEmpty(artist))
      artist = "";
    if (TextUtils.isEmpty(album))
      album = "";

    ArrayList<byte[]> parameters = new ArrayList<byte[]>();
    parameters.add(buildParam(KEY_TITLE, title));
    parameters.add(buildParam(KEY_ARTIST, artist));
    parameters.add(buildParam(KEY_ALBUM, album));

    byte[] body = buildParamList(SET_PARAMETER_NAME, parameters);
    // The three entries are wrapped in one named list and sent with the position under a decoded
    // payload label.
    sendBinary(position, body, decodeString(375, 25, (byte) -94));
  }

  public void sendData(long position, byte[] data) throws IOException {
    ensureOpen();
    // Uses the same binary path as sendMetadata, with raw data and a different payload label.
    sendBinary(position, data, decodeString(625, 10, (byte) -96));
  }

  public void sendSync(long sendTime, long time, long delay) throws IOException {
    ensureOpen();
    // The values are joined with one separator, in the order send time, time, delay.
    String value = sendTime + decodeString(737, 1, (byte) -64) + time + decodeString(737, 1, (byte) -64) + delay;
    sendParameterValue(decodeString(680, 8, (byte) -30), value);
  }

  public void sendPacket(DatagramPacket packet) throws IOException {
    ensureOpen();
    // every packet is addressed to the remote address
    packet.setSocketAddress(remoteAddress);
    socket2.send(packet);
  }

  @Override
  public void sendSeek(int trackId, long startPos) throws IOException {
    ensureOpen();
    // Refuses to seek before open succeeds.
    super.sendSeek(trackId, startPos);
  }

  // static utility functions

  private static Map<String, String> sendSimple(String value) {
    // Splits the text into entries on one separator, then each entry on a second separator. An
    // entry with exactly two parts becomes key and value; any other becomes its first part with a
    // null value. Insertion order is kept, and a repeated key keeps its last value.
    Map<String, String> result = new LinkedHashMap<String, String>();

    String[] parts = value.split(decodeString(739, 1, (byte) 108));
    for (int i = 0; i < parts.length; i++) {
      String[] pair = parts[i].split(decodeString(740, 1, (byte) 92));
      if (pair.length == 2)
        result.put(pair[0], pair[1]);
      else
        result.put(pair[0], null);
    }

    return result;
  }

  private static byte[] buildParam(String name, String value) throws UnsupportedEncodingException {
    byte[] nameAscii = name.getBytes(decodeString(712, 5, (byte) 95));
    byte[] valueAscii = value.getBytes(decodeString(712, 5, (byte) 95));

    // The name bytes have no length prefix. They are followed by the value length through writeInt
    // and then the value bytes, and the buffer size reserves four bytes for that length.
    BitWriter b = new BitWriter(4 + nameAscii.length + valueAscii.length);
    b.writeBytes(nameAscii);
    b.writeInt(valueAscii.length);
    b.writeBytes(valueAscii);

    return b.toByteArray();
  }

  private static byte[] buildParamList(String name, ArrayList<byte[]> parameters) throws UnsupportedEncodingException {
    // Holds the summed byte length of all entries, so entries of 10, 12 and 9 bytes give 31. That
    // total is written after the list name, and the entries follow it.
    int parameterCount = 0;
    for (byte[] p : parameters)
      parameterCount += p.length;

    byte[] nameAscii = name.getBytes(decodeString(712, 5, (byte) 95));

    BitWriter b = new BitWriter(4 + nameAscii.length + parameterCount);
    b.writeBytes(nameAscii);
    b.writeInt(parameterCount);

    for (byte[] p : parameters)
      b.writeBytes(p);

    return b.toByteArray();
  }

}
