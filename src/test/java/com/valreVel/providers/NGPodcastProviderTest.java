/*
 * Exercises the podcast content provider through a ContentResolver: directory rows keyed by
 * category or search terms, podcasts tied to those rows, episodes joined to their podcast,
 * subscriptions with per-podcast counts, and clearing search history. The single test makes its
 * calls in order, because each later query depends on rows inserted earlier in the same test.
 */
package com.valreVel.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.PodcastDirectory;

/** C6: the podcast provider's tables and queries, as the directory, search and subscription screens use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.valreVel.cloudPlayer.App.class)
public class NGPodcastProviderTest {
    /**
     * Resolver of the Robolectric application; it reaches the provider registered in setUp, so
     * every insert and query below goes through that provider's URIs.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider under its authority for this test; without it the resolver would
        // have nothing to route the store's URIs to.
        Robolectric.setupContentProvider(NGPodcastProvider.class, NGPodcastStore.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts a podcast row tied to a directory row through SearchId and returns the new row id
     * parsed from the URI the provider hands back.
     */
    private long insertPodcast(String title, long searchId) {
        ContentValues v = new ContentValues();
        // The feed URL is built from the title's hash, so the two titles used here get different
        // URLs.
        v.put("FeedUrl", "http://localhost/" + title.hashCode() + ".xml");
        v.put("Title", title);
        v.put("Author", "Someone");
        v.put("SearchId", searchId);
        Uri row = resolver.insert(NGPodcastStore.Podcasts.getPodcastsUri(), v);
        assertNotNull(row);
        return ContentUris.parseId(row);
    }

    @Test
    public void directorySearchEpisodesAndSubscriptions() {
        // Each call returns the id of a directory row holding that column and value, inserting the
        // row first if it is absent; repeating the category call must return the same id rather
        // than add a second row.
        long category = PodcastDirectory.findOrInsertRow(resolver, "CategoryId", "1301");
        long search = PodcastDirectory.findOrInsertRow(resolver, "SearchTerms", "news");
        assertTrue(category > 0 && search > 0 && category != search);
        assertEquals(category, PodcastDirectory.findOrInsertRow(resolver, "CategoryId", "1301"));

        long arts = insertPodcast("The Arts Hour", category);
        long news = insertPodcast("News Daily", search);

        Uri dir = NGPodcastStore.Directory.getDirectoryUri();
        // Filtering the directory by CategoryId returns only the podcast whose SearchId points at
        // the category row, so News Daily, tied to the search row, is left out.
        try (Cursor c = resolver.query(dir, new String[] {"_id", "FullTitle"}, "CategoryId=?", new String[] {"1301"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(arts, c.getLong(0));
            assertEquals("The Arts Hour", c.getString(1));
        }
        try (Cursor c = resolver.query(dir, new String[] {"_id"}, "SearchTerms=?", new String[] {"news"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(news, c.getLong(0));
        }

        ContentValues e = new ContentValues();
        e.put("PodcastId", news);
        e.put("SourceUri", "http://localhost/ep1.mp3");
        e.put("Title", "Episode 1");
        e.put("IsNew", 1);
        Uri ep = resolver.insert(NGPodcastStore.Episodes.getContentUri(), e);
        assertNotNull(ep);
        // The single-episode URI returned by the insert yields columns joined from the podcast:
        // PodcastTitle is News Daily, and IsNew set to 1 reads back as Unlistened 1.
        try (Cursor c = resolver.query(ep, new String[] {"PodcastTitle", "Unlistened"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("News Daily", c.getString(0));
            assertEquals(1, c.getInt(1));
        }

        ContentValues s = new ContentValues();
        s.put("PodcastId", news);
        assertNotNull(resolver.insert(NGPodcastStore.Subscriptions.getSubscriptionsUri(), s));
        // Only subscribed podcasts come back; with one episode inserted as new, EpisodeCount and
        // NewCount are both 1 for News Daily.
        try (Cursor c = resolver.query(NGPodcastStore.Podcasts.getSubscribedPodcastsUri(),
                new String[] {"_id", "EpisodeCount", "NewCount"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(news, c.getLong(0));
            assertEquals(1, c.getInt(1));
            assertEquals(1, c.getInt(2));
        }
        try (Cursor c = resolver.query(NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(news), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        // The categories path is built by hand from the authority; the test only asks that a
        // cursor comes back with rows.
        try (Cursor c = resolver.query(Uri.parse("content://" + NGPodcastStore.AUTHORITY + "/directory/categories"), null, null, null, null)) {
            assertNotNull(c);
            assertTrue(c.getCount() > 0);
        }

        // Deleting search history with no selection removes both directory rows made above: the
        // category row plus the search row make 2, because the repeated category call added none.
        assertEquals(2, resolver.delete(NGPodcastStore.SearchHistory.getSearchHistoryUri(), null, null));
    }
}
