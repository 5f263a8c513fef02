/*
 * Writes a two-second mono WAV file, tags it in two separate TagEditor sessions, then reads the
 * tags and the duration back through DTMediaMetadataRetriever. The second session sets only the
 * track number, so the title, artist and album checked at the end must have been written to the
 * file by the first save.
 */
package com.valreVel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Tags written by TagEditor (as the metadata editor saves them) read back through
 * DTMediaMetadataRetriever, on a WAV file made here; a later track number replaces the earlier one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagEditorTest {
    @Test
    public void savedTagsReadBackThroughTheRetriever() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tagged.wav");
        // 8000 Hz for 2 seconds gives 16000 frames, which the retriever must report as a duration
        // of 2000 ms.
        writeWav(file, 8000, 2);

        TagEditor editor = new TagEditor();
        editor.open(file.getPath());
        editor.setTitle("Song");
        editor.setArtist("Artist");
        editor.setAlbum("Album");
        editor.setTrackNumber(3);
        assertTrue(editor.save());
        // A new editor then opens the saved file, so the second session starts from what is on
        // disk, not from the first object's state.
        editor.release();

        editor = new TagEditor();
        editor.open(file.getPath());
        editor.setTrackNumber(5);
        assertTrue(editor.save());
        editor.release();

        DTMediaMetadataRetriever retriever = new DTMediaMetadataRetriever();
        retriever.setDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file), null);
        assertEquals("Song", retriever.extractMetadata("title"));
        assertEquals("Artist", retriever.extractMetadata("artist"));
        assertEquals("Album", retriever.extractMetadata("album"));
        assertEquals("5", retriever.extractMetadata("track"));
        assertEquals("2000", retriever.extractMetadata("duration"));
        retriever.release();
        retriever.release(); // a second release is harmless
    }

    /**
     * Builds a 44-byte RIFF/WAVE header for 16-bit PCM with one channel, then the samples, all
     * little-endian.
     */
    static void writeWav(File file, int rate, int seconds) throws Exception {
        int frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data, so
        // 16000 frames give 36 + 32000 = 32036.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        // fmt chunk: length 16, format 1 (PCM), 1 channel, the rate, a byte rate of rate*2 and a
        // block align of 2 (one 16-bit sample per frame), and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine with amplitude 8000 stays well inside the 16-bit range of ±32767.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
