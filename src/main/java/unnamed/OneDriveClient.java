/*
 * Talks to OneDrive over HTTP. It builds the OAuth sign-in intent, exchanges an authorization code
 * or a refresh token for tokens, and calls drive endpoints for quota info, item paths, content
 * URLs, deletes and delta change listings. refreshToken, accessToken and expiresAt are instance
 * state that all drive calls share: each one first checks expiresAt and, once it has passed,
 * refreshes before sending accessToken as the bearer token. personalAccount picks the host, token
 * endpoint and request format throughout. Blocking methods return null or false on failure;
 * callback-based ones report through their interfaces instead.
 */
package unnamed;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valreVel.storage.OneDriveActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.WebserviceHelper.WebserviceResponse;

public class OneDriveClient {
    private Context context = null;
    private boolean personalAccount;

    /**
     * Set by the constructor and replaced only through saveTokens after a refresh that parsed and
     * was persisted; refreshToken feeds every refresh request body.
     */
    private String refreshToken = null;
    private String accessToken = null;
    /**
     * Epoch milliseconds after which accessToken counts as stale; -1 or any past value makes the
     * next drive call refresh first.
     */
    private long expiresAt = -1;

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String LIVE_CLIENT_ID = "YOUR_LIVE_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final String NATIVE_APP_REDIRECT_URL = "https://login.microsoftonline.com/common/oauth2/nativeclient";
    private static final String LIVE_APP_REDIRECT_URL = "https://login.live.com/oauth20_desktop.srf";

    private static final String AUTHORIZE_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=%s&scope=%s&response_type=code&redirect_uri=%s";
    private static final String AUTH_SCOPE = "https://graph.microsoft.com/files.readwrite offline_access";
    public static final String AUTH_TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/";
    public static final String AUTH_TOKEN_URL_LIVE = "https://login.live.com/";

    private static final String ACCESS_CODE_REDIRECT_PARAMS = "client_id=%s&redirect_uri=%s&code=%s&grant_type=authorization_code";
    private static final String REFRESH_TOKEN_PARAMS = "client_id=%s&redirect_uri=%s&refresh_token=%s&grant_type=refresh_token";
    private static final String ACCESS_CODE_REDIRECT_PARAMS_LIVE = "client_id=%s&redirect_uri=%s&client_secret=%s&refresh_token=%s&grant_type=refresh_token";

    /**
     * Personal accounts use the Graph /me/ root and the others the api.onedrive.com root; drive
     * methods pass relative paths such as "drive" or "drive/items/{id}" against this base.
     */
    private String getApiBaseUrl() {
        return standInUrl(personalAccount ? "https://graph.microsoft.com/v1.0/me/" : "https://api.onedrive.com/v1.0/");
    }

    /** "onedrive.url" (a base URL) points the client at a local stand-in in place of the Microsoft hosts. */
    private static String standInUrl(String url) {
        String standIn = System.getProperty("onedrive.url");
        return standIn == null ? url : standIn + url.substring(url.indexOf('/', 8) + 1);
    }

    /**
     * Takes tokens stored earlier and does no network work; an expiresAt of -1 or a past time
     * forces a refresh on the first drive call.
     */
    public OneDriveClient(Context context, String refreshToken, String accessToken, long expiresAt, boolean personalAccount) {
        this.context = context;
        this.expiresAt = expiresAt;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.personalAccount = personalAccount;
    }

    /**
     * Targets OneDriveActivity with the authorize URL as the intent data; scope and redirect are
     * Uri-encoded because they contain spaces, colons and slashes. With scanFlags 0, as the
     * sign-in notification passes, the intent carries no scanFlags extra.
     */
    private static Intent buildAuthIntent(Context context, int scanFlags) {
        final Intent authorizeIntent = new Intent(context, OneDriveActivity.class);
        final String authUrl = String.format(AUTHORIZE_URL, CLIENT_ID, Uri.encode(AUTH_SCOPE), Uri.encode(NATIVE_APP_REDIRECT_URL));

        authorizeIntent.setData(Uri.parse(authUrl));

        if (scanFlags != 0) {
            authorizeIntent.putExtra("scanFlags", scanFlags);
        }

        return authorizeIntent;
    }

