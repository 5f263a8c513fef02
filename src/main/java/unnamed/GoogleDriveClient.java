/*
 * Talks to the Google Drive v2 REST API on behalf of one Android account: it obtains OAuth tokens
 * through GoogleAuthUtil, reads account quota, builds authorized download requests, trashes files
 * and pages through the change feed. Each method that reaches the network first gets a token, then
 * issues a WebserviceHelper call against drivev2url with that token as the bearer token.
 * fetchChanges is the sync entry point. It reads and rewrites a ChangesCursor, whose nextLink,
 * changeId and parentLinks carry state from one call to the next. It then uses cacheParents and
 * getFileInfo to fill in each kept file's folder chain, so that ChangesCursor.getPath can turn ids
 * into paths.
 */
package unnamed;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveClient {

    private Context context = null;
    /**
     * Account whose token is requested, so every request made by this client acts as that account.
     */
    private String accountName = null;

    public GoogleDriveClient(Context ctx, String accountName) {
        this.context = ctx;
        this.accountName = accountName;
    }

    // "googledrive.url" points the client at a local stand-in
    private final String drivev2url = System.getProperty("googledrive.url", "https://www.googleapis.com/drive/v2/");

    /**
     * Requests a token for the full Drive scope. GoogleAuthUtil.getToken blocks on the network and
     * must not run on the main thread, which is why getTokenAsync wraps it in a thread. When user
     * consent is needed, the recovery activity is started and the exception is still rethrown, so
     * this call fails and has to be repeated after the user grants access.
     */
    private String getToken() throws GoogleAuthException, IOException {
        final String scopeline = "oauth2:https://www.googleapis.com/auth/drive";

        try {
            return GoogleAuthUtil.getToken(context, accountName, scopeline, null);
        } catch (UserRecoverableAuthException e) {
            // launch the recovery intent so the user can grant access
            Intent intent = e.getIntent();
            // NEW_TASK is required because startActivity is called on a Context that may not be an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            throw e;
        }
    }

    /**
     * Same as getToken, but every failure, including a pending consent prompt, becomes null after
     * logging, so blocking callers only need a null or empty check.
     */
    private String getTokenQuietly() {
        try {
            return getToken();
        } catch (Exception ex) {
            Logger.e("GoogleDriveClient", "error getting token", ex);
            return null;
        }
    }

    public static interface TokenListener {
        void onToken(String token);
        void onError(Exception ex);
    }

    public void getTokenAsync(final TokenListener listener) {
        // new Handler() binds to the looper of the calling thread, so this method must be called
        // from a thread that has one; both listener callbacks are delivered there rather than on
        // the worker thread.
        final Handler handler = new Handler();

        (new Thread() {
            public void run() {
                try {
                    final String token = getToken();

                    // run on UI thread
                    handler.post(new Runnable() {
                        public void run() {
                            // A null or empty token is reported as onError(null), so listeners
                            // must accept a null exception.
                            if (TextUtils.isEmpty(token)) {
                                listener.onError(null);
                            } else {
                                listener.onToken(token);
                            }
                        }
                    });
                } catch (final Exception ex) {
                    Logger.e("GoogleDriveClient", "getTokenAsync error", ex);

                    // run on UI thread
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onError(ex);
                        }
                    });
                }
            }
        }).start();
    }

    public static interface AboutListener {
        void onFailure();
        void onSuccess(final AboutInfo about);
    }

    /**
     * Parsed view of the about response; quota fields hold the byte counts from the JSON.
     */
    public static class AboutInfo {
        public String name;
        public long quotaTotal;
        public long quotaUsed;
        public long quotaUsedAggregate;
        public long quotaUsedInTrash;

        /**
         * getString and getLong throw when any of the five keys is missing, so a partial response
         * fails the whole parse instead of leaving zeros.
         */
        protected AboutInfo(String jsonstr) throws JSONException {
            final JSONObject json = new JSONObject(jsonstr);

            name = json.getString("name");
            quotaTotal = json.getLong("quotaBytesTotal");
            quotaUsed = json.getLong("quotaBytesUsed");
            quotaUsedAggregate = json.getLong("quotaBytesUsedAggregate");
            quotaUsedInTrash = json.getLong("quotaBytesUsedInTrash");
        }

        @Override
        public String toString() {
            // some JSON fields ignored
            return String.format("About { name=[%s] quotaBytesTotal=%d quotaBytesUsedAggregate=%d }",
                    name, quotaTotal, quotaUsedAggregate);
        }
    }

    /**
     * Chains two async steps: the token is fetched on a worker thread, then the about request runs
     * through getAsync. A token failure, an error status and a parse error all end in onFailure
     * with no details passed on.
     */
    public void fetchAbout(final AboutListener listener) {
        getTokenAsync(new TokenListener() {
            public void onToken(String token) {
                WebserviceHelper wh = new WebserviceHelper(context, drivev2url, 1);
                wh.setBearerToken(token);

                wh.getAsync("about", new WebserviceHelper.ResultCallback() {
                    public void onResult(WebserviceHelper.WebserviceResponse response) {
                        if (response == null || !response.isSuccess()) {
                            Logger.e("GoogleDriveClient", "about error" + (response != null
                                    ? ' ' + String.valueOf(response.statusCode) : ""));

                            listener.onFailure();
                        } else {
                            AboutInfo about;

                            try {
                                about = new AboutInfo(response.getText());
                            } catch (Exception ex) {
                                Logger.e("GoogleDriveClient", "error parsing about response", ex);
                                listener.onFailure();

                                return;
                            }

                            listener.onSuccess(about);
                        }
                    }
                });
            }
            public void onError(Exception ex) {
                listener.onFailure();
            }
        });
    }

    /**
     * Does not perform the download. It returns the media URL (alt=media asks Drive for the file
     * content rather than its metadata) together with the Authorization header the caller must
     * send with it, or null when no token could be obtained; the id is URL-encoded before going
     * into the path.
     */
    public Pair<Uri, Map<String, String>> getDownloadUri(String id) {
        final String token = getTokenQuietly();

        if (token == null) {
            Logger.e("GoogleDriveClient", "getUri: error getting token");

            return null;
        }

        final Uri uri = Uri.parse(drivev2url + "files/" + Uri.encode(id) + "?alt=media");

        final Map<String, String> headers = new HashMap<String, String>();

        headers.put("Authorization", "Bearer " + token);

        return new Pair<Uri, Map<String, String>>(uri, headers);
    }

    /**
     * Blocking POST to files/{id}/trash. A 404 counts as success, so trashing an id that no longer
     * exists returns true; a missing token, no response or any other error status returns false.
     */
    public boolean trashFile(String id) {
        final String token = getTokenQuietly();

        if (TextUtils.isEmpty(token)) {
            return false;
        }

        WebserviceHelper svc = new WebserviceHelper(context, drivev2url, 1);
        svc.setBearerToken(token);

        WebserviceHelper.WebserviceResponse response = svc.post("files/" + Uri.encode(id) + "/trash");

        if (response == null || (!response.isSuccess() && response.statusCode != 404)) {
            Logger.e("GoogleDriveClient", "trash error" + (response != null
                    ? ' ' + String.valueOf(response.statusCode) : ""));

            return false;
        }

        return true;
    }

    /**
     * Returns (title, first parent id), the same shape as a parentLinks entry, so cacheParents can
     * store it as is. The parent id is null when the parents array is empty; a failed request or a
     * missing title or parents key returns null.
     */
    public Pair<String, String> getFileInfo(String id) {
        final String token = getTokenQuietly();

        if (TextUtils.isEmpty(token)) {
            return null;
        }

        WebserviceHelper svc = new WebserviceHelper(context, drivev2url, 1);
        svc.setBearerToken(token);

        // includes Authorization header
        WebserviceHelper.WebserviceResponse response = svc.getPath("files/" + Uri.encode(id));

        if (response == null || !response.isSuccess()) {
            Logger.e("GoogleDriveClient", "get file error" + (response != null
                    ? ' ' + String.valueOf(response.statusCode) : ""));

            return null;
        }

        String title;
        String parentId;

        try {
            JSONObject obj = new JSONObject(response.getText());

            title = obj.getString("title");

            JSONArray parents = obj.getJSONArray("parents");

            parentId = (parents.length() > 0 ? parents.getJSONObject(0).optString("id") : null);
        } catch (Exception ex) {
            Logger.e("GoogleDriveClient", "getFile: error parsing response", ex);

            return null;
        }

        return new Pair<String, String>(title, parentId);
    }

    /**
     * Walks up the folder chain from parentId, taking each link from the map when cached and
     * fetching it otherwise. It stops at an item with no parent or at the first failed lookup, so
     * a network error leaves the chain partly filled. Example: a file in folder A under root R
     * adds A -> (A's title, R), then R -> (R's title, null), and stops there.
     */
    public void cacheParents(String parentId, HashMap<String, Pair<String, String>> parentLinks) {
        if (parentId == null) {
            return;
        }

        Pair<String, String> parentInfo;

        do {
            if (parentLinks.containsKey(parentId)) {
                parentInfo = parentLinks.get(parentId);
            } else {
                // not cached yet, look it up
                parentInfo = getFileInfo(parentId);
            }

            if (parentInfo == null) {
                break;
            } else {
                parentLinks.put(parentId, parentInfo);

                // either null, or current item's parent id
                parentId = parentInfo.second;
            }
        } while (parentId != null);
    }

    /**
     * One kept file from the change feed. fetchChanges only creates it when fileSize is present,
     * so size is never the -1 default there.
     */
    public static class DriveFile {
        public String fileId;
        public String title;
        public String parentId;
        public long size = -1;

        public DriveFile(String fileId, String title, String parentId, long size) {
            this.fileId = fileId;
            this.title = title;
            this.parentId = parentId;
            this.size = size;
        }
    }

    /**
     * Paths are built with the "My Drive" prefix removed. Example: links F -> ("Music", R) and R
     * -> ("My Drive", null) give "/My Drive/Music", which becomes "/Music"; getPath(R) alone gives
     * "/".
     */
    public static class ChangesCursor extends DriveSyncState<DriveFile, Long> {
        @Override
        public String getPath(String fileId) {
            return super.buildPathFrom(fileId, "My Drive");
        }
    }

    /**
     * Fetches one page of changes. cursor.items, removedIds, changeId and nextLink are overwritten
     * only on success; further pages come from calling again with the same cursor while
     * hasNextLink() is true. Returns false on a missing token, a failed request or a parse error.
     */
    public boolean fetchChanges(ChangesCursor cursor, List<String> supportedExtensions,
                                List<String> blacklistIds) {
        final String token = getTokenQuietly();

        if (TextUtils.isEmpty(token)) {
            return false;
        }

        WebserviceHelper.WebserviceResponse response;

        // The next-page link is used as the full URL with no added parameters, so changeId is
        // ignored while paging.
        if (cursor.nextLink != null) {
            WebserviceHelper svc = new WebserviceHelper(context, cursor.nextLink, 1);
            svc.setBearerToken(token);

            // continue previous list
            response = svc.get();
        } else {
            Multimap<String, String> params = LinkedListMultimap.create();

            // start at specific id
            if (cursor.changeId != null) {
                // field is long, but we always use String representation
                params.put("startChangeId", String.valueOf(cursor.changeId));
            }

            params.put("includeTeamDriveItems", "true");
            params.put("supportsTeamDrives", "true");

            // Caps each page at 200 changes; larger feeds continue through nextLink.
            params.put("maxResults", "200");

            WebserviceHelper svc = new WebserviceHelper(context, drivev2url, 1);
            svc.setBearerToken(token);

            response = svc.getWithParams("changes", params);
        }

        if (response == null || !response.isSuccess()) {
            Logger.e("GoogleDriveClient", "changes error" + (response != null
                    ? ' ' + String.valueOf(response.statusCode) : ""));

            // clear auth
            if (response != null && response.statusCode == 401) {
                // A 401 means the cached token was rejected; clearing it makes the next getToken
                // fetch a fresh one instead of reusing the rejected token.
                try {
                    GoogleAuthUtil.clearToken(context, token);
                } catch (Exception ex) {
                    Logger.e("GoogleDriveClient", "error clearing token", ex);
                }
            }

            return false;
        }

        String nextLink = null;
        Long largestChangeId;
        HashMap<String, Pair<String, String>> parentLinks;
        ArrayList<DriveFile> items = new ArrayList<DriveFile>();
        ArrayList<String> removedIds = new ArrayList<String>();

        // Reuses the cursor's map, so folder links accumulate across pages and calls. If parsing
        // fails partway, that shared map may already hold folders added before the error.
        if (cursor.parentLinks != null) {
            parentLinks = cursor.parentLinks;
        } else {
            parentLinks = new HashMap<String, Pair<String, String>>();
        }

        try {
            JSONObject obj = new JSONObject(response.getText());
            JSONArray changes = obj.getJSONArray("items");
            JSONObject change;
            JSONObject file;

            String fileId;
            String title;
            String mimeType;
            String parentId;

            // Each change ends in exactly one of: removed id, skipped, folder link or kept file.
            for (int i = 0; i < changes.length(); i++) {
                change = changes.getJSONObject(i);

                // item was deleted
                if (change.has("deleted") && change.getBoolean("deleted")) {
                    fileId = change.optString("fileId");

                    if (fileId != null)
                        removedIds.add(fileId);

                    continue;
                }

                file = change.optJSONObject("file");

                // failsafe
                if (file == null) {
                    Logger.w("GoogleDriveClient", "non-file object: " + change.toString(4));
                    continue;
                }

                fileId = file.getString("id");

                // explicitly trashed items count as removed
                if (file.has("explicitlyTrashed") && file.getBoolean("explicitlyTrashed")) {
                    removedIds.add(fileId);

                    continue;
                }

                JSONObject labels = file.optJSONObject("labels");

                // items trashed according to their labels count as removed too
                if (labels != null && labels.has("trashed") && labels.getBoolean("trashed")) {
                    removedIds.add(fileId);

                    continue;
                }

                title = file.getString("title");
                mimeType = file.optString("mimeType"); // can be "null"
                parentId = null; // optional

                JSONArray parents = file.optJSONArray("parents");

                if (parents != null && parents.length() > 0) {
                    JSONObject parent = parents.getJSONObject(0);

                    parentId = parent.optString("id");
                }

                // Folders are never returned as items. They only feed parentLinks, and only when
                // they have a parent, so a parentless folder gets no link here.
                if ("application/vnd.google-apps.folder".equals(mimeType)) {
                    if (parentId != null) {
                        parentLinks.put(fileId, new Pair<String, String>(title, parentId));
                    }
                } else {
                    // The id is lowercased before the lookup, so blacklist entries only match when
                    // stored in lower case.
                    if (blacklistIds.contains(fileId.toLowerCase()))
                        continue;

                    String ext = PathUtil.getFileExtension(title);

                    // Files whose extension is missing or not listed are dropped, as are files
                    // without fileSize just below.
                    if (ext == null || !supportedExtensions.contains(ext)) {
                        continue;
                    }

                    long size = file.optLong("fileSize", -1);

                    if (size != -1) {
                        items.add(new DriveFile(fileId, title, parentId, size));
                    }
                }
            }

            // largestChangeId is required; if it is absent, the whole page fails and the cursor is
            // left unchanged.
            largestChangeId = obj.getLong("largestChangeId");
            nextLink = obj.optString("nextLink", null); // null if no more pages
        } catch (Exception ex) {
            Logger.e("GoogleDriveClient", "error parsing changes response", ex);

            return false;
        }

        // parent links should all be resolved, i.e. everything up the lineage to ROOT
        // to utilize parent links in subsequent calls
        for (DriveFile item : items) {
            // Resolves each kept file's ancestors, possibly with one blocking getFileInfo per
            // uncached folder, so getPath can build full paths later.
            cacheParents(item.parentId, parentLinks);
        }

        cursor.parentLinks = parentLinks;
        cursor.items = items;
        cursor.removedIds = removedIds;

        // Stored as largest plus one so the next full request starts after the changes already
        // seen. Example: largestChangeId 500 gives startChangeId 501.
        cursor.changeId = largestChangeId + 1;

        cursor.nextLink = nextLink;

        return true;
    }
}
