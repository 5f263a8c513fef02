// Stand-in for the podcast publishers' web servers: serves the RSS feeds and enclosure files that a test
// puts in (any path), on loopback. A path can be put behind HTTP Basic or Digest (RFC 2617, MD5, qop=auth)
// authentication, as protected feeds are. rss() writes a feed whose enclosures carry the sizes and types of
// the files served here.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastFeedStandIn extends LocalHttpStandIn {
    private static final String REALM = "podcasts@standin";

    private static final class Resource {
        final String contentType;
        final byte[] body;
        String scheme; // null, "Basic" or "Digest"
        String user;
        String password;

        Resource(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    private final String nonce = Long.toHexString(System.nanoTime()) + "5ca1ab1e";

    /** Serves xml at path as an RSS feed; returns its full URL. */
    public String putFeed(String path, String xml) {
        resources.put(path, new Resource("application/rss+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8)));
        return url(path);
    }

    /** Serves bytes at path (an enclosure); returns its full URL. */
    public String putFile(String path, String contentType, byte[] body) {
        resources.put(path, new Resource(contentType, body));
        return url(path);
    }

    public String url(String path) {
        return baseUrl() + path;
    }

    public void requireBasic(String path, String user, String password) {
        protect(path, "Basic", user, password);
    }

    public void requireDigest(String path, String user, String password) {
        protect(path, "Digest", user, password);
    }

    private void protect(String path, String scheme, String user, String password) {
        Resource r = resources.get(path);
        if (r == null) throw new IllegalArgumentException("nothing at " + path);
        r.scheme = scheme;
        r.user = user;
        r.password = password;
    }

    /**
     * A small RSS 2.0 feed with iTunes tags. Each episode is {title, guid, enclosure url, duration,
     * pubDate (RFC 822)}. An enclosure served here is given its file's size and type (else length 0,
     * unknown, and audio/mpeg).
     */
    public String rss(String title, String author, String[][] episodes) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
          .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
          .append("<title>").append(title).append("</title>\n")
          .append("<link>http://example.invalid/</link>\n")
          .append("<description>").append(title).append(" feed</description>\n")
          .append("<itunes:author>").append(author).append("</itunes:author>\n");
        for (String[] e : episodes) {
            Resource file = e[2].startsWith(baseUrl() + "/") ? resources.get(e[2].substring(baseUrl().length())) : null;
            sb.append("<item>\n<title>").append(e[0]).append("</title>\n")
              .append("<guid>").append(e[1]).append("</guid>\n")
              .append("<description>").append(e[0]).append(" notes</description>\n")
              .append("<enclosure url=\"").append(e[2]).append("\" length=\"").append(file != null ? file.body.length : 0)
              .append("\" type=\"").append(file != null ? file.contentType.split(";")[0] : "audio/mpeg").append("\"/>\n")
              .append("<itunes:duration>").append(e[3]).append("</itunes:duration>\n")
              .append("<pubDate>").append(e[4]).append("</pubDate>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    @Override
    protected Reply handle(Request request) throws Exception {
        Resource r = resources.get(request.path);
        if (r == null) return null;
        if (r.scheme != null && !authorized(r, request)) {
            String challenge = "Basic".equals(r.scheme)
                    ? "Basic realm=\"" + REALM + "\""
                    : "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"0a0b\", algorithm=MD5";
            return Reply.text(401, "text/plain", "authentication required").header("WWW-Authenticate", challenge);
        }
        return new Reply(200, r.contentType, r.body);
    }

    private boolean authorized(Resource r, Request request) throws Exception {
        String auth = request.header("Authorization");
        if (auth == null) return false;
        if ("Basic".equals(r.scheme)) {
            if (!auth.startsWith("Basic ")) return false;
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(r.user + ":" + r.password);
        }
        if (!auth.startsWith("Digest ")) return false;
        Map<String, String> p = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        if (!r.user.equals(p.get("username")) || !nonce.equals(p.get("nonce")) || !REALM.equals(p.get("realm"))) return false;
        String ha1 = md5(r.user + ":" + REALM + ":" + r.password);
        String ha2 = md5(request.method + ":" + p.get("uri"));
        String expected = p.containsKey("qop")
                ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return expected.equals(p.get("response"));
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
