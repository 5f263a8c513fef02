// Stand-in for OneDrive: the Microsoft identity token endpoints (login.microsoftonline.com
// common/oauth2/v2.0/token and login.live.com oauth20_token.srf: authorization_code and refresh_token
// grants) and the Graph drive API (graph.microsoft.com/v1.0/me/: drive (quota), drive/items/{id},
// drive/items/{id}/content (302 to the bytes), DELETE drive/items/{id}, drive/root/delta paged through
// @odata.nextLink and ending in @odata.deltaLink; the older api.onedrive.com/v1.0/ drive/root/view.delta
// with @delta.token too), on loopback. Access tokens expire when the test says so; a used refresh token is
// replaced by a new one. A file's type is that of its name's extension; an audio file listed with its tags
// also gets the length the demuxer stand-in reads from its bytes. OneDriveClient is pointed here by the
// system property "onedrive.url".
package standin;

import com.valreVel.media.StandInDemuxer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OneDriveStandIn extends LocalHttpStandIn {

    static final class Item {
        final String id, name, parentId, mimeType;
        final byte[] content;
        final boolean folder;
        final String album, artist, title;

        Item(String id, String name, String parentId, boolean folder, String mimeType, byte[] content, String album, String artist, String title) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.folder = folder;
            this.mimeType = mimeType;
            this.content = content;
            this.album = album;
            this.artist = artist;
            this.title = title;
        }
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    /** Change log: item id per change, null item in the map = deleted. */
    private final List<String> changes = new ArrayList<>();
    public final String authCode = "standin-auth-code";
    private String refreshToken = "standin-refresh-0";
    private String accessToken = null;
    private int tokenSerial = 0;
    public int pageSize = 50;
    public long quotaTotal = 5L * 1024 * 1024 * 1024;
    public String userId = "standin-user-1";
    public String displayName = "Stand-in OneDrive";
    private boolean failNextDeltaWith410 = false;

    public OneDriveStandIn() {
        items.put("root", new Item("root", "root", null, true, null, null, null, null, null));
    }

    /** Value for "onedrive.url". */
    public String url() {
        return baseUrl() + "/";
    }

    public synchronized String currentRefreshToken() {
        return refreshToken;
    }

    public synchronized String currentAccessToken() {
        return accessToken;
    }

    /** Makes the current access token unusable (as after its expiry). */
    public synchronized void expireAccessToken() {
        accessToken = null;
    }

    /** The next delta request with a token answers 410 Gone (an expired change token). */
    public synchronized void expireDeltaToken() {
        failNextDeltaWith410 = true;
    }

    public synchronized void addFolder(String id, String name, String parentId) {
        put(new Item(id, name, parentId, true, null, null, null, null, null));
    }

    public synchronized void addAudio(String id, String name, String parentId, byte[] content, String album, String artist, String title) {
        put(new Item(id, name, parentId, false, typeOf(name), content, album, artist, title));
    }

    public synchronized void remove(String id) {
        items.remove(id);
        changes.add(id);
    }

    public synchronized boolean exists(String id) {
        return items.containsKey(id);
    }

    private void put(Item item) {
        items.put(item.id, item);
        changes.add(item.id);
    }

    private String path(Item item) {
        // "/drive/root:" followed by the folder path of the item's parent
        StringBuilder sb = new StringBuilder();
        String p = item.parentId;
        while (p != null && !"root".equals(p)) {
            Item parent = items.get(p);
            if (parent == null) break;
            sb.insert(0, "/" + parent.name.replace(" ", "%20"));
            p = parent.parentId;
        }
        return "/drive/root:" + sb;
    }

    private String itemJson(String id) {
        Item it = items.get(id);
        if (it == null) return "{\"id\":" + q(id) + ",\"deleted\":{\"state\":\"deleted\"}}";
        StringBuilder sb = new StringBuilder("{\"id\":").append(q(it.id)).append(",\"name\":").append(q(it.name));
        if (it.parentId != null) sb.append(",\"parentReference\":{\"driveId\":\"d1\",\"id\":").append(q(it.parentId)).append(",\"path\":").append(q(path(it))).append('}');
        if (it.folder) {
            int children = 0;
            for (Item c : items.values()) if (it.id.equals(c.parentId)) children++;
            sb.append(",\"folder\":{\"childCount\":").append(children).append("},\"size\":0");
        } else {
            sb.append(",\"size\":").append(it.content.length).append(",\"file\":{\"mimeType\":").append(q(it.mimeType)).append('}');
            if (it.title != null) {
                sb.append(",\"audio\":{\"album\":").append(q(it.album)).append(",\"artist\":").append(q(it.artist)).append(",\"title\":").append(q(it.title));
                long duration = durationMs(it.content);
                if (duration > 0) sb.append(",\"duration\":").append(duration);
                sb.append('}');
            }
        }
        return sb.append('}').toString();
    }

    /** The media's length in ms, as OneDrive reads it from the file (0 when it cannot read it). */
    private static long durationMs(byte[] content) {
        try {
            return StandInDemuxer.of(content).getDurationUs() / 1000;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private String issueTokens() {
        tokenSerial++;
        // Each issue replaces the single stored access token, so the previous one stops working at
        // once, and the expires_in of 3600 is never enforced: only expireAccessToken ends a token.
        // Microsoft's real access tokens stay valid for their lifetime even after a newer one is
        // issued.
        accessToken = "standin-access-" + tokenSerial;
        refreshToken = "standin-refresh-" + tokenSerial;
        return "{\"token_type\":\"Bearer\",\"scope\":\"https://graph.microsoft.com/Files.ReadWrite\",\"expires_in\":3600,\"ext_expires_in\":3600,"
                + "\"access_token\":" + q(accessToken) + ",\"refresh_token\":" + q(refreshToken) + "}";
    }

    @Override
    protected synchronized Reply handle(Request request) {
        String path = request.path;
        if (path.equals("/common/oauth2/v2.0/token") || path.equals("/oauth20_token.srf")) {
            String grant = request.param("grant_type");
            // Only the grant type and the code are checked. The client_id, client_secret,
            // redirect_uri and scope are never read, whereas the Microsoft identity platform
            // rejects a token request without a valid client_id.
            if ("authorization_code".equals(grant) && authCode.equals(request.param("code"))) return Reply.json(200, issueTokens());
            if ("refresh_token".equals(grant) && refreshToken.equals(request.param("refresh_token"))) return Reply.json(200, issueTokens());
            return Reply.json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"The provided grant is invalid or expired.\"}");
        }
        String api;
        if (path.startsWith("/v1.0/me/")) api = path.substring("/v1.0/me/".length());
        else if (path.startsWith("/v1.0/")) api = path.substring("/v1.0/".length());
        else if (path.startsWith("/content/")) {
            Item it = items.get(path.substring("/content/".length()));
            return it == null || it.folder ? null : new Reply(200, it.mimeType, it.content);
        } else return null;

        String auth = request.header("Authorization");
        if (accessToken == null || auth == null || !auth.equals("Bearer " + accessToken)) {
            return Reply.json(401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token has expired or is not yet valid.\"}}");
        }
        if (api.equals("drive")) {
            long used = 0;
            for (Item it : items.values()) if (it.content != null) used += it.content.length;
            // The quota's deleted is always 0 and its state is always normal here. Its used value
            // counts only the bytes of the files stored now.
            return Reply.json(200, "{\"id\":\"d1\",\"driveType\":\"personal\",\"owner\":{\"user\":{\"id\":" + q(userId) + ",\"displayName\":" + q(displayName)
                    + "}},\"quota\":{\"total\":" + quotaTotal + ",\"used\":" + used + ",\"remaining\":" + (quotaTotal - used) + ",\"deleted\":0,\"state\":\"normal\"}}");
        }
        if (api.equals("drive/root/delta") || api.equals("drive/root/view.delta")) {
            boolean graph = api.equals("drive/root/delta");
            String token = request.param("token");
            if (token != null && failNextDeltaWith410) {
                failNextDeltaWith410 = false;
                return Reply.json(410, "{\"error\":{\"code\":\"resyncRequired\",\"message\":\"Resync required.\"}}");
            }
            int start = token == null ? 0 : Integer.parseInt(token);
            if (token == null) {
                // a full listing: every item that exists now, once
                changes.clear();
                changes.addAll(items.keySet());
            }
            int end = Math.min(changes.size(), start + pageSize);
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (i > start) sb.append(',');
                sb.append(itemJson(changes.get(i)));
            }
            String base = baseUrl() + path;
            String link;
            if (end < changes.size()) {
                link = graph ? ",\"@odata.nextLink\":" + q(base + "?token=" + end) : ",\"@odata.nextLink\":" + q(base + "?token=" + end) + ",\"@delta.token\":" + q(String.valueOf(end));
            } else {
                link = graph ? ",\"@odata.deltaLink\":" + q(base + "?token=" + end) : ",\"@delta.token\":" + q(String.valueOf(end));
            }
            return Reply.json(200, "{\"value\":[" + sb + "]" + link + "}");
        }
        if (api.startsWith("drive/items/")) {
            String rest = api.substring("drive/items/".length());
            boolean content = rest.endsWith("/content");
            String id = content ? rest.substring(0, rest.length() - 8) : rest;
            Item it = items.get(id);
            if (it == null) return Reply.json(404, "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"Item does not exist\"}}");
            if (request.method.equals("DELETE")) {
                remove(id);
                return Reply.status(204);
            }
            if (content) {
                return Reply.status(302).header("Location", baseUrl() + "/content/" + id);
            }
            return Reply.json(200, itemJson(id));
        }
        return null;
    }
}
