package unnamed;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The app's own decoders (ALAC, the FFmpeg-based "many" decoder, the SuperSound wrapper) behind
 * the call pattern of android.media.MediaCodec: configure, start, dequeue and queue input buffers
 * by index, dequeue and release output buffers, flush, stop, release.
 */
public abstract class CodecBase {
    public abstract void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);

    public abstract void start();

    public abstract void stop();

    public abstract void release();

    public abstract void flush();

    public abstract ByteBuffer[] getInputBuffers();

    public abstract ByteBuffer[] getOutputBuffers();

    public ByteBuffer getInputBuffer(int index) {
        return getInputBuffers()[index];
    }

    public ByteBuffer getOutputBuffer(int index) {
        return getOutputBuffers()[index];
    }

    public abstract MediaFormat getOutputFormat();

    public abstract int dequeueInputBuffer(long timeoutUs);

    public abstract int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

    public abstract void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    public abstract void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info,
                                                long presentationTimeUs, int flags);

    public abstract void releaseOutputBuffer(int index, boolean render);

    public abstract void releaseOutputBuffer(int index, long renderTimestampNs);

    public void setVideoScalingMode(int mode) {
    }

    public void setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener listener, Handler handler) {
    }

    public void setOutputSurface(Surface surface) {
    }

    public void setParameters(Bundle params) {
    }

    /**
     * Joins the worker until it has ended, so its reference is never cleared while it still runs;
     * an interrupt that arrives meanwhile is logged and restored afterwards.
     */
    protected static void joinUntilEnded(Thread worker, String tag) {
        boolean interrupted = false;
        while (worker.isAlive()) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                Log.e(tag, "join interrupted", e);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
