// Stand-in for the native ALAC encoder behind ALACEncoder (the app's ALAC library, not in the tree
// and not served). It writes real ALAC frames in their uncompressed ("escape") form: the frame
// header, then the PCM samples as they came, which every ALAC decoder (and an AirPlay receiver)
// reads. On a device the real library answers the natives; in tests a shadow of ALACEncoder calls this.
package com.valreVel.media;

public final class StandInAlacEncoder {
    private int channels = 2;
    private int bitsPerSample = 16;
    private int maxSamplesPerFrame = 4096;

    public void initialize(int sampleRate, int channels, int bitsPerSample, int maxSamplesPerFrame) {
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.maxSamplesPerFrame = maxSamplesPerFrame;
    }

    /**
     * Encodes inbuf (interleaved little-endian 16-bit PCM) into outbuf from offset on; returns the
     * frame's length in bytes.
     */
    public int encode(byte[] inbuf, byte[] outbuf, int offset) {
        int bytesPerSample = bitsPerSample / 8;
        int samples = inbuf.length / (channels * bytesPerSample);
        BitWriter w = new BitWriter(outbuf, offset);
        w.write(channels == 2 ? 1 : 0, 3); // element: CPE for stereo, SCE for mono
        w.write(0, 4);                     // element instance tag
        w.write(0, 12);                    // unused
        boolean partial = samples != maxSamplesPerFrame;
        w.write(partial ? 1 : 0, 1);       // a sample count follows
        w.write(0, 2);                     // bytes shifted
        w.write(1, 1);                     // not compressed (escape)
        if (partial) {
            w.write(samples >>> 16, 16);
            w.write(samples & 0xffff, 16);
        }
        for (int i = 0; i < samples * channels; i++) {
            int lo = inbuf[i * bytesPerSample] & 0xff;
            int hi = inbuf[i * bytesPerSample + 1];
            w.write(((hi << 8) | lo) & 0xffff, 16);
        }
        w.write(7, 3);                     // ID_END
        return w.length();
    }

    static final class BitWriter {
        private final byte[] out;
        private final int start;
        private long bit;

        BitWriter(byte[] out, int start) {
            this.out = out;
            this.start = start;
            this.bit = (long) start * 8;
        }

        void write(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                int index = (int) (bit >>> 3);
                int mask = 0x80 >>> (int) (bit & 7);
                if (((value >>> i) & 1) != 0) {
                    out[index] |= mask;
                } else {
                    out[index] &= ~mask;
                }
                bit++;
            }
        }

        int length() {
            return (int) ((bit + 7) >>> 3) - start;
        }
    }
}
