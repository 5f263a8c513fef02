/*
 * Streams PCM audio to a set of RTSP-controlled network receivers: callers write raw 16-bit stereo
 * PCM into a ring buffer, a stream thread encodes it into 352-frame RTP packets with the
 * ALACEncoder, and a scheduled task sends one packet per frame period to every client,
 * AES-encrypting the payload for authenticated connections. Two UDP sockets are opened lazily by
 * initSession when the first client is added: the audio socket answers retransmit requests from a
 * recycled packet pool, and the control socket answers timing requests with NTP time. Metadata,
 * progress, volume, seek and disconnect commands are sent as messages to a dedicated handler
 * thread, so RTSP calls never block the audio path. Shared state is guarded by three monitors:
 * initLock for socket and cipher setup, metaLock for streaming state and metadata, and the clients
 * map itself. When both metaLock and the clients map are taken, metaLock is taken first.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valreVel.media.ALACEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * One instance owns the sockets, threads, cipher and packet pool for all its clients; call release
 * to stop streaming, close the sockets and quit the handler thread.
 */
public class AirPlaySession {
    private final Context context;

    /**
     * Byte table that decodeString reads all of the class's string constants from, each as a start
     * index, a length and a one-byte key.
     */
    private static final byte[] encodedTable = {48, 114, 67, 1, 64, 1, 50, 117, 65, 6, 54, 113, 51, 126, 51, 4, 71, 113, 53, 6, 70,
            6, 50, 119, 58, 10, 61, 127, 58, 122, 59, 122, 78, 3, 48, 4, 70, 10, 75, 11, 63, 11, 70, 113, 65, 2, 52,
            119, 48, 6, 54, 118, 69, 5, 65, 119, 64, 113, 64, 1, 48, 6, 69, 8, 73, 14, 61, 13, 75, 122, 62, 123, 54,
            112, 65, 112, 55, 7, 54, 6, 48, 116, 67, 112, 65, 0, 71, 7, 64, 113, 71, 2, 69, 117, 54, 5, 67, 15, 66, 117,
            68, 119, 50, 2, 65, 5, 68, 9, 57, 13, 64, 1, 76, 12, 76, 124, 59, 11, 74, 11, 76, 125, 73, 10, 59, 120, 63,
            124, 63, 126, 77, 14, 76, 13, 57, 125, 78, 8, 77, 12, 64, 7, 75, 127, 78, 126, 63, 12, 79, 2, 78, 8, 56, 11,
            76, 125, 78, 13, 61, 127, 59, 127, 75, 6, 48, 114, 48, 4, 65, 112, 60, 120, 78, 2, 51, 127, 50, 119, 58,
            125, 58, 10, 74, 15, 62, 122, 61, 113, 54, 113, 69, 118, 70, 114, 51, 118, 70, 114, 62, 13, 72, 120, 60,
            125, 75, 14, 61, 127, 60, 112, 54, 123, 77, 13, 62, 120, 53, 120, 63, 12, 58, 127, 57, 126, 56, 9, 56, 116,
            71, 119, 55, 119, 51, 115, 51, 0, 64, 4, 51, 4, 68, 8, 79, 11, 61, 122, 63, 123, 56, 127, 51, 0, 49, 115,
            53, 115, 51, 116, 69, 5, 53, 114, 66, 113, 69, 113, 70, 117, 57, 14, 58, 127, 62, 115, 66, 0, 55, 122, 62,
            120, 76, 11, 60, 127, 61, 126, 60, 15, 76, 122, 60, 10, 60, 15, 75, 123, 76, 13, 59, 11, 72, 10, 76, 125,
            56, 126, 60, 11, 78, 127, 56, 8, 60, 122, 63, 9, 73, 122, 73, 122, 74, 125, 56, 123, 72, 5, 52, 113, 60, 8,
            57, 8, 56, 121, 60, 112, 48, 114, 54, 2, 78, 120, 59, 118, 58, 9, 57, 10, 78, 11, 73, 14, 67, 14, 78, 14,
            63, 14, 67, 117, 70, 113, 61, 9, 68, 115, 67, 112, 48, 6, 75, 7, 70, 0, 48, 3, 69, 114, 50, 1, 53, 1, 69, 5,
            52, 5, 53, 118, 58, 119, 64, 112, 65, 112, 67, 5, 69, 9, 69, 6, 67, 5, 53, 2, 68, 116, 55, 4, 71, 3, 69, 7,
            64, 119, 64, 3, 68, 9, 58, 121, 57, 121, 53, 6, 70, 10, 70, 114, 48, 125, 74, 121, 57, 124, 57, 122, 55,
            117, 65, 117, 55, 4, 69, 9, 75, 8, 62, 123, 59, 120, 63, 14, 79, 11, 76, 0, 64, 3, 48, 125, 49, 124, 48, 0,
            68, 9, 61, 126, 56, 120, 56, 15, 62, 115, 55, 119, 59, 121, 52, 115, 51, 3, 70, 117, 67, 14, 76, 12, 74, 11,
            77, 125, 75, 9, 68, 3, 71, 3, 65, 2, 69, 5, 51, 2, 53, 6, 74, 7, 70, 7, 69, 114, 127, 69, 121, 67, 117, 92,
            102, 93, 34, 30, 46, 31, 52, 25, 41, 26, 101, 74, 116, 72, 124, 70, 109, 18, 43, 6, 54, 4, 123, 81, 96, 84,
            101, 85, 125, 76, 51, 31, 47, 5, 40, 20, 46, 75, 52, -93, 56, -94, 34, -92, 63, -89, 83, -13, 95, -85, 26,
            -68, 26, -95, 7, -13, 10, -2, 89, -24, 77, -41, 108, -104, 34, -103, 57, -51, 127, -60, 101, -33, 111, -127,
            117, 124, 116, 110, 26, 15, 59, 14, 48, 68, 80, 74, 84, 95, 83, 97, 78, 125, 117, 102, 124, 22, 12, 57, 6,
            16, 12, 17, 123, 112, 74, 117, 74, 120, 77, 113, -76, 74, -79, 79, -80, 87, -87, 25, -3, 4, -7, 0, -2, 9,
            -71, 89, -88, 91, -96, 85, -79, 27, -85, 30, -68, 84, -28, 81, -13, 27, 63, 48, 50, 60, 57, 61, 46, 111,
            122, 115, 96, 100, 100, 97, 32, 50, 39, 39, 52, 33, 37, 32, -72, 30, -73, 17, -110, 50, -98, 58, -43, 123,
            -41, 105, -45, 117, -56, 98, -115, 39, -102, 39, -121, 58, 55, 4, 56, 11, 29, 40, 17, 32, 90, 114, 77, 123,
            68, 127, 86, 105, 19, 44, 4, 44, 25, 49, 30, 29, 31, 7, 25, 26, 26, 86, 78, 74, 84, 93, 80, 88, 20, 11, 19,
            30, 0, 24, 17, 25, 1, 36, 5, 32, 2, 41, 69, 125, 89, 103, 78, 99, 75, 39, 24, 32, 13, 51, 11, 34, 10, -51,
            33, -64, 45, -53, 44, -36, 126, -120, 98, -110, 117, -106, 112, -46, 53, -39, 63, -40, 62, 4, 41, 4, 52, 25,
            102, 94, 100, 79, 100, 82, 99, 91, 36, 13, 61, 14, 36, 22, 44, -125, 0, -126, 26, -124, 7, -121, 75, -45,
            87, -55, 64, -51, 69, -119, 0, -126, 10, -125, 11, -93, 39, -94, 61, -92, 32, -89, 108, -13, 112, -23, 103,
            -19, 98, -87, 39, -66, 39, -93, 58, -87, 7, -83, 3, -86, 10, -19, 94, -15, 68, -26, 64, -29, 4, -90, 15,
            -84, 14, -83, -117, -112, -113, -108, -120, -99, -49, -55, -45, -45, -60, -41, -63, -109, -124, -124, -124,
            -103, -103, -17, -35, -30, -57, -14, -53, -13, -53, -8, -51, -17, -103, -69, -126, -69, -122, -22, -100, 81,
            -88, 64, -91, 70, -22, 18, -10, 8, -31, 12, -28, 72, -95, 95, -95, 66, -68, -114, -86, -97, -109, -73, -126,
            -94, -121, -89, -110, -78, -45, -9, -60, -9, -39, -22, -6, -4, -21, -40, -55, -59, -63, -48, -42, -58, -42,
            -107, -109, -126, -109, -97, -114, 37, -118, 51, -10, 95, -9, 94, -101, 63, -70, 0, -117, 5, -117, 8, -116,
            1, -109, 83, -124, 85, -120, 84, -120, 95, -114, 72, -38, 28, -63, 28, -59, 77, -33, -122, -21, -105, -26,
            -111, -87, -62, -65, -55, -75, -115, -16, -102, -16, -121, -19, -46, -5, -61, -50, -16, -56, -13, -48, -18,
            -55, -91, -116, -78, -116, -81, -111, 77, -77, 66, -6, 17, -82, 94, -79, 75, -70, 5, -22, 26, -9, 28, -16,
            -109, -34, -109, -53, -94, -26, -89, -7, -76, -49, -126, -60, -120, -59, -97, -8, -61, -92, -114, -96, -108,
            -96, -126, -95, -75, -105, -95, -88, -128, -6, 52, -46, 47, -12, 14, -17, 5, -7, 62, -44, 55, -56, 34, -33,
            1, -55, 10, -61, 61, -23, 42, -28, 25, -43, 27, -35, 21, -52, -118, -37, -103, -37, -102, -52, -56, -103,
            -45, -109, -46, -124, -43, -97, -71, -97, -91, -110, -31, -36, -32, -57, -76, -127, -67, -101, -90, -111,
            -85, -41, -95, -50, -89, -43, -17, -127, -12, -127, -16, -48, -22, -89, -5, -84, -14, -88, -23, -25, -84,
            -16, -84, -19, -79, 28, -102, 17, -106, 26, -105, 43, -85, 49, -68, 53, -71, 107, -78, 96, -93, 97, -72,
            125, -81, 121, -83, 114, -113, 100, -98, 64, -68, 93, -76, 72, -93, 94, -93, 124, -75, 109, -116, 69, -99,
            80, -104, 85, -115, 64, -77, 76, -78, 86, -76, 75, -73, 39, -29, 43, -69, -113, -73, -114, -83, -120, -80,
            -117, -36, -39, -42, -127, 19, -117, 10, -115, 17, -59, 84, -46, 84, -49, 73, -43, 65, -98, 87, -103, 87,
            -114, 92, -108, 18, -114, -31, -119, -6, -106, -86, -62, -79, -62, -75, -109, -81, -9, -101, -26, -106, -32,
            -86, -42, -95, -36, -96, -53, 22, -58, 12, -42, 0, -41, 0, -36, 6, -53, 121, -50, 127, -55, 49, -116, 38,
            -116, 59, -111, -75, -122, -77, -118, -78, -118, -71, -116, -82, -127, -72, -112, -102, -87, -103, -80,
            -127, -72, 98, -91, 102, -83, 113, -33, 35, -43, 123, 120, 117, 120, 96, 73, 77, 76, 82, 95, -4, 85, -21,
            88, -120, 88, -36, 84, -124, 104, -103, 108, -111, 123, -29, 47, -17, 119, 90, 123, 25, 119, 3, 108, 25, 37,
            116, 41, 117, 51, 100, 56, 126, 21, 59, 2, 59, 31, 38, -28, 41, -25, 53, -15, 52, -33, 62, -58, 56, -35, 53,
            -34, 53, -40, 49, 111, 53, 121, -86, 120, -72, 76, -79, 8, -81, 98, 99, -108, -88, -47};

