/*
 * Keeps one head-exchange state per connection, shared by the read, write, flush and accessor
 * paths. On the client, the first write, flush, read or getResponseCode sends the request head
 * built from requestHeaders. The first read or getResponseCode then parses the status line and
 * headers into responseCode and responseHeaders. On the server, open or the first read fills
 * requestHeaders from the peer, and the first write or flush emits the status head from
 * responseCode and responseHeaders, so both must be set before then. The headerSent and headerRead
 * flags make each step run once.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * WhisperLink's connection header over another transport. The client side sends an HTTP-like
 * request head naming the service, the calling device, the connection and the channel before its
 * first bytes; the server side reads that head, and answers with a status line and headers before
 * its first bytes (or at checkAndWrite). A status other than 200 tells the client why the
 * connection was refused (see getWPTExceptionByErrorCode).
 */
public class TWhisperLinkTransport extends TLayeredTransport {

    public static final String HEADER_SERVICE_ID = "x-amzn-svc-id";
    public static final String HEADER_UUID = "x-amzn-uuid";
    public static final String HEADER_CONNECTION_ID = "x-amzn-conn-id";
    public static final String HEADER_CHANNEL = "x-amzn-channel";
    public static final String HEADER_PROTOCOL = "x-amzn-prot";
    public static final String HEADER_SERVICES_HASH = "x-amzn-svcs-hash";
    public static final String HEADER_VERSION = "x-amzn-conn-ver";
    public static final String HEADER_CONN_INFO = "x-amzn-conn-info";
    public static final String HEADER_ACCOUNT_HINT = "x-amzn-acct-hint";
    public static final String HEADER_DEVICE_TYPE = "x-amzn-dev-type";
    public static final String HEADER_ASSOCIATED_CHANNEL = "x-amzn-assoc-channel";
    public static final String HEADER_DIRECT_APP = "x-amzn-direct-app";
    public static final String HEADER_DIRECT_APP_INFO = "x-amzn-direct-app-info";
    public static final String HEADER_AVAILABLE_PROTOCOLS = "x-amzn-avail-prots";

    private static final String PROTOCOL_BINARY = "binary";
    /**
     * Caps one head line at 65536 bytes after CR bytes are dropped. Together with MAX_HEAD_LINES,
     * this bounds how much memory a peer can make the head reader use.
     */
    private static final int MAX_HEAD_LINE_LENGTH = 65536;
    /**
     * Counts header lines only; the request or status line and the blank line that ends the head
     * are not included.
     */
    private static final int MAX_HEAD_LINES = 128;

    /**
     * Chooses which head each path handles: the server side reads the request and writes the
     * status, and the client side does the reverse.
     */
    private final boolean serverSide;
    /**
     * Insertion order is kept, so the client head lists headers in the order the constructor added
     * them. On the server side this map is filled from the peer's head.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    private final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
    private final Device source;
    private final String associatedTransportId;
    /**
     * Set to true before the head bytes are written, so if the write throws, later calls still
     * skip the head; headerRead works the same way.
     */
    private boolean headerSent;
    private boolean headerRead;
    /**
     * Stays 200 on the server unless it is changed. On the client it becomes the parsed status, or
     * -1 when the status line has no parsable code.
     */
    private int responseCode = 200;
    private boolean directAppConnectionRequested;
    private TTransport associatedTransport;