    /**
     * The result returns through the calling activity's onActivityResult under requestCode.
     */
    public static void startAuthActivity(Activity activity, int scanFlags, int requestCode) {
        final Intent authorizeIntent = buildAuthIntent(activity, scanFlags);

        activity.startActivityForResult(authorizeIntent, requestCode);
    }

    /**
     * Every field is read with getString, so non-JSON text or a body missing any of expires_in,
     * refresh_token, access_token, token_type or scope is logged and yields null, which each
     * caller treats as a failed sign-in or refresh.
     */
    private static Intent parseTokenResponse(final String tokenBody) {
        // return an intent containing the refresh_token, access_token, and token_type extras
        try {
            Intent tokenIntent = new Intent();

            final JSONObject response = new JSONObject(tokenBody);
            // With expires_in "3600" this gives now + 3570 × 1000 = now + 3,570,000 ms.
            final long expiresAt = System.currentTimeMillis() + (Long.parseLong(response.getString("expires_in")) - 30) * 1000L; // treat the token as expired 30 seconds early

            tokenIntent.putExtra("refresh_token", response.getString("refresh_token"));
            tokenIntent.putExtra("access_token", response.getString("access_token"));
            tokenIntent.putExtra("token_type", response.getString("token_type"));
            tokenIntent.putExtra("expires", expiresAt);
            tokenIntent.putExtra("scope", response.getString("scope"));

            return tokenIntent;
        } catch (Exception e) {
            Logger.error("OneDriveClient", "error parsing token response", e);
            return null;
        }
    }

    /**
     * Exactly one of these methods runs for each exchangeAuthCode call.
     */
    public interface AuthCallback {
        public void onAuthSucceeded(final Intent tokens);
        public void onAuthFailed();
    }

    /**
     * Static, so no client instance is needed, and the token intent passed to onAuthSucceeded is
     * not stored here. The code is always redeemed at the microsoftonline token endpoint with the
     * native redirect, matching the redirect_uri that buildAuthIntent sent, as OAuth requires.
     */
    public static void exchangeAuthCode(Context context, String authCode, final AuthCallback callback) {
        // turn an authorization code into a refresh_token
        final String body = String.format(ACCESS_CODE_REDIRECT_PARAMS, Uri.encode(CLIENT_ID),  Uri.encode(NATIVE_APP_REDIRECT_URL), Uri.encode(authCode));
        final WebserviceHelper webservice = new WebserviceHelper(context, standInUrl(AUTH_TOKEN_URL), 1);

        webservice.postAsync("token", null, "application/x-www-form-urlencoded", body, new WebserviceHelper.ResultCallback() {
            @Override
            public void onResult(WebserviceResponse response) {
                // A null response and a non-success status both end in onAuthFailed; the status
                // code is only logged.
                if (response == null || !response.isSuccess()) {
                    Logger.error("OneDriveClient", "error exchanging auth code for token"
                            + (response != null ? " " + response.statusCode : ""));

                    callback.onAuthFailed();
                } else {
                    final Intent tokenIntent = parseTokenResponse(response.getText());

                    if (tokenIntent == null) {
                        callback.onAuthFailed();
                    } else {
                        callback.onAuthSucceeded(tokenIntent);
                    }
                }
            }
        });
    }

    /**
     * Updates the in-memory fields only; both refresh paths persist through SettingsUtils before
     * calling this. A missing expires extra leaves expiresAt at -1, so the next drive call
     * refreshes again.
     */
    private void saveTokens(final Intent tokenIntent) {
        refreshToken = tokenIntent.getStringExtra("refresh_token");
        accessToken = tokenIntent.getStringExtra("access_token");
        expiresAt = tokenIntent.getLongExtra("expires", -1);
    }

