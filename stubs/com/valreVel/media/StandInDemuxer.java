// Stand-in for the native demuxer behind DTMediaExtractor (the app's FFmpeg-based media library,
// not in the tree and not served). It reads the source in Java and splits it into samples for the
// formats it knows: WAV (PCM, given as "audio/raw") and MP3 (MPEG audio frames, "audio/mpeg").
// Anything else fails the way the native side does ("Invalid data found when processing input").
// On a device the real library answers DTMediaExtractor's natives; in tests a shadow calls these.
package com.valreVel.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class StandInDemuxer {
    /** Frames of PCM handed out per WAV sample. */
    private static final int PCM_FRAMES_PER_SAMPLE = 2048;

    private final byte[] data;
    private final String mimeType;
    private final int sampleRate;
    private final int channelCount;
    private final long durationUs;
    // WAV: data chunk and frame size; MP3: one entry per frame
    private int dataStart;
    private int dataEnd;
    private int frameSize;
    private final List<int[]> mp3Frames = new ArrayList<int[]>(); // offset, length
    private final List<Long> mp3Times = new ArrayList<Long>();
    private int next; // WAV: byte offset; MP3: frame index

    private StandInDemuxer(byte[] data) {
        this.data = data;
        if (data.length >= 12 && tag(0, "RIFF") && tag(8, "WAVE")) {
            int rate = 0;
            int channels = 0;
            int bits = 0;
            int pos = 12;
            while (pos + 8 <= data.length) {
                int size = le32(pos + 4);
                if (tag(pos, "fmt ")) {
                    channels = le16(pos + 10);
                    rate = le32(pos + 12);
                    bits = le16(pos + 22);
                } else if (tag(pos, "data")) {
                    dataStart = pos + 8;
                    dataEnd = (int) Math.min((long) dataStart + (size & 0xffffffffL), data.length);
                    break;
                }
                pos += 8 + size + (size & 1);
            }
            // Only WAV with 16-bit samples opens in this stub; FFmpeg's WAV demuxer also takes
            // other sample sizes, such as 8, 24 and 32 bits, and other codecs stored in a WAV
            // file.
            if (rate <= 0 || channels <= 0 || bits != 16 || dataStart == 0) {
                throw new IllegalStateException("Invalid data found when processing input");
            }
            mimeType = "audio/raw";
            sampleRate = rate;
            channelCount = channels;
            frameSize = channels * 2;
            durationUs = (long) ((dataEnd - dataStart) / frameSize) * 1000000L / rate;
            next = dataStart;
            return;
        }
        // MP3: skip an ID3v2 tag, then walk the frame headers
        int pos = 0;
        if (data.length >= 10 && tag(0, "ID3")) {
            pos = 10 + (((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f));
        }
        int rate = 0;
        int channels = 0;
        long timeUs = 0;
        while (pos + 4 <= data.length) {
            int[] header = mpegFrame(pos);
            if (header == null) {
                if (mp3Frames.isEmpty()) {
                    pos++;
                    continue;
                }
                break;
            }
            if (rate == 0) {
                rate = header[1];
                channels = header[2];
            }
            mp3Frames.add(new int[]{pos, header[0]});
            mp3Times.add(timeUs);
            timeUs += header[3] * 1000000L / header[1];
            pos += header[0];
        }
        if (mp3Frames.isEmpty()) {
            throw new IllegalStateException("Invalid data found when processing input");
        }
        mimeType = "audio/mpeg";
        sampleRate = rate;
        channelCount = channels;
        durationUs = timeUs;
    }

    /** Reads bytes already in memory (as a storage service reads a file it holds). */
    public static StandInDemuxer of(byte[] data) {
        return new StandInDemuxer(data);
    }

    /** Opens a file path, "pipe:<fd>" or an http(s) URL; cookies are "Key: Value\r\n" lines. */
    public static StandInDemuxer open(String path, String cookies) {
        try {
            return new StandInDemuxer(read(path, cookies));
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static byte[] read(String path, String cookies) throws IOException {
        InputStream in;
        if (path.startsWith("pipe:")) {
            in = new FileInputStream(new File("/proc/self/fd/" + path.substring(5)));
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            if (cookies != null) {
                for (String line : cookies.split("\r\n")) {
                    int colon = line.indexOf(": ");
                    if (colon > 0) {
                        connection.setRequestProperty(line.substring(0, colon), line.substring(colon + 2));
                    }
                }
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(path.startsWith("file://") ? path.substring(7) : path);
        }
        try {
            // The whole source is read into memory before any sample is given out in this stub,
            // while FFmpeg reads its input piece by piece as it demuxes.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSourceSize() {
        return data.length;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public int getTrackCount() {
        return 1;
    }

    public MediaFormat getTrackFormat(int index) {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        if ("audio/raw".equals(mimeType)) {
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, 2 /* AudioFormat.ENCODING_PCM_16BIT */);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_FRAMES_PER_SAMPLE * frameSize);
        } else {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        }
        return format;
    }

    /** Puts the next sample between the buffer's position and limit; false at the end. */
    public synchronized boolean readSample(ByteBuffer bb, DTMediaExtractor.SampleInfo info) {
        int offset;
        int length;
        long timeUs;
        if ("audio/raw".equals(mimeType)) {
            if (next >= dataEnd) {
                return false;
            }
            offset = next;
            length = Math.min(PCM_FRAMES_PER_SAMPLE * frameSize, dataEnd - next);
            length -= length % frameSize;
            if (length == 0) {
                return false;
            }
            timeUs = (long) ((next - dataStart) / frameSize) * 1000000L / sampleRate;
            next += length;
        } else {
            if (next >= mp3Frames.size()) {
                return false;
            }
            offset = mp3Frames.get(next)[0];
            length = Math.min(mp3Frames.get(next)[1], data.length - offset);
            timeUs = mp3Times.get(next);
            next++;
        }
        int start = bb.position();
        bb.put(data, offset, Math.min(length, bb.remaining()));
        bb.limit(bb.position());
        bb.position(start);
        info.index = 0;
        info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        info.time = timeUs;
        return true;
    }

    public synchronized void seekTo(long timeUs) {
        if ("audio/raw".equals(mimeType)) {
            long frame = Math.max(0, timeUs) * sampleRate / 1000000L;
            next = (int) Math.min(dataEnd, dataStart + frame * frameSize);
        } else {
            int i = 0;
            while (i + 1 < mp3Times.size() && mp3Times.get(i + 1) <= timeUs) {
                i++;
            }
            next = i;
        }
    }

    private boolean tag(int pos, String name) {
        for (int i = 0; i < name.length(); i++) {
            if (pos + i >= data.length || data[pos + i] != name.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private int le16(int pos) {
        return (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
    }

    private int le32(int pos) {
        return le16(pos) | (le16(pos + 2) << 16);
    }

    private static final int[][] BITRATES = { // kbit/s: MPEG-1 layer III, MPEG-2/2.5 layer III
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1}};
    private static final int[] RATES = {44100, 48000, 32000};

    /** Frame length, sample rate, channels and samples per frame of a Layer III header, or null. */
    private int[] mpegFrame(int pos) {
        int h = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
        if ((h & 0xffe00000) != 0xffe00000) {
            return null;
        }
        int version = (h >>> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        int layer = (h >>> 17) & 3; // 1 = layer III
        int bitrateIndex = (h >>> 12) & 15;
        int rateIndex = (h >>> 10) & 3;
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return null;
        }
        int rate = RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int bitrate = BITRATES[version == 3 ? 0 : 1][bitrateIndex] * 1000;
        int samples = version == 3 ? 1152 : 576;
        int padding = (h >>> 9) & 1;
        int length = samples / 8 * bitrate / rate + padding;
        int channels = ((h >>> 6) & 3) == 3 ? 1 : 2;
        return new int[]{length, rate, channels, samples};
    }
}
