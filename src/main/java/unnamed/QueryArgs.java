/*
 * Holds the optional filters and sort order behind media list queries, with null in a field
 * meaning that filter is off. Instances are mutable through setters, except sources, which only
 * the constructors and copy methods set. The mask-taking constructor and copy$default choose per
 * field between a supplied value and either null or the existing value, so callers can set only
 * some fields. equals, hashCode and toString cover all eleven fields, so two instances with the
 * same filters compare equal.
 */
package unnamed;

import java.util.List;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class QueryArgs {

    public final List<Long> getSources() {
        return this.sources;
    }

    public final void setOfflineOnly(Boolean offlineOnly) {
        this.offlineOnly = offlineOnly;
    }

    public final Boolean getOfflineOnly() {
        return this.offlineOnly;
    }

    public final void setQuery(String query) {
        this.query = query;
    }

    public final String getQuery() {
        return this.query;
    }

    public final void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public final String getOrderBy() {
        return this.orderBy;
    }

    public final void setQueryTrackArtists(Boolean queryTrackArtists) {
        this.queryTrackArtists = queryTrackArtists;
    }

    public final Boolean getQueryTrackArtists() {
        return this.queryTrackArtists;
    }

    public final void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public final Long getCollectionId() {
        return this.collectionId;
    }

    public final void setComposerId(Long composerId) {
        this.composerId = composerId;
    }

    public final Long getComposerId() {
        return this.composerId;
    }

    public final void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    public final Long getArtistId() {
        return this.artistId;
    }

    public final void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    public final Long getAlbumId() {
        return this.albumId;
    }

    public final void setGenreId(Long genreId) {
        this.genreId = genreId;
    }

    public final Long getGenreId() {
        return this.genreId;
    }

    public final void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public final Long getFolderId() {
        return this.folderId;
    }

    /**
     * 2047 is 0b11111111111, one set bit for each of the eleven fields, so the masked constructor
     * nulls all of them and every filter starts off.
     */
    public QueryArgs() {
        this(null, null, null, null, null, null, null, null, null, null, null, 2047, null);
    }

    /**
     * Stores each argument as given, including the caller's sources list object itself.
     */
    public QueryArgs(List<Long> sources, Boolean offlineOnly, String query, String orderBy, Boolean queryTrackArtists, Long collectionId, Long composerId, Long artistId, Long albumId, Long genreId, Long folderId) {
        this.sources = sources;
        this.offlineOnly = offlineOnly;
        this.query = query;
        this.orderBy = orderBy;
        this.queryTrackArtists = queryTrackArtists;
        this.collectionId = collectionId;
        this.composerId = composerId;
        this.artistId = artistId;
        this.albumId = albumId;
        this.genreId = genreId;
        this.folderId = folderId;
    }

    // Each set bit in mask keeps the corresponding value of the given instance.
    public static QueryArgs copy$default(QueryArgs queryArgs, List sources, Boolean offlineOnly, String query, String orderBy, Boolean queryTrackArtists, Long collectionId, Long composerId, Long artistId, Long albumId, Long genreId, Long folderId, int mask, Object obj) {
        // Bits follow the parameter order: 1 for sources, 2 for offlineOnly, 4 for query, up to
        // 1024 for folderId. With mask 2043, which is 2047 without bit 4, only query comes from
        // the argument and the other ten keep the receiver's values.
        return queryArgs.copy((mask & 1) != 0 ? queryArgs.sources : sources, (mask & 2) != 0 ? queryArgs.offlineOnly : offlineOnly, (mask & 4) != 0 ? queryArgs.query : query, (mask & 8) != 0 ? queryArgs.orderBy : orderBy, (mask & 16) != 0 ? queryArgs.queryTrackArtists : queryTrackArtists, (mask & 32) != 0 ? queryArgs.collectionId : collectionId, (mask & 64) != 0 ? queryArgs.composerId : composerId, (mask & 128) != 0 ? queryArgs.artistId : artistId, (mask & 256) != 0 ? queryArgs.albumId : albumId, (mask & 512) != 0 ? queryArgs.genreId : genreId, (mask & 1024) != 0 ? queryArgs.folderId : folderId);
    }

    public final QueryArgs copy(List<Long> sources, Boolean offlineOnly, String query, String orderBy, Boolean queryTrackArtists, Long collectionId, Long composerId, Long artistId, Long albumId, Long genreId, Long folderId) {
        // Builds a fresh instance; the new object holds the same sources list that was passed in
        // rather than a copy of it.
        return new QueryArgs(sources, offlineOnly, query, orderBy, queryTrackArtists, collectionId, composerId, artistId, albumId, genreId, folderId);
    }

    /** A copy with every field kept (copy() with no arguments, as BaseViewModel calls it). */
    public final QueryArgs copy() {
        // The result shares this instance's sources list, so a change made to that list shows
        // through both objects.
        return copy(sources, offlineOnly, query, orderBy, queryTrackArtists, collectionId, composerId, artistId, albumId, genreId, folderId);
    }

    /**
     * A reference match returns true at once; otherwise obj must be a QueryArgs and every field
     * must match, with Intrinsics.areEqual treating two nulls as equal and a null against a value
     * as different.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof QueryArgs) {
                QueryArgs queryArgs = (QueryArgs) obj;
                // sources compares as lists, element by element in order, so [1, 2] and [2, 1]
                // differ.
                if (Intrinsics.areEqual(this.sources, queryArgs.sources) && Intrinsics.areEqual(this.offlineOnly, queryArgs.offlineOnly) && Intrinsics.areEqual(this.query, queryArgs.query) && Intrinsics.areEqual(this.orderBy, queryArgs.orderBy) && Intrinsics.areEqual(this.queryTrackArtists, queryArgs.queryTrackArtists) && Intrinsics.areEqual(this.collectionId, queryArgs.collectionId) && Intrinsics.areEqual(this.composerId, queryArgs.composerId) && Intrinsics.areEqual(this.artistId, queryArgs.artistId) && Intrinsics.areEqual(this.albumId, queryArgs.albumId) && Intrinsics.areEqual(this.genreId, queryArgs.genreId) && Intrinsics.areEqual(this.folderId, queryArgs.folderId)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the eleven field hashes with multiplier 31, a null field adding 0, so an instance with
     * every field null hashes to 0. Setters change this value, so an instance used as a hash key
     * should not be mutated afterwards.
     */
    public int hashCode() {
        List<Long> list = this.sources;
        int hashCode = (list != null ? list.hashCode() : 0) * 31;
        Boolean bool = this.offlineOnly;
        int hashCode2 = (hashCode + (bool != null ? bool.hashCode() : 0)) * 31;
        String str = this.query;
        int hashCode3 = (hashCode2 + (str != null ? str.hashCode() : 0)) * 31;
        String str2 = this.orderBy;
        int hashCode4 = (hashCode3 + (str2 != null ? str2.hashCode() : 0)) * 31;
        Boolean bool2 = this.queryTrackArtists;
        int hashCode5 = (hashCode4 + (bool2 != null ? bool2.hashCode() : 0)) * 31;
        Long l = this.collectionId;
        int hashCode6 = (hashCode5 + (l != null ? l.hashCode() : 0)) * 31;
        Long l2 = this.composerId;
        int hashCode7 = (hashCode6 + (l2 != null ? l2.hashCode() : 0)) * 31;
        Long l3 = this.artistId;
        int hashCode8 = (hashCode7 + (l3 != null ? l3.hashCode() : 0)) * 31;
        Long l4 = this.albumId;
        int hashCode9 = (hashCode8 + (l4 != null ? l4.hashCode() : 0)) * 31;
        Long l5 = this.genreId;
        int hashCode10 = (hashCode9 + (l5 != null ? l5.hashCode() : 0)) * 31;
        Long l6 = this.folderId;
        return hashCode10 + (l6 != null ? l6.hashCode() : 0);
    }

    /**
     * Prints the fields in declaration order, a null field as "null" and sources through the
     * list's own toString.
     */
    public String toString() {
        return "QueryArgs(sources=" + this.sources + ", offlineOnly=" + this.offlineOnly + ", query=" + this.query + ", orderBy=" + this.orderBy + ", queryTrackArtists=" + this.queryTrackArtists + ", collectionId=" + this.collectionId + ", composerId=" + this.composerId + ", artistId=" + this.artistId + ", albumId=" + this.albumId + ", genreId=" + this.genreId + ", folderId=" + this.folderId + ")";
    }

    /**
     * The album query builder reads sources, offlineOnly, query, orderBy, composerId, artistId and
     * genreId, skipping each one that is null; it does not read the other four.
     */
    private List<Long> sources;
    private Boolean offlineOnly;
    private String query;
    private String orderBy;
    private Boolean queryTrackArtists;
    private Long collectionId;
    private Long composerId;
    private Long artistId;
    private Long albumId;
    private Long genreId;
    private Long folderId;

    // Each set bit in mask replaces the corresponding argument with null.
    public QueryArgs(List sources, Boolean offlineOnly, String query, String orderBy, Boolean queryTrackArtists, Long collectionId, Long composerId, Long artistId, Long albumId, Long genreId, Long folderId, int mask, DefaultConstructorMarker marker) {
        // For example mask 5, bits 1 and 4, passes null for sources and query and the other nine
        // arguments unchanged.
        this((mask & 1) != 0 ? null : sources, (mask & 2) != 0 ? null : offlineOnly, (mask & 4) != 0 ? null : query, (mask & 8) != 0 ? null : orderBy, (mask & 16) != 0 ? null : queryTrackArtists, (mask & 32) != 0 ? null : collectionId, (mask & 64) != 0 ? null : composerId, (mask & 128) != 0 ? null : artistId, (mask & 256) != 0 ? null : albumId, (mask & 512) != 0 ? null : genreId, (mask & 1024) != 0 ? null : folderId);
    }
}
