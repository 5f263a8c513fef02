/*
 * Record for a genre with the same shape as Composer: an optional id and pinned flag, and a
 * required name, sort name and date added. The mask constructor defaults only the id, the date and
 * the pinned flag, so callers must supply the names. Equality, hashing and the text form use all
 * five fields, so records that differ only in date added are unequal.
 */
package unnamed;

import java.util.Date;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Genre {
    private Long id;
    private final String name;
    private final String sortName;
    private final Date dateAdded;
    private final Boolean pinned;

    /**
     * name, sortName and dateAdded throw at once when null; id and pinned may be null.
     */
    public Genre(Long id, String name, String sortName, Date dateAdded, Boolean pinned) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(sortName, "sortName");
        Intrinsics.checkNotNullParameter(dateAdded, "dateAdded");
        this.id = id;
        this.name = name;
        this.sortName = sortName;
        this.dateAdded = dateAdded;
        this.pinned = pinned;
    }

    // Each bit set in the mask replaces the matching argument with its default value.
    public Genre(Long id, String name, String sortName, Date dateAdded, Boolean pinned, int mask, DefaultConstructorMarker marker) {
        // Only bits 1 (id), 8 (dateAdded) and 0x10 (pinned) are honoured; name and sortName always
        // pass through, and a null in either fails the check in the main constructor. For example,
        // mask 9 gives a null id and a date of now, and keeps the given pinned flag.
        this((mask & 1) != 0 ? (Long) null : id, name, sortName, (mask & 8) != 0 ? new Date() : dateAdded, (mask & 0x10) != 0 ? (Boolean) null : pinned);
    }

    public final Long getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSortName() {
        return this.sortName;
    }

    public final Date getDateAdded() {
        return this.dateAdded;
    }

    public final Boolean getPinned() {
        return this.pinned;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Genre) {
                Genre genre = (Genre) obj;
                // Null-safe comparison of all five fields; a genre with a null id equals only
                // another genre whose id is also null.
                if (Intrinsics.areEqual(this.id, genre.id) && Intrinsics.areEqual((Object) this.name, (Object) genre.name) && Intrinsics.areEqual((Object) this.sortName, (Object) genre.sortName) && Intrinsics.areEqual(this.dateAdded, genre.dateAdded) && Intrinsics.areEqual(this.pinned, genre.pinned)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 31-multiplier chain in field order: id, name, sortName, dateAdded, pinned. A null field adds
     * 0, and the last term is not multiplied.
     */
    public int hashCode() {
        Long l = this.id;
        int i = 0;
        int hashCode = (l != null ? l.hashCode() : 0) * 31;
        String str = this.name;
        int hashCode2 = (hashCode + (str != null ? str.hashCode() : 0)) * 31;
        String str2 = this.sortName;
        int hashCode3 = (hashCode2 + (str2 != null ? str2.hashCode() : 0)) * 31;
        Date date = this.dateAdded;
        int hashCode4 = (hashCode3 + (date != null ? date.hashCode() : 0)) * 31;
        Boolean bool = this.pinned;
        if (bool != null) {
            i = bool.hashCode();
        }
        return hashCode4 + i;
    }

    public String toString() {
        // The text form lists every field, with null values printed as the word null.
        return "Genre(id=" + this.id + ", name=" + this.name + ", sortName=" + this.sortName + ", dateAdded=" + this.dateAdded + ", pinned=" + this.pinned + ")";
    }
}
