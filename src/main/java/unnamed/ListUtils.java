/*
 * Groups small extension-style helpers: swapping array elements, checking that a file has readable
 * content, building SQL WHERE clauses, showing centered toasts, and reading or writing a nullable
 * Parcelable behind an int presence marker. The two Parcel helpers are a pair and must be called
 * in the same order on both the writing and the reading side.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;

public final class ListUtils {
    public static final void swap(int[] $this$swap, int a, int b) {
        int temp = $this$swap[a];
        $this$swap[a] = $this$swap[b];
        $this$swap[b] = temp;
    }

    /**
     * A file that exists and is readable but has zero length still returns false.
     */
    public static final boolean isReadableFile(File $this$canReadBytes) {
        return $this$canReadBytes.exists() && $this$canReadBytes.canRead() &&
                $this$canReadBytes.length() > 0;
    }

    public static final void appendWhereClause(StringBuilder $this$appendWhere, String s) {
        // Assumes the builder holds only the clause: appending "a=1" and then "b=2" to an empty
        // builder yields " WHERE a=1 AND b=2".
        $this$appendWhere.append($this$appendWhere.length() == 0 ? " WHERE " : " AND ");
        $this$appendWhere.append(s);
    }

    public static final void showToast(Context $this$toast, CharSequence message, int duration) {
        Toast toast = Toast.makeText($this$toast, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static final void showLongToast(Context $this$longToast, CharSequence message) {
        showToast($this$longToast, message, Toast.LENGTH_LONG);
    }

    public static final <T extends Parcelable> T readTypedObject(Parcel $this$readTypedObjectCompat,
                                                                 Parcelable.Creator<T> c) {
        // Reads the marker that writeTypedObject wrote; 0 means null was written and no object
        // data follows.
        if ($this$readTypedObjectCompat.readInt() != 0) {
            return c.createFromParcel($this$readTypedObjectCompat);
        }
        else {
            return null;
        }
    }

    public static final <T extends Parcelable> void writeTypedObject(Parcel $this$writeTypedObjectCompat,
                                                                     T value, int flags) {
        if (value != null) {
            $this$writeTypedObjectCompat.writeInt(1);
            value.writeToParcel($this$writeTypedObjectCompat, flags);
        } else {
            $this$writeTypedObjectCompat.writeInt(0);
        }
    }
}
