/*
 * An immutable-from-outside value holding a label, a detail text and two flags, created through
 * `builder()` or read back from a Parcel. `writeToParcel` and the Parcel constructor must keep the
 * same field order: two strings, then the two flags as 1 or 0 ints. There is no public getter for
 * `pinned`.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackInfo implements Parcelable {
    public static final Parcelable.Creator<TrackInfo> CREATOR = new Parcelable.Creator<TrackInfo>() {
        @Override
        public TrackInfo createFromParcel(Parcel in) {
            return new TrackInfo(in);
        }

        @Override
        public TrackInfo[] newArray(int size) {
            return new TrackInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(detail);
        // Booleans are written as 1 or 0, and the reader treats any value other than 1 as false.
        dest.writeInt(pinned ? 1 : 0);
        dest.writeInt(visible ? 1 : 0);
    }

    private TrackInfo(Parcel in) {
        label = in.readString();
        detail = in.readString();
        pinned = (in.readInt() == 1);
        visible = (in.readInt() == 1);
    }

    protected TrackInfo() {
    }

    public static class Builder {
        private String label;
        private String detail;
        private boolean pinned;
        private boolean visible;

        /**
         * The builder can only be created through `builder()` or from this package and subclasses.
         */
        protected Builder() {
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder setPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * Each call copies the current builder fields into a new object, so one builder can
         * produce several instances.
         */
        public TrackInfo build() {
            TrackInfo result = new TrackInfo();
            result.label = this.label;
            result.detail = this.detail;
            result.pinned = this.pinned;
            result.visible = this.visible;
            return result;
        }
    }

    public static Builder builder() {
        // Defaults are an empty detail and both flags false. The label stays null unless
        // `setLabel` is called.
        return new Builder()
                .setDetail("")
                .setVisible(false)
                .setPinned(false);
    }

    protected String label;
    protected String detail;
    protected boolean pinned;
    protected boolean visible;

    public String getLabel() {
        return label;
    }

    public String getDetail() {
        return detail;
    }

    public boolean isVisible() {
        return visible;
    }
}
