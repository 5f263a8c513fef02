// Stand-in for the native SuperSound DSP (the app's effects library behind SuperSoundProcessor and
// SuperSoundMediaCodec, not in the tree and not served). It is a flat effect: audio passes through
// unchanged, in the calling conventions the native side has (0 = output given, -4 = ended after the
// end of input, -1 = no output yet). In tests shadows of the two classes call this.
package com.google.android.exoplayer2.audio;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class StandInSuperSound {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean inputEnded;

    /** Takes the input's remaining bytes; null marks the end of the stream. */
    public synchronized int queueInput(ByteBuffer input) {
        if (input == null) {
            inputEnded = true;
            return 0;
        }
        byte[] bytes = new byte[input.remaining()];
        input.duplicate().get(bytes);
        pending.write(bytes, 0, bytes.length);
        return 0;
    }

    /** Fills output (from its position) and flips it. */
    public synchronized int getOutput(ByteBuffer output) {
        byte[] bytes = pending.toByteArray();
        if (bytes.length == 0) {
            return inputEnded ? -4 : -1;
        }
        int n = Math.min(bytes.length, output.remaining());
        output.put(bytes, 0, n);
        output.flip();
        pending.reset();
        pending.write(bytes, n, bytes.length - n);
        return 0;
    }

    /** In-place processing: a flat effect leaves the bytes between position and limit as they are. */
    public int process(ByteBuffer in, ByteBuffer out) {
        if (in != out) {
            int position = out.position();
            out.put(in.duplicate());
            out.limit(out.position());
            out.position(position);
        }
        return 0;
    }

    public synchronized void reset() {
        pending.reset();
        inputEnded = false;
    }
}
