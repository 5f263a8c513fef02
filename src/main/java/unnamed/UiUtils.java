package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Small view helpers shared by the list rows and screens: row selector backgrounds, icon tinting,
 * the current locale and the layout direction.
 */
public final class UiUtils {
    private UiUtils() {
    }

    /**
     * A background for rows on systems without ripples: the pressed color while touched, the
     * selected color while selected (or activated), the normal color otherwise.
     */
    public static StateListDrawable createSelectorBackground(int normalColor, int pressedColor, int selectedColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        states.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(selectedColor));
        states.addState(new int[0], new ColorDrawable(normalColor));
        return states;
    }

    /** Tints the image of the view with the given color, replacing its own colors. */
    public static void tintImageView(ImageView view, int color) {
        if (view == null) {
            return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** The locale the app's resources are shown in. */
    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /** True when the app is laid out right to left. */
    public static boolean isRtlLayout(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