    /**
     * Tag used for every log line, and also used as the name of the handler thread and the Wi-Fi
     * lock.
     */
    private static final String logTag = decodeString(1067, 14, (byte) -113);

    /**
     * Rebuilds length bytes starting at table index start: each byte is XORed with the previous
     * table byte, which is itself XORed with key first; at table index 0 there is no previous
     * byte, so key alone is used. The bytes become a String in the platform default charset.
     */
    private static String decodeString(int start, int length, byte key) {
        byte[] output = new byte[length];
        byte temp;
        // Walks backwards, but each output byte depends only on table bytes, so the order does not
        // change the result.
        for (int i = output.length - 1; i >= 0; --i) {
            if ((start + i) > 0) {
                temp = (byte) (encodedTable[start + i - 1] ^ key);
            } else {
                temp = key;
            }
            output[i] = (byte) (encodedTable[start + i] ^ temp);
        }
        return new String(output);
    }

    /**
     * Converts the wall clock into the 64-bit fixed-point form written into timing replies and
     * sync packets: whole seconds in the high 32 bits, the fraction of a second in the low 32
     * bits.
     */
    static class NtpClock {
        /**
         * Fixed once, when the clock is created; ntpNow subtracts it from the current wall clock
         * on every call.
         */
        long ntpEpoch = System.currentTimeMillis() - -2085978496000L;

        public long ntpNow() {
            long ntpNow = System.currentTimeMillis() - ntpEpoch;
            long hi = (long)Math.floor(ntpNow / 1000);
            // Turns the leftover milliseconds into 1/2^32 units of a second: a difference of 1500
            // ms gives hi = 1 and low = 500 × 4294967.296 = 2147483648, so the result is (1 << 32)
            // + 2^31.
            long low = (long)Math.floor(((double)ntpNow - (double)hi * 1000) * (0x100000000L / 1000.0));
            return (hi << 32) + low;
        }
    }

    /**
     * Held from startStreaming until stopStreaming.
     */
    private final WifiManager.WifiLock wifiLock;

    private final Object metaLock = new Object();
    /**
     * Bundle with the current track; getPosition and the metadata message read its duration,
     * title, album, album artist and artwork URI.
     */
    private volatile Bundle metadata = null;         // guarded by metaLock
    /**
     * Playback position in microseconds, as passed to setPosition; getPosition scales it by 44100
     * to find where the track started in RTP time.
     */
    private volatile long startTimeMicros = -1;      // guarded by metaLock

    /**
     * Per-receiver state, mutated from the handler thread, the executor, the stream thread and the
     * socket threads.
     */
    static class Client {
        private long lastActivity = System.currentTimeMillis();
        protected RtspStreamClient connection = null;
        protected boolean supportsMetadata = false;
        protected boolean supportsArtwork = false;
        protected boolean supportsProgress = false;
        protected boolean metadataSent = false;
        /**
         * Kept as a byte, so setVolume wraps values above 127.
         */
        protected byte volume = 50;
        protected String name = null;
        protected boolean unreachable = false;

        public Client(String name, RtspStreamClient connection) {
            this.name = name;
            this.connection = connection;
        }

        public void touch() {
            lastActivity = System.currentTimeMillis();
        }

        /**
         * A client counts as idle once more than 6000 ms pass without touch; the socket handlers
         * call touch for each retransmit or timing request they match to a client, and the stream
         * task calls it after a reconnect.
         */
        public boolean isIdle() {
            return (System.currentTimeMillis() - lastActivity) > 6000;
        }
    }

    /**
     * Keyed by the id given to addClient; the map object doubles as the lock for every access.
     */
    private HashMap<String, Client> clients = new HashMap<>();
    private final ListeningExecutorService taskExecutor;

    private final HandlerThread handlerThread;
    private final Handler handler;

    /**
     * Callback used with forEachClient; any exception it throws is logged per client and does not
     * stop the walk over the other clients.
     */
    interface ClientVisitor {
        void visit(Client client) throws Exception;
    }

