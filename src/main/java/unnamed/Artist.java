/*
 * Holds one artist's stored fields: id, names, date added, artwork id and its search date,
 * biography text and its search date, pinned state and flags. Every field except id is final, and
 * there are no setters, so the data is fixed after construction. The masked constructor fills in
 * defaults before forwarding to the full constructor. equals, hashCode and toString each cover the
 * same ten fields in declaration order.
 */
package unnamed;

import java.util.Date;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Artist {
    /**
     * Not final, and may be null; the masked constructor nulls it when mask bit 1 is set.
     */
    private Long id;

    public final Long getId() {
        return this.id;
    }

    private final String name;

    public final String getName() {
        return this.name;
    }

    private final String sortName;

    public final String getSortName() {
        return this.sortName;
    }

    private final Date dateAdded;

    public final Date getDateAdded() {
        return this.dateAdded;
    }

    private final Long artworkId;

    public final Long getArtworkId() {
        return this.artworkId;
    }

    private final Date artworkSearchDate;

    public final Date getArtworkSearchDate() {
        return this.artworkSearchDate;
    }

    private final String biography;

    public final String getBiography() {
        return this.biography;
    }

    private final Date biographySearchDate;

    public final Date getBiographySearchDate() {
        return this.biographySearchDate;
    }

    private final Boolean pinned;

    public final Boolean getPinned() {
        return this.pinned;
    }

    private final Long flags;

    public final Long getFlags() {
        return this.flags;
    }

    /**
     * Assigns every argument directly with no validation, so any field may be null.
     */
    public Artist(Long id, String name, String sortName, Date dateAdded, Long artworkId, Date artworkSearchDate, String biography, Date biographySearchDate, Boolean pinned, Long flags) {
        super();
        this.id = id;
        this.name = name;
        this.sortName = sortName;
        this.dateAdded = dateAdded;
        this.artworkId = artworkId;
        this.artworkSearchDate = artworkSearchDate;
        this.biography = biography;
        this.biographySearchDate = biographySearchDate;
        this.pinned = pinned;
        this.flags = flags;
    }

    // Uses default values for the arguments whose bits are set in mask.
    @SuppressWarnings("ConstantConditions")
	public Artist(Long id, String name, String sortName, Date dateAdded, Long artworkId, Date artworkSearchDate, String biography, Date biographySearchDate, Boolean pinned, Long flags, int mask, DefaultConstructorMarker marker) {
        // Bit 1 nulls id and bit 8 sets dateAdded to the current time. Bits 16, 32, 64, 128, 256
        // and 512 null artworkId, artworkSearchDate, biography, biographySearchDate, pinned and
        // flags. name and sortName always pass through. Bit 16 means artworkId here, whereas
        // Album's bit 16 position is artistId, which is never replaced. Example: ArtistModel's
        // mask 1017 = 512+256+128+64+32+16+8+1, so every optional field is nulled and dateAdded
        // becomes now. The marker is never read.
        this((mask & 1) != 0 ? (Long)null : id, name, sortName, (mask & 8) != 0 ? new Date() : dateAdded,
                (mask & 16) != 0 ? (Long)null : artworkId, (mask & 32) != 0 ? (Date)null : artworkSearchDate,
                (mask & 64) != 0 ? (String)null : biography, (mask & 128) != 0 ? (Date)null : biographySearchDate,
                (mask & 256) != 0 ? (Boolean)null : pinned, (mask & 512) != 0 ? (Long)null : flags);
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    public int hashCode() {
        int result = 0;
        Long id = this.id;
        // Uses the 31-multiplier chain over all ten fields, with 0 for nulls. Unlike Album there
        // is no primitive field, so every step is a null-checked hashCode call.
        int hashCode = (id != null ? id.hashCode() : 0) * 31;
        String name = this.name;
        hashCode = (hashCode + (name != null ? name.hashCode() : 0)) * 31;
        String sortName = this.sortName;
        hashCode = (hashCode + (sortName != null ? sortName.hashCode() : 0)) * 31;
        Date dateAdded = this.dateAdded;
        hashCode = (hashCode + (dateAdded != null ? dateAdded.hashCode() : 0)) * 31;
        Long artworkId = this.artworkId;
        hashCode = (hashCode + (artworkId != null ? artworkId.hashCode() : 0)) * 31;
        Date artworkSearchDate = this.artworkSearchDate;
        hashCode = (hashCode + (artworkSearchDate != null ? artworkSearchDate.hashCode() : 0)) * 31;
        String biography = this.biography;
        hashCode = (hashCode + (biography != null ? biography.hashCode() : 0)) * 31;
        Date biographySearchDate = this.biographySearchDate;
        hashCode = (hashCode + (biographySearchDate != null ? biographySearchDate.hashCode() : 0)) * 31;
        Boolean pinned = this.pinned;
        hashCode = (hashCode + (pinned != null ? pinned.hashCode() : 0)) * 31;
        Long flags = this.flags;
        result = hashCode + (flags != null ? flags.hashCode() : 0);
        return result;
    }

	@SuppressWarnings({"ConstantConditions", "unlikely-arg-type"})
	@Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o instanceof Artist) {
            Artist other = (Artist)o;
            // Every field must match. Intrinsics.areEqual compares without throwing on null and
            // counts two null fields as equal.
            if (Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.name, other.name) && Intrinsics.areEqual(this.sortName, other.sortName) && Intrinsics.areEqual(this.dateAdded, other.dateAdded) && Intrinsics.areEqual(this.artworkId, other.artworkId) && Intrinsics.areEqual(this.artworkSearchDate, other.artworkSearchDate) && Intrinsics.areEqual(this.biography, other.biography) && Intrinsics.areEqual(this.biographySearchDate, other.biographySearchDate) && Intrinsics.areEqual(this.pinned, other.pinned) && Intrinsics.areEqual(this.flags, other.flags)) {
                result = true;
                return result;
            }

            result = false;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, including the full biography text.
        return "Artist(id=" + this.id + ", name=" + this.name + ", sortName=" + this.sortName + ", dateAdded=" + this.dateAdded + ", artworkId=" + this.artworkId + ", artworkSearchDate=" + this.artworkSearchDate + ", biography=" + this.biography + ", biographySearchDate=" + this.biographySearchDate + ", pinned=" + this.pinned + ", flags=" + this.flags + ")";
    }
}
