/*
 * Record for a collection: an optional id, remote id, artwork id and pinned flag; a required name,
 * sort name, date added and date modified; and an integer type. The mask constructor lets callers
 * skip any argument, and the no-argument constructor uses it with every bit set. CollectionItem
 * builds its placeholder through the same constructor. Equality and hashing use all nine fields,
 * and the text form is labelled Collection rather than with the class name.
 */
package unnamed;

import java.util.Date;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CollectionRecord {
    private Long id;
    private String remoteId;
    private String name;
    private String sortName;
    private int type;
    private Long artworkId;
    private Date dateAdded;
    private Date dateModified;
    private Boolean pinned;

    /**
     * name, sortName, dateAdded and dateModified each throw at once if null; the other five may be
     * null.
     */
    public CollectionRecord(Long id, String remoteId, String name, String sortName, int type, Long artworkId, Date dateAdded, Date dateModified, Boolean pinned) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(sortName, "sortName");
        Intrinsics.checkNotNullParameter(dateAdded, "dateAdded");
        Intrinsics.checkNotNullParameter(dateModified, "dateModified");
        this.id = id;
        this.remoteId = remoteId;
        this.name = name;
        this.sortName = sortName;
        this.type = type;
        this.artworkId = artworkId;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.pinned = pinned;
    }

    // Each bit set in the mask replaces the matching argument with its default value.
    public CollectionRecord(Long id, String remoteId, String name, String sortName, int type, Long artworkId, Date dateAdded, Date dateModified, Boolean pinned, int mask, DefaultConstructorMarker marker) {
        // Bits in order: 1 id, 2 remoteId, 4 name, 8 sortName, 0x10 type, 0x20 artworkId, 0x40
        // dateAdded, 0x80 dateModified, 0x100 pinned. A defaulted date is the current time at
        // construction, so two records built this way at different moments can compare unequal.
        this((mask & 1) != 0 ? (Long) null : id, (mask & 2) != 0 ? (String) null : remoteId, (mask & 4) != 0 ? "" : name, (mask & 8) != 0 ? "" : sortName, (mask & 0x10) != 0 ? 0 : type, (mask & 0x20) != 0 ? (Long) null : artworkId, (mask & 0x40) != 0 ? new Date() : dateAdded, (mask & 0x80) != 0 ? new Date() : dateModified, (mask & 0x100) != 0 ? (Boolean) null : pinned);
    }

    public final Long getId() {
        return this.id;
    }

    public final String getRemoteId() {
        return this.remoteId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSortName() {
        return this.sortName;
    }

    public final int getType() {
        return this.type;
    }

    public final Long getArtworkId() {
        return this.artworkId;
    }

    public final Date getDateAdded() {
        return this.dateAdded;
    }

    public final Date getDateModified() {
        return this.dateModified;
    }

    public final Boolean getPinned() {
        return this.pinned;
    }

    public CollectionRecord() {
        // 511 (0x1FF) sets all nine bits, so every null argument is replaced before the non-null
        // checks; the result has empty name and sortName, type 0, both dates set to now, and the
        // other fields null.
        this((Long) null, (String) null, (String) null, (String) null, 0, (Long) null, (Date) null, (Date) null, (Boolean) null, 511, (DefaultConstructorMarker) null);
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CollectionRecord) {
                CollectionRecord collectionRecord = (CollectionRecord) obj;
                // Equality runs in two stages: first id, remoteId, name and sortName, then type,
                // artworkId, both dates and pinned. All nine must match.
                if (Intrinsics.areEqual(this.id, collectionRecord.id) && Intrinsics.areEqual((Object) this.remoteId, (Object) collectionRecord.remoteId) && Intrinsics.areEqual((Object) this.name, (Object) collectionRecord.name) && Intrinsics.areEqual((Object) this.sortName, (Object) collectionRecord.sortName)) {
                    boolean z = true;
                    // type is a primitive int and is compared with ==; the remaining fields use
                    // null-safe areEqual.
                    if (!(this.type == collectionRecord.type) || !Intrinsics.areEqual(this.artworkId, collectionRecord.artworkId) || !Intrinsics.areEqual(this.dateAdded, collectionRecord.dateAdded) || !Intrinsics.areEqual(this.dateModified, collectionRecord.dateModified) || !Intrinsics.areEqual(this.pinned, collectionRecord.pinned)) {
                        z = false;
                    }
                    if (z) {
                        return true;
                    }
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
        String str = this.remoteId;
        int hashCode2 = (hashCode + (str != null ? str.hashCode() : 0)) * 31;
        String str2 = this.name;
        int hashCode3 = (hashCode2 + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.sortName;
        // The int type is added directly between the sortName and artworkId terms, with no null
        // branch.
        int hashCode4 = (((hashCode3 + (str3 != null ? str3.hashCode() : 0)) * 31) + this.type) * 31;
        Long l2 = this.artworkId;
        int hashCode5 = (hashCode4 + (l2 != null ? l2.hashCode() : 0)) * 31;
        Date date = this.dateAdded;
        int hashCode6 = (hashCode5 + (date != null ? date.hashCode() : 0)) * 31;
        Date date2 = this.dateModified;
        int hashCode7 = (hashCode6 + (date2 != null ? date2.hashCode() : 0)) * 31;
        Boolean bool = this.pinned;
        if (bool != null) {
            i = bool.hashCode();
        }
        // pinned is the final term: 0 when null, otherwise Boolean's own hash.
        return hashCode7 + i;
    }

    public String toString() {
        // The label reads Collection, so log lines show that prefix and not CollectionRecord.
        return "Collection(id=" + this.id + ", remoteId=" + this.remoteId + ", name=" + this.name + ", sortName=" + this.sortName + ", type=" + this.type + ", artworkId=" + this.artworkId + ", dateAdded=" + this.dateAdded + ", dateModified=" + this.dateModified + ", pinned=" + this.pinned + ")";
    }
}