    /**
     * Personal accounts send the plain refresh-token grant with the native client and redirect;
     * the other branch sends the live client id, the live redirect and a client secret taken from
     * CLIENT_SECRET after a replace.
     */
    public String buildRefreshBody() {
        if (personalAccount) {
            return String.format(REFRESH_TOKEN_PARAMS, Uri.encode(CLIENT_ID), Uri.encode(NATIVE_APP_REDIRECT_URL), Uri.encode(refreshToken));
        } else {
            return String.format(ACCESS_CODE_REDIRECT_PARAMS_LIVE, LIVE_CLIENT_ID, Uri.encode(LIVE_APP_REDIRECT_URL), CLIENT_SECRET.replace("Xv", "D7"), Uri.encode(refreshToken));
        }
    }

    /**
     * Runs the request on the calling thread and returns only after the response. It returns true
     * only when the response parses and SettingsUtils stores it, and the fields change only after
     * that storage, so a failed store leaves the old tokens in place.
     */
    public boolean refreshAccessToken() {
        final String body = buildRefreshBody();
        // Path and host pair with the body format: "token" on microsoftonline for personal
        // accounts, "oauth20_token.srf" on login.live.com otherwise.
        final String path = personalAccount ? "token" : "oauth20_token.srf";
        final String tokenUrl = personalAccount ? AUTH_TOKEN_URL : AUTH_TOKEN_URL_LIVE;
        final WebserviceHelper webservice = new WebserviceHelper(context, standInUrl(tokenUrl), 1);

        WebserviceResponse response = webservice.postWithParams(path, null, "application/x-www-form-urlencoded", body);

        if (response == null || !response.isSuccess()) {
            Logger.error("OneDriveClient", "error refreshing access token"
                    + (response != null ? " " + response.statusCode : ""));

            if (response != null && response.statusCode == 400) {
                // 400 means the refresh token is no longer valid. the user must log in again

                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The notification opens the same sign-in intent as startAuthActivity, without
                // scanFlags, and auto-cancels when tapped.
                final Notification userNotification = new NotificationCompat.Builder(context, "general")
                        .setSmallIcon(R.drawable.ic_stat_alert)
                        .setContentTitle((CharSequence)context.getString(R.string.fmt_notification_action_required, context.getString(R.string.app_name)))
                        .setContentText((CharSequence)context.getString(R.string.notification_action_cloudapp_signin))
                        .setContentIntent(PendingIntent.getActivity(context, 0, OneDriveClient.buildAuthIntent(context, 0), PendingIntent.FLAG_IMMUTABLE))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setShowWhen(false)
                        .setLocalOnly(true)
                        .build();

                // A fixed id makes repeated 400 responses replace one notification instead of
                // stacking, and setOnlyAlertOnce keeps the replacements silent.
                notificationManager.notify(67554999, userNotification);
            }

            return false;
        } else {
            final Intent tokenIntent = parseTokenResponse(response.getText());

            if (tokenIntent == null || !SettingsUtils.storeOneDriveTokens(context, tokenIntent)) {
                Logger.error("OneDriveClient", "invalid token response");
                return false;
            }

            saveTokens(tokenIntent);
            return true;
        }
    }

    /**
     * Package-private; one of these methods runs per refreshAccessTokenAsync call.
     */
    interface RefreshCallback {
        void onRefreshed();
        void onRefreshFailed();
    }

