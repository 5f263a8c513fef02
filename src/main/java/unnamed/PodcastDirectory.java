/*
 * Fetches podcast listings from a directory service and a search service. Each result set is saved
 * through PodcastProviderUtil under a search-history row id from findOrInsertRow, so repeated
 * queries reuse one row and only refresh its time. Category queries are signed with a hex hash of
 * the parameters wrapped in a fixed prefix and suffix.
 */
package unnamed;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valreVel.providers.NGPodcastStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastDirectory {
	// prefix and suffix wrapped around the query when computing its signature
	public static final String signPrefix = StringCodec.decode(
		"MjkyOTUwZTAtMThjMy00ZDk0LWE2NWYtMDEzY2UwMmRiZWMz\n" +
		"");
	public static final String signSuffix = StringCodec.decode(
		"MTBlNmEzY2UtY2UyNS00ZDk1LWE2ODYtMjIzMTVkN2VhODJh\n" +
		"");

	/**
	 * A system property can replace the base URL; the path is appended as-is.
	 */
	private static JSONObject fetchJsonFromPath(Context context, String path) {
		// "podcast.directory.url" points the directory at a local stand-in
		return executeJsonCommand(context, path, System.getProperty("podcast.directory.url", "https://cf.service.example/api/v1/podcasts/"));
	}
	
	private static JSONObject executeJsonCommand(Context context, String path, String base)
	{
		String url = base + path;
		WebserviceHelper webservice = new WebserviceHelper(context, url);
		WebserviceHelper.WebserviceResponse response = webservice.get();
		// Null or failed responses and unparsable bodies are logged and give null, which
		// fetchCategoryRemaining turns into -1.
		if (response == null || !response.isSuccess()) {
			Log.e("PodcastDirectory", "executeJSONCommand " + (response == null ? "null result" : "http error " + response.statusCode));
			return null;
		}
		try {
			return new JSONObject(response.getText());
		} catch (JSONException e) {
			Log.e("PodcastDirectory", "json error", e);
		    return null;
		}
	}
	
	private static void signQuery(StringBuilder sb) {
		String query = signPrefix + sb.toString() + signSuffix;
		String signature = CryptoUtils.hashToHex(query.getBytes());
		
		sb.append("&h=");
		sb.append(signature);
	}
	
	/** Retrieve and save categories from the service
	 * @param ctx App context
	 * @param catid the category id
	 * @return number of results still available, 0 if none are left or the response could not be parsed, -1 on error (e.g. network connectivity issues) 
	 */
	public static int fetchCategoryRemaining(Context ctx, int catid, Integer start, Integer per_page) {

		ContentResolver resolver = ctx.getContentResolver();
		StringBuilder sb = new StringBuilder();
		sb.append("catid="); sb.append(catid);
		if (start != null) { sb.append("&start="); sb.append(start); }
		if (per_page != null) { sb.append("&per_page="); sb.append(per_page); }
		
		// Signing has to happen before "category?" is inserted, since the hash covers only the
		// parameter string; the digest is then appended as h.
		signQuery(sb);
		
		sb.insert(0, "category?");
		
		JSONObject json = fetchJsonFromPath(ctx, sb.toString());
		if (json == null) return -1;
		int result_start, result_total;
		JSONArray array = null;
		try {
			array = json.getJSONArray("results");
			result_total = json.getInt("total");
			result_start = json.getInt("start");
		} catch (JSONException e) {
			Log.e("PodcastDirectory", "Couldn't parse server results", e);
			return 0;
		}
		
		// The category id is stored as text in the CategoryId column, and that row's id links the
		// saved podcasts.
		long currentSearchId = findOrInsertRow(resolver, "CategoryId", "" + catid);
		
		PodcastProviderUtil.savePodcasts(ctx, array, currentSearchId);
		
		// Example: total 120, start 40 and 20 results give 60 remaining; a negative value from an
		// inconsistent response is clamped to 0.
		int remaining = result_total - array.length() - result_start;
		
		if (remaining < 0) remaining = 0;
		
		return remaining;
		
	}

	public static int searchPodcasts(Context context, String needle, Integer start, Integer per_page) {
		WebserviceHelper webservice = new WebserviceHelper(context, System.getProperty("podcast.search.url", "https://itunes.apple.com/"));
		Multimap<String, String> map = LinkedListMultimap.create();
		map.put("media", "podcast");
		map.put("limit", "200");
		map.put("term", needle);

		WebserviceHelper.WebserviceResponse response = webservice.getWithParams("search", map);
		if (response == null || !response.isSuccess()) {
			Log.e("PodcastDirectory", "error searching podcasts" + (response != null ? " " + response.statusCode : ""));
			// Any failure here, network or parsing, returns -10; success returns 0 whatever the
			// result count.
			return -10;
		}
		try {
			JSONObject json = new JSONObject(response.getText());
		
			JSONArray array = json.getJSONArray("results");
			// An empty result set creates no history row.
			if (array.length() > 0) {
				long currentSearchId = findOrInsertRow(context.getContentResolver(), "SearchTerms", needle);
				PodcastProviderUtil.savePodcasts(context, array, currentSearchId);
			}
		} catch (Exception e) {
			Log.e("PodcastDirectory", "json error", e);
			return -10;
		}
		return 0;
	}

	public static long findOrInsertRow(ContentResolver resolver, String column, String needle) {
		long currentSearchId = -1;
		
		ContentValues values = new ContentValues();
		values.put("SearchTime", System.currentTimeMillis());
		
		// The column is concatenated into the selection, so it must be a real column name; only
		// needle is bound as an argument.
		String where = column + "=?";
		String[] args = new String[] { needle };
		Cursor cursor = resolver.query(NGPodcastStore.SearchHistory.getSearchHistoryUri(), new String[] { "_id" }, where, args, null);

		// With no match, a new row gets the needle and the time, and its id is parsed from the
		// returned URI's last segment. Otherwise the first match's time is refreshed. The result
		// stays -1 if the insert returns no URI.
		if (cursor == null || cursor.getCount() == 0) {
			values.put(column, needle);
			Uri uri = resolver.insert(NGPodcastStore.SearchHistory.getSearchHistoryUri(), values);
			if (uri != null) currentSearchId = Long.parseLong(uri.getLastPathSegment());
		} else {
			cursor.moveToFirst();
			currentSearchId = cursor.getLong(0);
			resolver.update(NGPodcastStore.SearchHistory.getSearchHistoryItemUri(currentSearchId), values, null, null);
		}

		if (cursor != null) cursor.close();
		
		return currentSearchId;
	}

}
