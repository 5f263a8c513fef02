// Stand-in for the Dropbox API v2 hosts (api/content), on loopback, for the served Dropbox SDK: the RPC
// routes the app calls (users/get_current_account, users/get_space_usage, files/list_folder,
// files/list_folder/continue with a cursor of changes, files/get_temporary_link, files/delete) and the
// temporary links themselves (typed by the file name's extension). Only the access token it was given is
// accepted.
// SettingsUtils.getDropboxClient is pointed here by the system property "dropbox.host" (host:port).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxStandIn extends LocalHttpStandIn {
    public final String accessToken;
    public String displayName = "Stand-in Dropbox";
    public long allocated = 2L * 1024 * 1024 * 1024;
    private final Map<String, byte[]> files = new LinkedHashMap<>(); // path_display -> bytes
    private final List<String> changes = new ArrayList<>();         // path_display per change
    private int revision = 0;

    public DropboxStandIn(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Value for "dropbox.host". */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public synchronized void put(String path, byte[] content) {
        files.put(path, content);
        changes.add(path);
    }

    public synchronized boolean exists(String path) {
        return files.containsKey(path);
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private String fileJson(String path, boolean tagged) {
        byte[] content = files.get(path);
        // A new rev is made on every call, so an unchanged file shows a different rev each time it
        // is listed or linked, whereas Dropbox changes a rev only when the file changes; both
        // modified times are fixed values here.
        String rev = String.format("%09x%s", ++revision, "0");
        return "{" + (tagged ? "\".tag\":\"file\"," : "") + "\"name\":" + q(name(path)) + ",\"id\":" + q("id:" + Math.abs(path.hashCode()))
                + ",\"client_modified\":\"2026-12-01T10:00:00Z\",\"server_modified\":\"2026-12-01T10:00:00Z\",\"rev\":" + q(rev)
                + ",\"size\":" + content.length + ",\"path_lower\":" + q(path.toLowerCase()) + ",\"path_display\":" + q(path) + "}";
    }

    private String entryJson(String path) {
        if (files.containsKey(path)) return fileJson(path, true);
        return "{\".tag\":\"deleted\",\"name\":" + q(name(path)) + ",\"path_lower\":" + q(path.toLowerCase()) + ",\"path_display\":" + q(path) + "}";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private String find(String lowerOrDisplay) {
        for (String p : files.keySet()) if (p.equalsIgnoreCase(lowerOrDisplay)) return p;
        return null;
    }

    private static Reply error(int status, String tag) {
        return Reply.json(status, "{\"error_summary\":\"" + tag + "/..\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"" + tag + "\"}}}");
    }

    @Override
    protected synchronized Reply handle(Request request) {
        if (request.path.startsWith("/link/")) {
            String path;
            try {
                path = find(java.net.URLDecoder.decode(request.path.substring(5).replace("+", "%2B"), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                return null;
            }
            return path == null ? null : new Reply(200, typeOf(path), files.get(path));
        }
        if (!request.path.startsWith("/2/")) return null;
        String auth = request.header("Authorization");
        if (auth == null || !auth.equals("Bearer " + accessToken)) {
            return Reply.json(401, "{\"error_summary\":\"invalid_access_token/..\",\"error\":{\".tag\":\"invalid_access_token\"}}");
        }
        String route = request.path.substring(3);
        String body = request.bodyText();
        switch (route) {
            case "users/get_current_account":
                return Reply.json(200, "{\"account_id\":\"dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc\",\"name\":{\"given_name\":\"Stand\","
                        + "\"surname\":\"In\",\"familiar_name\":\"Stand\",\"display_name\":" + q(displayName) + ",\"abbreviated_name\":\"SI\"},"
                        + "\"email\":\"listener@example.com\",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\","
                        + "\"referral_link\":\"https://db.tt/standin\",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},"
                        + "\"root_info\":{\".tag\":\"user\",\"root_namespace_id\":\"3235641\",\"home_namespace_id\":\"3235641\"},\"country\":\"US\"}");
            case "users/get_space_usage": {
                long used = 0;
                for (byte[] b : files.values()) used += b.length;
                return Reply.json(200, "{\"used\":" + used + ",\"allocation\":{\".tag\":\"individual\",\"allocated\":" + allocated + "}}");
            }
            case "files/list_folder":
            case "files/list_folder/continue": {
                int start = 0;
                if (route.endsWith("continue")) {
                    String cursor = field(body, "cursor");
                    if (cursor == null || !cursor.startsWith("c")) return Reply.json(409, "{\"error_summary\":\"reset/..\",\"error\":{\".tag\":\"reset\"}}");
                    start = Integer.parseInt(cursor.substring(1));
                }
                StringBuilder sb = new StringBuilder();
                List<String> seen = new ArrayList<>();
                for (int i = start; i < changes.size(); i++) {
                    String p = changes.get(i);
                    if (seen.contains(p)) continue;
                    seen.add(p);
                    if (sb.length() > 0) sb.append(',');
                    sb.append(entryJson(p));
                }
                return Reply.json(200, "{\"entries\":[" + sb + "],\"cursor\":\"c" + changes.size() + "\",\"has_more\":false}");
            }
            case "files/get_temporary_link": {
                String path = find(field(body, "path"));
                if (path == null) return error(409, "not_found");
                return Reply.json(200, "{\"metadata\":" + fileJson(path, false) + ",\"link\":" + q(baseUrl() + "/link" + path.replace(" ", "%20")) + "}");
            }
            case "files/delete":
            case "files/delete_v2": {
                String path = find(field(body, "path"));
                if (path == null) return error(409, "not_found");
                String json = fileJson(path, true);
                files.remove(path);
                changes.add(path);
                return Reply.json(200, route.endsWith("v2") ? "{\"metadata\":" + json + "}" : json);
            }
            default:
                return Reply.text(400, "text/plain", "Unknown API function: " + route);
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
