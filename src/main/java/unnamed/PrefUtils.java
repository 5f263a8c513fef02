/*
 * Reads and writes string values in one private SharedPreferences file. `setPref` also mirrors
 * each write into a static concurrent map that `getPref` itself never reads. A stored value of the
 * wrong type is deleted and the default is returned.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public final class PrefUtils {
    private static final String PLAYER_PREF = "dTPlayer";
    public static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    public static void applyEditor(SharedPreferences.Editor editor) {
        // use apply() through reflection; fall back to commit() if that fails
        try {
            // `apply()` writes asynchronously. If the reflective call throws, the slower
            // synchronous `commit()` is used instead.
            SharedPreferences.Editor.class.getMethod("apply").invoke(editor);
            return;
        } catch (Exception ex) {
            editor.commit();
        }
    }

    public static String getPref(Context context, String key, String defValue) {
        String result = defValue;
        SharedPreferences sp = context.getSharedPreferences(PLAYER_PREF, 0);
        SharedPreferences.Editor editor;
        try {
            // A ClassCastException means the key holds a non-String value. The key is removed and
            // `defValue` is returned.
            result = sp.getString(key, defValue);
        } catch (ClassCastException e) {
            // stored value has a different type; drop it
            editor = sp.edit();
            editor.remove(key);
            applyEditor(editor);
        } catch (Exception e) {
            Log.e("PrefUtils", "failed to get pref: " + key, e);
        }
        return result;
    }

    public static void setPref(Context context, String key, String value) {
        SharedPreferences.Editor sp = context
                .getSharedPreferences(PLAYER_PREF, 0).edit();
        // A null value removes the key from both the file and the map, since ConcurrentHashMap
        // rejects null values.
        if (value != null) {
            sp.putString(key, value);
            cache.put(key, value);

        } else {
            sp.remove(key);
            cache.remove(key);
        }
        applyEditor(sp);
    }
}
