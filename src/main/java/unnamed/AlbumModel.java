/*
 * Wraps an Album together with display values such as title, counts, artist name, artwork details
 * and year, each filled through its own setter. Id and pinned state are read from the wrapped
 * album, and flag computation is handed to Flaggable.Flags.computeFlags with this model. equals
 * checks a subset of fields while hashCode uses only the album id, so models that are equal always
 * hash alike.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class AlbumModel implements Identifiable, Flaggable {
    /**
     * Starts as an album with an empty name and sort name, artistId 0 and mask 1001. That gives a
     * null id, a dateAdded equal to the construction time and null optional fields until setAlbum
     * replaces it.
     */
    private Album album = new Album(null, "", "", null, 0L, null, null, null, null, null, 1001, null);

    public final Album getAlbum() {
        return this.album;
    }

    public final void setAlbum(Album album) {
        this.album = album;
    }

    @Override
    public long getId() {
        return this.album.getId();
    }

    public int getFlags() {
        return Flaggable.Flags.computeFlags(this);
    }

    @Override
    public Boolean getPinned() {
        return this.album.getPinned();
    }

    private String title;

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    private String sortTitle;

    public final String getSortTitle() {
        return this.sortTitle;
    }

    public final void setSortTitle(String sortTitle) {
        this.sortTitle = sortTitle;
    }

    private Integer artistCount;

    public final Integer getArtistCount() {
        return this.artistCount;
    }

    public final void setArtistCount(Integer artistCount) {
        this.artistCount = artistCount;
    }

    private Long artworkId;

    public final void setArtworkId(Long artworkId) {
        this.artworkId = artworkId;
    }

    private int mediaCount;

    public final int getMediaCount() {
        return this.mediaCount;
    }

    public final void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    private Integer maxSourceType;

    public final void setMaxSourceType(Integer maxSourceType) {
        this.maxSourceType = maxSourceType;
    }

    private int position;

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The type reported here is the position value stored by setPosition, and equals compares
     * models through this method.
     */
    @Override
    public int getType() {
        return this.position;
    }

    @SuppressWarnings({"ConstantConditions", "unlikely-arg-type"})
	@Override
    public boolean equals(Object other) {
        // Any argument that is not an AlbumModel, including null, becomes null here, and the
        // method then returns false.
        AlbumModel model = !(other instanceof AlbumModel) ? null : (AlbumModel)other;
        // sortTitle, artistCount, artistName, artworkLocalPath, artworkVibrantColor,
        // artworkDateModified and year are not compared, so models that differ only in those
        // fields are equal.
        return model != null && Intrinsics.areEqual(this.album, model.album) && Intrinsics.areEqual(this.title, model.title)
                && Intrinsics.areEqual(this.artworkId, model.artworkId) && this.mediaCount == model.mediaCount
                && Intrinsics.areEqual(this.maxSourceType, model.maxSourceType) && this.getType() == model.getType();
    }

    @Override
    public int hashCode() {
        // Objects.hashCode returns 0 for a null id. Equal models have equal albums and therefore
        // equal ids, so they always share a hash.
        return java.util.Objects.hashCode(this.album.getId());
    }

    private String artistName;

    public final String getArtistName() {
        return this.artistName;
    }

    public final void setArtistName(String artistName) {
        this.artistName = artistName;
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

    private Integer year;

    public final Integer getYear() {
        return this.year;
    }

    public final void setYear(Integer year) {
        this.year = year;
    }
}
