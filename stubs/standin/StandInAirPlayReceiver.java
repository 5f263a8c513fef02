/*
 * Each accepted RTSP connection is served on its own daemon thread that reads requests in a loop,
 * logs each into requests and writes one reply, until TEARDOWN, end of stream or an exception; one
 * more thread stores every audio datagram in audioPackets. Readers should lock on each list, as
 * methods() and last() do. The control and timing ports are only bound and closed, never read.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in AirPlay (RAOP) receiver on loopback. It answers the RTSP steps a sender uses (OPTIONS,
 * ANNOUNCE, SETUP, RECORD, GET_PARAMETER, SET_PARAMETER, FLUSH, TEARDOWN and POSTs), opens the
 * three UDP ports it hands out in SETUP, and records every request and audio packet it gets.
 * A request handler can be plugged in for the pairing endpoints. With a password set it stands in
 * for a password-protected receiver: each RTSP session request must carry a digest response for
 * its own method and URI (a 401 challenge otherwise); the pairing POSTs stay open.
 */
public class StandInAirPlayReceiver implements AutoCloseable {
    /** One RTSP request as received. */
    public static final class Request {
        public final String method;
        public final String url;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String url, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public String bodyText() {
            return body == null ? "" : new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A reply: status, headers and body. */
    public static final class Reply {
        public int status = 200;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = null;
        public String contentType = null;
    }

    /** Answers requests the receiver does not know (the pairing endpoints); null for the default 200. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private final ServerSocket server;
    private final DatagramSocket audio;
    private final DatagramSocket control;
    private final DatagramSocket timing;
    public final List<Request> requests = new ArrayList<Request>();
    public final List<byte[]> audioPackets = new ArrayList<byte[]>();
    private volatile Handler handler = null;
    private volatile String volume = "-15.000000";
    private volatile String password = null;
    /**
     * One nonce for the receiver's whole life; every 401 challenge repeats it.
     */
    private final String nonce = Long.toHexString(System.nanoTime());
    private final List<Thread> threads = new ArrayList<Thread>();

    public StandInAirPlayReceiver() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(0, 4, loopback);
        audio = new DatagramSocket(0, loopback);
        control = new DatagramSocket(0, loopback);
        timing = new DatagramSocket(0, loopback);
        start("stand-in-raop-rtsp", new Runnable() {
            public void run() {
                accept();
            }
        });
        start("stand-in-raop-audio", new Runnable() {
            public void run() {
                receiveAudio();
            }
        });
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** From now on every request but the POSTs must carry RTSP digest authorization for this password. */
    public void requirePassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getAudioPort() {
        return audio.getLocalPort();
    }

    public String getVolume() {
        return volume;
    }

    public List<String> methods() {
        List<String> list = new ArrayList<String>();
        synchronized (requests) {
            for (Request r : requests) {
                list.add(r.method);
            }
        }
        return list;
    }

    public Request last(String method) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).method.equals(method)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    private void start(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                start("stand-in-raop-conn", new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receiveAudio() {
        // Datagrams over 2048 bytes are cut to the buffer.
        byte[] buffer = new byte[2048];
        while (!audio.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                audio.receive(packet);
                byte[] copy = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), copy, 0, copy.length);
                synchronized (audioPackets) {
                    audioPackets.add(copy);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    return;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] first = line.split(" ");
                Map<String, String> headers = new LinkedHashMap<String, String>();
                String h;
                while ((h = in.readLine()) != null && !h.isEmpty()) {
                    int colon = h.indexOf(':');
                    // A header line without a colon makes substring throw, and the catch below
                    // closes the connection.
                    headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
                Request request = new Request(first[0], first.length > 1 ? first[1] : "", headers, null);
                String length = request.header("Content-Length");
                byte[] body = null;
                if (length != null && Integer.parseInt(length) > 0) {
                    body = new byte[Integer.parseInt(length)];
                    in.readFully(body);
                }
                request = new Request(request.method, request.url, headers, body);
                synchronized (requests) {
                    requests.add(request);
                }
                Reply reply = answer(request);
                write(out, request, reply);
                if ("TEARDOWN".equals(request.method)) {
                    socket.close();
                    return;
                }
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Reply answer(Request request) throws Exception {
        Reply reply = new Reply();
        String m = request.method;
        if (password != null && !"POST".equals(m) && !authorized(request)) {
            reply.status = 401;
            reply.headers.put("WWW-Authenticate", "Digest realm=\"raop\", nonce=\"" + nonce + "\"");
            return reply;
        }
        if ("OPTIONS".equals(m)) {
            reply.headers.put("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER");
        } else if ("SETUP".equals(m)) {
            reply.headers.put("Transport", "RTP/AVP/UDP;unicast;mode=record;server_port=" + audio.getLocalPort()
                    + ";control_port=" + control.getLocalPort() + ";timing_port=" + timing.getLocalPort());
            // Fixed values: session 1 and the jack always connected.
            reply.headers.put("Session", "1");
            reply.headers.put("Audio-Jack-Status", "connected; type=analog");
        } else if ("RECORD".equals(m)) {
            reply.headers.put("Audio-Latency", "11025");
        } else if ("GET_PARAMETER".equals(m)) {
            String name = request.bodyText().trim();
            // Any parameter name asked for is answered with the volume value.
            reply.body = (name + ": " + volume + "\r\n").getBytes(StandardCharsets.UTF_8);
            reply.contentType = "text/parameters";
        } else if ("SET_PARAMETER".equals(m)) {
            String text = request.bodyText();
            // Only a text body starting with volume: changes state; other SET_PARAMETER bodies get
            // 200 and are dropped.
            if (text.startsWith("volume:")) {
                volume = text.substring(7).trim();
            }
        } else if (!"ANNOUNCE".equals(m) && !"FLUSH".equals(m) && !"TEARDOWN".equals(m)) {
            Handler h = handler;
            Reply custom = h != null ? h.handle(request) : null;
            if (custom != null) {
                return custom;
            }
        }
        return reply;
    }

    /** RFC 2617 digest without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri)). */
    private boolean authorized(Request request) throws Exception {
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String part : auth.substring(7).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                fields.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
            }
        }
        // Realm and uri come from the client's header and are not compared with the challenge
        // realm or the request URI; only the nonce and response must match.
        String ha1 = md5(fields.get("username") + ":" + fields.get("realm") + ":" + password);
        String ha2 = md5(request.method + ":" + fields.get("uri"));
        String expected = md5(ha1 + ":" + nonce + ":" + ha2);
        return nonce.equals(fields.get("nonce")) && expected.equalsIgnoreCase(fields.get("response"));
    }

    private static String md5(String text) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void write(OutputStream out, Request request, Reply reply) throws IOException {
        StringBuilder head = new StringBuilder();
        // Every non-200 status goes out with the reason phrase Error, where RTSP names each
        // status, such as Unauthorized for 401.
        head.append(String.format(Locale.US, "RTSP/1.0 %d %s\r\n", reply.status, reply.status == 200 ? "OK" : "Error"));
        String cseq = request.header("CSeq");
        if (cseq != null) {
            head.append("CSeq: ").append(cseq).append("\r\n");
        }
        head.append("Server: AirTunes/220.68\r\n");
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        int length = reply.body != null ? reply.body.length : 0;
        if (length > 0) {
            head.append("Content-Type: ").append(reply.contentType != null ? reply.contentType : "application/octet-stream").append("\r\n");
        }
        head.append("Content-Length: ").append(length).append("\r\n\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (length > 0) {
            all.write(reply.body);
        }
        out.write(all.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws Exception {
        server.close();
        audio.close();
        control.close();
        timing.close();
    }
}