    /**
     * Message codes handled by messageCallback on handlerThread.
     */
    private static final int MSG_SEND_SEEK = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_INVALIDATE_VOLUME = 3;
    private static final int MSG_INVALIDATE_METADATA = 4;
    private static final int MSG_INVALIDATE_POSITION = 5;
    /**
     * Runs on handlerThread, so the RTSP calls made for seeks, disconnects, volume, metadata and
     * progress happen one at a time and off the audio threads.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Each case goes through forEachClientNamed, so only open, non-idle clients are
            // visited, each under its own monitor.
            switch (message.what) {
                case MSG_SEND_SEEK:
                    forEachClientNamed(new ClientVisitor() {
                        @Override
                        public void visit(Client client) throws IOException {
                            long seekStart = System.currentTimeMillis();
                            // Sends the current sequence number and RTP timestamp, which the
                            // stream task has stopped advancing by the time a seek is queued at
                            // stream end; the elapsed time is logged.
                            client.connection.sendSeek(sequenceNumber, rtpTimestamp);
                            Log.d(logTag, client.name + decodeString(1123, 13, (byte) 26) + (System.currentTimeMillis() - seekStart) + decodeString(1378, 2, (byte) -44));
                        }
                    }, decodeString(1360, 5, (byte) -115));
                    break;
                case MSG_DISCONNECT:
                    // Queued 2000 ms after the stream stops; a new stream task removes it first,
                    // so a quick restart keeps connections open.
                    forEachClientNamed(new ClientVisitor() {
                        @Override
                        public void visit(Client client) throws IOException {
                            long seekStart = System.currentTimeMillis();
                            client.connection.disconnect();
                            Log.d(logTag, client.name + decodeString(885, 18, (byte) 86) + (System.currentTimeMillis() - seekStart) + decodeString(1378, 2, (byte) -44));
                        }
                    }, decodeString(1259, 10, (byte) -71));
                    break;
                case MSG_INVALIDATE_VOLUME:
                    forEachClientNamed(new ClientVisitor() {
                        @Override
                        public void visit(Client client) throws IOException {
                            client.connection.setVolume(client.volume);
                        }
                    }, decodeString(1288, 9, (byte) 92));
                    break;
                case MSG_INVALIDATE_METADATA:
                    // The message object is a two-element array: the metadata Bundle and the
                    // PlaybackPosition taken when the message was built.
                    final Object[] msg = (Object[])message.obj;
                    final Bundle meta = (Bundle)msg[0];
                    final PlaybackPosition pos = (PlaybackPosition)msg[1];
                    forEachClientNamed(new ClientVisitor() {
                        @Override
                        public void visit(Client client) {
                            //  send track info
                            InputStream artwork = null;
                            byte[] artBytes;
                            // metadataSent only becomes true after sendMetadata succeeds, so
                            // clients without metadata support get progress and artwork again on
                            // every such message.
                            if (client.metadataSent) return;
                            // Title, album and album artist may be null if the Bundle lacks them;
                            // they are passed to sendMetadata as read.
                            if (client.supportsMetadata) {
                                String title = meta.getString("android.media.metadata.TITLE");
                                String album = meta.getString("android.media.metadata.ALBUM_TITLE");
                                String artist = meta.getString("android.media.metadata.ALBUM_ARTIST");
                                try {
                                    client.connection.sendMetadata(pos.nowRtp, title, artist, album);
                                    client.metadataSent = true;
                                } catch (Exception err) {
                                    Log.e(logTag, decodeString(921, 17, (byte) 65), err);
                                }
                            }
                            // Progress is sent as three RTP timestamps: track start, now and track
                            // end.
                            if (client.supportsProgress) {
                                try {
                                    client.connection.sendSync(pos.startRtp, pos.nowRtp, pos.endRtp);
                                } catch (Exception err) {
                                    Log.e(logTag, decodeString(938, 17, (byte) 99), err);
                                }
                            }
                            // Artwork is sent even when the Bundle has no artwork URI: an empty
                            // byte array is sent instead.
                            if (client.supportsArtwork) {
                                try {
                                    String artworkUrl = meta.getString("android.media.metadata.ARTWORK_URI");
                                    if (!TextUtils.isEmpty(artworkUrl)) {
                                        Uri uri = Uri.parse(artworkUrl);
                                        // URIs with the scheme decoded here are opened through the
                                        // ContentResolver; any other URI is opened with
                                        // java.net.URL.
                                        if (decodeString(1341, 7, (byte) 50).equals(uri.getScheme())) {
                                            artwork = context.getContentResolver().openInputStream(uri);
                                        } else {
                                            artwork = new URL(artworkUrl).openStream();
                                        }
                                        artBytes = StreamUtils.readAllBytes(artwork);
                                    } else {
                                        artBytes = null;
                                    }
                                    client.connection.sendData(pos.nowRtp, (artBytes != null) ? artBytes : new byte[0]);
                                } catch (Exception ex) {
                                    Log.e(logTag, decodeString(1005, 16, (byte) 76), ex);
                                } finally {
                                    // Closes the stream on every path, including when opening or
                                    // reading failed and artwork is still null.
                                    IoUtils.closeQuietly(artwork);
                                }
                            }
                        }
                    }, decodeString(1182, 11, (byte) -84));
                    break;
                case MSG_INVALIDATE_POSITION:
                    // Unlike the metadata case, the object is the PlaybackPosition alone.
                    final PlaybackPosition position = (PlaybackPosition)message.obj;
                    forEachClientNamed(new ClientVisitor() {
                        @Override
                        public void visit(Client client) throws IOException {
                            // Progress updates only go to clients that already received the track
                            // metadata and advertise progress support.
                            if (client.metadataSent && client.supportsProgress) {
                                client.connection.sendSync(position.startRtp, position.nowRtp, position.endRtp);
                            }
                        }
                    }, decodeString(1171, 11, (byte) -114));
                    break;
                default:
                    // Returning false lets the Handler run its own handleMessage for unknown
                    // codes.
                    return false;
            }
            return true;
        }
    };

    /**
     * Holds 44100 × 2 × 2 × 2 = 352800 bytes, two seconds of 16-bit stereo PCM at 44100 Hz, filled
     * by writeAudio and drained by the stream thread.
     */
    private RingBuffer pcmBuffer = new RingBuffer(44100 * 2 * 2 * 2);
    /**
     * Hands encoded packets from the stream thread to audioSendTask; its capacity of 10 makes the
     * encoder block in put once it is ten packets ahead of the send rate.
     */
    private ArrayBlockingQueue<Packet> packetQueue = null;
    /**
     * 250 reusable packets filled in ring order; besides feeding the queue, the pool is the
     * history that handleResendRequest searches, so about 250 × 8 ms ≈ 2 s of past audio can be
     * resent.
     */
    private Packet[] packetPool = null;
    /**
     * Next pool slot the encoder will fill; it is also the oldest slot, and the retransmit search
     * starts from it.
     */
    private volatile int poolIndex = 0;

    private DatagramSocket audioSocket = null;
    private DatagramSocket controlSocket = null;
    private Thread controlThread = null;
    private Thread audioThread = null;
    private int audioPort = 0;
    private int controlPort = 0;

    /**
     * 16-bit RTP sequence number of the next packet; audioSendTask wraps it from 0xffff to 0.
     */
    private volatile int sequenceNumber = 0;
    /**
     * RTP timestamp of the next packet, in samples; it grows by 352 per packet.
     */
    private volatile long rtpTimestamp = 0;
    /**
     * Packets sent since the stream started; zero marks the first packet and triggers a sync
     * packet every 126 packets.
     */
    private volatile int frameCount = 0;

    private ALACEncoder encoder = null;
    private Thread streamThread = null;
    private Cipher cipher = null;
    private String aesKey = null;
    private String aesIv = null;
    /**
     * True between a successful initSession and closeSockets; addClient relies on it to set up
     * sockets and keys only once.
     */
    private volatile boolean started = false;
    private final Object initLock = new Object();

    private NtpClock clock = new NtpClock();

