/*
 * Checks that values written through AppPrefs are stored as well as cached, so they can still be
 * read once the static cache is emptied. It also checks that removing by prefix drops matching
 * keys from both stores and leaves other keys alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The preference cache that every setting of the app goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until the app's own App class is in the build
public class AppPrefsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The cache is static and outlives each test, so it is emptied first to keep values from
        // another test out.
        AppPrefs.cache.clear();
    }

    @Test
    public void valuesOutliveTheCacheAndRemovalByPrefixClearsBoth() {
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        AppPrefs.putString(context, "sort_albums", "title");
        AppPrefs.putInt(context, "sort_songs", 3);
        // With the cache empty, the reads below must come from the stored preferences.
        AppPrefs.cache.clear();
        assertTrue(AppPrefs.getBoolean(context, "FirstLaunchDisplayed", false));
        assertEquals("title", AppPrefs.getString(context, "sort_albums", null));

        AppPrefs.removePrefsWithPrefix(context, new String[] {"sort_"});
        assertFalse(AppPrefs.hasPrefOrCache(context, "sort_albums"));
        // The default 7 comes back because "sort_songs" also starts with "sort_" and was removed
        // with "sort_albums".
        assertEquals(7, AppPrefs.getInt(context, "sort_songs", 7));
        assertTrue(AppPrefs.hasPref(context, "FirstLaunchDisplayed"));
    }
}
