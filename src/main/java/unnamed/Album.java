/*
 * Holds one album's stored fields: id, names, date added, owning artist id, artwork id and its two
 * search dates, pinned state and flags. Every field except id is final, and there are no setters,
 * so an instance's data is fixed once it is built. The masked constructor fills in defaults and
 * then forwards to the full constructor. equals, hashCode and toString all cover the same ten
 * fields, so two albums are equal exactly when every field matches.
 */
package unnamed;

import java.util.Date;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Album {
    /**
     * The only non-final field, and it may be null; the masked constructor nulls it when mask bit
     * 1 is set.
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

    /**
     * This field is primitive, so it is never null, and equals compares it with == instead of
     * Intrinsics.areEqual.
     */
    private final long artistId;

    public final long getArtistId() {
        return this.artistId;
    }

    private final Long artworkId;

    public final Long getArtworkId() {
        return this.artworkId;
    }

    private final Date artworkLocalSearchDate;

    public final Date getArtworkLocalSearchDate() {
        return this.artworkLocalSearchDate;
    }

    private final Date artworkOnlineSearchDate;

    public final Date getArtworkOnlineSearchDate() {
        return this.artworkOnlineSearchDate;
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
     * Assigns each argument as given, with no null checks, so every field except artistId may be
     * null.
     */
    public Album(Long id, String name, String sortName, Date dateAdded, long artistId, Long artworkId, Date artworkLocalSearchDate, Date artworkOnlineSearchDate, Boolean pinned, Long flags) {
        super();
        this.id = id;
        this.name = name;
        this.sortName = sortName;
        this.dateAdded = dateAdded;
        this.artistId = artistId;
        this.artworkId = artworkId;
        this.artworkLocalSearchDate = artworkLocalSearchDate;
        this.artworkOnlineSearchDate = artworkOnlineSearchDate;
        this.pinned = pinned;
        this.flags = flags;
    }

    // Uses default values for the arguments whose bits are set in mask.
    @SuppressWarnings("ConstantConditions")
	public Album(Long id, String name, String sortName, Date dateAdded, long artistId, Long artworkId, Date artworkLocalSearchDate, Date artworkOnlineSearchDate, Boolean pinned, Long flags, int mask, DefaultConstructorMarker marker) {
        // Bit 1 nulls id and bit 8 replaces dateAdded with the current time. Bits 32, 64, 128, 256
        // and 512 null artworkId, the two search dates, pinned and flags. name, sortName and
        // artistId always pass through. Example: AlbumModel uses mask 1001 =
        // 512+256+128+64+32+8+1, which gives a null id, dateAdded set to now and the other
        // optional fields null. The marker argument is never read.
        this((mask & 1) != 0 ? (Long)null : id, name, sortName, (mask & 8) != 0 ? new Date() : dateAdded, artistId,
                (mask & 32) != 0 ? (Long)null : artworkId, (mask & 64) != 0 ? (Date)null : artworkLocalSearchDate,
                (mask & 128) != 0 ? (Date)null : artworkOnlineSearchDate, (mask & 256) != 0 ? (Boolean)null : pinned,
                (mask & 512) != 0 ? (Long)null : flags);
    }

    @SuppressWarnings("ConstantConditions")
	@Override
    public int hashCode() {
        int result = 0;
        Long id = this.id;
        // Uses the 31-multiplier chain: each field's hash, or 0 for null, is added and the sum is
        // multiplied by 31 before the next field, so field order changes the result.
        int hashCode = (id != null ? id.hashCode() : 0) * 31;
        String name = this.name;
        hashCode = (hashCode + (name != null ? name.hashCode() : 0)) * 31;
        String sortName = this.sortName;
        hashCode = (hashCode + (sortName != null ? sortName.hashCode() : 0)) * 31;
        Date dateAdded = this.dateAdded;
        hashCode = (hashCode + (dateAdded != null ? dateAdded.hashCode() : 0)) * 31;
        long artistId = this.artistId;
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half. Example:
        // artistId 4294967301 (2^32 + 5) gives 5 ^ 1 = 4 after the int cast.
        long result1 = artistId ^ artistId >>> 32;
        Long artworkId = this.artworkId;
        // Adds the folded artistId, multiplies by 31, adds artworkId's hash and multiplies by 31
        // again, so two chain steps happen on this line.
        hashCode = ((hashCode + (int)result1) * 31 + (artworkId != null ? artworkId.hashCode() : 0)) * 31;
        Date artworkLocalSearchDate = this.artworkLocalSearchDate;
        hashCode = (hashCode + (artworkLocalSearchDate != null ? artworkLocalSearchDate.hashCode() : 0)) * 31;
        Date artworkOnlineSearchDate = this.artworkOnlineSearchDate;
        hashCode = (hashCode + (artworkOnlineSearchDate != null ? artworkOnlineSearchDate.hashCode() : 0)) * 31;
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
        } else if (o instanceof Album) {
            Album other = (Album)o;
            // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals on the
            // first value, so null fields compare without throwing. artistId is primitive and uses
            // ==.
            if (Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.name, other.name) && Intrinsics.areEqual(this.sortName, other.sortName) && Intrinsics.areEqual(this.dateAdded, other.dateAdded) && this.artistId == other.artistId && Intrinsics.areEqual(this.artworkId, other.artworkId) && Intrinsics.areEqual(this.artworkLocalSearchDate, other.artworkLocalSearchDate) && Intrinsics.areEqual(this.artworkOnlineSearchDate, other.artworkOnlineSearchDate) && Intrinsics.areEqual(this.pinned, other.pinned) && Intrinsics.areEqual(this.flags, other.flags)) {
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
        // Lists all ten fields in declaration order; null fields print as null.
        return "Album(id=" + this.id + ", name=" + this.name + ", sortName=" + this.sortName + ", dateAdded=" + this.dateAdded + ", artistId=" + this.artistId + ", artworkId=" + this.artworkId + ", artworkLocalSearchDate=" + this.artworkLocalSearchDate + ", artworkOnlineSearchDate=" + this.artworkOnlineSearchDate + ", pinned=" + this.pinned + ", flags=" + this.flags + ")";
    }
}
