/*
 * AppCompat dialog whose isShowing returns false instead of throwing when the parent call raises
 * an IllegalStateException.
 */
package unnamed;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

public final class SafeDialog extends AppCompatDialog {
    public SafeDialog(Context context) {
        super(context);
    }

    @Override
    public boolean isShowing() {
        boolean result;
        try {
            result = super.isShowing();
        } catch (IllegalStateException e) {
            result = false;
        }
        return result;
    }
}