    /**
     * Same request, parsing and storage steps as refreshAccessToken, but the outcome goes to the
     * callback, and a 400 here posts no sign-in notification.
     */
    public void refreshAccessTokenAsync(final RefreshCallback callback) {
        final String body = buildRefreshBody();
        final String path = personalAccount ? "token" : "oauth20_token.srf";
        final String tokenUrl = personalAccount ? AUTH_TOKEN_URL : AUTH_TOKEN_URL_LIVE;
        final WebserviceHelper webservice = new WebserviceHelper(context, standInUrl(tokenUrl), 1);

        webservice.postAsync(path, null, "application/x-www-form-urlencoded",
                body, new WebserviceHelper.ResultCallback() {
                    @Override
            public void onResult(WebserviceResponse response) {
                if (response == null || !response.isSuccess()) {
                    Logger.error("OneDriveClient", "error refreshing access token"
                            + (response != null ? " " + response.statusCode : ""));

                    callback.onRefreshFailed();
                } else {
                    final Intent tokenIntent = parseTokenResponse(response.getText());

                    if (tokenIntent == null || !SettingsUtils.storeOneDriveTokens(context, tokenIntent)) {
                        Logger.error("OneDriveClient", "invalid token response");
                        callback.onRefreshFailed();
                        return;
                    }

                    saveTokens(tokenIntent);
                    callback.onRefreshed();
                }
            }
        });
    }

    /**
     * Owner and quota parsed from a drive JSON response. The constructor either sets every field
     * or throws, so the -1 and null defaults never remain on a built instance.
     */
    public static class DriveInfo {
        public String userId = null;
        public String userDisplayName = null;
        public long totalSpace = -1;
        public long remainingSpace = -1;

        public DriveInfo(final String driveInfoJson)
            throws JSONException
        { // parse the drive info JSON returned by onedrive
            final JSONObject response = new JSONObject(driveInfoJson);
            // owner.user, its id and quota are required (getJSONObject, getString and getLong
            // throw); displayName is optional and falls back to "OneDrive" when absent or empty.
            final JSONObject ownerUser = response.getJSONObject("owner").getJSONObject("user");

            userId = ownerUser.getString("id");
            userDisplayName = ownerUser.optString("displayName");

            if (TextUtils.isEmpty(userDisplayName)) {
                userDisplayName = "OneDrive";
            }

            final JSONObject quota = response.getJSONObject("quota");

            totalSpace = quota.getLong("total");
            remainingSpace = quota.getLong("remaining");
        }

        @Override
        public String toString() {
            return "DriveInfo { userId=" + userId
                    + ", userDisplayName=[" + userDisplayName + "]"
                    + ", totalSpace=" + totalSpace
                    + ", remainingSpace=" + remainingSpace + "}";
        }
    }

    /**
     * Blocking. The || short-circuits, so a refresh runs only once expiresAt has passed; a failed
     * refresh, a failed request or JSON that DriveInfo rejects all give null.
     */
    public DriveInfo getDriveInfo() {
        if (expiresAt > System.currentTimeMillis() || refreshAccessToken()) {
            final WebserviceHelper webservice = new WebserviceHelper(context, getApiBaseUrl(), 1);

            webservice.setBearerToken(accessToken);

            WebserviceResponse response = webservice.getPath("drive");

            if (response == null || !response.isSuccess()) {
                Logger.error("OneDriveClient", "error getting drive info"
                        + (response != null ? " " + response.statusCode : ""));
            } else {
                try {
                    return new DriveInfo(response.getText());
                } catch (Exception e) {
                    Logger.error("OneDriveClient", "error parsing driveInfo response", e);
                }
            }
        }

        return null;
    }

    public interface DriveInfoCallback {
        void onDriveInfoFailed();
        void onDriveInfo(final DriveInfo driveinfo);
    }

