package unnamed;

import android.content.Context;

public final class SafeDialog extends DialogBase {
    public SafeDialog(Context context) {
        super(context);
    }

    /**
     * A failing state check reports "not showing" instead of propagating the exception.
     */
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
