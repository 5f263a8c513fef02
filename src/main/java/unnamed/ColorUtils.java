/*
 * Static helpers that shift an ARGB color darker or lighter, rate how bright it looks on a 0-255
 * scale, and apply a tint to a drawable on both old and new API levels.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.graphics.drawable.TintAwareDrawable;

@SuppressWarnings("unused")
public class ColorUtils {

    /**
     * Scales the HSV value channel by 1 - amount and keeps hue and saturation, so amount 0.3 turns
     * value 1.0 into 0.7. The one-argument HSVToColor sets alpha to 255, so the result is fully
     * opaque.
     */
    public static int darkenColor(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 1f - amount;

        return Color.HSVToColor(hsv);
    }

    // blends the color channels towards white, alpha stays unchanged
    public static int lightenColor(int color, float amount) {
        // Each channel c becomes c * (1 - amount) + 255 * amount, truncated. For example, red 100
        // with amount 0.5 gives (100 * 0.5 / 255 + 0.5) * 255 = 177.5, which becomes 177.
        float r = Color.red(color);
        float keep = 1f - amount;

        int g = (int) ((Color.green(color) * keep / 255f + amount) * 255f);
        int b = (int) ((Color.blue(color) * keep / 255f + amount) * 255f);

        color = Color.argb(Color.alpha(color), (int) ((r * keep / 255f + amount) * 255f), g, b);
        return color;
    }

    /**
     * A fixed amount of 0.3 cuts the HSV value to 70 percent.
     */
    public static int darkenDefault(int color) {
        return darkenColor(color, 0.3f);
    }

    /**
     * Weighted root of the squared channels. The weights sum to 1, so white gives 255 and black
     * gives 0.
     */
    public static int getBrightness(int color) {
        int db[] = new int[3];
        db[0] = Color.red(color);
        db[1] = Color.green(color);
        db[2] = Color.blue(color);

        double brightness = Math.sqrt(db[0] * db[0] * .241 + db[1] * db[1] * .691 + db[2] * db[2] * .068);
        return (int) brightness;
    }

    /**
     * The cutoff is 130 on that 0-255 scale. Pure red gives sqrt(0.241 * 65025), about 125, so it
     * counts as dark.
     */
    public static boolean isDarkColor(int color) {
        int brightness = ColorUtils.getBrightness(color);
        return (brightness < 130);
    }

    public static void setDrawableTint(Drawable d, int color) {
        // Before Lollipop only TintAwareDrawable instances accept a tint; other drawables are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.setTint(color);
        }
        else if (d instanceof TintAwareDrawable) {
            ((TintAwareDrawable)d).setTint(color);
        }
    }

    /**
     * Uses the same API-level split as setDrawableTint, but applies a state list instead of one
     * color.
     */
    public static void setDrawableTintList(Drawable d, ColorStateList c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d.setTintList(c);
        }
        else if (d instanceof TintAwareDrawable) {
            ((TintAwareDrawable)d).setTintList(c);
        }
    }
}
