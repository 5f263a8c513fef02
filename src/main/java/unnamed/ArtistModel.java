/*
 * Wraps an Artist together with counts, biography, sort key and artwork display details, each
 * filled through setters. Id and pinned state come from the wrapped artist, and flags are computed
 * by Flaggable.Flags.computeFlags on this model. equals compares a subset of fields while hashCode
 * uses only the artist id.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ArtistModel implements Identifiable, Flaggable {
    /**
     * The default artist has an empty name and sort name and mask 1017. That gives a null id, a
     * dateAdded equal to the construction time and every other field null until setArtist replaces
     * it.
     */
    private Artist artist = new Artist(null, "", "", null, null, null, null, null, null, null, 1017, null);

    public final Artist getArtist() {
        return this.artist;
    }

    public final void setArtist(Artist artist) {
        this.artist = artist;
    }

    @Override
    public long getId() {
        return this.artist.getId();
    }

    public int getFlags() {
        return Flaggable.Flags.computeFlags(this);
    }

    @Override
    public Boolean getPinned() {
        return this.artist.getPinned();
    }

    private Integer artworkCount;

    public final Integer getArtworkCount() {
        return this.artworkCount;
    }

    public final void setArtworkCount(Integer artworkCount) {
        this.artworkCount = artworkCount;
    }

    private Integer albumCount;

    public final Integer getAlbumCount() {
        return this.albumCount;
    }

    public final void setAlbumCount(Integer albumCount) {
        this.albumCount = albumCount;
    }

    private int mediaCount;

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public final int getMediaCount() {
        return this.mediaCount;
    }

    @Override
    public int getType() {
        // The type reported here is the media count, so setMediaCount also changes getType and the
        // value equals compares through it.
        return this.mediaCount;
    }

    private String biography;

    public final String getBiography() {
        return this.biography;
    }

    public final void setBiography(String biography) {
        this.biography = biography;
    }

    private Integer sortKey;

    public final void setSortKey(Integer sortKey) {
        this.sortKey = sortKey;
    }

    private Long artworkId;

    public final void setArtworkId(Long artworkId) {
        this.artworkId = artworkId;
    }

	@SuppressWarnings({"ConstantConditions", "unlikely-arg-type"})
	@Override
    public boolean equals(Object o) {
        // Any argument that is not an ArtistModel, including null, makes the method return false.
        ArtistModel model = !(o instanceof ArtistModel) ? null : (ArtistModel)o;
        // biography, sortKey, maxSourceType, artworkLocalPath, artworkVibrantColor and
        // artworkDateModified are left out of the comparison.
        return model != null && Intrinsics.areEqual(this.artist, model.artist)
                && Intrinsics.areEqual(this.artworkCount, model.artworkCount)
                && Intrinsics.areEqual(this.albumCount, model.albumCount) && this.getType() == model.getType()
                && Intrinsics.areEqual(this.artworkId, model.artworkId);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id. Equal models have equal artists and therefore
        // equal ids, so they hash alike.
        return java.util.Objects.hashCode(this.artist.getId());
    }

    private int maxSourceType;

    public final int getMaxSourceType() {
        return this.maxSourceType;
    }

    public final void setMaxSourceType(int maxSourceType) {
        this.maxSourceType = maxSourceType;
    }

    private String artworkLocalPath;

    public final String getArtworkLocalPath() {
        return this.artworkLocalPath;
    }

    public final void setArtworkLocalPath(String artworkLocalPath) {
        this.artworkLocalPath = artworkLocalPath;
    }

    private Integer artworkVibrantColor;

    public final Integer getArtworkVibrantColor() {
        return this.artworkVibrantColor;
    }

    public final void setArtworkVibrantColor(Integer artworkVibrantColor) {
        this.artworkVibrantColor = artworkVibrantColor;
    }

    private Long artworkDateModified;

    public final Long getArtworkDateModified() {
        return this.artworkDateModified;
    }

    public final void setArtworkDateModified(Long artworkDateModified) {
        this.artworkDateModified = artworkDateModified;
    }
}