    /**
     * Eight bytes is exactly one retransmit request: two header bytes, a skipped short, the first
     * sequence number and the count.
     */
    private byte[] audioRecvBuffer = new byte[8];
    /**
     * One 4-byte retransmit header plus a full 1428-byte packet.
     */
    private byte[] audioSendBuffer = new byte[1432];
    private BitReader audioRecvReader = new BitReader(audioRecvBuffer);
    private BitWriter audioSendWriter = new BitWriter(audioSendBuffer);
    private DatagramPacket audioRecvPacket = new DatagramPacket(audioRecvBuffer, audioRecvBuffer.length);
    private Runnable audioRecvTask = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, decodeString(724, 22, (byte) 108));
            Thread cur = Thread.currentThread();
            // The loop ends when receive throws a SocketException, which closeSockets causes by
            // closing the socket; other errors are logged and the loop keeps serving.
            while (!cur.isInterrupted()) {
                try {
                    handleResendRequest();
                } catch (SocketException ex) {
                    // SocketExceptions whose message contains the decoded text are not logged as
                    // errors, but they still end the loop.
                    if (!ex.getMessage().contains(decodeString(1354, 6, (byte) -95))) {
                        Log.e(logTag, decodeString(827, 20, (byte) -21), ex);
                    }
                    cur.interrupt();
                    break;
                } catch (Exception ex) {
                    Log.d(logTag, decodeString(827, 20, (byte) -21), ex);
                }
            }
            Log.d(logTag, decodeString(807, 20, (byte) -20));
        }
    };

    /**
     * 32 bytes is one timing request; the reply is built in the same buffer.
     */
    private byte[] controlRecvBuffer = new byte[32];
    private BitReader controlRecvReader = new BitReader(controlRecvBuffer);
    /**
     * Writes into controlRecvBuffer, so the timing reply overwrites the request in place and the
     * packet is sent back to the address it came from.
     */
    private BitWriter controlSendWriter = new BitWriter(controlRecvBuffer);
    private DatagramPacket controlRecvPacket = new DatagramPacket(controlRecvBuffer, controlRecvBuffer.length);
    /**
     * Same loop shape as audioRecvTask, serving timing requests until the control socket is
     * closed; other errors are only logged while the thread is not interrupted.
     */
    private Runnable controlRecvTask = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, decodeString(746, 21, (byte) 76));
            Thread cur = Thread.currentThread();
            while (!cur.isInterrupted()) {
                try {
                    handleControlRequest();
                } catch (SocketException ex) {
                    if (!ex.getMessage().contains(decodeString(1354, 6, (byte) -95))) {
                        Log.e(logTag, decodeString(866, 19, (byte) 114), ex);
                    }
                    cur.interrupt();
                    break;
                } catch (Exception ex) {
                    if (!cur.isInterrupted()) {
                        Log.e(logTag, decodeString(866, 19, (byte) 114), ex);
                    }
                }
            }
            Log.d(logTag, decodeString(847, 19, (byte) -57));
        }
    };

    /**
     * 20-byte sync packet: 4 header bytes, the RTP timestamp two seconds back, 8 bytes of NTP time
     * and the current RTP timestamp.
     */
    private byte[] timingBuffer = new byte[20];
    private BitWriter timingWriter = new BitWriter(timingBuffer);
    private DatagramPacket timingPacket = new DatagramPacket(timingBuffer, timingBuffer.length);

    /**
     * Scratch copy of the current packet for encryption, so the plain packet kept in the pool can
     * still be resent or encrypted again later.
     */
    private byte[] encryptBuffer = new byte[1428];
    private BitWriter encryptWriter = new BitWriter(encryptBuffer);
    private DatagramPacket encryptPacket = new DatagramPacket(encryptBuffer, encryptBuffer.length);
    /**
     * Runs once per frame period on the audio executor and sends the next queued packet; an empty
     * queue sends nothing and leaves the sequence number and timestamp unchanged, so gaps in input
     * do not skip RTP time.
     */
    private Runnable audioSendTask = new Runnable() {
        @Override
        public void run() {
            Packet packet = packetQueue.poll();
            if (packet == null) {
                Log.d(logTag, decodeString(1095, 14, (byte) 36));
                // Wakes any thread waiting on the queue's monitor when the queue runs dry.
                synchronized (packetQueue) {
                    packetQueue.notifyAll();
                }
                return;
            }
            try {
                // send a sync packet every 126 frames
                if ((frameCount % 126) == 0) {
                    // The first sync packet is flagged, which sendSyncPacket turns into a
                    // different first header byte.
                    sendSyncPacket(frameCount == 0);
                }
                // payload type byte, marker bit set on the first packet
                encryptWriter.setBuffer(packet.buffer, 8);
                // 96 is the payload type; 224 adds the marker bit 0x80 on the first packet of a
                // stream.
                int monoHeader = (frameCount == 0) ? 224 : 96;
                encryptWriter.writeByte(monoHeader);
                // write sequence number
                encryptWriter.writeShort(sequenceNumber);
                // write timestamp
                encryptWriter.writeInt(rtpTimestamp);
                // Recording the sequence in the pool packet is what lets handleResendRequest find
                // it later; until this point it is -1.
                packet.sequence = sequenceNumber;
                // send packet to all clients
                boolean encrypted = false;
                // Works on a copy of the client list so slow sends never hold the clients lock.
                for (Client client : snapshotClients()) {
                    if (!client.connection.isOpen()) continue;
                    // Once set, unreachable skips the client for the rest of the session; nothing
                    // in this class clears it.
                    if (client.unreachable) continue;
                    if (client.connection.isAuthenticated()) {
                        // Encrypts at most once per packet and reuses the result for every
                        // authenticated client.
                        if (!encrypted) {
                            System.arraycopy(packet.buffer, 0, encryptBuffer, 0, packet.length);
                            encryptAudio(encryptBuffer, 0, packet.length);
                            encrypted = true;
                        }
                        encryptPacket.setData(encryptBuffer, 0, packet.length);
                    } else {
                        // Clients that are not authenticated get the plain pool buffer.
                        encryptPacket.setData(packet.buffer, 0, packet.length);
                    }
                    try {
                        client.connection.sendPacket(encryptPacket);
                    } catch (SocketException ex) {
                        Log.e(logTag, decodeString(989, 16, (byte) 24), ex);
                        // A client is marked unreachable only when the error message contains the
                        // decoded text and the device reports no network connection.
                        if (ex.getMessage().contains(decodeString(1160, 11, (byte) -105)) &&
                                !NetworkUtils.isNetworkConnected(context)) {
                            client.unreachable = true;
                        }
                    }
                }
                // increment sequence and timestamp counters
                if (sequenceNumber == 0xffff) {
                    sequenceNumber = 0;
                } else {
                    sequenceNumber += 1;
                }
                // 352 samples per packet, matching the encoder frame size.
                rtpTimestamp += 352;
                frameCount += 1;
            } catch (Exception ex) {
                Log.e(logTag, decodeString(903, 18, (byte) -116), ex);
            }
        }
    };
    /**
     * Set when startStreaming is called with no clients; addClient starts the stream once a client
     * joins.
     */
    private volatile boolean pendingStart = false;
    /**
     * Read at the end of streamTask to decide whether a final seek is sent; stopStreaming sets it
     * just before interrupting the thread.
     */
    private volatile boolean notifyOnStop = true;
    /**
     * Body of the stream thread: reconnects stale clients, queues metadata, starts the send and
     * keep-alive executors, then encodes PCM until interrupted and tears everything down.
     */
    private Runnable streamTask = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, decodeString(658, 22, (byte) 97));
            // Drops a disconnect still pending from a previous stop, so a restart within 2000 ms
            // keeps the connections.
            handler.removeMessages(MSG_DISCONNECT);
            handler.removeMessages(MSG_INVALIDATE_METADATA);

            // bump streaming priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            // setup clients and send metadata
            forEachClient(new ClientVisitor() {
                @Override
                public void visit(Client client) throws Exception {
                    // Active clients are left alone; only closed or idle ones are reconnected
                    // below.
                    if (client.connection.isOpen() && !client.isIdle()) return;
                    // close client if already streaming
                    if (client.connection.isStreaming()) {
                        try {
                            client.connection.disconnect();
                        } catch (Exception ignored) {}
                    }
                    long seekStart = System.currentTimeMillis();
                    client.connection.connect(10000);
                    client.connection.queryOptions();
                    client.connection.open(sequenceNumber, rtpTimestamp);
                    Log.d(logTag, client.name + decodeString(972, 17, (byte) -78) + (System.currentTimeMillis() - seekStart) + decodeString(1378, 2, (byte) -44));
                    client.touch();
                    client.metadataSent = false;
                }
            }, false, true, decodeString(1279, 9, (byte) 86));
            // Posting the request keeps getPosition off this thread; the message built inside
            // carries the metadata and position read when it runs on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(MSG_INVALIDATE_METADATA, new Object[] {
                            metadata,
                            getPosition()
                    }));
                }
            });

            // Single-thread executor whose thread runs at audio priority, used only for
            // audioSendTask.
            ScheduledThreadPoolExecutor audioService =
                    new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                        @Override
                        public Thread newThread(final Runnable task) {
                            return new Thread(null, new Runnable() {
                                @Override
                                public void run() {
                                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                                    task.run();
                                }
                            }, decodeString(1248, 11, (byte) 25));
                        }
                    }
            );

            // nanoseconds per 352-sample frame at 44100 Hz
            long HNS = (long)((352.0 / 44100.0) * 1000.0 * 1000000.0);
            // 352 / 44100 s is 7,981,859 ns after truncation, so one packet leaves about every
            // 7.98 ms, matching real-time playback.
            audioService.scheduleAtFixedRate(audioSendTask, HNS, HNS, TimeUnit.NANOSECONDS);

            ScheduledThreadPoolExecutor keepAlive =
                    new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(null, r, decodeString(1037, 15, (byte) 40));
                            t.setPriority(Thread.NORM_PRIORITY);
                            return t;
                        }
                    }
            );
            // Every 30 s, a keep-alive goes to each client whose connection reports it is
            // streaming, whether idle or not.
            keepAlive.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    forEachClient(new ClientVisitor() {
                        @Override
                        public void visit(Client client) throws IOException {
                            if (client.connection.isStreaming()) {
                                client.connection.sendKeepAlive();
                            }
                        }
                    }, false, true, decodeString(1306, 9, (byte) 104));
                }
            }, 30, 30, TimeUnit.SECONDS);

            // encode audio data
            final int pcmChunkSize = 352 * 2 * 2;
            Thread cur = Thread.currentThread();
            // 352 frames × 2 channels × 2 bytes = 1408 bytes of PCM per packet.
            byte[] pcmChunk = new byte[pcmChunkSize];
            while (!cur.isInterrupted()) {
                // Waits while the ring buffer holds less than one chunk, until waitForData returns
                // false or the thread is interrupted.
                while (!cur.isInterrupted() &&
                        pcmBuffer.size() < pcmChunk.length &&
                        pcmBuffer.waitForData()) {
                    ;
                }
                if (cur.isInterrupted()) break;
                pcmBuffer.read(pcmChunk, 0, pcmChunk.length);
                Packet packet;
                // The pool lock keeps handleResendRequest from reading a slot while the encoder
                // claims it.
                synchronized (packetPool) {
                    packet = packetPool[poolIndex];
                    poolIndex = (poolIndex + 1) % packetPool.length;
                    // Marks the recycled slot as not yet sent, so a retransmit search can't match
                    // its old sequence number while new audio is being encoded into it.
                    packet.sequence = -1;
                }
                // The encoded data starts at byte 12, after the RTP header; the header itself is
                // written later by audioSendTask.
                packet.length = 12 + encoder.encode(pcmChunk, packet.buffer, 12);
                try {
                    // Blocks while ten packets are queued; an interrupt here restores the
                    // interrupt flag so the outer loop ends and the packet is dropped.
                    packetQueue.put(packet);
                } catch (InterruptedException ie) {
                    cur.interrupt();
                }
            }

            // cleanup audio sending
            packetQueue.clear();
            // Executors stop taking new work; a send already running may still finish.
            audioService.shutdown();
            keepAlive.shutdown();
            // Clears this thread's interrupt flag so awaitTermination can wait instead of throwing
            // at once.
            Thread.interrupted();
            try {
                audioService.awaitTermination(HNS, TimeUnit.NANOSECONDS);
            } catch (InterruptedException ie) {}

            // Resetting frameCount makes the next stream start with a first-flagged sync packet
            // and a marker bit.
            frameCount = 0;
            if (notifyOnStop) {
                handler.sendEmptyMessage(MSG_SEND_SEEK);
            }
            // Disconnect is deferred by 2000 ms so a quick restart can cancel it.
            handler.sendEmptyMessageDelayed(MSG_DISCONNECT, 2000);
            Log.d(logTag, decodeString(767, 20, (byte) -126));
        }
    };

    /**
     * Starts the handler thread right away; sockets, keys and the encoder wait for the first
     * addClient.
     */
    public AirPlaySession(Context context, ListeningExecutorService taskExecutor) {
        this.context = context;
        this.taskExecutor = taskExecutor;

        handlerThread = new HandlerThread(logTag);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), this.messageCallback);
        wifiLock = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag);
        // Not reference counted, so one release in stopStreaming undoes any number of acquires.
        wifiLock.setReferenceCounted(false);
    }

    /**
     * Removals are only submitted to the executor and may still be running when the sockets close
     * below.
     */
    public void release() {
        synchronized (clients) {
            for (String id : new ArrayList<>(clients.keySet())) {
                removeClient(id);
            }
        }
        finishStreaming();
        closeSockets();
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    /**
     * Runs on taskExecutor; the returned future fails with whatever initSession or open threw.
     */
    public ListenableFuture<Void> addClient(final String id, final RtspStreamClient connection) {
        return taskExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Idempotent: only the first client creates the keys, sockets and encoder, and
                // later clients share them.
                initSession();
                connection.setCredentials(aesKey, aesIv);
                connection.setPorts(audioPort, controlPort);
                // Opening starts the client at the current sequence number and RTP timestamp, so
                // it can join a stream already running.
                try {
                    connection.open(sequenceNumber, rtpTimestamp);
                } catch (Exception ex) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignore) {}
                    synchronized (clients) {
                        // If the open fails and no other client is registered, the sockets just
                        // created are closed so the session does not linger.
                        if (clients.size() == 0) closeSockets();
                    }
                    throw ex;
                }
                Client client = new Client(id, connection);
                try {
                    // If the volume query fails the default of 50 is kept.
                    client.volume = connection.getVolume();
                } catch (Exception err) {
                    Log.e(logTag, decodeString(787, 20, (byte) 95), err);
                }
                // Feature flags are single tokens in a split TXT attribute. Supported features are fixed
                // when the client is added.
                String featuresStr = connection.resolve(decodeString(1376, 2, (byte) -103));
                if (featuresStr != null) {
                    List<String> features = Arrays.asList(featuresStr.split(decodeString(1381, 1, (byte) 45)));
                    client.supportsMetadata = features.contains(decodeString(1383, 1, (byte) 12));
                    client.supportsArtwork = features.contains(decodeString(1382, 1, (byte) -58));
                    client.supportsProgress = features.contains(decodeString(1384, 1, (byte) 75));
                }
                // The client is only visible to the audio paths after it opened successfully.
                synchronized (clients) {
                    clients.put(id, client);
                }
                // Holding metaLock here keeps a concurrent startStreaming from also seeing
                // pendingStart and starting the stream twice.
                synchronized (metaLock) {
                    // start queued streaming request
                    if (pendingStart) {
                        pendingStart = false;
                        startStreaming();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Throws IllegalStateException at once for an unknown id instead of failing the future; the
     * client leaves the map before the task runs, so it stops receiving audio right away.
     */
    public ListenableFuture<Void> removeClient(final String id) {
        synchronized (clients) {
            final Client client = clients.remove(id);
            if (client == null) throw new IllegalStateException(decodeString(1109, 14, (byte) 83));
            return taskExecutor.submit(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    // Connections that do not report streaming are dropped from the map without a
                    // disconnect.
                    if (client.connection.isStreaming()) {
                        // A final seek is only tried on an active client; a failed seek is logged
                        // and the disconnect still happens.
                        if (client.connection.isOpen() && !client.isIdle()) {
                            try {
                                long seekStart = System.currentTimeMillis();
                                client.connection.sendSeek(sequenceNumber, rtpTimestamp);
                                Log.d(logTag, client.name + decodeString(1123, 13, (byte) 26) + (System.currentTimeMillis() - seekStart) + decodeString(1378, 2, (byte) -44));
                            } catch (Exception ex) {
                                Log.e(logTag, decodeString(1215, 11, (byte) -12), ex);
                            }
                        }
                        long seekStart = System.currentTimeMillis();
                        client.connection.disconnect();
                        Log.d(logTag, id + decodeString(885, 18, (byte) 86) + (System.currentTimeMillis() - seekStart) + decodeString(1378, 2, (byte) -44));
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Only marks every client for a resend; the metadata goes out with the next metadata message,
     * from setPosition or a stream start.
     */
    public void setMetadata(Bundle metadata) {
        synchronized (metaLock) {
            this.metadata = metadata;

            for (Client client : snapshotClients()) {
                client.metadataSent = false;
            }
        }
    }

    public void setPosition(long position, boolean playing) {
        synchronized (metaLock) {
            // Microseconds from the track start; getPosition converts it to RTP time.
            startTimeMicros = position;

            // While playing, only a fresh progress sync is queued; when paused, the full metadata
            // message is queued. A pending message of the same kind is replaced, so a burst of
            // calls collapses into one.
            if (playing) {
                handler.removeMessages(MSG_INVALIDATE_POSITION);
                handler.sendMessage(handler.obtainMessage(MSG_INVALIDATE_POSITION, 0, 0, getPosition()));
            } else {
                handler.removeMessages(MSG_INVALIDATE_METADATA);
                Object[] msg = { metadata, getPosition() };
                handler.sendMessage(handler.obtainMessage(MSG_INVALIDATE_METADATA, msg));
            }
        }
    }

    public byte getVolume(String id) {
        synchronized (clients) {
            Client client = clients.get(id);
            // Returns 0 for an unknown id, the same as a client whose volume is 0.
            return client != null ? client.volume : 0;
        }
    }

    /**
     * Sets the same volume on every client; pending volume messages are merged into one, so a run
     * of calls sends only the latest value.
     */
    public void setVolume(int volume) {
        Client[] clients = snapshotClients();
        for (Client client : clients) {
            // The cast wraps values above 127: 200 becomes -56.
            client.volume = (byte)volume;
        }
        handler.removeMessages(MSG_INVALIDATE_VOLUME);
        handler.sendEmptyMessage(MSG_INVALIDATE_VOLUME);
    }

    /**
     * Copies the map values under its lock so callers can iterate without holding it.
     */
    private Client[] snapshotClients() {
        synchronized (clients) {
            return clients.values().toArray(new Client[0]);
        }
    }

    /**
     * Visits every client in a snapshot. With staleOnly set, only open, non-idle clients are
     * visited; with synced set, each visit holds that client's monitor so handler and executor
     * work on one client can't interleave.
     */
    private void forEachClient(
            final ClientVisitor visitor,
            final boolean staleOnly,
            boolean synced,
            final String taskName)
    {
        ClientVisitor wrapped = new ClientVisitor() {
            @Override
            public void visit(Client client) {
                // Returns early when staleOnly is set and the client is closed or idle.
                if (!(!staleOnly || (client.connection.isOpen() && !client.isIdle()))) return;
                try {
                    visitor.visit(client);
                } catch(Exception ex) {
                    Log.e(logTag, taskName + decodeString(1348, 6, (byte) 75), ex);
                }
            }
        };
        for (Client client : snapshotClients()) {
            try {
                if (synced) {
                    // Locking the Client object here keeps two synced visitors from working on the
                    // same client at the same time.
                    synchronized (client) {
                        wrapped.visit(client);
                    }
                } else {
                    wrapped.visit(client);
                }
            } catch (Exception ex) {
                Log.e(logTag, taskName + decodeString(1348, 6, (byte) 75), ex);
            }
        }
    }

    /**
     * Shorthand used by the handler cases: only open, non-idle clients, each visited under its own
     * monitor.
     */
    private void forEachClientNamed(ClientVisitor visitor, String taskName) {
        forEachClient(visitor, true, true, taskName);
    }

    /**
     * Three RTP timestamps on the stream's timeline: where the track started, now and where it
     * will end.
     */
    static class PlaybackPosition {
        public PlaybackPosition(long start, long now, long end) {
            this.startRtp = start;
            this.nowRtp = now;
            this.endRtp = end;
        }

        public long startRtp;
        public long nowRtp;
        public long endRtp;
    }

    /**
     * Maps track time onto the RTP timeline. With startTimeMicros 10,000,000 and rtpTimestamp
     * 1,000,000, startRtp = 1,000,000 − 10 × 44100 = 559,000; a duration of 180,000 (divided by
     * 1000, so treated as milliseconds) adds 180 × 44100 = 7,938,000, giving endRtp 8,497,000.
     */
    private PlaybackPosition getPosition() {
        // calls synchronized(metaLock)
        long durationMicros, startRtp, nowRtp, endRtp;
        synchronized (metaLock) {
            durationMicros = metadata.getLong("android.media.metadata.DURATION");
            nowRtp = rtpTimestamp;
            try {
                // Position is divided by 1,000,000, so it is taken as microseconds.
                startRtp = nowRtp - (long) (((startTimeMicros) / 1000000.0) * 44100);
                // Duration is divided by 1000, unlike the position.
                endRtp = startRtp + (long) (((durationMicros) / 1000.0) * 44100);
            } catch (Throwable ex) {
                throw new IllegalMonitorStateException();
            }
        }
        return new PlaybackPosition(startRtp, nowRtp, endRtp);
    }

    /**
     * Runs at most once per session; closeSockets clears started so the next call builds new keys,
     * counters, pool, encoder and sockets.
     */
    private void initSession() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        synchronized (initLock) {
            // Later calls only wait for the first to finish and then return.
            if (started) return;

            // initialize aes key and iv
            SecureRandom random = new SecureRandom();
            // Fresh random 16-byte AES key and IV per session; clients receive the key
            // RSA-encrypted and the IV as plain Base64.
            byte[] rawKey = new byte[16];
            byte[] rawIv = new byte[16];
            random.nextBytes(rawKey);
            random.nextBytes(rawIv);
            cipher = Cipher.getInstance(decodeString(955, 17, (byte) -22));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, decodeString(1370, 3, (byte) 31)), new IvParameterSpec(rawIv));
            // Base64 without padding or line breaks, ready to pass to setCredentials.
            aesKey = Base64.encodeToString(rsaEncrypt(rawKey), Base64.NO_PADDING | Base64.NO_WRAP);
            aesIv = Base64.encodeToString(rawIv, Base64.NO_PADDING | Base64.NO_WRAP);
            frameCount = 0;
            // Random starting sequence number in [0, 0xffff) and random starting timestamp, drawn
            // fresh each session.
            sequenceNumber = random.nextInt(0xffff);
            rtpTimestamp = CryptoUtils.nextBoundedLong(random, 0xffffffffL);

            // allocate packets
            BitWriter ssrcWriter = new BitWriter(null);
            // One random SSRC for the whole session, written into every pool packet now because it
            // never changes.
            long ssrc = CryptoUtils.nextBoundedLong(random, 0xffffffffL);
            // Packet header bytes written here stay in place; the encoder only overwrites from
            // byte 12 and audioSendTask from byte 1.
            packetPool = new Packet[250];
            for (int i = 0; i < packetPool.length; ++i) {
                Packet packet = new Packet();
                ssrcWriter.setBuffer(packet.buffer, 64);
                ssrcWriter.writeInt(ssrc);
                packetPool[i] = packet;
            }
            poolIndex = 0;

            // setup audio packet queue
            packetQueue = new ArrayBlockingQueue<>(10);

            // setup audio encoder
            encoder = new ALACEncoder();
            // 44100 Hz, 2 channels, 16 bits, 352 frames per packet, matching the chunk size and
            // timestamp step used by the stream task.
            encoder.initialize(44100, 2, 16, 352);

            // initialize connections
            int port = 6001;
            // Tries ports from 6001 upward until one binds or 65000 is reached.
            do {
                try {
                    audioSocket = new DatagramSocket(port);
                } catch (Exception ignore) {
                    ++port;
                }
            } while (audioSocket == null && port < 65000);
            // The control socket search starts one above the audio port.
            ++port;
            do {
                try {
                    controlSocket = new DatagramSocket(port);
                } catch (Exception ignore) {
                    ++port;
                }
            } while (controlSocket == null && port < 65000);
            // Sockets are checked before the threads start, so a failed bind leaves started false
            // and the next addClient tries again.
            if (audioSocket == null || controlSocket == null) {
                throw new IllegalStateException(decodeString(1021, 16, (byte) -97));
            }
            // The bound ports are passed to each client through setPorts.
            audioPort = ((InetSocketAddress)audioSocket.getLocalSocketAddress()).getPort();
            controlPort = ((InetSocketAddress)controlSocket.getLocalSocketAddress()).getPort();

            // start servicing resend and control requests
            audioThread = new Thread(audioRecvTask);
            audioThread.start();
            controlThread = new Thread(controlRecvTask);
            controlThread.start();

            // Set last, so a thrown exception before this point leaves the session marked as not
            // started.
            started = true;
        }
    }

    /**
     * Closing each socket makes its blocked receive throw, which ends the receiver thread; the
     * join then waits for it. Joining before closing would wait forever.
     */
    private void closeSockets() {
        synchronized (initLock) {
            if (audioSocket != null) {
                audioSocket.close();
            }
            try {
                if (audioThread != null) {
                    audioThread.join();
                }
            } catch (InterruptedException ex) {
                Log.e(logTag, decodeString(1269, 10, (byte) -40), ex);
            } finally {
                // Fields are cleared even if the join was interrupted.
                audioSocket = null;
                audioThread = null;
            }
            if (controlSocket != null) {
                controlSocket.close();
            }
            try {
                if (controlThread != null) {
                    controlThread.join();
                }
            } catch (InterruptedException ex) {
                Log.e(logTag, decodeString(1269, 10, (byte) -40), ex);
            } finally {
                controlSocket = null;
                controlThread = null;
            }

            // Drops the pool and queue, so nothing can be resent after this; the next initSession
            // allocates new ones.
            packetPool = null;
            packetQueue = null;

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

            aesIv = null;
            aesKey = null;
            cipher = null;

            // Cleared last so the next initSession sets the session up again from scratch.
            started = false;
        }
    }

    /**
     * Builds the RSA public key from a 512-digit hex modulus (2048 bits) and a decimal exponent,
     * and encrypts the raw AES key with it.
     */
    private byte[] rsaEncrypt(byte[] plainBytes) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // initialize instances
        BigInteger modulus = new BigInteger(decodeString(0, 512, (byte) 117), 16);
        BigInteger exponent = new BigInteger(decodeString(1365, 5, (byte) -34));
        PublicKey publicKey = KeyFactory.getInstance(decodeString(1373, 3, (byte) -127)).generatePublic(new RSAPublicKeySpec(modulus, exponent));
        Cipher rsaCipher = Cipher.getInstance(decodeString(593, 35, (byte) 91));
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // perform encryption
        return rsaCipher.doFinal(plainBytes);
    }

    /**
     * Serves one retransmit request: finds the requesting client by its control address, looks up
     * the requested packets in the pool, and sends each back with a 4-byte retransmit header.
     */
    private void handleResendRequest() throws IOException {
        // get incoming packet
        audioRecvPacket.setData(audioRecvBuffer);
        // Blocks until a datagram arrives; throws SocketException once closeSockets closes the
        // socket.
        audioSocket.receive(audioRecvPacket);
        // find the sending client
        Client client = null;
        // Requests from addresses that match no client's control address are logged and ignored.
        synchronized (clients) {
            for (Client c : clients.values()) {
                if (audioRecvPacket.getSocketAddress().equals(c.connection.getControlAddress())) {
                    client = c;
                    break;
                }
            }
        }
        if (client == null) {
            Log.d(logTag, decodeString(512, 45, (byte) 95) + audioRecvPacket.getSocketAddress());
            return;
        }
        client.touch();

        // Read once, so every packet in this reply is encrypted the same way.
        boolean authenticated = client.connection.isAuthenticated();
        // read request header
        audioRecvReader.setBitOffset(0);
        // The second byte is masked with 0x7f so the marker bit is ignored; only 0x80 followed by
        // 0x55 is treated as a retransmit request.
        int header0 = audioRecvReader.readByte() & 0xff;
        int header1 = audioRecvReader.readByte() & 0x7f;
        if (header0 != 0x80 || header1 != 0x55) return;
        audioRecvReader.readShort();
        // read request
        int startSeq = audioRecvReader.readShort() & 0xffff;
        int count = audioRecvReader.readShort() & 0xffff;
        Log.d(logTag, decodeString(1204, 11, (byte) 119) + dumpBytes(audioRecvBuffer) + decodeString(1052, 15, (byte) 71) + startSeq + decodeString(1333, 8, (byte) 1) + count);
        // send matching packets again
        synchronized (packetPool) {
            int foundSeq = 0;
            int foundPacket = -1;
            int base = poolIndex;
            // Walks from the oldest slot back one full lap of the ring. It keeps the last in-range
            // packet seen and stops at once on an exact match of startSeq.
            for (int p=base; p>base-packetPool.length; --p) {
                int packetIndex = (p >= 0) ? p : packetPool.length + p;
                Packet packet = packetPool[packetIndex];
                // Skips unsent slots (sequence -1) and packets outside [startSeq, startSeq +
                // count).
                if (packet.sequence < startSeq || packet.sequence >= startSeq + count) continue;
                foundSeq = packet.sequence;
                foundPacket = packetIndex;
                if (packet.sequence == startSeq) break;
            }
            if (foundPacket == -1) {
                Log.d(logTag, decodeString(557, 36, (byte) -44) + startSeq + decodeString(1226, 11, (byte) -68) + sequenceNumber + decodeString(1380, 1, (byte) -28));
                return;
            }
            // Shrinks count when the first requested packets are gone. Request 100 with count 5
            // when only 102 onward is held: foundSeq is 102, count becomes 3, and 102 to 104 are
            // resent.
            count -= foundSeq - startSeq;
            // Walks forward from the found slot, wrapping past the end of the pool.
            for (int i=foundPacket; i<foundPacket+count; ++i) {
                int packetIndex = (i < packetPool.length) ? i : i - packetPool.length;
                Packet packet = packetPool[packetIndex];
                // Skips slots already reused for newer packets, whose sequence no longer falls in
                // the range.
                if (packet.sequence < foundSeq || packet.sequence >= foundSeq + count) continue;
                // copy to send buffer with header
                audioSendWriter.setBuffer(audioSendBuffer, 0);
                // Retransmit header: 0x80, 0xd6, then a zero short; the original RTP packet
                // follows at offset 4.
                audioSendWriter.writeByte(0x80);
                audioSendWriter.writeByte(0xd6);
                audioSendWriter.writeShort(0);
                // append packet
                System.arraycopy(packet.buffer, 0, audioSendBuffer, 4, packet.length);
                // Pool packets are stored unencrypted, so the copy is encrypted again for
                // authenticated clients.
                if (authenticated) {
                    encryptAudio(audioSendBuffer, 4, packet.length);
                }
                // send packet
                audioRecvPacket.setData(audioSendBuffer, 0, packet.length + 4);
                // Reuses the request packet, so the reply goes back to the address that asked.
                audioSocket.send(audioRecvPacket);
                Log.d(logTag, decodeString(1193, 11, (byte) -80) + packet.sequence);
            }
        }
    }

    /**
     * Serves one timing request on the control socket: touches the matching client and answers
     * with the request's last 8-byte field echoed plus the current NTP time twice, in the same
     * buffer.
     */
    private void handleControlRequest() throws IOException {
        // read incoming packet
        controlSocket.receive(controlRecvPacket);
        // read packet header
        controlRecvReader.setBitOffset(0);
        // Same marker-bit masking as retransmit requests; only 0x80 followed by 0x52 is a timing
        // request.
        int header0 = controlRecvReader.readByte() & 0xff;
        int header1 = controlRecvReader.readByte() & 0x7f;
        // respond to timing packets with local time
        if (header0 != 0x80 || header1 != 0x52) {
            // Anything else is logged with both header bytes and dropped.
            Log.d(logTag, String.format(decodeString(628, 30, (byte) -112), header0, header1));
            return;
        }
        Log.d(logTag, decodeString(1297, 9, (byte) -114) + dumpBytes(controlRecvBuffer));
        // A client matches on its exact data address or, failing that, the same host IP; only the
        // first match is touched, which keeps it from going idle.
        synchronized (clients) {
            for (Client client : clients.values()) {
                SocketAddress address = controlRecvPacket.getSocketAddress();
                InetSocketAddress accessAddress = client.connection.getDataAddress();
                if (!address.equals(accessAddress)) {
                    if (accessAddress == null ||
                            !(address instanceof InetSocketAddress) ||
                            !((InetSocketAddress) address).getAddress().equals(accessAddress.getAddress()))
                        continue;
                }
                client.touch();
                break;
            }
        }
        // Skips the rest of the 32-byte request down to its last 8 bytes.
        controlRecvReader.readShort();
        controlRecvReader.readInt();
        controlRecvReader.readLong();
        controlRecvReader.readLong();
        long deliveredTime = controlRecvReader.readLong();
        // setup response
        controlSendWriter.setBitPos(0);
        // Eight header bytes: 0x80, 0xd3, then 0, 7 and four zero bytes.
        controlSendWriter.writeByte(0x80);
        controlSendWriter.writeByte(0xd3);
        controlSendWriter.writeByte(0);
        controlSendWriter.writeByte(7);
        controlSendWriter.writeByte(0);
        controlSendWriter.writeByte(0);
        controlSendWriter.writeByte(0);
        controlSendWriter.writeByte(0);
        // Echoes the requester's value back, followed by the local NTP time twice, filling all 32
        // bytes.
        controlSendWriter.writeLong(deliveredTime);
        long ntpNow = clock.ntpNow();
        controlSendWriter.writeLong(ntpNow);
        controlSendWriter.writeLong(ntpNow);
        // send response
        Log.d(logTag, decodeString(1324, 9, (byte) -72) + dumpBytes(controlRecvBuffer));
        // controlRecvPacket still holds the request's source address, so the reply goes back to
        // it.
        controlSocket.send(controlRecvPacket);
    }

    /**
     * Builds one sync packet tying the RTP timeline to NTP time and sends it from the audio socket
     * to every active client's control address.
     */
    private void sendSyncPacket(final boolean first) {
        // setup sync packet
        // sync packet header byte 0 differs if it is the first packet
        timingWriter.setBitPos(0);
        // 0x90 on the first sync of a stream, 0x80 afterwards.
        timingWriter.writeByte(first ? 0x90 : 0x80);
        // header byte 1 is always the same
        timingWriter.writeByte(0xd4);
        // write sequence number
        timingWriter.writeByte(0);
        timingWriter.writeByte(7);
        // 5-8
        // RTP timestamp 88200 samples (2 seconds) ago
        timingWriter.writeInt(rtpTimestamp - 88200);
        // 9-16
        // current NTP time
        timingWriter.writeLong(clock.ntpNow());
        // 17-20
        // current RTP timestamp
        timingWriter.writeInt(rtpTimestamp);
        // send on all open connections

        forEachClient(new ClientVisitor() {
            @Override
            public void visit(Client client) throws IOException {
                // The same buffer goes to every client; only the destination changes.
                timingPacket.setSocketAddress(client.connection.getControlAddress());
                Log.d(logTag, decodeString(1315, 9, (byte) -16) + dumpBytes(timingBuffer));
                audioSocket.send(timingPacket);
            }
        }, true, false, decodeString(1081, 14, (byte) -83));
    }

    /**
     * Encrypts, in place, the payload after the 12-byte RTP header that begins at offset; only
     * whole 16-byte blocks are encrypted and the remainder stays plain. A packet length of 1000
     * leaves a 988-byte payload: 976 bytes are encrypted and the last 12 stay clear.
     */
    private void encryptAudio(byte[] rtpBuffer, int offset, int limit) {
        // skip header
        int payloadSize = limit - 12;
        // calculate number of bytes that encrypt with AES
        int encryptableLen = payloadSize - (payloadSize % 16);
        // encrypt buffer in place
        try {
            // The cipher is shared by the send task and the retransmit thread, so calls are
            // serialized on it. Each doFinal returns the cipher to its initialized state, so every
            // packet starts from the same IV.
            synchronized (cipher) {
                cipher.doFinal(rtpBuffer, offset + 12, encryptableLen, rtpBuffer, offset + 12);
            }
        } catch (Exception ex) {
            Log.e(logTag, decodeString(1136, 12, (byte) 46), ex);
        }
    }

    /**
     * Starts the stream thread unless one is running; with no clients the start is only recorded
     * in pendingStart and performed by the next addClient.
     */
    public void startStreaming() {
        synchronized (metaLock) {
            // already started?
            if (streamThread != null) return;
            synchronized (clients) {
                // no clients? come back later
                if (clients.size() == 0) {
                    pendingStart = true;
                    return;
                }
            }
            // A failure to take the Wi-Fi lock is logged and streaming still starts.
            try {
                wifiLock.acquire();
            } catch (Exception ortex) {
                Log.e(logTag, decodeString(680, 22, (byte) -49), ortex);
            }

            // start streaming
            notifyOnStop = true;
            // A final seek is sent when this stream stops, unless stopStreaming is called with
            // false.
            streamThread = new Thread(streamTask, decodeString(1148, 12, (byte) -24));
            streamThread.start();
        }
    }

    /**
     * Interrupts the stream thread and waits for its cleanup. The final seek (when notifyOnStop is
     * true) and the delayed disconnect are queued by that cleanup, not here.
     */
    public void stopStreaming(boolean notifyOnStop) {
        synchronized (metaLock) {
            // stopped streaming?
            if (streamThread == null) return;
            // Written before the interrupt so the stream thread reads the new value during its
            // cleanup.
            this.notifyOnStop = notifyOnStop;
            long joinStart = System.currentTimeMillis();
            streamThread.interrupt();
            try {
                // Holds metaLock for the whole join, so startStreaming and setPosition wait until
                // the old stream is gone.
                streamThread.join();
            } catch (InterruptedException ex) {
                Log.e(logTag, decodeString(1269, 10, (byte) -40), ex);
            }
            Log.d(logTag, decodeString(1237, 11, (byte) 28) + (System.currentTimeMillis() - joinStart));
            // Cleared only after the thread has ended, which lets startStreaming run again.
            streamThread = null;
            try {
                wifiLock.release();
            } catch (Exception ordex) {
                Log.e(logTag, decodeString(702, 22, (byte) 90), ordex);
            }
        }
    }

    /**
     * Stops streaming and always queues the final seek to active clients.
     */
    public void finishStreaming() {
        // ensure finish message is sent
        stopStreaming(true);
    }

    public void restartStreaming() {
        synchronized (metaLock) {
            // Buffered PCM is always dropped, even when nothing is streaming.
            pcmBuffer.clear();
            // restart session if already streaming
            if (streamThread != null) {
                // Stopping and starting under metaLock keeps another caller from starting a stream
                // in between.
                finishStreaming();
                startStreaming();
            }
        }
    }

    /**
     * All-or-nothing: the whole remaining buffer is copied only if the ring buffer has room for
     * it. Otherwise 0 is returned and the ByteBuffer position is left unchanged, so the caller can
     * retry the same data. With 5000 bytes free, a 4096-byte write returns 4096 and a 6000-byte
     * write returns 0.
     */
    public int writeAudio(ByteBuffer pcmFrames) {
        // An empty buffer returns 0, the same value as a full ring buffer.
        if (!pcmFrames.hasRemaining()) return 0;
        int remaining = pcmFrames.remaining();
        if (pcmBuffer.remaining() >= remaining) {
            byte[] tmp = new byte[remaining];
            pcmFrames.get(tmp);
            pcmBuffer.write(tmp, 0, remaining);
            return remaining;
        } else {
            return 0; // buffer is full
        }
    }

    /**
     * Returns an empty string for any input, so the byte dumps in log lines are empty.
     */
    private static String dumpBytes(byte[] buffer) {
        return "";
    }

    /**
     * One reusable pool slot: a 12-byte RTP header followed by up to 1416 bytes of encoded audio.
     */
    class Packet {
        /**
         * 1428 bytes, the same size as encryptBuffer, so any packet fits the encryption copy.
         */
        public byte[] buffer;
        public int length;
        /**
         * -1 until audioSendTask sends the packet; the stream thread resets it to -1 whenever the
         * slot is reused.
         */
        public int sequence;

        public Packet() {
            buffer = new byte[1428];
            // 0x80 sets RTP version 2 in the first header byte; nothing later writes this byte.
            buffer[0] = (byte)0x80;
            length = 0;
            // Starts unsent, so a new pool never matches a retransmit request.
            sequence = -1;
        }
    }
}
