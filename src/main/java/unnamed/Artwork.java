/*
 * Immutable record for one piece of artwork: a required local path and modification date, plus an
 * optional id, signature and vibrant colour. Equality, hashing and the text form all use all five
 * fields, so two records with the same path but different ids or dates are unequal.
 */
package unnamed;

import java.util.Date;
import kotlin.jvm.internal.Intrinsics;

public final class Artwork {
    private Long id;
    private final String localPath;
    private final String signature;
    private final Date dateModified;
    private final Integer vibrantColor;

    /**
     * The Kotlin intrinsics throw at once if localPath or dateModified is null; id, signature and
     * vibrantColor may be null.
     */
    public Artwork(Long id, String localPath, String signature, Date dateModified, Integer vibrantColor) {
        Intrinsics.checkNotNullParameter(localPath, "localPath");
        Intrinsics.checkNotNullParameter(dateModified, "dateModified");
        this.id = id;
        this.localPath = localPath;
        this.signature = signature;
        this.dateModified = dateModified;
        this.vibrantColor = vibrantColor;
    }

    public final Long getId() {
        return this.id;
    }

    public final String getLocalPath() {
        return this.localPath;
    }

    public final String getSignature() {
        return this.signature;
    }

    public final Date getDateModified() {
        return this.dateModified;
    }

    public final Integer getVibrantColor() {
        return this.vibrantColor;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Artwork) {
                Artwork artwork = (Artwork) obj;
                // areEqual compares null-safely, so two records whose id, signature or colour are
                // both null still match on that field.
                if (Intrinsics.areEqual(this.id, artwork.id) && Intrinsics.areEqual((Object) this.localPath, (Object) artwork.localPath) && Intrinsics.areEqual((Object) this.signature, (Object) artwork.signature) && Intrinsics.areEqual(this.dateModified, artwork.dateModified) && Intrinsics.areEqual(this.vibrantColor, artwork.vibrantColor)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Standard 31-multiplier chain in field order, with a null field adding 0; for example only
     * vibrantColor being null makes the last term 0.
     */
    public int hashCode() {
        Long l = this.id;
        int i = 0;
        int hashCode = (l != null ? l.hashCode() : 0) * 31;
        String str = this.localPath;
        int hashCode2 = (hashCode + (str != null ? str.hashCode() : 0)) * 31;
        String str2 = this.signature;
        int hashCode3 = (hashCode2 + (str2 != null ? str2.hashCode() : 0)) * 31;
        Date date = this.dateModified;
        int hashCode4 = (hashCode3 + (date != null ? date.hashCode() : 0)) * 31;
        Integer num = this.vibrantColor;
        if (num != null) {
            i = num.hashCode();
        }
        // The colour's hash is the final term and is not multiplied by 31.
        return hashCode4 + i;
    }

    public String toString() {
        return "Artwork(id=" + this.id + ", localPath=" + this.localPath + ", signature=" + this.signature + ", dateModified=" + this.dateModified + ", vibrantColor=" + this.vibrantColor + ")";
    }
}
