package com.valreVel.cloudPlayer;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtworkKey implements Parcelable {
    public enum Kind {
        Album,
        Audio,
        Artist,
        Collection,
    }

    private Kind kind;
    private long itemId;

    public ArtworkKey(Kind mKind, long mItemId) {
        kind = mKind;
        itemId = mItemId;
    }

    public Kind getKind() {
        return kind;
    }

    public long getItemId() {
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
                return other.itemId == itemId && other.kind == kind;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal keys share kind and itemId, so they hash alike. The cast keeps only the low 32
        // bits of itemId.
        return 31 * kind.hashCode() * (int)itemId;
    }

    @Override
    public String toString() {
        return "ArtworkKey { " + kind + ", " + itemId + " }";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The kind is written as its ordinal and read back by index in CREATOR, so the order of
        // the Kind constants must stay fixed.
        parcel.writeInt(kind.ordinal());
        parcel.writeLong(itemId);
    }

    public static final Parcelable.Creator<ArtworkKey> CREATOR =
            new Creator<ArtworkKey>() {
                public ArtworkKey createFromParcel(Parcel parcel) {
                    // The read order must match writeToParcel: the ordinal int first, then the
                    // item id long.
                    Kind kind = Kind.values()[parcel.readInt()];
                    long itemId = parcel.readLong();
                    return new ArtworkKey(kind, itemId);
                }

                public ArtworkKey[] newArray(int size) {
                    return new ArtworkKey[size];
                }
            };
}