    /**
     * The request is wrapped in a Runnable so it can run at once while the token is valid, or from
     * onRefreshed after an async refresh. accessToken is read inside run(), so it picks up the
     * refreshed value.
     */
    public void getDriveInfoAsync(final DriveInfoCallback callback) {
        final Runnable getInfo = new Runnable() {
            @Override
            public void run() {
                final WebserviceHelper webservice = new WebserviceHelper(context, getApiBaseUrl(), 1);

                webservice.setBearerToken(accessToken);

                webservice.getAsync("drive", new WebserviceHelper.ResultCallback() {
                    @Override
                    public void onResult(WebserviceResponse response) {
                        if (response == null || !response.isSuccess()) {
                            Logger.error("OneDriveClient", "error getting drive info"
                                    + (response != null ? " " + response.statusCode : ""));

                            callback.onDriveInfoFailed();
                        } else {
                            // info stays null when parsing throws, which routes that failure to
                            // onDriveInfoFailed like a bad response.
                            DriveInfo info = null;

                            try {
                                info = new DriveInfo(response.getText());
                            } catch (Exception e) {
                                Logger.error("OneDriveClient", "error parsing driveInfo response", e);
                            }

                            if (info == null) {
                                callback.onDriveInfoFailed();
                            } else {
                                callback.onDriveInfo(info);
                            }
                        }
                    }
                });
            }
        };

        if (expiresAt > System.currentTimeMillis()) {
            getInfo.run();
        } else {
            refreshAccessTokenAsync(new RefreshCallback() {
                @Override
                public void onRefreshed() {
                    getInfo.run();
                }

                @Override
                public void onRefreshFailed() {
                    callback.onDriveInfoFailed();
                }
            });
        }
    }

    /**
     * Requests the item's /content endpoint and returns the redirect target as the content URI.
     * Any response that is not a redirect, a 200 included, is logged and gives null, as does a
     * failed refresh.
     */
    public Uri getItemContentUri(String itemId) {
        if (expiresAt > System.currentTimeMillis() || refreshAccessToken()) {
            final WebserviceHelper webservice = new WebserviceHelper(context, getApiBaseUrl(), 1);

            webservice.setBearerToken(accessToken);
            // With zero redirects allowed, the redirect response itself reaches the isRedirect
            // check instead of being followed.
            webservice.setMaxRedirects(0);

            WebserviceResponse response = webservice.getPath("drive/items/" + Uri.encode(itemId) + "/content");

            if (response != null && response.isRedirect()) {
                return Uri.parse(response.redirectUrl);
            } else {
                Logger.error("OneDriveClient", "item content error"
                        + (response != null ? " " + response.statusCode : ""));
            }
        } else {
            Logger.error("OneDriveClient", "getUri: error refreshing token");
        }

        return null;
    }

    /**
     * A 404 counts as success, so deleting an item that is already gone returns true; null
     * responses, other failures and a failed refresh return false.
     */
    public boolean deleteItem(final String itemId) {
        if (expiresAt > System.currentTimeMillis() || refreshAccessToken()) {
            final WebserviceHelper webservice = new WebserviceHelper(context, getApiBaseUrl(), 1);

            webservice.setBearerToken(accessToken);

            WebserviceResponse response = webservice.delete("drive/items/" + Uri.encode(itemId));

            if (response == null || (!response.isSuccess() && response.statusCode != 404)) {
                Logger.error("OneDriveClient", "item delete error"
                        + (response != null ? " " + response.statusCode : ""));
            } else {
                return true;
            }
        } else {
            Logger.error("OneDriveClient", "delete: error refreshing token");
        }

        return false;
    }

