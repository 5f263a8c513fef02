/*
 * List entry that pairs a CollectionRecord with a remote id, a collection id and optional
 * MediaStats, and exposes the record's id through Identifiable. The collection starts as an empty
 * placeholder, so a real record must be set before the id is read.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps a CollectionRecord and takes its identity from that collection's id.
 */
public final class CollectionItem implements Identifiable {
    private String remoteId;
    private Long collectionId;
    private MediaStats item;
    private CollectionRecord collection;

    public final CollectionRecord getCollection() {
        return this.collection;
    }

    public final void setCollection(CollectionRecord collectionRecord) {
        Intrinsics.checkNotNullParameter(collectionRecord, "<set-?>");
        this.collection = collectionRecord;
    }

    @Override
    public long getId() {
        // Throws a NullPointerException while the wrapped record has no id, which the
        // constructor's placeholder never has; getId and hashCode therefore need setCollection
        // first.
        Long id = this.collection.getId();
        if (id == null) {
            Intrinsics.throwNpe();
        }
        return id.longValue();
    }

    public CollectionItem() {
        super();
        // Mask 499 defaults every field except name and sortName, which are passed as empty
        // strings; so id is null, type is 0 and both dates are the current time.
        this.collection = new CollectionRecord(null, null, "", "", 0, null, null, null, null, 499, null);
    }

    public final void setRemoteId(String str) {
        this.remoteId = str;
    }

    public final String getRemoteId() {
        return this.remoteId;
    }

    public final void setCollectionId(Long l) {
        this.collectionId = l;
    }

    public final void setItem(MediaStats mediaStats) {
        this.item = mediaStats;
    }

    public final MediaStats getItem() {
        return this.item;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CollectionItem)) {
            obj = null;
        }
        CollectionItem collectionItem = (CollectionItem) obj;
        // Equality looks only at the wrapped record and collectionId; remoteId and item are
        // ignored.
        return collectionItem != null && Intrinsics.areEqual((Object) this.collection, (Object) collectionItem.collection) && Intrinsics.areEqual((Object) this.collectionId, (Object) collectionItem.collectionId);
    }

    public int hashCode() {
        // Equal items hold equal records and so equal ids, which keeps this id-only hash
        // consistent with equals.
        return Long.valueOf(getId()).hashCode();
    }
}
