/*
 * Identifies a piece of artwork by the kind of item it belongs to and that item's numeric id, so
 * it can act as a value-equal key and be passed through a Parcel. Equality and hashing both use
 * the kind and the id, and CREATOR rebuilds a key from the int ordinal and the long that
 * writeToParcel writes, in that same order.
 */
package com.valreVel.cloudPlayer;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtworkKey implements Parcelable {
    public enum ArtworkKind {
        Album,
        Audio,
        Artist,
        Collection,
    }

    private ArtworkKind kind;
    private long itemId;

    public ArtworkKey(ArtworkKind mKind, long mItemId) {
        kind = mKind;
        itemId = mItemId;
    }

    public ArtworkKind getKind() {
        return kind;
    }

    public long getId() {
        return itemId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ArtworkKey) {
            if (obj == this) {
                return true;
            } else {
                ArtworkKey other = (ArtworkKey) obj;
                // Two distinct key objects are equal only when both the kind and the id match;
                // enum constants can be compared by identity.
                return other.itemId == itemId && other.kind == kind;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The id is cut to its low 32 bits before multiplying, and the int product may wrap, but
        // equal keys always give equal hashes because both fields feed in.
        return 31 * kind.hashCode() * (int)itemId;
    }

    @Override
    public String toString() {
        return "ArtworkKey { " + kind + ", " + itemId + " }";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The kind is written as its ordinal and read back by index in CREATOR, so the order of
        // the ArtworkKind constants must stay fixed.
        parcel.writeInt(kind.ordinal());
        parcel.writeLong(itemId);
    }

    public static final Parcelable.Creator<ArtworkKey> CREATOR =
            new Creator<ArtworkKey>() {
                public ArtworkKey createFromParcel(Parcel parcel) {
                    // Reads mirror writeToParcel: the int ordinal first, then the long id; an
                    // ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
                    ArtworkKind kind = ArtworkKind.values()[parcel.readInt()];
                    long itemId = parcel.readLong();
                    return new ArtworkKey(kind, itemId);
                }

                public ArtworkKey[] newArray(int size) {
                    return new ArtworkKey[size];
                }
            };
}
