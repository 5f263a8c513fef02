package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * A row of the genre list: the genre with the counts of its artists, albums and songs and the
 * highest source type of its media (GenreDao fills it from the grouped genre query).
 */
public final class GenreWithCounts implements Identifiable, Flaggable {
    private Genre genre = new Genre(null, "", "", new java.util.Date(), null);
    private int artistCount;
    private int albumCount;
    private int songCount;
    private int maxSourceType;

    public final Genre getGenre() {
        return this.genre;
    }

    public final void setGenre(Genre genre) {
        this.genre = genre;
    }

    /** Unboxes the genre's id, so it throws NullPointerException while the id is null. */
    @Override
    public long getId() {
        return this.genre.getId();
    }

    @Override
    public Boolean getPinned() {
        return this.genre.getPinned();
    }

    /** The highest source type among the genre's media, for the source flags. */
    @Override
    public int getType() {
        return this.maxSourceType;
    }

    public int getFlags() {
        return Flaggable.Flags.computeFlags(this);
    }

    public final int getArtistCount() {
        return this.artistCount;
    }

    public final void setArtistCount(int artistCount) {
        this.artistCount = artistCount;
    }

    public final int getAlbumCount() {
        return this.albumCount;
    }

    public final void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    /** The number of songs of the genre (the query's MediaCount). */
    public final int getSongCount() {
        return this.songCount;
    }

    public final void setMediaCount(int mediaCount) {
        this.songCount = mediaCount;
    }

    public final void setMaxSourceType(int maxSourceType) {
        this.maxSourceType = maxSourceType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GenreWithCounts)) {
            return false;
        }
        GenreWithCounts model = (GenreWithCounts) other;
        return Intrinsics.areEqual(this.genre, model.genre) && this.artistCount == model.artistCount
                && this.albumCount == model.albumCount && this.songCount == model.songCount
                && this.maxSourceType == model.maxSourceType;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(this.genre.getId());
    }
}
