/*
 * Holds podcast helpers backed by the NGPodcastStore content provider: a fixed category table, and
 * code that stores podcast results. savePodcasts matches each JSON entry to an existing row by
 * feed URL and queues new rows for one bulk insert. For rows already stored, it either adds
 * directory mappings for a search or sets the featured flag, depending on searchId. Related
 * podcasts are linked through saveRelatedPodcasts, addRelatedPodcast and getRelatedPodcastIds.
 * These look both podcasts up by feed URL and add a pair row only when the pair is not already
 * recorded.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.providers.NGPodcastStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PodcastProviderUtil {
    /**
     * Built lazily on the first getCategories call, then shared by every later caller.
     */
    private static CategoryInfo[] categories;

    public static final class CategoryInfo {
        // category id
        public int genreId;

        // category icon resource id
        public int iconRes;

        // category title resource id
        public int titleRes;

        public CategoryInfo(int genreId, int iconRes, int titleRes) {
            this.genreId = genreId;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

    /**
     * The check and the build run inside a lock on the class, so concurrent first calls build the
     * array once; every call returns that same array instance.
     */
    public static CategoryInfo[] getCategories() {
        synchronized (PodcastProviderUtil.class) {
            if (categories == null) {
                final ArrayList<CategoryInfo> list = new ArrayList<CategoryInfo>();

                list.add(new CategoryInfo(1301, R.drawable.category_icon_arts, R.string.category_arts));
                list.add(new CategoryInfo(1321, R.drawable.category_icon_business, R.string.category_business));
                list.add(new CategoryInfo(1303, R.drawable.category_icon_comedy, R.string.category_comedy));
                list.add(new CategoryInfo(1304, R.drawable.category_icon_education, R.string.category_education));
                list.add(new CategoryInfo(1323, R.drawable.category_icon_games, R.string.category_games));
                list.add(new CategoryInfo(1325, R.drawable.category_icon_government, R.string.category_government));
                list.add(new CategoryInfo(1307, R.drawable.category_icon_health, R.string.category_health));
                list.add(new CategoryInfo(1305, R.drawable.category_icon_kids, R.string.category_kids));
                list.add(new CategoryInfo(1310, R.drawable.category_icon_music, R.string.category_music));
                list.add(new CategoryInfo(1311, R.drawable.category_icon_news, R.string.category_news));
                list.add(new CategoryInfo(1314, R.drawable.category_icon_religion, R.string.category_religion));
                list.add(new CategoryInfo(1315, R.drawable.category_icon_science, R.string.category_science));
                list.add(new CategoryInfo(1324, R.drawable.category_icon_society, R.string.category_society));
                list.add(new CategoryInfo(1318, R.drawable.category_icon_tech, R.string.category_tech));
                list.add(new CategoryInfo(1309, R.drawable.category_icon_tv, R.string.category_tv));
                list.add(new CategoryInfo(1316, R.drawable.category_icon_sports, R.string.category_sports));

                categories = list.toArray(new CategoryInfo[list.size()]);
            }
        }

        return categories;
    }

    /**
     * Maps null and any casing of "unknown" to an empty string, e.g. "Unknown" -> "", so
     * placeholder authors are treated as missing.
     */
    public static String sanitize(final String s) {
        if (s == null || "unknown".equalsIgnoreCase(s))
            return "";
        else
            return s;
    }

    /**
     * Saves podcasts from a JSON array, updating the ones that already exist.
     *
     * @param searchId search id, or -2 for featured, or -3 for related
     */
    public static void savePodcasts(final Context context, final JSONArray podcasts,
                                    final long searchId) {
        // searchId selects the extra column set on new rows: 0 or above sets SearchId, -2 sets
        // Featured, and -3 or any other negative value sets neither.
        final int length = podcasts.length();

        final List<Long> updates = new ArrayList<Long>();
        final List<ContentValues> inserts = new ArrayList<ContentValues>(length);
        final HashMap<String, JSONArray> relatedPodcasts = new HashMap<String, JSONArray>();

        JSONObject obj;

        String s;
        long podcastId;

        // One-element argument array, refilled for each lookup.
        String[] selectionArg = new String[1];

        final ContentResolver contentResolver = context.getContentResolver();

        for (int i = 0; i < length; i++) {
            obj = podcasts.optJSONObject(i);

            if (obj != null) {
                // Keys are tried in two spellings, feed_url then feedUrl; title, image and author
                // below fall back to collectionName, artworkUrl600 and artistName the same way.
                String feedUrl = obj.optString("feed_url", obj.optString("feedUrl"));

                // missing feed url
                if (TextUtils.isEmpty(feedUrl)) {
                    Log.e("NGPodcastProviderUtil", "missing feed_url: " + obj.toString());

                    continue;
                }

                String title = obj.optString("title", obj.optString("collectionName"));

                // missing title
                if (TextUtils.isEmpty(title)) {
                    Log.e("NGPodcastProviderUtil", "missing title: " + obj.toString());

                    continue;
                }

                selectionArg[0] = feedUrl;
                // A result of -1 is treated as no stored row. Lookups see only rows stored before
                // this call, because inserts are batched at the end, so a feed URL repeated within
                // the same array is queued for insert twice.
                podcastId = ContentUtils.getLong(context, NGPodcastStore.Podcasts.getPodcastsUri(),
                        "_id", "FeedUrl=?",
                        selectionArg, null, -1);

                if (podcastId != -1) {
                    Log.d("NGPodcastProviderUtil", "updating podcast: " + title);

                    // An existing row is not rewritten; only its id is kept, for the directory or
                    // featured handling after the loop.
                    updates.add(podcastId);
                } else {
                    final ContentValues values = new ContentValues();

                    values.put("Title", title);
                    values.put("Description", obj.optString("description"));

                    values.put("ImageUri", obj.optString("image_url",
                            obj.optString("artworkUrl600")));
                    values.put("FeedUrl", feedUrl);

                    final String author = sanitize(obj.optString("author", obj.optString("artistName")));

                    // Author is omitted rather than stored empty when sanitize blanks it.
                    if (author.length() > 0)
                        values.put("Author", author);

                    if (searchId >= 0) {
                        Log.d("NGPodcastProviderUtil", "inserting podcast: " + title);

                        // if search id is set, reference that
                        values.put("SearchId", searchId);
                    } else if (searchId == -2) {
                        // if searchid==-2, flag as featured
                        Log.d("NGPodcastProviderUtil", "inserting featured podcast: " + title);

                        values.put("Featured", 1);
                    } else if (searchId == -3) {
                        Log.d("NGPodcastProviderUtil", "inserting related podcast: " + title);
                    }

                    inserts.add(values);
                }
            }
        }

        // podcasts that already exist
        if (updates.size() > 0) {
            // podcast results searches
            if (searchId >= 0) {
                // add new podcast ids to directory as necessary
                final ArrayList<ContentValues> directoryValues = new ArrayList<ContentValues>();

                // One lookup per existing podcast, so a podcast already mapped to this search is
                // not added to the directory a second time.
                for (int i = 0; i < updates.size(); i++) {
                    podcastId = updates.get(i);

                    // check if mapping exists
                    final boolean directoryEntryExists = ContentUtils.getLong(context,
                            NGPodcastStore.Directory.getDirectoryUri(), "_id", "SearchId=? AND PodcastId=?",
                            new String[]{String.valueOf(searchId), String.valueOf(podcastId)}, null, -1) != -1;

                    // add to list if mapping does not exist
                    if (!directoryEntryExists) {
                        final ContentValues dValues = new ContentValues(2);

                        dValues.put("SearchId", searchId);
                        dValues.put("PodcastId", podcastId);

                        directoryValues.add(dValues);
                    }
                }

                // if we have directory mappings to add, add them
                if (directoryValues.size() > 0) {
                    // add entries to the directory table
                    Log.d("NGPodcastProviderUtil",
                            "updated " + contentResolver.bulkInsert(NGPodcastStore.Directory.getDirectoryUri(),
                                    directoryValues.toArray(new ContentValues[directoryValues.size()])) + " podcasts");
                }
                // featured podcast results
            } else if (searchId == -2) {
                // For featured results, every existing row gets Featured set in a single update.
                final ContentValues values = new ContentValues(1);

                values.put("Featured", 1);

                // The ids are longs, so joining them is enough to build the list. Example: updates
                // [4, 9] give "_id IN (4,9)". With searchId -3, existing rows are left untouched.
                s = "_id IN (" + TextUtils.join(",", updates) + ")";

                Log.d("NGPodcastProviderUtil",
                        "updated " + contentResolver.update(NGPodcastStore.Podcasts.getPodcastsUri(), values, s, null) + " podcasts with featured flag");
            }
        }

        // All new rows go in one bulkInsert after the loop.
        if (inserts.size() > 0) {
            Log.d("NGPodcastProviderUtil",
                    "inserted " + contentResolver.bulkInsert(NGPodcastStore.Podcasts.getPodcastsUri(),
                            inserts.toArray(new ContentValues[inserts.size()])) + " podcasts");
        }

        // Keys are feed URLs and values are their related-podcast arrays; each entry is removed
        // from the map once saved.
        if (relatedPodcasts.size() > 0) {
            final Iterator<Map.Entry<String, JSONArray>> iterator = relatedPodcasts.entrySet().iterator();

            // for each podcast that has related podcasts
            while (iterator.hasNext()) {
                Map.Entry<String, JSONArray> entry = iterator.next();

                saveRelatedPodcasts(context, entry.getKey(), entry.getValue());

                iterator.remove();
            }
        }
    }

    /**
     * Both the podcast and every related podcast must already be stored, because they are looked
     * up by feed URL and any miss throws IllegalStateException. That is why this runs after the
     * inserts in savePodcasts.
     */
    private static void saveRelatedPodcasts(final Context context,
                                            final String feedUrl, final JSONArray podcasts) {
        final Uri uri = NGPodcastStore.Podcasts.getPodcastsUri();
        final String[] selectionArg = new String[1];

        selectionArg[0] = feedUrl;

        long podcastId = ContentUtils.getLong(context, uri,
                "_id", "FeedUrl=?",
                selectionArg, null, -1);

        if (podcastId == -1)
            throw new IllegalStateException("podcast is missing");

        long relatedId;

        for (int i = 0; i < podcasts.length(); i++) {
            final JSONObject obj = podcasts.optJSONObject(i);

            if (obj != null) {
                final String relatedFeedUrl = obj.optString("feed_url");

                // missing feed url
                if (relatedFeedUrl == null) {
                    Log.e("NGPodcastProviderUtil", "missing feed_url: " + obj.toString());

                    continue;
                } else if (relatedFeedUrl.equals(feedUrl)) {
                    continue;
                }

                selectionArg[0] = relatedFeedUrl;
                relatedId = ContentUtils.getLong(context, uri,
                        "_id", "FeedUrl=?",
                        selectionArg, null, -1);

                if (relatedId == -1)
                    throw new IllegalStateException("related podcast is missing");

                PodcastProviderUtil.addRelatedPodcast(context, podcastId, relatedId);
            }
        }
    }

    /**
     * Adds a pair row only when the pair is not already recorded for podcast1, from either side.
     * If the existing pairs cannot be read (null), nothing is inserted.
     */
    private static void addRelatedPodcast(final Context context,
                                          final long podcast1Id, final long podcast2Id) {
        if (podcast1Id == -1 || podcast2Id == -1)
            throw new IllegalArgumentException("invalid podcast id(s)");
        else if (podcast1Id == podcast2Id)
            throw new IllegalArgumentException("podcast ids cannot be the same");

        final ContentResolver contentResolver = context.getContentResolver();
        final Long[] existingRelatedIds = PodcastProviderUtil.getRelatedPodcastIds(contentResolver, podcast1Id);

        // ids for podcast1 exist and podcast2 related id does not exist
        if (existingRelatedIds != null
                && !Arrays.asList(existingRelatedIds).contains(podcast2Id)) {
            final Uri uri = NGPodcastStore.RelatedPodcasts.getRelatedPodcastsUri();
            final ContentValues values = new ContentValues();

            values.put("Podcast1Id", podcast1Id);
            values.put("Podcast2Id", podcast2Id);

            contentResolver.insert(uri, values);
        }
    }

    /**
     * Returns the ids paired with podcast1Id, an empty array when it has no pairs, or null when
     * the query returns no cursor or throws. The cursor is closed in every case.
     */
    private static Long[] getRelatedPodcastIds(final ContentResolver resolver,
                                               final long podcast1Id) {
        final Uri uri = NGPodcastStore.RelatedPodcasts.getRelatedPodcastUri(podcast1Id);
        Cursor cursor = null;

        try {
            cursor = resolver.query(uri, null, null, null, null);

            if (cursor != null) {
                final LinkedList<Long> values = new LinkedList<Long>();

                int podcast1Col = cursor.getColumnIndex("Podcast1Id");
                int podcast2Col = cursor.getColumnIndex("Podcast2Id");

                long podcastId1;
                long podcastId2;

                while (cursor.moveToNext()) {
                    podcastId1 = cursor.getLong(podcast1Col);
                    podcastId2 = cursor.getLong(podcast2Col);

                    // A pair can store the queried podcast in either column, so the other column
                    // is taken. Example: the row (7, 3) queried for 3 yields 7.
                    values.add((podcastId1 == podcast1Id ? podcastId2 : podcastId1));
                }

                return values.toArray(new Long[values.size()]);
            }
        } catch (Exception e) {
            Log.e("NGPodcastProviderUtil", "error getting related podcast ids", e);
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        return null;
    }
}
