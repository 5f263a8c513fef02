// Stand-in for the online music lookups of MetadataService (album artwork, artist images and biographies),
// on loopback, answering what the app's clients parse:
// - the iTunes search API: GET /itunes/search?media=music&entity=album&attribute=albumTerm&term=
//   -> {resultCount, results:[{collectionName, artistName, artworkUrl100}]} (the url carries "100x100");
// - Last.fm: GET /lastfm/?method=album.search&album= -> {results:{albummatches:{album:[{name, artist,
//   image:[{#text, size}]}]}}}; the artist lookup (its method name is hidden, so it is told apart by its
//   "artist" or "mbid" argument) -> {artist:{name, image:[{#text, size}], bio:{summary}}};
// - Discogs: GET /discogs/database/search?q=&type=artist -> {results:[{id, title}]},
//   GET /discogs/artists/<id> -> {images:[{uri}]}.
// It holds a catalogue of albums and artists and draws their pictures itself: every image url it hands out
// is served as a picture of the size the url asks for, in colours of the item's own.
// The clients are pointed here by the system properties "itunes.url", "lastfm.url" and "discogs.url".
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MusicLookupStandIn extends LocalHttpStandIn {

    private static final class Item {
        final int id;
        final String title, artist, biography;
        final boolean itunes, lastFm;

        Item(int id, String title, String artist, String biography, boolean itunes, boolean lastFm) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.biography = biography;
            this.itunes = itunes;
            this.lastFm = lastFm;
        }
    }

    private final List<Item> albums = new ArrayList<>();
    private final List<Item> artists = new ArrayList<>();

    /** An album the iTunes catalogue lists (and, when lastFm is true, Last.fm too). */
    public synchronized void addAlbum(String title, String artist, boolean itunes, boolean lastFm) {
        albums.add(new Item(albums.size() + 1, title, artist, null, itunes, lastFm));
    }

    /** An artist with a biography and a picture (Last.fm), also found by the Discogs search. */
    public synchronized void addArtist(String name, String biography) {
        artists.add(new Item(artists.size() + 1, name, name, biography, false, true));
    }

    /** Value for "itunes.url". */
    public String itunesUrl() {
        return baseUrl() + "/itunes/";
    }

    /** Value for "lastfm.url". */
    public String lastFmUrl() {
        return baseUrl() + "/lastfm/";
    }

    /** Value for "discogs.url". */
    public String discogsUrl() {
        return baseUrl() + "/discogs/";
    }

    private static final Pattern IMAGE = Pattern.compile("^/(?:itunes|lastfm|discogs)/image/(album|artist)/(\\d+)/(\\d+|_)(?:x\\d+)?[a-z]*\\.(jpg|png)$");

    private static final Pattern LASTFM_IMAGE = Pattern.compile("^/lastfm/serve/(\\d+|_)[sx0-9]*/(album|artist)-(\\d+)\\.png$");

    @Override
    protected synchronized Reply handle(Request request) throws Exception {
        String path = request.path;
        Matcher m = IMAGE.matcher(path);
        Matcher lf = LASTFM_IMAGE.matcher(path);
        if (m.matches() || lf.matches()) {
            // kind, id, size ("_": the full size) and format, from either url form
            String kind = m.matches() ? m.group(1) : lf.group(2);
            int id = Integer.parseInt(m.matches() ? m.group(2) : lf.group(3));
            String sizeText = m.matches() ? m.group(3) : lf.group(1);
            boolean png = !m.matches() || m.group(4).equals("png");
            List<Item> list = kind.equals("album") ? albums : artists;
            if (id < 1 || id > list.size()) return Reply.status(404);
            int size = sizeText.equals("_") ? 600 : Integer.parseInt(sizeText);
            return new Reply(200, png ? "image/png" : "image/jpeg", draw(list.get(id - 1), size, png));
        }
        if (path.equals("/itunes/search") && "music".equals(request.param("media")) && "album".equals(request.param("entity"))) {
            String term = lower(request.param("term"));
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (Item a : albums) {
                if (!a.itunes || !lower(a.title).contains(term)) continue;
                if (n++ > 0) sb.append(',');
                sb.append("{\"wrapperType\":\"collection\",\"collectionType\":\"Album\",\"collectionName\":").append(q(a.title))
                  .append(",\"artistName\":").append(q(a.artist))
                  .append(",\"artworkUrl100\":").append(q(baseUrl() + "/itunes/image/album/" + a.id + "/100x100bb.jpg")).append('}');
            }
            return Reply.json(200, "{\"resultCount\":" + n + ",\"results\":[" + sb + "]}");
        }
        if (path.equals("/lastfm/") || path.equals("/lastfm")) {
            if (request.param("api_key") == null || !"json".equals(request.param("format"))) {
                return Reply.json(400, "{\"error\":10,\"message\":\"Invalid API key\"}");
            }
            if ("album.search".equals(request.param("method"))) {
                String term = lower(request.param("album"));
                StringBuilder sb = new StringBuilder();
                int n = 0;
                for (Item a : albums) {
                    if (!a.lastFm || !lower(a.title).contains(term)) continue;
                    if (n++ > 0) sb.append(',');
                    sb.append("{\"name\":").append(q(a.title)).append(",\"artist\":").append(q(a.artist))
                      .append(",\"image\":").append(lastFmImages("album", a.id, false)).append('}');
                }
                return Reply.json(200, "{\"results\":{\"opensearch:totalResults\":\"" + n + "\",\"albummatches\":{\"album\":[" + sb + "]}}}");
            }
            String name = request.param("artist");
            String mbid = request.param("mbid");
            if (name != null || mbid != null) {
                for (Item a : artists) {
                    if ((name != null && a.title.equalsIgnoreCase(name)) || (mbid != null && mbid.equals(mbid(a)))) {
                        return Reply.json(200, "{\"artist\":{\"name\":" + q(a.title) + ",\"mbid\":" + q(mbid(a))
                                + ",\"image\":" + lastFmImages("artist", a.id, true)
                                + ",\"bio\":{\"summary\":" + q(a.biography) + ",\"content\":" + q(a.biography) + "}}}");
                    }
                }
                return Reply.json(200, "{\"error\":6,\"message\":\"The artist you supplied could not be found\"}");
            }
            return Reply.json(400, "{\"error\":3,\"message\":\"Invalid Method\"}");
        }
        if (path.startsWith("/discogs/")) {
            String auth = request.header("Authorization");
            if (auth == null || !auth.startsWith("Discogs key=")) {
                return Reply.json(401, "{\"message\":\"You must authenticate to access this resource.\"}");
            }
            if (path.equals("/discogs/database/search")) {
                String q = lower(request.param("q"));
                StringBuilder sb = new StringBuilder();
                int n = 0;
                for (Item a : artists) {
                    if (!"artist".equals(request.param("type")) || !lower(a.title).contains(q)) continue;
                    if (n++ > 0) sb.append(',');
                    sb.append("{\"id\":").append(a.id).append(",\"type\":\"artist\",\"title\":").append(q(a.title)).append('}');
                }
                return Reply.json(200, "{\"pagination\":{\"items\":" + n + "},\"results\":[" + sb + "]}");
            }
            if (path.startsWith("/discogs/artists/")) {
                int id = Integer.parseInt(path.substring("/discogs/artists/".length()));
                if (id < 1 || id > artists.size()) return Reply.json(404, "{\"message\":\"Artist not found.\"}");
                Item a = artists.get(id - 1);
                return Reply.json(200, "{\"id\":" + id + ",\"name\":" + q(a.title) + ",\"images\":[{\"type\":\"primary\",\"uri\":"
                        + q(baseUrl() + "/discogs/image/artist/" + id + "/600.jpg") + ",\"width\":600,\"height\":600}]}");
            }
        }
        return null;
    }

    private String lastFmImages(String kind, int id, boolean mega) {
        String[][] sizes = { {"small", "34s"}, {"medium", "64s"}, {"large", "174s"}, {"extralarge", "300x300"}, {"mega", "500x500"} };
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < (mega ? 5 : 4); i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"#text\":").append(q(baseUrl() + "/lastfm/serve/" + sizes[i][1] + "/" + kind + "-" + id + ".png"))
              .append(",\"size\":").append(q(sizes[i][0])).append('}');
        }
        return sb.append(']').toString();
    }

    private static String mbid(Item a) {
        return String.format(Locale.US, "00000000-0000-0000-0000-%012d", a.id);
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    /** A square picture: the item's colour with a band of a second colour, both taken from its name. */
    private static byte[] draw(Item item, int size, boolean png) throws Exception {
        int h = (item.title + "|" + item.artist).hashCode();
        Color main = new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f));
        Color band = new Color(255 - main.getRed(), 255 - main.getGreen(), 255 - main.getBlue());
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(main);
        g.fillRect(0, 0, size, size);
        g.setColor(band);
        g.fillRect(0, size / 3, size, size / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        return out.toByteArray();
    }
}
