/*
 * Parcelable subtype whose describeContents defaults to 0, reporting no special contents such as
 * file descriptors.
 */
package unnamed;

import android.os.Parcelable;

public interface ShapeParcelable extends Parcelable {
    @Override
    default int describeContents() {
        return Defaults.getDefaultSize(this);
    }

    final class Defaults {
        public static int getDefaultSize(ShapeParcelable $this) {
            return 0;
        }
    }
}
