/*
 * Drives the podcast directory end to end under Robolectric, against a PodcastDirectoryStandIn
 * that the class starts once and points the app at through the podcast.directory.url and
 * podcast.search.url system properties. Some tests open PodcastDirectoryActivity from the podcasts
 * screen's category list or search box. Others call PodcastDirectory's static methods directly.
 * Each then checks the requests the directory recorded, the rows written to NGPodcastStore's
 * podcasts table, or the texts laid out on screen. The directory and its catalogue are shared by
 * every test in the class, and only its request log is cleared between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.valreVel.cloudPlayer.PodcastDirectoryActivity;
import com.valreVel.providers.NGPodcastStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalHttpStandIn;
import standin.PodcastDirectoryStandIn;

/**
 * E2: the podcast directory by category and by search, from PodcastDirectoryActivity's intent, and
 * the directory client's paging and search history, against the local directory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastDirectoryTest {
    /**
     * Seeded once in startDirectory and stopped in stopDirectory, so entries a test adds (such as
     * category 1310 below) stay for the tests that run after it.
     */
    private static PodcastDirectoryStandIn directory;
    private Context context;

    @BeforeClass
    public static void startDirectory() {
        // Category 1316 gets five entries and 1318 gets one. categoryPagesReportWhatRemains counts
        // on exactly five in 1316.
        directory = new PodcastDirectoryStandIn();
        for (int i = 1; i <= 5; i++) {
            directory.add(1316, "http://feeds.invalid/sports" + i + ".xml", "Sports Talk " + i, "Coach " + i);
        }
        directory.add(1318, "http://feeds.invalid/loopback.xml", "Loopback Tech", "Ada");
        // Both properties are set before any test runs so that every directory call in the class
        // reaches this directory. anUnreachableDirectoryIsAnErrorNotAnEmptyList swaps them briefly
        // and puts them back.
        System.setProperty("podcast.directory.url", directory.directoryUrl());
        System.setProperty("podcast.search.url", directory.searchUrl());
    }

    @AfterClass
    public static void stopDirectory() {
        directory.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Only the request log is cleared, so lastRequest sees just the requests made by the
        // current test.
        directory.clearRequests();
    }

    /**
     * Reads the Title column of every row in the podcasts table and sorts the list, so tests can
     * check contents and counts whatever order the provider returns. A null cursor gives an empty
     * list.
     */
    private List<String> podcastTitles() {
        List<String> titles = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Podcasts.getPodcastsUri(), new String[]{"Title"}, null, null, null)) {
            while (c != null && c.moveToNext()) titles.add(c.getString(0));
        }
        Collections.sort(titles);
        return titles;
    }

    /**
     * Polls for up to 20 seconds. Each round runs 50 ms of main-looper time, checks the condition,
     * then sleeps 50 ms on the test thread so background fetches can progress. A timeout throws an
     * AssertionError naming what was awaited, and an exception from the condition ends the wait at
     * once.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // the looper clock moves with real time, so delayed messages (the provider's change notices) come due
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The texts the screen shows once laid out. */
    private static List<String> shown(android.app.Activity activity) {
        // The decor view is measured and laid out at exactly 1080 by 1920 so the lists create rows
        // for their visible items. Only rows that fit in that height are built and can be found.
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return com.valreVel.cloudPlayer.PodcastScreensTest.texts(root);
    }

    /**
     * Keeps the last recorded request whose path matches exactly, or null if there is none, which
     * the awaits use to mean not yet sent.
     */
    private LocalHttpStandIn.Request lastRequest(String path) {
        LocalHttpStandIn.Request found = null;
        for (LocalHttpStandIn.Request r : directory.requests()) if (r.path.equals(path)) found = r;
        return found;
    }

    @Test
    public void aCategoryPickedOnThePodcastsScreen() throws Exception {
        // with no subscriptions the podcasts screen opens on its categories tab
        com.valreVel.cloudPlayer.PodcastsActivity podcasts = Robolectric.buildActivity(com.valreVel.cloudPlayer.PodcastsActivity.class).setup().get();
        // The categories tab fills asynchronously, so the test waits until the category name is on
        // screen before looking for its row.
        await("categories tab", () -> shown(podcasts).contains("Sports & Recreation"));
        // Finds the CategoryFragment among the activity's fragments and its list by view id. get()
        // throws if no such fragment is attached.
        androidx.recyclerview.widget.RecyclerView categories = podcasts.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.valreVel.cloudPlayer.PodcastsActivity.CategoryFragment).findFirst().get()
                .getView().findViewById(2131296749);
        // Clicks each laid-out row whose texts include the category name. Rows not yet created are
        // not children and are skipped.
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (com.valreVel.cloudPlayer.PodcastScreensTest.texts(categories.getChildAt(i)).contains("Sports & Recreation")) categories.getChildAt(i).performClick();
        }
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and the directory screen is built from it by hand.
        Intent intent = org.robolectric.Shadows.shadowOf(podcasts).getNextStartedActivity();
        assertEquals(PodcastDirectoryActivity.class.getName(), intent.getComponent().getClassName());
        PodcastDirectoryActivity activity = Robolectric.buildActivity(PodcastDirectoryActivity.class, intent).setup().get();
        assertEquals("Sports & Recreation", activity.getTitle().toString());
        await("category request", () -> lastRequest("/api/v1/podcasts/category") != null);
        LocalHttpStandIn.Request request = lastRequest("/api/v1/podcasts/category");
        // catid must be the 1316 seeded for this category. For h the test checks only that it is
        // lowercase hex, not its value.
        assertEquals("1316", request.param("catid"));
        assertTrue(request.param("h").matches("[0-9a-f]+"));
        // Waits first for the rows to reach the provider, then for the list to show them.
        await("category rows", () -> podcastTitles().contains("Sports Talk 1"));
        // the screen's list shows the category's podcasts
        await("rows on screen", () -> shown(activity).contains("Sports Talk 5"));
        assertTrue(shown(activity).containsAll(java.util.Arrays.asList("Sports Talk 1", "Coach 1", "Sports Talk 4")));
    }

    @Test
    public void aSearchFromThePodcastsScreen() throws Exception {
        com.valreVel.cloudPlayer.PodcastsActivity podcasts = Robolectric.buildActivity(com.valreVel.cloudPlayer.PodcastsActivity.class).setup().get();
        // Submitting a query starts PodcastDirectoryActivity rather than searching on the podcasts
        // screen itself.
        podcasts.onQueryTextSubmit("loopback");
        Intent intent = org.robolectric.Shadows.shadowOf(podcasts).getNextStartedActivity();
        assertEquals(PodcastDirectoryActivity.class.getName(), intent.getComponent().getClassName());
        PodcastDirectoryActivity activity = Robolectric.buildActivity(PodcastDirectoryActivity.class, intent).setup().get();
        await("search rows", () -> podcastTitles().contains("Loopback Tech"));
        await("search row on screen", () -> shown(activity).contains("Loopback Tech"));
        // The term goes out as typed, and media is always podcast.
        assertEquals("loopback", lastRequest("/search").param("term"));
        assertEquals("podcast", lastRequest("/search").param("media"));
    }

    /** A category longer than the first page of 20 loads its next page once the end of the list shows. */
    @Test
    public void aLongCategoryLoadsItsNextPageAtTheEndOfTheList() throws Exception {
        // 25 entries in category 1310 fill one page of 20 and leave 5 for a second page, so the
        // table should go from 20 rows to 25.
        for (int i = 1; i <= 25; i++) {
            directory.add(1310, "http://feeds.invalid/music" + i + ".xml", "Music Show " + i, "Host " + i);
        }
        PodcastDirectoryActivity activity = Robolectric.buildActivity(PodcastDirectoryActivity.class,
                new Intent(context, PodcastDirectoryActivity.class).putExtra("CategoryId", 1310)).setup().get();
        // Expects exactly the first page's 20 rows in the table before the list is laid out tall.
        await("first page", () -> podcastTitles().size() == 20);
        // a tall screen shows the whole first page, so its end is in view without scrolling
        android.view.View root = activity.getWindow().getDecorView();
        // Each round lays the screen out 20000 px tall so all 20 rows fit and the list reaches its
        // end, which should trigger the second page's 5 rows.
        await("next page", () -> {
            root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 20000);
            return podcastTitles().size() == 25;
        });
    }

    @Test
    public void categoryPagesReportWhatRemains() {
        // Category 1316 holds five entries. Offset 0 with 2 per page leaves 5 - 2 = 3, offset 2
        // leaves 1, and offset 4 takes the last one and leaves 0. The last request must carry
        // per_page 2.
        assertEquals(3, PodcastDirectory.fetchCategoryRemaining(context, 1316, 0, 2));
        assertEquals(1, PodcastDirectory.fetchCategoryRemaining(context, 1316, 2, 2));
        assertEquals(0, PodcastDirectory.fetchCategoryRemaining(context, 1316, 4, 2));
        assertEquals("2", lastRequest("/api/v1/podcasts/category").param("per_page"));
    }

    @Test
    public void directoryRowsAndSearchesAreKept() {
        // A page size of 10 covers all five entries of 1316, so all five rows land in the table.
        PodcastDirectory.fetchCategoryRemaining(context, 1316, 0, 10);
        assertEquals(5, podcastTitles().size());

        // The search matches on the author Coach 3. A successful search is expected to return 0
        // and to add that podcast's row.
        assertEquals(0, PodcastDirectory.searchPodcasts(context, "coach 3", null, null));
        assertTrue(podcastTitles().contains("Sports Talk 3"));
        // The second call with the same term must return the first call's id, so a repeated search
        // term finds its row instead of adding another.
        long first = PodcastDirectory.findOrInsertRow(context.getContentResolver(), "SearchTerms", "coach 3");
        long again = PodcastDirectory.findOrInsertRow(context.getContentResolver(), "SearchTerms", "coach 3");
        assertEquals(first, again);
    }

    @Test
    public void anUnreachableDirectoryIsAnErrorNotAnEmptyList() {
        // The directory URL is saved and restored in finally, so later tests reach the shared
        // directory even if the assertion fails.
        String saved = System.getProperty("podcast.directory.url");
        // This points at a loopback port where the test expects nothing to answer. The fetch must
        // return -1 rather than 0 remaining, so a failure can be told apart from an empty
        // category.
        System.setProperty("podcast.directory.url", "http://127.0.0.1:9/api/v1/podcasts/");
        try {
            assertEquals(-1, PodcastDirectory.fetchCategoryRemaining(context, 1316, 0, 2));
        } finally {
            System.setProperty("podcast.directory.url", saved);
        }
        System.setProperty("podcast.search.url", "http://127.0.0.1:9/");
        try {
            // A failed search must return -10. The search URL is restored from
            // directory.searchUrl() rather than from a saved copy.
            assertEquals(-10, PodcastDirectory.searchPodcasts(context, "x", null, null));
        } finally {
            System.setProperty("podcast.search.url", directory.searchUrl());
        }
    }
}
