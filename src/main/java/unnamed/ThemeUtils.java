/*
 * Resolves theme color attributes to ARGB values, falling back to a caller-supplied default when
 * the theme cannot provide one. The two getters pick the platform attribute or the library
 * attribute by API level and delegate to resolveColor.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;

import com.zendesk.sdk.R;

public class ThemeUtils {
	public static int resolveColor(Context context, int resId, int defaultColor) {
		try {
			Resources.Theme theme = context.getTheme();
			TypedValue typedValue = new TypedValue();
			if (theme != null && theme.resolveAttribute(resId, typedValue, true)) {
				// An integer-typed attribute holds the color value itself in data.
				if ((typedValue.type >= TypedValue.TYPE_FIRST_INT) && (typedValue.type <= TypedValue.TYPE_LAST_INT)) {
					return typedValue.data;
				} else if (typedValue.type == TypedValue.TYPE_STRING) {
					// A string-typed value points to a resource, so the color is loaded by its
					// resource id. Any failure returns the default color.
					return context.getResources().getColor(typedValue.resourceId);
				}
			}
		}
		catch (Exception e) {
		}
		return defaultColor;
	}
	
	// Uses the platform attribute on Lollipop and later, the library attribute before
	public static int getColorPrimaryDark(Context context, int defaultColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return resolveColor(context, android.R.attr.colorPrimaryDark, defaultColor);
		else
			return resolveColor(context, R.attr.colorPrimaryDark, defaultColor);
	}
	
	// Uses the platform attribute on Lollipop and later, the library attribute before
	public static int getColorAccent(Context context, int defaultColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return resolveColor(context, android.R.attr.colorAccent, defaultColor);
		else
			return resolveColor(context, R.attr.colorAccent, defaultColor);
	}
}
