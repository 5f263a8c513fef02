package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.valreVel.providers.NGMediaStore;

/**
 * Album and artist names read from the provider by id.
 */
public final class MusicInfoLookup {
    private MusicInfoLookup() {
    }

    /** An album's name and its album artist's name. */
    public static final class AlbumInfo {
        public final String title;
        public final String artist;

        public AlbumInfo(String title, String artist) {
            this.title = title;
            this.artist = artist;
        }
    }

    /** Null when the album is not in the library. */
    public static AlbumInfo getAlbumInfo(Context context, long albumId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(NGMediaStore.Album.getAlbumUri(albumId),
                    new String[]{"AlbumName", "AlbumArtistName"}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return new AlbumInfo(c.getString(0), c.getString(1));
            }
            return null;
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    public static String getArtistName(Context context, long artistId) {
        return ContentUtils.getString(context, NGMediaStore.Artist.getArtistUri(artistId), "Name", null, null, null, null);
    }
}
