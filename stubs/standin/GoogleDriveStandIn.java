// Stand-in for the Google Drive v2 REST API (www.googleapis.com/drive/v2/), on loopback: about (quota),
// files/{id} (metadata), files/{id}?alt=media (download), POST files/{id}/trash, and changes (paged by
// maxResults through nextLink; startChangeId resumes). Bearer tokens are the local ones that the
// GoogleAuthUtil stand-in hands out ("local:..."); anything else gets 401.
// GoogleDriveClient is pointed here by the system property "googledrive.url".
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveStandIn extends LocalHttpStandIn {
    public static final String FOLDER = "application/vnd.google-apps.folder";

    static final class File {
        final String id, title, mimeType, parentId;
        final byte[] content;
        boolean trashed;

        File(String id, String title, String mimeType, String parentId, byte[] content) {
            this.id = id;
            this.title = title;
            this.mimeType = mimeType;
            this.parentId = parentId;
            this.content = content;
        }
    }

    /** One change: the file as it was then, or a deletion. */
    static final class Change {
        final long id;
        final String fileId;
        final boolean deleted;

        Change(long id, String fileId, boolean deleted) {
            this.id = id;
            this.fileId = fileId;
            this.deleted = deleted;
        }
    }

    private final Map<String, File> files = new LinkedHashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private long nextChangeId = 100;
    public String ownerName = "Stand-in User";
    public long quotaTotal = 15L * 1024 * 1024 * 1024;

    public GoogleDriveStandIn() {
        files.put("root", new File("root", "My Drive", FOLDER, null, null));
    }

    /** Value for "googledrive.url". */
    public String apiUrl() {
        return baseUrl() + "/drive/v2/";
    }

    public synchronized void addFolder(String id, String title, String parentId) {
        add(new File(id, title, FOLDER, parentId, null));
    }

    public synchronized void addFile(String id, String title, String mimeType, String parentId, byte[] content) {
        add(new File(id, title, mimeType, parentId, content));
    }

    public synchronized void deleteFile(String id) {
        files.remove(id);
        changes.add(new Change(nextChangeId++, id, true));
    }

    private void add(File f) {
        files.put(f.id, f);
        changes.add(new Change(nextChangeId++, f.id, false));
    }

    public synchronized boolean isTrashed(String id) {
        File f = files.get(id);
        return f != null && f.trashed;
    }

    /**
     * Only a few fields of Drive's file resource are written here: there are no dates, owners,
     * download links or checksums.
     */
    private String fileJson(File f) {
        StringBuilder sb = new StringBuilder("{\"kind\":\"drive#file\",\"id\":").append(q(f.id))
                .append(",\"title\":").append(q(f.title)).append(",\"mimeType\":").append(q(f.mimeType))
                .append(",\"labels\":{\"trashed\":").append(f.trashed).append("},\"explicitlyTrashed\":").append(f.trashed)
                .append(",\"parents\":[");
        if (f.parentId != null) sb.append("{\"id\":").append(q(f.parentId)).append(",\"isRoot\":").append("root".equals(f.parentId)).append('}');
        sb.append(']');
        if (f.content != null) sb.append(",\"fileSize\":\"").append(f.content.length).append('"');
        return sb.append('}').toString();
    }

    @Override
    protected synchronized Reply handle(Request request) {
        if (!request.path.startsWith("/drive/v2/")) return null;
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer local:")) {
            return Reply.json(401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
        }
        String path = request.path.substring("/drive/v2/".length());
        if (path.equals("about")) {
            long used = 0;
            for (File f : files.values()) if (f.content != null) used += f.content.length;
            // Trashed files still count toward quotaBytesUsed while quotaBytesUsedInTrash stays
            // zero, whereas Drive reports the bytes in the trash separately.
            return Reply.json(200, "{\"kind\":\"drive#about\",\"name\":" + q(ownerName) + ",\"quotaBytesTotal\":\"" + quotaTotal
                    + "\",\"quotaBytesUsed\":\"" + used + "\",\"quotaBytesUsedAggregate\":\"" + used + "\",\"quotaBytesUsedInTrash\":\"0\""
                    + ",\"largestChangeId\":\"" + (nextChangeId - 1) + "\",\"rootFolderId\":\"root\"}");
        }
        if (path.equals("changes")) {
            long start = request.param("startChangeId") != null ? Long.parseLong(request.param("startChangeId")) : 0;
            int max = request.param("maxResults") != null ? Integer.parseInt(request.param("maxResults")) : 100;
            StringBuilder sb = new StringBuilder();
            int n = 0;
            Change more = null;
            for (Change c : changes) {
                if (c.id < start) continue;
                if (n == max) {
                    more = c;
                    break;
                }
                if (n++ > 0) sb.append(',');
                File f = files.get(c.fileId);
                sb.append("{\"kind\":\"drive#change\",\"id\":\"").append(c.id).append("\",\"fileId\":").append(q(c.fileId))
                  .append(",\"deleted\":").append(c.deleted || f == null);
                if (!c.deleted && f != null) sb.append(",\"file\":").append(fileJson(f));
                sb.append('}');
            }
            String nextLink = more == null ? "" : ",\"nextLink\":" + q(apiUrl() + "changes?startChangeId=" + more.id + "&maxResults=" + max);
            return Reply.json(200, "{\"kind\":\"drive#changeList\",\"largestChangeId\":\"" + (nextChangeId - 1) + "\"" + nextLink + ",\"items\":[" + sb + "]}");
        }
        if (path.startsWith("files/")) {
            String rest = path.substring(6);
            boolean trash = rest.endsWith("/trash");
            String id = trash ? rest.substring(0, rest.length() - 6) : rest;
            File f = files.get(id);
            if (f == null) return Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
            if (trash && request.method.equals("POST")) {
                f.trashed = true;
                changes.add(new Change(nextChangeId++, id, false));
                return Reply.json(200, fileJson(f));
            }
            if ("media".equals(request.param("alt"))) {
                if (f.content == null) return Reply.json(403, "{\"error\":{\"code\":403,\"message\":\"not downloadable\"}}");
                return new Reply(200, f.mimeType, f.content);
            }
            return Reply.json(200, fileJson(f));
        }
        return null;
    }
}
