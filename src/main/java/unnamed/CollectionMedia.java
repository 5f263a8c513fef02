/*
 * Record linking an entry, identified by a required signature, to a collection id with a play
 * order, plus an optional id of its own. The no-argument constructor goes through the mask
 * constructor with every bit set, so a blank instance has a null id, collection 0, an empty
 * signature and play order 0. Equality, hashing and the text form all use all four fields.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CollectionMedia {
    private Long id;
    private long collectionId;
    private String signature;
    private int playOrder;

    public CollectionMedia(Long id, long collectionId, String signature, int playOrder) {
        // A null signature throws here; the mask constructor replaces it with an empty string
        // first when bit 4 is set.
        Intrinsics.checkNotNullParameter(signature, "signature");
        this.id = id;
        this.collectionId = collectionId;
        this.signature = signature;
        this.playOrder = playOrder;
    }

    // Each bit set in the mask replaces the matching argument with its default value.
    public CollectionMedia(Long id, long collectionId, String signature, int playOrder, int mask, DefaultConstructorMarker marker) {
        // Bit 1 maps to id, 2 to collectionId, 4 to signature and 8 to playOrder.
        this((mask & 1) != 0 ? (Long) null : id, (mask & 2) != 0 ? 0L : collectionId, (mask & 4) != 0 ? "" : signature, (mask & 8) != 0 ? 0 : playOrder);
    }

    public final Long getId() {
        return this.id;
    }

    public final long getCollectionId() {
        return this.collectionId;
    }

    public final String getSignature() {
        return this.signature;
    }

    public final int getPlayOrder() {
        return this.playOrder;
    }

    public CollectionMedia() {
        // 15 sets all four bits, so the null signature argument becomes "" before the non-null
        // check runs.
        this((Long) null, 0, (String) null, 0, 15, (DefaultConstructorMarker) null);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CollectionMedia) {
                CollectionMedia collectionMedia = (CollectionMedia) obj;
                if (Intrinsics.areEqual(this.id, collectionMedia.id) && this.collectionId == collectionMedia.collectionId && Intrinsics.areEqual((Object) this.signature, (Object) collectionMedia.signature) && this.playOrder == collectionMedia.playOrder) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        Long l = this.id;
        int i = 0;
        int hashCode = (l != null ? l.hashCode() : 0) * 31;
        long j = this.collectionId;
        long j2 = this.collectionId;
        // Folds the long the way Long.hashCode does, the low 32 bits XOR the high 32 bits; j and
        // j2 hold the same value, so collectionId 5 contributes 5.
        int i2 = (hashCode + ((int) (j ^ (j2 >>> 32)))) * 31;
        String str = this.signature;
        if (str != null) {
            i = str.hashCode();
        }
        // playOrder is added raw as the final term, so play orders 3 and 4 give hashes one apart
        // when the other fields match.
        return ((i2 + i) * 31) + this.playOrder;
    }

    public String toString() {
        return "CollectionMedia(id=" + this.id + ", collectionId=" + this.collectionId + ", signature=" + this.signature + ", playOrder=" + this.playOrder + ")";
    }
}