    /** Client side: a connection from source to the described service on destination. */
    public TWhisperLinkTransport(TTransport delegate, String associatedTransportId, Description description,
            Device source, Device destination, String channel, String connectionTag, String servicesHash,
            int connectionInfoVersion, String connInfo, String accountHint, int deviceType) {
        super(delegate);
        this.serverSide = false;
        this.source = source;
        this.associatedTransportId = associatedTransportId;
        // put drops nulls, so a missing description, source or optional value leaves its header
        // out entirely. The version and device type are always sent, because String.valueOf of an
        // int is never null.
        put(this.requestHeaders, HEADER_SERVICE_ID, description == null ? null : description.getSid());
        put(this.requestHeaders, HEADER_UUID, source == null ? null : source.getUuid());
        put(this.requestHeaders, HEADER_CONNECTION_ID, connectionTag);
        put(this.requestHeaders, HEADER_CHANNEL, channel);
        put(this.requestHeaders, HEADER_PROTOCOL, PROTOCOL_BINARY);
        put(this.requestHeaders, HEADER_SERVICES_HASH, servicesHash);
        put(this.requestHeaders, HEADER_VERSION, String.valueOf(connectionInfoVersion));
        put(this.requestHeaders, HEADER_CONN_INFO, connInfo);
        put(this.requestHeaders, HEADER_ACCOUNT_HINT, accountHint);
        put(this.requestHeaders, HEADER_DEVICE_TYPE, String.valueOf(deviceType));
        // The associated transport id is both kept in a field and sent as the associated-channel
        // header.
        put(this.requestHeaders, HEADER_ASSOCIATED_CHANNEL, associatedTransportId);
    }

    /** Server side: a transport accepted on the given channel; the head is read on open. */
    public TWhisperLinkTransport(TTransport delegate, String channel) {
        super(delegate);
        this.serverSide = true;
        this.source = null;
        this.associatedTransportId = null;
        // Stores the channel the connection was accepted on. A channel header in the peer's head
        // replaces this value when readRequestHead runs.
        this.requestHeaders.put(HEADER_CHANNEL, channel);
    }

    private static void put(Map<String, String> headers, String key, String value) {
        if (value != null) {
            headers.put(key, value);
        }
    }

    /** Maps a refused connection's status to the WPTException a caller sees. */
    public static WPTException getWPTExceptionByErrorCode(int code) {
        // For example, 503 maps to 1003 "Service busy", and 401 and 403 share 1011. Any unlisted
        // status, including the client's -1 for an unparsable status line, gets -1 with the status
        // in its message.
        switch (code) {
            case 404:
                return new WPTException(1006, "Service not found");
            case 501:
                return new WPTException(1001, "Protocol not supported");
            case 503:
                return new WPTException(1003, "Service busy");
            case 504:
                return new WPTException(1, "Service not reachable");
            case 401:
            case 403:
                return new WPTException(1011, "Not authorized");
            default:
                return new WPTException(-1, "Connection refused with status " + code);
        }
    }

