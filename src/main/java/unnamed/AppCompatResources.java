package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Generic {@link android.content.res.Resources} helpers for AppCompat.
 */
public final class AppCompatResources {

    /**
     * One TypedValue per thread, reused by isColorResource so resolving a color type allocates
     * nothing after the first call on each thread.
     */
    private static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal<>();
    /**
     * Keyed weakly by Context so a cached list does not keep a Context alive; each Context maps
     * resource IDs to the list and the Configuration it was inflated under.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> colorStateListCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();

    /**
     * Return a {@link ColorStateList} for the given {@code resId}.
     *
     * <p>If the color resource is a simple color value (e.g. <code>@color/my_color</code>)
     * then a ColorStateList wrapping it will be returned.
     *
     * <p>If the color resource is an XML file, then it will be inflated and returned.
     *
     * @param context the Context to use
     * @param resId   the ID of the color resource
     */
    public static ColorStateList getColorStateList(Context context, int resId) {

        // From API 23 the framework resolves themed XML color lists itself, so the local cache and
        // inflater are bypassed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }

        ColorStateList csl = getCachedColorStateList(context, resId);

        if (csl != null) {
            return csl;
        }

        // Returns null both for plain color values and for XML that fails to inflate; either way
        // the framework lookup below takes over.
        csl = inflateColorStateList(context, resId);

        if (csl != null) {
            // Cache the inflated list so we don't have to inflate it again
            cacheColorStateList(context, resId, csl);
            return csl;
        }
        // Reached for plain color values and failed inflation; these results are not cached.
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Return an {@link Drawable} for the given {@code resId}.
     *
     * @param context the Context to use
     * @param resId   the ID of the drawable resource
     */
    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    /**
     * Inflates an XML color-state-list against the context's theme, returning null instead of
     * throwing so the caller can fall back.
     */
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        if (isColorResource(context, resId)) {
            // If we're trying to inflate a color resource, return null. We use the framework
            // to do so
            return null;
        }
        final Resources r = context.getResources();
        final XmlResourceParser parser = r.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(r,
                parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources",
                "Failed to inflate ColorStateList,"
                    + " leaving it to the framework", e);
        } finally {
            parser.close();
        }
        return null;
    }

    private static ColorStateList getCachedColorStateList(Context context,
                                                          int resId) {
        ColorStateList value = null;

        // Lookup and eviction share one lock with cacheColorStateList because WeakHashMap and
        // SparseArray are not thread-safe.
        synchronized (cacheLock) {
            SparseArray<ColorStateListEntry> entries = colorStateListCache.get(context);
            if (entries != null && entries.size() > 0) {
                ColorStateListEntry entry = entries.get(resId);
                if (entry != null) {
                    // The value isn't null'. Check its configuration
                    if (entry.configuration.

                        equals(context.getResources().

                            getConfiguration())) {
                            // If the current configuration matches the entry's, we can
                            // use it
                            value = entry.colorStateList;
                    } else {
                        // The configuration doesn't match, remove it
                        entries.remove(resId);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Stores the list together with the Configuration current now, so a later lookup under a
     * different configuration evicts it rather than returning stale colors.
     */
    private static void cacheColorStateList(Context context,
                                            int resId, ColorStateList value) {
        synchronized (cacheLock) {
            SparseArray<ColorStateListEntry> entries = colorStateListCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorStateListCache.put(context, entries);
            }
            // append assumes keys arrive in ascending order and otherwise falls back to a slower
            // insert; an existing key is overwritten.
            entries.append(resId,
                new ColorStateListEntry(value,
                    context.getResources().getConfiguration()));
        }
    }

    /**
     * Reuses the thread's shared TypedValue, so the value must not be held past this call.
     */
    private static boolean isColorResource(Context context, int resId) {
        final Resources r = context.getResources();
        final TypedValue value = obtainTypedValue();
        // First, resolve the resource value, following references
        r.getValue(resId, value, true);
        // Now return true if the type is any color type
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
            && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static TypedValue obtainTypedValue() {
        TypedValue tv = typedValueHolder.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueHolder.set(tv);
        }
        return tv;
    }

    static class ColorStateListEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateListEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
