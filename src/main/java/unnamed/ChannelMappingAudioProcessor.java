/*
 * Remaps the channels of 16-bit PCM as an ExoPlayer audio processor. A map from setChannelMap is
 * checked in onConfigure, moved into use by onFlush and read by queueInput, so a new map shapes
 * output only after both configure and flush have run; onReset clears both maps.
 */
package unnamed;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/**
 * Reorders, drops or repeats the channels of 16-bit PCM: output channel i is input channel map[i].
 * Inactive while no map is set or the map leaves the audio as it is.
 */
final class ChannelMappingAudioProcessor extends BaseAudioProcessor {
    private int[] pendingChannelMap;
    private int[] channelMap;

    /** Takes effect at the next configure and flush; null turns the processor off. */
    public void setChannelMap(int[] channelMap) {
        this.pendingChannelMap = channelMap;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        int[] map = pendingChannelMap;
        if (map == null) {
            return AudioFormat.NOT_SET;
        }
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        // A changed channel count alone makes the processor active: map {0,0,1} on stereo input
        // gives three output channels.
        boolean active = inputAudioFormat.channelCount != map.length;
        for (int i = 0; i < map.length; i++) {
            // An index at or past the input channel count rejects the format.
            if (map[i] >= inputAudioFormat.channelCount) {
                throw new UnhandledAudioFormatException(inputAudioFormat);
            }
            active |= map[i] != i;
        }
        return active
                ? new AudioFormat(inputAudioFormat.sampleRate, map.length, C.ENCODING_PCM_16BIT)
                : AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int[] map = channelMap;
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        int inputFrameSize = inputAudioFormat.bytesPerFrame;
        // Stereo 16-bit frames are 4 bytes, so 4096 input bytes give 1024 frames; with map {1} the
        // output holds 1024 × 2 bytes.
        int frameCount = (limit - position) / inputFrameSize;
        ByteBuffer buffer = replaceOutputBuffer(frameCount * outputAudioFormat.bytesPerFrame);
        while (position < limit) {
            for (int channel : map) {
                // Absolute reads leave the input position alone; channel c of a frame starts 2*c
                // bytes into it.
                buffer.putShort(inputBuffer.getShort(position + 2 * channel));
            }
            position += inputFrameSize;
        }
        inputBuffer.position(limit);
        buffer.flip();
    }

    @Override
    protected void onFlush() {
        channelMap = pendingChannelMap;
    }

    @Override
    protected void onReset() {
        channelMap = null;
        pendingChannelMap = null;
    }
}
