/*
 * Immutable holder pairing a collection id with its optional artwork id and artwork local path.
 * Equality and hashing use all three fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class CollectionWithArtwork {
    private final long id;
    private final Long artworkId;
    private final String artworkLocalPath;

    /**
     * Only id is required; artworkId and artworkLocalPath may both be null, for example when the
     * collection has no artwork.
     */
    public CollectionWithArtwork(long id, Long artworkId2, String artworkLocalPath2) {
        this.id = id;
        this.artworkId = artworkId2;
        this.artworkLocalPath = artworkLocalPath2;
    }

    public final long getId() {
        return this.id;
    }

    public final Long getArtworkId() {
        return this.artworkId;
    }

    public final String getArtworkLocalPath() {
        return this.artworkLocalPath;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CollectionWithArtwork) {
                CollectionWithArtwork collectionWithArtwork = (CollectionWithArtwork) obj;
                // id is compared with ==; the two nullable fields use null-safe areEqual.
                if (this.id == collectionWithArtwork.id && Intrinsics.areEqual(this.artworkId, collectionWithArtwork.artworkId) && Intrinsics.areEqual((Object) this.artworkLocalPath, (Object) collectionWithArtwork.artworkLocalPath)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        long j = this.id;
        // Folds the long id into an int the way Long.hashCode does, and the added zero changes
        // nothing; id 1 gives 1 here and 31 after the multiply.
        int i = (((int) (j ^ (j >>> 32))) * 31) + 0;
        Long l = this.artworkId;
        int hashCode = ((i + (l != null ? l.hashCode() : 0)) * 31) + 0;
        String str = this.artworkLocalPath;
        // A null artworkLocalPath adds 0, so two holders that differ only by that path being null
        // or absent cannot be told apart by hash alone.
        return hashCode + (str != null ? str.hashCode() : 0);
    }

    public String toString() {
        return "CollectionWithArtwork(id=" + this.id + ", artworkId=" + this.artworkId + ", artworkLocalPath=" + this.artworkLocalPath + ")";
    }
}
