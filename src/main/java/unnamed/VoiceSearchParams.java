/*
 * Sorts a play-from-search request into exactly one case, all in the constructor: any (empty
 * query), unstructured (no extras or an unrecognised focus), or one of four focus kinds whose
 * structured fields are read from the extras. Callers then read the public flags and fields, and
 * toString prints every one of them.
 */
package unnamed;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * What a voice or text search asks to play: the free query and, when the caller named it in the
 * extras of a play-from-search request, the focus (any, genre, artist, album or song) and the
 * structured fields.
 */
public final class VoiceSearchParams {
    public final String query;
    public boolean isAny;
    public boolean isUnstructured;
    public boolean isGenreFocus;
    public boolean isArtistFocus;
    public boolean isAlbumFocus;
    public boolean isSongFocus;
    public String genre;
    public String artist;
    public String album;
    public String song;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        // TextUtils.isEmpty treats null and "" alike, so both end here as "play anything", with
        // every other flag false and every field null.
        if (TextUtils.isEmpty(query)) {
            // an empty query asks to play anything
            isAny = true;
            return;
        }
        // Without extras no focus can be read, so a non-empty query is taken as free text.
        if (extras == null) {
            isUnstructured = true;
            return;
        }
        // A missing focus key gives null, which matches none of the MediaStore content types below
        // and so falls through to the unstructured branch.
        String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        if (TextUtils.equals(focus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
            isGenreFocus = true;
            genre = extras.getString("android.intent.extra.genre");
            // Only the genre case falls back to the query: with genre focus and no genre extra,
            // the query "jazz" gives genre "jazz". The other cases leave any missing field null.
            if (TextUtils.isEmpty(genre)) {
                genre = query;
            }
        } else if (TextUtils.equals(focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
            isArtistFocus = true;
            genre = extras.getString("android.intent.extra.genre");
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (TextUtils.equals(focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
            isAlbumFocus = true;
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString("android.intent.extra.genre");
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (TextUtils.equals(focus, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)) {
            isSongFocus = true;
            song = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString("android.intent.extra.genre");
            artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else {
            isUnstructured = true;
        }
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny + " isUnstructured=" + isUnstructured
                + " isGenreFocus=" + isGenreFocus + " isArtistFocus=" + isArtistFocus
                + " isAlbumFocus=" + isAlbumFocus + " isSongFocus=" + isSongFocus
                + " genre=" + genre + " artist=" + artist + " album=" + album + " song=" + song;
    }
}
