// Stand-in for the native tag libraries (libtaglib_cp + libtageditor_cp behind TagEditor, and the tag
// and stream reading of the FFmpeg-based library behind DTMediaMetadataRetriever), which are not in
// the tree and not served. Tags are read and written in Java with jaudiotagger (Maven Central);
// stream facts (duration, codec, mime type) come from StandInDemuxer where jaudiotagger has none.
// On a device the real libraries answer the natives; in tests shadows of the two classes call these.
package com.valreVel.media;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StandInTagLibrary {
    static {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private AudioFile audioFile;
    private Tag tag;
    private StandInDemuxer stream;
    private long size = -1;

    // ---- editor (TagEditor) ----

    public void open(String filePath) {
        try {
            audioFile = AudioFileIO.read(new File(filePath));
            tag = audioFile.getTagOrCreateAndSetDefault();
        } catch (Exception e) {
            audioFile = null;
            tag = null;
        }
    }

    public void set(FieldKey key, String value) {
        if (tag == null) {
            return;
        }
        try {
            if (value == null || value.isEmpty()) {
                tag.deleteField(key);
            } else {
                tag.setField(key, value);
            }
        } catch (Exception ignore) {
        }
    }

    /** "n" or "n/total": the number and, when given, the total. */
    public void setNumber(FieldKey number, FieldKey total, String value) {
        int slash = value == null ? -1 : value.indexOf('/');
        set(number, slash == -1 ? value : value.substring(0, slash));
        if (slash != -1) {
            set(total, value.substring(slash + 1));
        }
    }

    /** "n/total" when a total is tagged, else "n"; null without a tag. */
    public String getNumber(FieldKey number, FieldKey total) {
        String n = get(number);
        if (n == null) {
            return null;
        }
        String t = get(total);
        return t == null ? n : n + "/" + t;
    }

    public boolean save() {
        if (audioFile == null) {
            return false;
        }
        try {
            audioFile.commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        audioFile = null;
        tag = null;
        stream = null;
    }

    // ---- retriever (DTMediaMetadataRetriever) ----

    /** Reads tags and stream facts of a path, "pipe:<fd>" or URL; fails on unknown data. */
    public void setDataSource(String path, String cookies) {
        File file = new File(path.startsWith("pipe:") ? "/proc/self/fd/" + path.substring(5) : path);
        if (file.isFile()) {
            size = file.length();
            open(file.getPath());
        }
        try {
            stream = StandInDemuxer.open(path, cookies);
            if (size < 0) size = stream.getSourceSize(); // a URL's length, as the native side reports it
        } catch (IllegalStateException e) {
            if (audioFile == null) {
                throw e;
            }
        }
    }

    public String extractMetadata(String key) {
        switch (key) {
            case "title": return get(FieldKey.TITLE);
            case "artist": return get(FieldKey.ARTIST);
            case "album": return get(FieldKey.ALBUM);
            case "album_artist": return get(FieldKey.ALBUM_ARTIST);
            case "genre": return get(FieldKey.GENRE);
            case "composer": return get(FieldKey.COMPOSER);
            case "date": return get(FieldKey.YEAR);
            case "track": return getNumber(FieldKey.TRACK, FieldKey.TRACK_TOTAL);
            case "disc": return getNumber(FieldKey.DISC_NO, FieldKey.DISC_TOTAL);
            case "compilation": return get(FieldKey.IS_COMPILATION);
            case "star_rating": return get(FieldKey.RATING);
            case "has_video": return "0";
            case "size": return size >= 0 ? String.valueOf(size) : null;
            case "duration": {
                if (stream != null) {
                    return String.valueOf(stream.getDurationUs() / 1000);
                }
                AudioHeader header = audioFile != null ? audioFile.getAudioHeader() : null;
                return header != null ? String.valueOf((long) (header.getPreciseTrackLength() * 1000)) : null;
            }
            case "mimetype": {
                if (stream != null) {
                    return "audio/raw".equals(stream.getMimeType()) ? "audio/x-wav" : stream.getMimeType();
                }
                return null;
            }
            case "codec_audio": {
                if (stream != null) {
                    return "audio/raw".equals(stream.getMimeType()) ? "pcm_s16le" : "mp3";
                }
                return null;
            }
            default: return null;
        }
    }

    public byte[] getEmbeddedPicture() {
        if (tag == null) {
            return null;
        }
        Artwork artwork = tag.getFirstArtwork();
        return artwork != null ? artwork.getBinaryData() : null;
    }

    private String get(FieldKey key) {
        if (tag == null) {
            return null;
        }
        try {
            String value = tag.getFirst(key);
            return value == null || value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}
