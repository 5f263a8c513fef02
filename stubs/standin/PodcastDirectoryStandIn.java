// Stand-in for the podcast directory service (the placeholder cf.service.example: GET
// /api/v1/podcasts/category?catid=&start=&per_page=&h= -> {results:[{feed_url,title,description,
// image_url,author}],total,start}) and for the iTunes search API (GET /search?media=podcast&limit=&term=
// -> {resultCount, results:[{feedUrl,collectionName,artworkUrl600,artistName}]}), on loopback, and the
// podcasts' pictures their answers point to (/art/<n>.png: a 600x600 PNG of one colour it draws per podcast).
// PodcastDirectory is pointed here by the system properties "podcast.directory.url" and "podcast.search.url".
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PodcastDirectoryStandIn extends LocalHttpStandIn {

    public static final class Entry {
        public final int categoryId;
        public final String feedUrl, title, author, description, imageUrl;

        Entry(int categoryId, String feedUrl, String title, String author, String description, String imageUrl) {
            this.categoryId = categoryId;
            this.feedUrl = feedUrl;
            this.title = title;
            this.author = author;
            this.description = description;
            this.imageUrl = imageUrl;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public synchronized void add(int categoryId, String feedUrl, String title, String author) {
        entries.add(new Entry(categoryId, feedUrl, title, author, title + " (description)", baseUrl() + "/art/" + entries.size() + ".png"));
    }

    /** Value for "podcast.directory.url". */
    public String directoryUrl() {
        return baseUrl() + "/api/v1/podcasts/";
    }

    /** Value for "podcast.search.url". */
    public String searchUrl() {
        return baseUrl() + "/";
    }

    @Override
    protected synchronized Reply handle(Request request) throws Exception {
        if (request.path.equals("/api/v1/podcasts/category")) {
            if (request.param("catid") == null || request.param("h") == null) {
                return Reply.json(400, "{\"error\":\"catid and h are required\"}");
            }
            int catid = Integer.parseInt(request.param("catid"));
            int start = request.param("start") != null ? Integer.parseInt(request.param("start")) : 0;
            int perPage = request.param("per_page") != null ? Integer.parseInt(request.param("per_page")) : 25;
            List<Entry> found = new ArrayList<>();
            for (Entry e : entries) if (e.categoryId == catid) found.add(e);
            StringBuilder sb = new StringBuilder("{\"results\":[");
            for (int i = start; i < Math.min(found.size(), start + perPage); i++) {
                Entry e = found.get(i);
                if (i > start) sb.append(',');
                sb.append("{\"feed_url\":").append(q(e.feedUrl)).append(",\"title\":").append(q(e.title))
                  .append(",\"description\":").append(q(e.description)).append(",\"image_url\":").append(q(e.imageUrl))
                  .append(",\"author\":").append(q(e.author)).append('}');
            }
            sb.append("],\"total\":").append(found.size()).append(",\"start\":").append(start).append('}');
            return Reply.json(200, sb.toString());
        }
        if (request.path.equals("/search") && "podcast".equals(request.param("media"))) {
            String term = request.param("term") == null ? "" : request.param("term").toLowerCase(Locale.US);
            int limit = request.param("limit") != null ? Integer.parseInt(request.param("limit")) : 50;
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (Entry e : entries) {
                // A podcast matches only when its title or author contains the whole term as a
                // lower-cased substring, and limit is not capped. The iTunes search API matches
                // the term across more fields and returns at most 200 results.
                if (n >= limit || !(e.title.toLowerCase(Locale.US).contains(term) || e.author.toLowerCase(Locale.US).contains(term))) continue;
                if (n++ > 0) sb.append(',');
                sb.append("{\"kind\":\"podcast\",\"feedUrl\":").append(q(e.feedUrl)).append(",\"collectionName\":").append(q(e.title))
                  .append(",\"artworkUrl600\":").append(q(e.imageUrl)).append(",\"artistName\":").append(q(e.author)).append('}');
            }
            return Reply.json(200, "{\"resultCount\":" + n + ",\"results\":[" + sb + "]}");
        }
        if (request.path.matches("/art/\\d+\\.png")) {
            int n = Integer.parseInt(request.path.substring(5, request.path.length() - 4));
            return n < entries.size() ? new Reply(200, "image/png", png(entries.get(n).feedUrl, 600)) : null;
        }
        return null;
    }
}
