package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

/**
 * An album's songs: the song list narrowed to one album (and, when opened from a genre or a
 * composer, to that genre or composer), titled with the album name. The player screen takes its
 * tint from the album artwork while this list is shown.
 */
public class AlbumArtistFragment extends SongsFragment {
    private static final String ALBUM_NAME = "AlbumName";
    private static final String ARTWORK_URI = "ArtworkUri";

    private Integer tint = null;

    public void setArgs(long albumId, String album, String artworkUri) {
        setArgs(albumId, -1L, -1L, album, artworkUri);
    }

    /** A genre or composer id of -1 leaves the album's songs unfiltered by it. */
    public void setArgs(long albumId, long genreId, long composerId, String album, String artworkUri) {
        setAlbumArguments(albumId, genreId, composerId);
        putStringArg(ALBUM_NAME, album);
        putStringArg(ARTWORK_URI, artworkUri);
        tint = null;
    }

    public String getAlbumName() {
        return getStringArg(ALBUM_NAME);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getAlbumName() != null) getActivity().setTitle(getAlbumName());
    }

    /**
     * The average color of the album artwork, darkened so light text stays readable on it; the
     * theme's primary color when the album has no readable artwork.
     */
    public int getTint() {
        if (tint == null) {
            tint = readArtworkTint();
        }
        return tint;
    }

    private int readArtworkTint() {
        final int fallback = getActivity() != null
                ? ThemeUtils.resolveColor(getActivity(), 2130968762, 0xff000000) : 0xff000000;
        final String artworkUri = getStringArg(ARTWORK_URI);
        if (artworkUri == null) {
            return fallback;
        }
        final String path = Uri.parse(artworkUri).getPath();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        final Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path, options) : null;
        if (bitmap == null) {
            return fallback;
        }
        final Bitmap pixel = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = ColorUtils.darkenDefault(pixel.getPixel(0, 0) | 0xff000000);
        if (pixel != bitmap) {
            pixel.recycle();
        }
        bitmap.recycle();
        return color;
    }
}
