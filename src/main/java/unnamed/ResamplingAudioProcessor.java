/*
 * Converts PCM audio to 16-bit little-endian for the player's audio pipeline. onConfigure accepts
 * six PCM encodings and throws for any other. It returns NOT_SET for 16-bit little-endian input,
 * so that input passes through without this processor. queueInput sizes a fresh output buffer at
 * two bytes per input sample and converts each sample. The 24-bit and 32-bit samples keep only
 * their top two bytes, and float samples are clamped and scaled. It then marks the whole input as
 * consumed and flips the output for reading.
 */
package unnamed;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;

/**
 * Converts 8-bit, 24-bit, 32-bit, float and big-endian 16-bit PCM to 16-bit little-endian PCM;
 * inactive when the input already is.
 */
final class ResamplingAudioProcessor extends BaseAudioProcessor {

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        int encoding = inputAudioFormat.encoding;
        // Any other encoding is rejected here, when the format is configured, rather than while
        // audio is queued.
        if (encoding != C.ENCODING_PCM_8BIT && encoding != C.ENCODING_PCM_16BIT
                && encoding != C.ENCODING_PCM_16BIT_BIG_ENDIAN && encoding != C.ENCODING_PCM_24BIT
                && encoding != C.ENCODING_PCM_32BIT && encoding != C.ENCODING_PCM_FLOAT) {
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        return encoding != C.ENCODING_PCM_16BIT
                ? new AudioFormat(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, C.ENCODING_PCM_16BIT)
                : AudioFormat.NOT_SET;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int position = inputBuffer.position();
        int limit = inputBuffer.limit();
        int size = limit - position;
        int encoding = inputAudioFormat.encoding;
        // Counts whole input samples: 300 bytes of 24-bit input are 100 samples and need 200
        // output bytes.
        int sampleCount;
        switch (encoding) {
            case C.ENCODING_PCM_8BIT:
                sampleCount = size;
                break;
            case C.ENCODING_PCM_24BIT:
                sampleCount = size / 3;
                break;
            case C.ENCODING_PCM_32BIT:
            case C.ENCODING_PCM_FLOAT:
                sampleCount = size / 4;
                break;
            default:
                sampleCount = size / 2;
                break;
        }
        // The buffer from replaceOutputBuffer is in write mode, and the puts below fill it from
        // the start.
        ByteBuffer buffer = replaceOutputBuffer(sampleCount * 2);
        switch (encoding) {
            case C.ENCODING_PCM_8BIT:
                // unsigned 8-bit to signed 16-bit
                for (int i = position; i < limit; i++) {
                    buffer.put((byte) 0);
                    // Unsigned 8-bit is centered on 128, so it is shifted and used as the high
                    // byte: 200 becomes 72, which is 18432 in 16 bits.
                    buffer.put((byte) ((inputBuffer.get(i) & 0xff) - 128));
                }
                break;
            case C.ENCODING_PCM_16BIT_BIG_ENDIAN:
                for (int i = position; i + 1 < limit; i += 2) {
                    // Each byte pair is swapped to turn big-endian into little-endian.
                    buffer.put(inputBuffer.get(i + 1));
                    buffer.put(inputBuffer.get(i));
                }
                break;
            case C.ENCODING_PCM_24BIT:
                // the two most significant bytes of each little-endian sample
                for (int i = position; i + 2 < limit; i += 3) {
                    // Bytes 1 and 2 of each little-endian triple are the top 16 bits. The loop
                    // test drops a trailing partial sample, matching size / 3.
                    buffer.put(inputBuffer.get(i + 1));
                    buffer.put(inputBuffer.get(i + 2));
                }
                break;
            case C.ENCODING_PCM_32BIT:
                for (int i = position; i + 3 < limit; i += 4) {
                    // Bytes 2 and 3 hold the upper 16 bits, and the lower 16 are dropped.
                    buffer.put(inputBuffer.get(i + 2));
                    buffer.put(inputBuffer.get(i + 3));
                }
                break;
            case C.ENCODING_PCM_FLOAT:
                for (int i = position; i + 3 < limit; i += 4) {
                    // getFloat reads in the input buffer's byte order. Values beyond ±1 are
                    // clipped: 0.5 becomes 16383, written as 0xff then 0x3f.
                    float sample = Math.max(-1f, Math.min(1f, inputBuffer.getFloat(i)));
                    short value = (short) (sample * Short.MAX_VALUE);
                    buffer.put((byte) (value & 0xff));
                    buffer.put((byte) ((value >> 8) & 0xff));
                }
                break;
            default:
                // The 16-bit little-endian case copies its bytes as they are.
                for (int i = position; i < limit; i++) {
                    buffer.put(inputBuffer.get(i));
                }
                break;
        }
        // Consuming everything tells the caller that the whole input was used. flip limits the
        // output to the bytes just written.
        inputBuffer.position(limit);
        buffer.flip();
    }
}
