// Stand-in for the native ALAC decoder behind AlacMediaCodec (the app's ALAC library, not in the tree
// and not served). It reads the magic cookie (ALACSpecificConfig) and decodes ALAC frames stored in
// their uncompressed ("escape") form to 16-bit PCM; a compressed frame is reported as an error
// (-1), as the native side reports frames it cannot decode. In tests a shadow of AlacMediaCodec calls this.
package com.google.android.exoplayer2.mediacodec;

import java.nio.ByteBuffer;

public final class StandInAlacDecoder {
    private AlacMediaCodec.Config config;

    /** Parses the 24-byte ALACSpecificConfig, found at the end of longer cookies ('frma'/'alac' atoms). */
    public AlacMediaCodec.Config configure(byte[] cookie) {
        if (cookie == null || cookie.length < 24) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(cookie, cookie.length - 24, 24);
        AlacMediaCodec.Config c = new AlacMediaCodec.Config();
        c.frameLength = b.getInt();
        c.compatibleVersion = b.get() & 0xff;
        c.bitDepth = b.get() & 0xff;
        c.pb = b.get() & 0xff;
        c.mb = b.get() & 0xff;
        c.kb = b.get() & 0xff;
        c.numChannels = b.get() & 0xff;
        c.maxRun = b.getShort() & 0xffff;
        c.maxFrameBytes = b.getInt();
        c.avgBitRate = b.getInt();
        c.sampleRate = b.getInt();
        c.outBitDepth = 16;
        c.outNumChannels = c.numChannels;
        c.outSampleRate = c.sampleRate;
        config = c;
        return c;
    }

    /** Decodes one frame from src into dst (16-bit little-endian PCM); 0 on success. */
    public int decode(ByteBuffer src, ByteBuffer dst) {
        if (config == null || config.bitDepth != 16) {
            return -1;
        }
        byte[] frame = new byte[src.remaining()];
        src.duplicate().get(frame);
        long[] bit = {0};
        int channels = read(frame, bit, 3) == 1 ? 2 : 1;
        read(frame, bit, 4);
        read(frame, bit, 12);
        boolean partial = read(frame, bit, 1) == 1;
        read(frame, bit, 2);
        if (read(frame, bit, 1) != 1) {
            return -1; // compressed frames need the real decoder
        }
        int samples = partial ? (read(frame, bit, 16) << 16) | read(frame, bit, 16) : config.frameLength;
        if ((bit[0] + (long) samples * channels * 16 + 7) / 8 > frame.length
                || dst.capacity() < samples * channels * 2) {
            return -1;
        }
        dst.clear();
        for (int i = 0; i < samples * channels; i++) {
            int v = read(frame, bit, 16);
            dst.put((byte) v);
            dst.put((byte) (v >>> 8));
        }
        dst.flip();
        return 0;
    }

    private static int read(byte[] data, long[] bit, int bits) {
        int value = 0;
        for (int i = 0; i < bits; i++) {
            int index = (int) (bit[0] >>> 3);
            int b = index < data.length ? (data[index] >>> (7 - (int) (bit[0] & 7))) & 1 : 0;
            value = (value << 1) | b;
            bit[0]++;
        }
        return value;
    }
}