    @Override
    public void open() throws TTransportException {
        // super.open opens the delegate only if it is not already open. The server then reads the
        // request head at once, so the header getters on a server-side transport are filled once
        // open returns.
        super.open();
        if (this.serverSide) {
            readRequestHead();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (this.serverSide) {
            // open normally reads the head already; this call covers a transport used without
            // open, and otherwise it returns at once.
            readRequestHead();
        } else {
            // The client must send its head before waiting for the response, or both ends would
            // block. The response head is consumed so that the caller's read starts at the first
            // body byte.
            sendRequestHead();
            readResponseHead();
        }
        return super.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (this.serverSide) {
            // The status head goes out ahead of the first body byte. After that, setResponseCode
            // and writeResponseHeaders no longer change what is sent.
            checkAndWrite();
        } else {
            sendRequestHead();
        }
        super.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        if (this.serverSide) {
            // Flushing also triggers the head, so a side that writes no body still emits its head.
            checkAndWrite();
        } else {
            sendRequestHead();
        }
        super.flush();
    }

    @Override
    public void close() {
        // The associated data-channel transport, if one was set, is closed together with this one.
        if (this.associatedTransport != null) {
            this.associatedTransport.close();
        }
        super.close();
    }

    /** Server side: sends the status head once, before any body byte. */
    public synchronized void checkAndWrite() throws TTransportException {
        if (this.headerSent) {
            return;
        }
        this.headerSent = true;
        StringBuilder sb = new StringBuilder();
        // Any code other than 200 gets the reason word " ERROR"; for example, 503 produces
        // "HTTP/1.1 503 ERROR".
        sb.append("HTTP/1.1 ").append(this.responseCode).append(this.responseCode == 200 ? " OK" : " ERROR").append("\r\n");
        for (Map.Entry<String, String> e : this.responseHeaders.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        // The status head is written here but not flushed; it leaves together with the body on the
        // caller's flush.
        writeRaw(sb.toString());
    }

    private synchronized void sendRequestHead() throws TTransportException {
        if (this.headerSent) {
            return;
        }
        this.headerSent = true;
        StringBuilder sb = new StringBuilder("POST /whisperlink HTTP/1.1\r\n");
        // A direct-app request set through setDirectAppConnectionRequest is added to the head only
        // at this point, so it must be set before the first write, flush or read.
        if (this.directAppConnectionRequested) {
            this.requestHeaders.put(HEADER_DIRECT_APP, "true");
        }
        for (Map.Entry<String, String> e : this.requestHeaders.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        writeRaw(sb.toString());
        // Flushed at once, unlike the status head, so the server can read the head before the
        // client writes any body.
        this.delegate.flush();
    }

    private void writeRaw(String s) throws TTransportException {
        try {
            byte[] bytes = s.getBytes("UTF-8");
            this.delegate.write(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
            throw new TTransportException(e);
        }
    }

    /**
     * Reads one byte at a time so that no byte after the line's LF is taken from the delegate,
     * which leaves the body intact. CR bytes anywhere are dropped, so both CRLF and a bare LF end
     * a line.
     */
    private String readLine() throws TTransportException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1];
        while (true) {
            int n = this.delegate.read(b, 0, 1);
            // A count of zero or less is treated as the end of the stream, because a half-read
            // head cannot be completed.
            if (n <= 0) {
                throw new TTransportException(TTransportException.END_OF_FILE, "Connection head cut short");
            }
            if (b[0] == '\n') {
                break;
            }
            if (b[0] != '\r') {
                out.write(b[0]);
                // For example, a line of 65537 non-CR bytes fails when the last byte is added,
                // while exactly 65536 bytes is accepted.
                if (out.size() > MAX_HEAD_LINE_LENGTH) {
                    throw new TTransportException(TTransportException.UNKNOWN, "Connection head line too long");
                }
            }
        }
        try {
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new TTransportException(e);
        }
    }

    private void readHeaders(Map<String, String> into) throws TTransportException {
        String line;
        int count = 0;
        // Stops at the first empty line, which is the blank line ending the head.
        while ((line = readLine()).length() > 0) {
            if (++count > MAX_HEAD_LINES) {
                throw new TTransportException(TTransportException.UNKNOWN, "Connection head too large");
            }
            // Lines with no colon, or that start with one, are skipped. Names are trimmed and
            // lower-cased and values are trimmed; for example, "X-Amzn-Svc-Id: abc" is stored as
            // x-amzn-svc-id mapped to abc. A repeated name keeps its last value.
            int colon = line.indexOf(':');
            if (colon > 0) {
                into.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
    }

    private synchronized void readRequestHead() throws TTransportException {
        if (this.headerRead) {
            return;
        }
        this.headerRead = true;
        String channel = this.requestHeaders.get(HEADER_CHANNEL);
        // The request line is read and discarded; its method and path are not checked.
        readLine();
        readHeaders(this.requestHeaders);
        if (channel != null && !this.requestHeaders.containsKey(HEADER_CHANNEL)) {
            this.requestHeaders.put(HEADER_CHANNEL, channel);
        }
        // Only the exact value "true" marks a direct-app request.
        this.directAppConnectionRequested = "true".equals(this.requestHeaders.get(HEADER_DIRECT_APP));
    }

    private synchronized void readResponseHead() throws TTransportException {
        if (this.headerRead) {
            return;
        }
        this.headerRead = true;
        String status = readLine();
        // For example, "HTTP/1.1 404 ERROR" splits into three parts and parts[1] gives 404.
        // "HTTP/1.1" alone, or "HTTP/1.1 abc", gives -1.
        String[] parts = status.split(" ");
        try {
            this.responseCode = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException e) {
            this.responseCode = -1;
        }
        readHeaders(this.responseHeaders);
    }

    /**
     * Client side, for a connection forwarded to a service: the head sent on is the one the
     * incoming connection arrived with.
     */
    public synchronized void writeConnectionHeaders(TWhisperLinkTransport incoming) {
        if (!this.headerSent) {
            // Copied only while the head is still unsent, so this must be called before the first
            // write. Values from the incoming head replace this transport's values of the same
            // name; headers the incoming head lacks are kept.
            this.requestHeaders.putAll(incoming.requestHeaders);
        }
    }

    /**
     * Server side, for a connection forwarded to a service: answers with the status and headers
     * the service answered with.
     */
    public void writeResponseHeaders(TWhisperLinkTransport service) throws TTransportException {
        // The service's code is read before taking this lock. On a client transport that read may
        // send its head and block waiting for the response.
        int code = service.getResponseCode();
        synchronized (this) {
            this.responseCode = code;
            this.responseHeaders.putAll(service.responseHeaders);
        }
    }

    /** Client side: the server's status, read from the connection if not yet read. */
    public int getResponseCode() throws TTransportException {
        if (!this.serverSide) {
            sendRequestHead();
            readResponseHead();
        }
        return this.responseCode;
    }

    /** Server side: the status to answer with; it must be set before the first byte is written. */
    public void setResponseCode(int code) {
        this.responseCode = code;
    }

    public String getResponse(String header) {
        // The name is lower-cased because readHeaders stores names lower-cased; the header
        // constants here are already lower case.
        return this.responseHeaders.get(header.toLowerCase());
    }

    public void setDirectAppConnectionInfoResponse(String connInfo) {
        put(this.responseHeaders, HEADER_DIRECT_APP_INFO, connInfo);
    }

    public String getDirectAppConnectionInfo() {
        return getResponse(HEADER_DIRECT_APP_INFO);
    }

    public void setDirectAppConnectionRequest(boolean requested) {
        this.directAppConnectionRequested = requested;
    }

    public boolean isDirectAppConnectionRequested() {
        return this.directAppConnectionRequested;
    }

    public String getServiceId() {
        return this.requestHeaders.get(HEADER_SERVICE_ID);
    }

    public String getUUID() {
        return this.requestHeaders.get(HEADER_UUID);
    }

    public String getConnectionIdentifier() {
        return this.requestHeaders.get(HEADER_CONNECTION_ID);
    }

    public String getChannel() {
        return this.requestHeaders.get(HEADER_CHANNEL);
    }

    public String getServicesHash() {
        return this.requestHeaders.get(HEADER_SERVICES_HASH);
    }

    /** Server side: the calling device as named in the head (its uuid and, if known, its record). */
    public Device getDeviceFromHeader() {
        String uuid = getUUID();
        if (uuid == null) {
            return null;
        }
        Device device = WhisperLinkUtil.getDevice(uuid);
        // When WhisperLinkUtil has no record for the uuid, a Device carrying only that uuid is
        // returned.
        if (device == null) {
            device = new Device();
            device.setUuid(uuid);
        }
        return device;
    }

    /** The protocol the service's client speaks over this transport. */
    public TProtocol getClientProtocol() {
        // Each call returns a new binary protocol over this transport, so its reads and writes go
        // through the head handling above.
        return new TBinaryProtocol(this);
    }

    public boolean hasAssociatedTransport() {
        return this.associatedTransport != null;
    }

    public TTransport getAssociatedTransport() {
        return this.associatedTransport;
    }

    public void setAssociatedTransport(TTransport transport) {
        this.associatedTransport = transport;
    }

    public String getAssociatedTransportId() {
        return this.associatedTransportId;
    }

    /** The protocol over the associated data channel, or null when there is none. */
    public TProtocol getAssociatedTransportProtocol() {
        // Each call wraps the associated transport in a new binary protocol; that transport
        // carries no head handling of this class.
        return this.associatedTransport == null ? null : new TBinaryProtocol(this.associatedTransport);
    }
}