    /**
     * Joins the item's name with its parentReference.path, which must start with "/drive/root:", a
     * 12-character prefix, hence substring(12). Example: path "/drive/root:/Music/Live%20Sets" and
     * name "a.mp3" give "Music/Live Sets/a.mp3", and path "/drive/root:" gives just "a.mp3". Only
     * the parent part is Uri-decoded. An item with no parentReference returns its name only when
     * that name is "root"; any other layout returns null.
     */
    public String getItemPath(final String itemId) {
        if (expiresAt > System.currentTimeMillis() || refreshAccessToken()) {
            final WebserviceHelper webservice = new WebserviceHelper(context, getApiBaseUrl(), 1);

            webservice.setBearerToken(accessToken);

            WebserviceResponse response = webservice.getPath("drive/items/" + Uri.encode(itemId));

            if (response != null && response.isSuccess()) {
                try {
                    JSONObject json = new JSONObject(response.getText());
                    final String name = json.getString("name");
                    JSONObject parentRef = json.optJSONObject("parentReference"); // root has no parent

                    if (parentRef != null) {
                        String path = parentRef.getString("path");

                        if (path.startsWith("/drive/root:")) {
                            String parentPath = path.substring(12);

                            if (parentPath.length() == 0) {
                                return name;
                            } else if (parentPath.startsWith("/")) {
                                parentPath = Uri.decode(parentPath.substring(1));
                            } else {
                                Logger.debug("OneDriveClient", "getItemPath: unhandled path=" + path);
                                return null;
                            }

                            return parentPath + "/" + name;
                        } else {
                            Logger.debug("OneDriveClient", "getItemPath: unhandled path=" + path);
                            return null;
                        }
                    } else if ("root".equals(name)) {
                        // if no parent ref, it's the root folder
                        return name;
                    }
                } catch (Exception e) {
                    Logger.error("OneDriveClient", "getItemPath: error parsing response", e);
                }
            } else {
                Logger.error("OneDriveClient", "getItemPath error"
                        + (response != null ? " " + response.statusCode : ""));
            }
        } else {
            Logger.error("OneDriveClient", "getItemPath: error refreshing token");
        }

        return null;
    }

    /**
     * Non-static, so each instance is bound to the OneDriveClient that created it and uses that
     * client's tokens.
     */
    public class DriveItem {
        public String id = null;
        public String name = null;
        public String parentId = null;
        public long size = -1;
        public String mimeType = null;
        public MediaMetadataCompat metadata = null;

        private String cachedPath = null;
        private long cachedTime = 0;

        public DriveItem(String id, String name, String parentId, long size, String mimeType, MediaMetadataCompat metadata) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.size = size;
            this.mimeType = mimeType;
            this.metadata = metadata;
        }

