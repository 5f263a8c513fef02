// Stand-in for the radio directory service (OPML-JSON API whose address the app keeps hidden), on
// loopback: /Browse.ashx (nearby top level, or a folder by id), /Search.ashx?query=, /Describe.ashx?id=,
// /Tune.ashx?id= (audio/x-mpegurl, the stations added with a playlist through a .pls) and the station streams
// themselves (each a minute of 440 Hz tone it generates as a WAV, 16-bit PCM mono at 8 kHz, as audio/wav) and
// the station logos (a 64x64 PNG it draws, one solid colour taken from the station's id).
// The genre folders of the top level are those of the stations it holds.
// RadioTimeHelper is pointed here by the system property "radiotime.url".
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RadioDirectoryStandIn extends LocalHttpStandIn {

    public static final class Station {
        public final String id, name, slogan, frequency, genreId, genreName, location;
        public final boolean playlist;

        Station(String id, String name, String slogan, String frequency, String genreId, String genreName, String location, boolean playlist) {
            this.id = id;
            this.name = name;
            this.slogan = slogan;
            this.frequency = frequency;
            this.genreId = genreId;
            this.genreName = genreName;
            this.location = location;
            this.playlist = playlist;
        }
    }

    private final List<Station> stations = new ArrayList<>();
    /**
     * Built once and shared by every stream: 8000 frames a second for 60 seconds at 2 bytes each
     * is 960000 bytes of samples after the 44-byte header.
     */
    private final byte[] audio = tone(8000, 60);

    public RadioDirectoryStandIn() {
        add("s1001", "Loopback FM", "The local sound", "101.1", "g10", "Rock", "Localhost", false);
        add("s1002", "Standin Jazz", "Smooth all day", "88.5", "g20", "Jazz", "Localhost", true);
        add("s1003", "Test Talk Radio", "Voices", "", "g30", "Talk", "Elsewhere", false);
    }

    /** A WAV file of a 440 Hz tone: 16-bit PCM, mono. */
    private static byte[] tone(int rate, int seconds) {
        int frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 2);
        // Amplitude 8000 of the 32767 a 16-bit sample allows.
        for (int i = 0; i < frames; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    /** A station; with playlist, its Tune answer is a .pls playlist instead of the stream. */
    public synchronized void add(String id, String name, String slogan, String frequency, String genreId, String genreName, String location, boolean playlist) {
        stations.add(new Station(id, name, slogan, frequency, genreId, genreName, location, playlist));
    }

    /** The URL a station finally plays from (after Tune and any playlist). */
    public String streamUrl(String id) {
        // The path ends in .mp3, but the /stream/ handler serves the WAV tone as audio/wav.
        return baseUrl() + "/stream/" + id + ".mp3";
    }

    private String item(Station s) {
        return "{\"element\":\"outline\",\"type\":\"audio\",\"text\":" + q(s.name)
                + ",\"URL\":" + q(baseUrl() + "/Tune.ashx?id=" + s.id) + ",\"bitrate\":\"128\",\"reliability\":\"99\""
                + ",\"guide_id\":" + q(s.id) + ",\"subtext\":" + q(s.slogan) + ",\"genre_id\":" + q(s.genreId)
                + ",\"formats\":\"mp3,aac\",\"playing\":" + q(s.genreName + " now") + ",\"item\":\"station\""
                + ",\"image\":" + q(baseUrl() + "/logo/" + s.id + ".png") + ",\"now_playing_id\":" + q(s.id) + ",\"preset_id\":" + q(s.id) + "}";
    }

    private String link(String text, String id, String key) {
        return "{\"element\":\"outline\",\"type\":\"link\",\"text\":" + q(text) + ",\"URL\":"
                + q(baseUrl() + "/Browse.ashx?id=" + id) + ",\"guide_id\":" + q(id) + (key != null ? ",\"key\":" + q(key) : "") + "}";
    }

    private static String result(String title, String body) {
        return "{\"head\":{\"title\":" + q(title) + ",\"status\":\"200\"},\"body\":[" + body + "]}";
    }

    @Override
    protected synchronized Reply handle(Request request) throws Exception {
        String path = request.path;
        if (path.equals("/Browse.ashx")) {
            String id = request.param("id");
            if (id == null) {
                // nearby top level: a section of local stations, genre folders, and a podcast section
                StringBuilder local = new StringBuilder();
                for (Station s : stations) {
                    if (!"Localhost".equals(s.location)) continue;
                    if (local.length() > 0) local.append(',');
                    local.append(item(s));
                }
                Map<String, String> genres = new LinkedHashMap<>();
                for (Station s : stations) genres.put(s.genreId, s.genreName);
                StringBuilder folders = new StringBuilder();
                for (Map.Entry<String, String> genre : genres.entrySet()) {
                    if (folders.length() > 0) folders.append(',');
                    folders.append(link(genre.getValue(), genre.getKey(), null));
                }
                String body = "{\"element\":\"outline\",\"text\":\"Local Stations\",\"key\":\"local\",\"children\":[" + local + "]},"
                        + "{\"element\":\"outline\",\"text\":\"Genres\",\"key\":\"genres\",\"children\":["
                        + folders + "]},"
                        + "{\"element\":\"outline\",\"text\":\"Podcasts\",\"key\":\"podcast\",\"children\":[" + link("Shows", "p1", null) + "]}";
                return Reply.json(200, result("Browse", body));
            }
            StringBuilder sb = new StringBuilder();
            // An id that matches no genre, such as the podcast folder p1, still gets 200 with an
            // empty station list titled with the id.
            String title = id;
            for (Station s : stations) {
                if (!s.genreId.equals(id)) continue;
                title = s.genreName;
                if (sb.length() > 0) sb.append(',');
                sb.append(item(s));
            }
            return Reply.json(200, result(title, "{\"element\":\"outline\",\"text\":\"Stations\",\"key\":\"stations\",\"children\":[" + sb + "]}"));
        }
        if (path.equals("/Search.ashx")) {
            // With no query the empty string matches every station.
            String query = request.param("query") == null ? "" : request.param("query").toLowerCase(Locale.US);
            StringBuilder sb = new StringBuilder();
            for (Station s : stations) {
                if (!(s.name.toLowerCase(Locale.US).contains(query) || s.genreName.toLowerCase(Locale.US).contains(query))) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(item(s));
            }
            return Reply.json(200, result("Search", sb.toString()));
        }
        if (path.equals("/Describe.ashx")) {
            Station s = find(request.param("id"));
            // An unknown id gives 200 with an empty body, not an error.
            if (s == null) return Reply.json(200, result("Describe", ""));
            return Reply.json(200, result("Describe", "{\"element\":\"station\",\"guide_id\":" + q(s.id) + ",\"name\":" + q(s.name)
                    + ",\"slogan\":" + q(s.slogan) + ",\"frequency\":" + q(s.frequency) + ",\"genre_name\":" + q(s.genreName)
                    + ",\"logo\":" + q(baseUrl() + "/logo/" + s.id + ".png") + ",\"location\":" + q(s.location)
                    + ",\"url\":" + q("http://" + s.id + ".station.invalid/") + "}"));
        }
        if (path.equals("/Tune.ashx")) {
            Station s = find(request.param("id"));
            if (s == null) return Reply.text(404, "text/plain", "unknown station");
            String target = s.playlist ? baseUrl() + "/pls/" + s.id + ".pls" : streamUrl(s.id);
            return Reply.text(200, "audio/x-mpegurl", target + "\n");
        }
        if (path.startsWith("/pls/") && path.endsWith(".pls")) {
            // Any id gets a playlist, known or not.
            String id = path.substring(5, path.length() - 4);
            return Reply.text(200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(id) + "\nTitle1=" + id + "\nVersion=2\n");
        }
        if (path.startsWith("/stream/")) {
            // Every stream path, whatever the id, gets the same one-minute tone.
            return new Reply(200, "audio/wav", audio);
        }
        if (path.startsWith("/logo/") && path.endsWith(".png")) {
            Station s = find(path.substring(6, path.length() - 4));
            return s == null ? null : new Reply(200, "image/png", png(s.id, 64));
        }
        return null;
    }

    private Station find(String id) {
        for (Station s : stations) if (s.id.equals(id)) return s;
        return null;
    }
}
