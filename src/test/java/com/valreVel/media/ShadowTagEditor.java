/*
 * Routes TagEditor's native methods to one StandInTagLibrary held by each shadow, so tag reads and
 * writes in tests go through a Java tag library. The call order is: nativeCreate gives the editor
 * a nonzero handle, open points the library at a file, and the getters and setters pass values
 * keyed by jaudiotagger FieldKey. save writes them and returns the library's result, and
 * nativeDispose closes the library and clears the handle.
 */
package com.valreVel.media;

import org.jaudiotagger.tag.FieldKey;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** In tests TagEditor's natives reach the tag library stand-in (stubs/StandInTagLibrary). */
@Implements(TagEditor.class)
public class ShadowTagEditor {
    @RealObject
    private TagEditor real;
    private final StandInTagLibrary library = new StandInTagLibrary();

    @Implementation
    protected void nativeCreate() {
        // Any nonzero value serves as the handle here; nativeDispose puts it back to 0.
        ReflectionHelpers.setField(real, "mNativeHandle", 1L);
    }

    @Implementation
    protected void nativeDispose() {
        // The library is closed before the handle is cleared, so a disposed editor holds no open
        // file.
        library.close();
        ReflectionHelpers.setField(real, "mNativeHandle", 0L);
    }

    @Implementation
    protected void open(String filePath) {
        library.open(filePath);
    }

    @Implementation
    protected String getDiscString() {
        // Disc and track strings each combine two keys, the number and the total, through the
        // library's getNumber.
        return library.getNumber(FieldKey.DISC_NO, FieldKey.DISC_TOTAL);
    }

    @Implementation
    protected String getTrackString() {
        return library.getNumber(FieldKey.TRACK, FieldKey.TRACK_TOTAL);
    }

    @Implementation
    protected void setDiscString(String disc) {
        library.setNumber(FieldKey.DISC_NO, FieldKey.DISC_TOTAL, disc);
    }

    @Implementation
    protected void setTrack(String strTrack, int number) {
        // The string form goes to setNumber, which spreads it over the TRACK and TRACK_TOTAL keys.
        library.setNumber(FieldKey.TRACK, FieldKey.TRACK_TOTAL, strTrack);
    }

    @Implementation
    protected void setAlbum(String album) {
        library.set(FieldKey.ALBUM, album);
    }

    @Implementation
    protected void setAlbumArtist(String albumArtist) {
        library.set(FieldKey.ALBUM_ARTIST, albumArtist);
    }

    @Implementation
    protected void setArtist(String artist) {
        library.set(FieldKey.ARTIST, artist);
    }

    @Implementation
    protected void setComposer(String composer) {
        library.set(FieldKey.COMPOSER, composer);
    }

    @Implementation
    protected void setGenre(String genre) {
        library.set(FieldKey.GENRE, genre);
    }

    @Implementation
    protected void setRating(int rating) {
        // Integer fields are stored as decimal text, so a rating of 5 becomes "5".
        library.set(FieldKey.RATING, String.valueOf(rating));
    }

    @Implementation
    protected void setTitle(String title) {
        library.set(FieldKey.TITLE, title);
    }

    @Implementation
    protected void setYear(int year) {
        library.set(FieldKey.YEAR, String.valueOf(year));
    }

    @Implementation
    protected boolean save() {
        // The library's own result is passed back, and TagEditorTest asserts that it is true.
        return library.save();
    }
}
