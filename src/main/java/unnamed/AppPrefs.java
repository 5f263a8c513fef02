/*
 * Keeps key/value settings in one private SharedPreferences file named after the last segment of
 * the app's package, with a process-wide in-memory map in front of it. Most getters answer from
 * the map when they can; otherwise they read the file through the matching read method and store
 * the result in the map. The put methods and the key-removal methods change the preferences editor
 * and the map together, then call apply(). When a stored value has a different type from the one
 * requested, the file readers delete that key and fall back to the default.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AppPrefs {
    /**
     * Shared by every caller in the process and holds boxed values under the same keys as the
     * preferences file; ConcurrentHashMap rejects null values, which is why the string and
     * string-set paths check for null before putting.
     */
    public static final ConcurrentHashMap<String,Object> cache = new ConcurrentHashMap<>();


    /**
     * Returns the package name from its last dot onward, dot included: a package "org.example.app"
     * gives ".app", and a name with no dot is used whole.
     */
    private static String getPrefsName(Context context) {
        String packageName = context.getPackageName();
        int pos = packageName.lastIndexOf(".");
        return pos != -1
                ? packageName.substring(pos)
                : packageName;
    }

    // shared prefs
    public static boolean hasPref(Context context, String key) {
        // Mode 0 is Context.MODE_PRIVATE; only the file is checked, not the in-memory map.
        return context.getSharedPreferences(getPrefsName(context), 0).contains(key);
    }

    public static boolean hasPrefOrCache(Context context, String key) {
        // True when the key is only cached, for example after getLong cached a default for a key
        // the file never held.
        return cache.containsKey(key) || context.getSharedPreferences(getPrefsName(context), 0).contains(key);
    }

    public static boolean removePref(Context context, String key) {
        // Returns false without touching anything when the key is in neither place; otherwise
        // removes it from both.
        if (!hasPrefOrCache(context, key)) {
            return false;
        }

        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(context), 0).edit();
        prefs.remove(key);
        cache.remove(key);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so no write result is reported.
        prefs.apply();
        return true;
    }

    public static void removePrefs(Context context, String[] keys) {
        // One editor and one apply() cover the whole array; keys that are absent are removed
        // without error.
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(context), 0).edit();
        for (String key : keys) {
            prefs.remove(key);
            cache.remove(key);
        }
        prefs.apply();
    }

    public static void removePrefsWithPrefix(Context context, String[] prefixes) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), 0);
        ArrayList<String> list = new ArrayList<>();

        // Candidates come only from the file, so keys that exist only in the map are left for
        // removeCachedWithPrefix.
        Set<String> allKeys = prefs.getAll().keySet();
        for (String key : allKeys) {
            for (String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    list.add(key);
                    // Stops at the first matching prefix so a key matching two prefixes is listed
                    // once.
                    break;
                }
            }
        }

        // Skips the edit when nothing matched, including when prefixes is empty.
        if (list.size() > 0) {
            removePrefs(context, list.toArray(new String[list.size()]));
        }
    }

    public static void removeCachedWithPrefix(Context context, String[] prefixes) {
        // keySet() is called through AbstractMap, not through ConcurrentHashMap's own keySet()
        Set<String> allKeys = ((AbstractMap<String, Object>) cache).keySet();
        // copy the keys so entries can be removed while iterating
        String[] allKeysArr = allKeys.toArray(new String[cache.size()]);
        for (String key : allKeysArr) {
            for (String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    cache.remove(key);
                    // Once the key is removed, the remaining prefixes need not be checked for it.
                    break;
                }
            }
        }
    }

    public static String getString(Context context, String key, String defaultValue) {
        String value;
        if (cache.containsKey(key)) {
            value = (String) cache.get(key);
        } else {
            // When the key is missing from the file, the default is returned and, if not null,
            // cached, so a later call with a different default still gets the first default until
            // the key is put or removed.
            value = readString(context, key, defaultValue);
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
    }

    public static String readString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), 0);
        try {
            // getString throws ClassCastException when the key holds a value of another type, e.g.
            // an int written by putInt.
            return prefs.getString(key, defaultValue);
        } catch (ClassCastException ex) {
            // type switch
            SharedPreferences.Editor editor = prefs.edit();
            // The mismatched value is deleted so the next read finds the key absent and a later
            // put can store the new type.
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: "+key, e);
        }
        return defaultValue;
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(context), 0).edit();
        // A null value means delete: the key leaves both the file and the map.
        if (value != null) {
            prefs.putString(key, value);
            cache.put(key, value);
        } else {
            prefs.remove(key);
            cache.remove(key);
        }
        prefs.apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        long value;
        Object cached = cache.get(key);
        if (cached != null) {
            // Unboxing cast: a cached Integer under this key throws instead of converting.
            value = (long) cached;
        } else {
            value = readLong(context, key, defaultValue);
            // Stores the result boxed as a Long, including the default when the key is absent, so
            // the next call returns it from the map without reading the file.
            cache.put(key, value);
        }
        return value;
    }

    public static long readLong(Context context, String key, long defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), 0);
        try {
            return prefs.getLong(key, defaultValue);
        } catch (ClassCastException ex) {
            // type switch
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: "+key, e);
        }
        return defaultValue;
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(context), 0).edit();
        prefs.putLong(key, value);
        // The map is updated in the same call, so getLong sees the new value at once.
        cache.put(key, value);
        prefs.apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        int value;
        Object cached = cache.get(key);
        if (cached != null) {
            // Values from the map unbox through the type that putInt or getInt stored, here
            // Integer.
            value = (int) cached;
        } else {
            value = readInt(context, key, defaultValue);
            cache.put(key, value);
        }
        return value;
    }

    public static int readInt(Context context, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), 0);
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException ex) {
            // type switch
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: "+key, e);
        }
        return defaultValue;
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(context), 0).edit();
        prefs.putInt(key, value);
        cache.put(key, value);
        prefs.apply();
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        float value;
        Object cached = cache.get(key);
        if (cached != null) {
            value = (float) cached;
        } else {
            value = readFloat(context, key, defaultValue);
            cache.put(key, value);
        }
        return value;
    }

    public static float readFloat(Context context, String key, float defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), 0);
        try {
            return prefs.getFloat(key, defaultValue);
        } catch (ClassCastException ex) {
            // type switch
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: "+key, e);
        }
        return defaultValue;
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(context), 0).edit();
        prefs.putFloat(key, value);
        cache.put(key, value);
        prefs.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        boolean value;
        Object cached = cache.get(key);
        if (cached != null) {
            value = (boolean) cached;
        } else {
            value = readBoolean(context, key, defaultValue);
            cache.put(key, value);
        }
        return value;
    }

    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), 0);
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException ex) {
            // type switch
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: "+key, e);
        }
        return defaultValue;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(context), 0).edit();
        prefs.putBoolean(key, value);
        cache.put(key, value);
        prefs.apply();
    }

    /**
     * Reads straight from the file with no map lookup; readStringSet is the cached variant and
     * calls this one.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(context), 0);
        try {
            return prefs.getStringSet(key, defaultValue);
        } catch (ClassCastException ex) {
            // type switch
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: "+key, e);
        }
        return defaultValue;
    }

    public static Set<String> readStringSet(Context context, String key, Set<String> defaultValue) {
        Set<String> value;
        if (cache.containsKey(key)) {
            value = (Set<String>) cache.get(key);
        } else {
            // A null result, from an absent key with a null default, is not cached, so each such
            // call reads the file again.
            value = getStringSet(context, key, defaultValue);
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPrefsName(context), 0).edit();
        if (value != null) {
            prefs.putStringSet(key, value);
            // The map holds the caller's set object itself.
            cache.put(key, value);
        } else {
            prefs.remove(key);
            cache.remove(key);
        }
        prefs.apply();
    }
}
