package unnamed;

import android.os.Parcelable;

public interface ShapeParcelable extends Parcelable {
    final class Defaults {
        /**
         * Always 0, whatever the instance.
         */
        public static int getDefaultSize(ShapeParcelable $this) {
            return 0;
        }
    }
}