        /**
         * Resolves a new content URI on every call with a network request and returns null when
         * that fails; the map in the pair is always null.
         */
        public Pair<Uri, Map<String, String>> getStreamSource() {
            final Uri itemUri = getItemContentUri(id);

            if (itemUri == null) {
                return null;
            }

            return Pair.create(itemUri, (Map<String, String>)null); // need to specify declared type parameters explicitly when constructing
        }
    }

    /**
     * Delegates path building to the inherited buildPathFrom with "root" as its second argument;
     * getChanges reads and writes the inherited changeId, nextLink, parentLinks, items and
     * removedIds fields.
     */
    public static class RootPathResolver extends DriveSyncState<DriveItem, String> {
        @Override
        public String getPath (String id) {
            return this.buildPathFrom(id, "root");
        }
    }

    /**
     * Fetches one page of delta changes and replaces syncState's items, removedIds, parentLinks,
     * changeId and nextLink with it, returning true when the page was applied. syncState is
     * written only at the end, so any false return leaves it untouched, and the next call follows
     * nextLink before changeId.
     */
    public boolean getChanges(final RootPathResolver syncState, final List<String> includedExtensions, final List<String> ignoredFileIds) {
        // fetch a list of changed files from the drive.
        if (expiresAt > System.currentTimeMillis() || refreshAccessToken()) {
            WebserviceHelper webservice = null;
            WebserviceResponse response = null;

            if (personalAccount) {
                // For personal accounts both saved values are absolute URLs (the previous page's
                // nextLink or deltaLink) and are fetched as-is; only when both are null or empty
                // does a full delta start from root.
                final String nextUrl = (syncState.nextLink != null ? syncState.nextLink : syncState.changeId);

                if (!TextUtils.isEmpty(nextUrl)) {
                    webservice = new WebserviceHelper(context, nextUrl, 1);
                    webservice.setBearerToken(accessToken);
                    response = webservice.get();
                } else {
                    webservice = new WebserviceHelper(context, getApiBaseUrl(), 1);
                    webservice.setBearerToken(accessToken);
                    response = webservice.getPath("drive/root/delta");
                }

                if (response == null || !response.isSuccess()) {
                    Logger.error("OneDriveClient", "delta error"
                            + (response != null ? " " + response.statusCode : ""));

                    // Any status other than 410 ends the call; for 410 the single retry ignores
                    // both saved links.
                    if (response == null || response.statusCode != 410)
                        return false;

                    // the service indicated our sync state token is invalid. reset it.

                    webservice = new WebserviceHelper(context, getApiBaseUrl(), 1);
                    
                    Logger.info("OneDriveClient", "retrying delta request without change token");

                    webservice.setBearerToken(accessToken);
                    response = webservice.getPath("drive/root/delta");

                    if (response == null || !response.isSuccess()) {
                        Logger.error("OneDriveClient", "delta retry error"
                                + (response != null ? " " + response.statusCode : ""));

                        return false;
                    }
                }
            } else {
                // This branch sends the saved change id as a "token" query parameter on view.delta
                // instead of following a URL; its 410 retry removes that parameter and reuses the
                // same helper.
                final Multimap<String, String> params = LinkedListMultimap.create();

                if (syncState.changeId != null) {
                    params.put("token", syncState.changeId);
                }

                webservice = new WebserviceHelper(context, getApiBaseUrl(), 1);

                webservice.setBearerToken(accessToken);
                response = webservice.getWithParams("drive/root/view.delta", params);

                if (response == null || !response.isSuccess()) {
                    Logger.error("OneDriveClient", "delta error"
                            + (response != null ? " " + response.statusCode : ""));

                    if (response == null || response.statusCode != 410)
                        return false;

                    // the service indicated our sync state token is invalid. reset it.

                    params.removeAll("token");

                    Logger.info("OneDriveClient", "retrying delta request without change token");

                    response = webservice.getWithParams("drive/root/view.delta", params);

                    if (response == null || !response.isSuccess()) {
                        Logger.error("OneDriveClient", "delta retry error"
                                + (response != null ? " " + response.statusCode : ""));

                        return false;
                    }
                }
            }

            ArrayList<DriveItem> changedItems = new ArrayList<>();
            ArrayList<String> removedIds = new ArrayList<>();
            // Folder id → (name, parent id), carried across pages in the same map object, which
            // this page's folders extend.
            HashMap<String, Pair<String, String>> parentLinks = syncState.parentLinks != null ? syncState.parentLinks : new HashMap<String, Pair<String, String>>();
            String changeToken = null;
            String nextLink = null;

            try {
                JSONObject responseJson = new JSONObject(response.getText());

                if (personalAccount) {
                    // optString yields "" on personal pages that carry only a nextLink, whereas
                    // the other branch requires @delta.token and fails the whole page without it.
                    changeToken = responseJson.optString("@odata.deltaLink"); // an absolute URL that is used for the next request
                } else {
                    changeToken = responseJson.getString("@delta.token");
                }

                JSONArray items = responseJson.getJSONArray("value");

                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.getJSONObject(i);

                    String itemId = item.getString("id");
                    String name = item.optString("name", null);
                    JSONObject parentRef = item.optJSONObject("parentReference"); // root has no parent
                    String parentId = (parentRef != null ? parentRef.optString("id") : null);

                    // folder is tested before deleted, so an entry with both facets goes to
                    // parentLinks and never to removedIds.
                    if (item.has("folder")) {
                        if (name != null && parentId != null) {
                            parentLinks.put(itemId, Pair.create(name, parentId)); // don't have folder path yet, this will be resolved at the end
                        }
                    } else if (item.has("deleted")) {
                        removedIds.add(itemId);
                    } else if (!ignoredFileIds.contains(itemId.toLowerCase())) {
                        // A missing name is only logged here; the size check below then drops the
                        // item because name is null.
                        if (name == null) {
                            Logger.debug("OneDriveClient", "missing name: " + item.toString(4));
                        } else {
                            String extension = PathUtil.getFileExtension(name);

                            if (extension == null || !includedExtensions.contains(extension)) // skip file types we can't play
                                continue;
                        }

                        long fileSize = item.optLong("size", -1);

                        if (fileSize == -1 || name == null || name.startsWith(".")) // skip items without a size, unnamed items and dot-files
                            continue;

                        MediaMetadataCompat metadata = null;
                        JSONObject audioInfo = item.optJSONObject("audio");

                        // Metadata is built only when an audio facet exists. Empty strings and
                        // zero or negative numbers are left out, so an audio facet with no usable
                        // fields still gives an empty, non-null metadata object.
                        if (audioInfo != null) {
                            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                            String val;
                            long lval;

                            if (!TextUtils.isEmpty(val = audioInfo.optString("album")))
                                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, val);

                            if (!TextUtils.isEmpty(val = audioInfo.optString("albumArtist")))
                                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, val);

                            if (!TextUtils.isEmpty(val = audioInfo.optString("artist")))
                                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, val);

                            if (!TextUtils.isEmpty(val = audioInfo.optString("composers")))
                                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_COMPOSER, val);

                            if ((lval = audioInfo.optLong("disc")) > 0)
                                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, lval);

                            if ((lval = audioInfo.optLong("duration")) > 0)
                                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, lval);

                            if (!TextUtils.isEmpty(val = audioInfo.optString("genre")))
                                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_GENRE, val);

                            if (!TextUtils.isEmpty(val = audioInfo.optString("title")))
                                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, val);

                            if ((lval = audioInfo.optLong("track")) > 0)
                                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, lval);

                            if ((lval = audioInfo.optLong("year")) > 0)
                                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, lval);

                            metadata = metadataBuilder.build();
                        }

                        String mimeType = null;
                        JSONObject fileInfo = item.optJSONObject("file");

                        if (fileInfo != null) {
                            // optString gives "" when mimeType is absent, so mimeType is null only
                            // when the file facet itself is missing.
                            mimeType = fileInfo.optString("mimeType");
                        }

                        changedItems.add(new DriveItem(itemId, name, parentId, fileSize, mimeType, metadata));
                    }
                }

                // Null on the last page; when set, it lets the next call continue this same delta.
                nextLink = responseJson.optString("@odata.nextLink", null);

                if (items.length() == 0) {
                    Logger.debug("OneDriveClient", "done (0 items left)");
                }
            } catch (Exception e) {
                Logger.error("OneDriveClient", "error parsing delta response", e);
                return false;
            }

            // resolve any folders in the item parent links we don't have yet
            for (DriveItem item : changedItems) {
                // Parents not yet in parentLinks are looked up with blocking getItemPath calls,
                // and the full path is stored as the name with a null parent. Once stored, later
                // items with the same parent skip the request; a failed lookup is retried for the
                // next such item.
                if (item.parentId != null && !parentLinks.containsKey(item.parentId)) {
                    String folderName = getItemPath(item.parentId);

                    if (folderName != null) {
                        parentLinks.put(item.parentId, Pair.create(folderName, (String)null /*no parent*/));
                    }
                }
            }

            // All five fields are assigned together, only after the whole page parsed.
            syncState.parentLinks = parentLinks;
            syncState.items = changedItems;
            syncState.removedIds = removedIds;
            syncState.changeId = changeToken;
            syncState.nextLink = nextLink;

            return true;
        } else {
            Logger.error("OneDriveClient", "changes: error refreshing token");
            return false;
        }
    }
}
