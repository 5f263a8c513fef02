/*
 * Replaces one side of a view's padding by reading the other three back from the view and passing
 * all four to setPadding; a null view is ignored.
 */
package unnamed;

import android.view.View;

/** Padding helpers that change one side and keep the others. */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static void setTopPadding(View view, int top) {
        if (view == null) return;
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setBottomPadding(View view, int bottom) {
        if (view == null) return;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
    }
}
