/*
 * Holds an album id and name paired with an artist name, with equals, hashCode and toString based
 * on all three values.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class AlbumWithArtist {
    private final long id;

    public final long getId() {
        return this.id;
    }

    private final String name;

    public final String getName() {
        return this.name;
    }

    private final String artist;

    public final String getArtist() {
        return this.artist;
    }

    public AlbumWithArtist(long id, String name, String artist) {
        super();
        this.id = id;
        this.name = name;
        this.artist = artist;
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    public int hashCode() {
        int result = 0;
        long id = this.id;
        // Folds the long id to 32 bits by XORing its two halves, then continues the 31-multiplier
        // chain over name and artist, using 0 for nulls.
        int idHash = (int)(id ^ id >>> 32) * 31;
        String name = this.name;
        int nameHash = (idHash + (name != null ? name.hashCode() : 0)) * 31;
        String artist = this.artist;
        result = nameHash + (artist != null ? artist.hashCode() : 0);
        return result;
    }

	@SuppressWarnings({"ConstantConditions", "unlikely-arg-type"})
	@Override
    public boolean equals(Object o) {
        boolean result;
        if (this != o) {
            // A full match breaks out of this labelled block and reaches the shared true result
            // below. A field mismatch, or an argument that is not an AlbumWithArtist, returns
            // false inside the block.
            matched: {
                if (o instanceof AlbumWithArtist) {
                    AlbumWithArtist other = (AlbumWithArtist)o;
                    if (this.id == other.id && Intrinsics.areEqual(this.name, other.name) && Intrinsics.areEqual(this.artist, other.artist)) {
                        break matched;
                    }

                    result = false;
                    return result;
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    @Override
    public String toString() {
        // Prints the three fields in declaration order; a null name or artist prints as null.
        return "AlbumWithArtist(id=" + this.id + ", name=" + this.name + ", artist=" + this.artist + ")";
    }
}
