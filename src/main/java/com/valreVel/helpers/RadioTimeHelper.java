/*
 * Wraps an online station directory's JSON endpoints behind Retrofit and turns search, browse and
 * describe replies into flat lists of BrowseItem for display, or into RadioStreamItem playables.
 * Groups in a reply are flattened: a group with children becomes a header row followed by its
 * children. Favorite station ids are kept as a string set in app preferences.
 * RadioMediaDomain.setRating edits that set, broadcasts the change and, for premium signed-in
 * users, mirrors it to a Firestore stations collection; StationsListener merges that collection
 * back into the set. RadioPlayQueue serializes only a station id and resolves it through
 * RadioMediaDomain, which describes the station and builds a RadioStreamItem whose tune URL
 * getRemoteUri follows to a stream URL.
 */
package com.valreVel.helpers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.PlayQueue;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import unnamed.MediaDomain;
import unnamed.PlayableItem;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;
import unnamed.StringCodec;
import unnamed.CryptoUtils;
import unnamed.AppPrefs;
import unnamed.PackageUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public final class RadioTimeHelper {

	/**
	 * Both constants come from StringCodec.decode when the class loads. BASE_URL is the default
	 * API root, and PARTNER_ID is sent as the partnerId parameter on search, nearby browse,
	 * describe and tune requests.
	 */
	private static final String BASE_URL = StringCodec.decode("aHR0cHM6Ly9vcG1sLnJhZGlvdGltZS5jb20=");
	private static final String PARTNER_ID = StringCodec.decode("V09WMUlqMk4=");
	
    private static final String TAG = "RadioTimeHelper";

    /**
     * The property is read on every call, so a value set at runtime applies to the next createApi
     * and to each RadioStreamItem tune URL built after it.
     */
    static String getBaseUrl() {
        // "radiotime.url" points the client at a local stand-in; the hidden address stays hidden
        return System.getProperty("radiotime.url", BASE_URL);
    }

    /**
     * Builds a new Retrofit client on each call from the base URL of that moment. Gson maps the
     * JSON replies onto the model classes below by field name.
     */
    private static RadioTimeApi createApi() {
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RadioTimeApi.class);
    }

    /**
     * Returns a per-install id that is sent as the serial on searches. It is computed once and
     * then cached in preferences under RadioFavoritesUID.
     */
    public static String getRadioUid(Context context) {
        String uid = AppPrefs.getString(context, "RadioFavoritesUID", (String)null);
        if (uid == null) {
            // Sources are tried in order: user email first, then device id. The first one found is
            // passed through CryptoUtils.hash before use.
            String serial = SettingsUtils.getUserEmail(context);
            if (serial == null) {
                serial = PackageUtils.getDeviceId(context);
            }
            if (serial != null) {
                serial = CryptoUtils.hash(serial);
            }
            // Falls back to a random UUID when neither source exists or the hash gives null.
            // Because the value is cached just below, it stays fixed until preferences are
            // cleared.
            if (serial == null) {
                serial = UUID.randomUUID().toString();
            }
            uid = serial;
            AppPrefs.putString(context, "RadioFavoritesUID", uid);
        }
        return uid;
    }

    /**
     * Runs synchronously through execute, so it must be called off the main thread. It throws
     * IOException on network failure and returns null when the reply has no body list.
     */
    public static List<BrowseItem> searchStations(Context context, String query) throws IOException {
        Call<BrowseResult> call = createApi().searchStations(
                PARTNER_ID,
                getRadioUid(context),
                query);
        BrowseResult result = call.execute().body();
        if (result != null && result.body != null) {
            List<BrowseItem> items = new ArrayList<BrowseItem>();
            // A group with children becomes a header-only BrowseItem holding the group's text,
            // followed by its children in order. For example, a group with 3 children yields 4
            // entries. Grandchildren are not expanded.
            for (BrowseItem item : result.body) {
                if (item.children != null) {
                    items.add(new BrowseItem(item.text));
                    items.addAll(item.children);
                } else {
                    items.add(item);
                }
            }
            return items;
        }
        return null;
    }

    /**
     * folder picks the source. Null lists nearby stations, the literal RadioFavorites lists saved
     * stations, and any other value is requested as a URL.
     */
    public static List<BrowseItem> browseStations(Context context, String folder) throws IOException {
        RadioTimeApi api = createApi();
        Call<BrowseResult> call = null;

        if (folder == null) {
            // The last passive location is optional. When there is none, or the call throws (for
            // example without location permission), latlon stays null and Retrofit leaves it out
            // of the query.
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            String location = null;
            try {
                Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (lastLocation != null) {
                    // Locale.US keeps a decimal point whatever the device locale. For example,
                    // 52.5 and 13.4 become 52.500000,13.400000.
                    location = String.format(Locale.US, "%f,%f", lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            } catch (Exception ignored) {
            }
            // Locale.getDefault().toString() gives forms such as en_US.
            call = api.browseNearby(PARTNER_ID, Locale.getDefault().toString(), location);
        } else if ("RadioFavorites".equals(folder)) {
            // Favorites are not fetched with one browse call. Each saved id gets its own blocking
            // describe request, so n favorites cost n round trips, and every entry returned
            // becomes an audio BrowseItem.
            List<BrowseItem> items = new ArrayList<BrowseItem>();
            Set<String> favoriteIds = getFavoriteIds(context);
            if (favoriteIds != null && favoriteIds.size() != 0) {
                for (String id : favoriteIds) {
                    DescribeResult describeResult = api.describeStation(PARTNER_ID, id).execute().body();
                    if (describeResult != null && describeResult.body != null && describeResult.body.size() > 0) {
                        for (DescribeItem describeItem : describeResult.body) {
                            items.add(new BrowseItem(describeItem));
                        }
                    }
                }
                // Sorts by display text. A pair where either text is null compares as equal.
                Collections.sort(items, new Comparator<BrowseItem>() {
                    @Override
                    public int compare(BrowseItem lhs, BrowseItem rhs) {
                        if (lhs.text != null && rhs.text != null) {
                            return lhs.text.compareTo(rhs.text);
                        }
                        return 0;
                    }
                });
            }
            // Returns here in every case, with an empty list when the set is missing or empty, so
            // this branch never reaches the shared reply handling below.
            return items;
        } else {
            if (folder.indexOf("&render=") == -1) {
                folder += "&render=json";
            }
            call = api.browseUrl(folder);
        }

        // call is non-null here, because the favorites branch has already returned.
        BrowseResult result = call.execute().body();
        if (result != null && result.body != null) {
            List<BrowseItem> items = new ArrayList<BrowseItem>();
            // Only the top-level nearby listing gets a favorites entry, and only when at least one
            // favorite is saved. Its URL of RadioFavorites sends a later browseStations call into
            // the favorites branch.
            if (folder == null) {
                Set<String> favoriteIds = getFavoriteIds(context);
                if (favoriteIds != null && favoriteIds.size() > 0) {
                    BrowseItem headerItem = new BrowseItem();
                    // The label comes from an app string resource.
                    headerItem.text = context.getString(2131755369);
                    headerItem.URL = "RadioFavorites";
                    items.add(headerItem);
                }
            }
            for (BrowseItem item : result.body) {
                // At the top level, items whose key is podcast are dropped. Inside a folder every
                // item is kept, and both are then flattened as in searchStations.
                if (folder != null || !"podcast".equalsIgnoreCase(item.key)) {
                    if (item.children != null) {
                        items.add(new BrowseItem(item.text));
                        items.addAll(item.children);
                    } else {
                        items.add(item);
                    }
                }
            }
            return items;
        }
        return null;
    }

    /**
     * Returns the first entry described for guideId, or null when the reply is empty.
     * RadioMediaDomain.getItem uses it to resolve a station for playback.
     */
    private static DescribeItem describeStation(String guideId) throws IOException {
        DescribeResult describeResult = createApi().describeStation(PARTNER_ID, guideId).execute().body();
        if (describeResult != null && describeResult.body != null && describeResult.body.size() != 0) {
            return describeResult.body.get(0);
        }
        return null;
    }

    /**
     * True once any favorite set has been saved, even an empty one, because only a missing
     * preference gives null.
     */
    public static boolean hasFavorites(Context context) {
        return getFavoriteIds(context) != null;
    }

    /** A copy: the callers change it and save it back, and the preferences' own set changed in place is never written. */
    public static Set<String> getFavoriteIds(Context context) {
        Set<String> ids = AppPrefs.getStringSet(context, "RadioFavorites", (Set)null);
        return ids == null ? null : new HashSet<String>(ids);
    }

    /**
     * Replaces the whole stored set, so callers pass the full edited copy they got from
     * getFavoriteIds.
     */
    public static void saveFavoriteIds(Context context, Set<String> favoriteIds) {
        AppPrefs.putStringSet(context, "RadioFavorites", favoriteIds);
    }

    /**
     * Common reply shape: a head and a body list, filled by Gson from JSON fields of the same
     * names.
     */
    static class Result<T> extends RadioModel {
        public final Head head;
        public final List<T> body;

        public Result(Head head, List<T> body) {
            this.head = head;
            this.body = body;
        }
    }

    /**
     * Subclasses fix the element type so Gson can resolve the item class of body through the
     * declared superclass.
     */
    static class BrowseResult extends Result<BrowseItem> {
        public BrowseResult(Head head, List<BrowseItem> body) {
            super(head, body);
        }
    }

    static class DescribeResult extends Result<DescribeItem> {
        public DescribeResult(Head head, List<DescribeItem> body) {
            super(head, body);
        }
    }

    static class Head extends RadioModel {
        public final String title;
        public final String status;

        public Head(String title, String status) {
            this.title = title;
            this.status = status;
        }
    }

    /**
     * Station details from the describe endpoint. The field names match the JSON keys, underscores
     * included.
     */
    static class DescribeItem extends RadioModel {

        public String frequency;
        public String genre_name;
        public String guide_id;
        public String location;
        public String logo;
        public String name;
        public String slogan;
        public String url;

        public DescribeItem(String guide_id, String name, String slogan, String frequency, String genre_name,
                            String logo, String location, String url) {
            this.guide_id = guide_id;
            this.name = name;
            this.slogan = slogan;
            this.frequency = frequency;
            this.genre_name = genre_name;
            this.logo = logo;
            this.location = location;
            this.url = url;
        }

        /**
         * Builds "frequency | name (genre)". The genre is added only when neither the slogan nor
         * the name already contains it, compared in lower case. For example, frequency 101.1, name
         * Jazz FM and genre Jazz give "101.1 | Jazz FM", because the name contains jazz.
         */
        public String getTitle() {
            StringBuilder title = new StringBuilder();
            if (!TextUtils.isEmpty(frequency)) {
                title.append(frequency);
                title.append(" | ");
            }
            title.append(name);
            if (!TextUtils.isEmpty(genre_name)) {
                String genre = genre_name.toLowerCase();
                if ((TextUtils.isEmpty(slogan) || !slogan.toLowerCase().contains(genre)) && !name.toLowerCase().contains(genre))
                    title.append(" (" + genre_name + ")");
            }
            return title.toString();
        }

        public String getSubTitle() {
            if (!TextUtils.isEmpty(slogan)) {
                return slogan;
            }
            if (!TextUtils.isEmpty(location)) {
                return location;
            }
            if (!TextUtils.isEmpty(url)) {
                String link = url;
                int idx = link.indexOf("://");
                if (idx != -1)
                    link = link.substring(idx + 3);
                if (link.endsWith("/"))
                    link = link.substring(0, link.length() - 1);
                return link;
            }
            return null;
        }
    }

    /**
     * One row in a browse or search listing. Gson fills the JSON fields, and isHeader is set
     * locally by the one-argument constructor used for flattened group titles.
     */
    public static class BrowseItem extends RadioModel {
        public String bitrate;
        public List<BrowseItem> children;
        public String current_track;
        public String element;
        public String formats;
        public String guide_id;
        public String image;
        public String subtext;
        public String text;
        public String type;
        public String key;
        public String URL;
        public String playing;

        public boolean isHeader;

        public BrowseItem(String header) {
            this.text = header;
            this.isHeader = true;
        }

        public BrowseItem() {
        }

        public BrowseItem(String element, String type, String text, List<BrowseItem> children,
                          String URL, String key, String bitrate, String guide_id, String subtext,
                          String formats, String playing, String image, String current_track) {
            this.element = element;
            this.type = type;
            this.text = text;
            this.children = children;
            this.URL = URL;
            this.key = key;
            this.bitrate = bitrate;
            this.guide_id = guide_id;
            this.subtext = subtext;
            this.formats = formats;
            this.playing = playing;
            this.image = image;
            this.current_track = current_track;
        }

        /**
         * Turns a describe entry into an audio row so favorites display like browse results. URL
         * is left null.
         */
        public BrowseItem(DescribeItem describeItem) {
            this.guide_id = describeItem.guide_id;
            this.text = describeItem.name;
            this.image = describeItem.logo;
            this.subtext = describeItem.slogan;
            this.type = "audio";
        }

        /**
         * Prefers live track info: current_track first, then playing, then the static subtext.
         */
        public String getSubtext() {
            if (current_track != null) {
                return current_track;
            }
            if (playing != null) {
                return playing;
            }
            return subtext;
        }

        public boolean isAudio() {
            return "audio".equalsIgnoreCase(type);
        }

        /**
         * Joins the bitrate and the first listed format. For example, bitrate 128 with formats
         * mp3,aac gives "128 mp3". Returns null when both are empty.
         */
        public String getFormat() {
            StringBuilder format = new StringBuilder();
            if (!TextUtils.isEmpty(bitrate)) {
                format.append(bitrate);
            }
            if (!TextUtils.isEmpty(formats)) {
                if (format.length() > 0) {
                    format.append(" ");
                }
                format.append(formats.split(",")[0]);
            }
            return format.length() > 0 ? format.toString() : null;
        }

    }

    /**
     * Base type for the reply models. The private constructor can still be called by the nested
     * subclasses, because they share the enclosing class.
     */
    static class RadioModel {
        private RadioModel() {
        }
    }

    /**
     * Retrofit endpoint declarations. Each fixed path asks for JSON and lists aac, mp3 and wma as
     * formats. The paths start with a slash, so they resolve against the host root of the base
     * URL.
     */
    interface RadioTimeApi {

        @GET(value = "/Browse.ashx?render=json&filter=s&formats=aac,mp3,wma")
        Call<BrowseResult> browseNearby(
                @Query(value = "partnerId") String partnerId,
                @Query(value = "locale") String locale,
                @Query(value = "latlon") String latLon
        );

        @GET(value = "/Search.ashx?render=json&types=station&formats=aac,mp3,wma")
        Call<BrowseResult> searchStations(
                @Query(value = "partnerId") String partnerId,
                @Query(value = "serial") String deviceId,
                @Query(value = "query") String query
        );

        @GET
        Call<BrowseResult> browseUrl(
                @Url String url
        );

        @GET(value = "/Describe.ashx?render=json&formats=aac,mp3,wma")
        Call<DescribeResult> describeStation(
                @Query(value = "partnerId") String partnerId,
                @Query(value = "id") String guideId
        );
    }

    /**
     * Playable built from a describe entry. It holds media-session metadata, a tune URL as the
     * playback Uri, and the station's url field as the share Uri.
     */
    public static final class RadioStreamItem extends PlayableItem {
        private Uri sourceUri = null;

        public RadioStreamItem(DescribeItem describeItem, RatingCompat rating) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            // The media id has the form RadioTime:<guide_id>.
            builder.putString("android.media.metadata.MEDIA_ID", String.format("RadioTime:%s", describeItem.guide_id));
            builder.putString("android.media.metadata.TITLE", describeItem.getTitle());
            String subtitle = describeItem.getSubTitle();
            if (!TextUtils.isEmpty(subtitle)) {
                builder.putString("android.media.metadata.ARTIST", subtitle);
            }
            if (!TextUtils.isEmpty(describeItem.logo)) {
                builder.putString("android.media.metadata.ART_URI", describeItem.logo);
                builder.putString("android.media.metadata.DISPLAY_ICON_URI", describeItem.logo);
            }
            builder.putRating("android.media.metadata.USER_RATING", rating);
            mMetadata = builder.build();
            mMimeType = "audio/x-many";
            // tune url; resolved to the actual stream url in getRemoteUri
            String sourceUrl = String.format("%s/Tune.ashx?id=%s&formats=%s&filter=s&partnerId=%s",
                    RadioTimeHelper.getBaseUrl(), describeItem.guide_id, "aac,mp3,wma", PARTNER_ID);
            mId = CryptoUtils.hash("W|" + sourceUrl);
            mUri = Uri.parse(sourceUrl);
            if (!TextUtils.isEmpty(describeItem.url)) {
                sourceUri = Uri.parse(describeItem.url);
            }
        }

        public Uri getShareUri() {
            return sourceUri;
        }

        /**
         * Returns null; a stream has no local file form here.
         */
        @Override
        public Pair<Uri, Map<String, String>> getLocalUri() {
            return null;
        }

        /**
         * Blocking call that makes up to four HTTP requests, so it must run off the main thread.
         * Any exception, a non-2xx reply or an unexpected content type gives null.
         */
        @Override
        public Pair<Uri, Map<String, String>> getRemoteUri() {
            try {
                OkHttpClient httpClient = App.getHttpClient();
                Request request = new Request.Builder().url(mUri.toString()).build();
                Response response = httpClient.newCall(request).execute();
                if (!response.isSuccessful()) {
                    Log.e(TAG, "getRemoteUri http error " + response.code());
                    response.close();
                    return null;
                }
                ResponseBody responseBody = response.body();
                String contentType = responseBody.contentType().toString();
                // The tune reply must have an audio/x-mpegurl content type. The first line of its
                // body is taken as the candidate stream URL.
                if (!contentType.startsWith("audio/x-mpegurl")) {
                    Log.e(TAG, "getRemoteUri got unexpected contentType: " + contentType);
                    response.close();
                    return null;
                }
                String playlistUrl = responseBody.string().split("\n")[0];

                // check if we have a playlist, rather than {mp3, m4a}
                int maxDepth = 3;
                // Follows nested .pls or .m3u links at most three times, matching the extension at
                // the end or just before a query. For example, a tune reply pointing to a .pls
                // that points to a .m3u that points to an mp3 link takes two fetches, and the loop
                // stops at the third check.
                while (maxDepth-- > 0) {
                    boolean isPls = (playlistUrl.endsWith(".pls") || playlistUrl.indexOf(".pls?") != -1);
                    boolean isM3u = (playlistUrl.endsWith(".m3u") || playlistUrl.indexOf(".m3u?") != -1);
                    if (!isPls && !isM3u) {
                        break;
                    }

                    // we do have a playlist, fetch it and take the first http url
                    request = new Request.Builder().url(playlistUrl).build();
                    response = httpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "getRemoteUri http error " + response.code());
                        response.close();
                        return null;
                    }
                    responseBody = response.body();
                    // Takes the first line that contains http and cuts off any prefix before it,
                    // such as a File1= key in .pls entries.
                    for (String line : responseBody.string().split("\n")) {
                        int idx = line.indexOf("http");
                        if (idx != -1) {
                            if (idx > 0) {
                                line = line.substring(idx);
                            }
                            playlistUrl = line.trim();
                            break;
                        }
                    }
                }

                // After three hops the last URL is returned as it is, and no request headers are
                // supplied.
                return new Pair<Uri, Map<String, String>>(Uri.parse(playlistUrl), null);
            } catch (Exception e) {
                Log.e(TAG, "request error", e);
            }
            return null;
        }
    }

    /**
     * Queue for a single station. Only mStationId is serialized, so mMediaDomain is null after
     * reading and is rebuilt lazily.
     */
    public static final class RadioPlayQueue extends PlayQueue {
        private static final long serialVersionUID = 0L;
        private String mStationId = null;
        private MediaDomain mMediaDomain = null;

        public RadioPlayQueue(String stationId) {
            this.mStationId = stationId;
        }

        /**
         * Writes only the station id, so readObject must read back exactly one object in the same
         * order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(mStationId);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            mStationId = (String) in.readObject();
        }

        /**
         * Every call goes through getItem, which does a fresh network describe, so it blocks and
         * may return null on failure.
         */
        @Override
        public PlayableItem getCurrentItem() {
            // need to resolve the station id
            if (mMediaDomain == null) {
                mMediaDomain = new RadioMediaDomain(mContext);
            }
            return mMediaDomain.getItem(mStationId);
        }
    }

    /**
     * Resolves station ids to playables and stores heart ratings as favorites.
     */
    public static final class RadioMediaDomain extends MediaDomain {
        public RadioMediaDomain(Context context) {
            super(context);
        }

        @Override
        public PlayableItem getItem(Object id) {
            try {
                // id must be a String guide id. Anything else throws ClassCastException inside the
                // try and ends as a logged null.
                DescribeItem describeItem = describeStation((String) id);
                if (describeItem != null) {
                    // The heart rating shows whether id is currently in the favorites set.
                    PlayableItem item = new RadioStreamItem(describeItem, isFavorite(id));
                    item.setSource(id, this);
                    return item;
                }
            } catch (Exception e) {
                Log.e(TAG, "getItem error", e);
            }
            return null;
        }

        /**
         * Only heart ratings are accepted; any other style returns false and changes nothing.
         */
        @Override
        public boolean setRating(Object id, RatingCompat rating) {
            if (rating.getRatingStyle() != RatingCompat.RATING_HEART) {
                return false;
            }
            // The local set is saved and the broadcast sent before any remote write, so local
            // receivers see the change even if the Firestore call later fails.
            Set<String> favoriteIds = getFavoriteIds(mContext);
            if (favoriteIds == null) {
                favoriteIds = new HashSet<String>();
            }
            if (rating.hasHeart()) {
                favoriteIds.add((String) id);
            } else {
                favoriteIds.remove(id);
            }
            saveFavoriteIds(mContext, favoriteIds);

            final String stationId = (String) id;
            final LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(mContext);
            broadcastHelper.sendBroadcast(new Intent("com.valreVel.action.RADIO_FAVORITES_CHANGED"));

            // The remote mirror applies only to premium users signed in to Firebase. A heart
            // creates users/<uid>/stations/<stationId> with favorite set to true, and removing the
            // heart deletes that document. Both writes are asynchronous and only log their
            // outcome.
            if (PremiumUtils.isPremium(mContext)) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    CollectionReference stations = FirebaseFirestore.getInstance()
                            .collection("users").document(user.getUid()).collection("stations");

                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("favorite", Boolean.TRUE);
                    if (rating.hasHeart()) {
                        stations.document(stationId).set(values).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "radio favorite saved");
                                } else {
                                    Log.e(TAG, "error saving radio favorite", task.getException());
                                }
                            }
                        });
                    } else {
                        stations.document(stationId).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d(TAG, "radio favorite removed");
                                } else {
                                    Log.e(TAG, "error removing radio favorite", task.getException());
                                }
                            }
                        });
                    }
                }
            }
            return true;
        }

        /**
         * Wraps whether id is in the saved set as a heart rating. No saved set counts as not a
         * favorite.
         */
        private RatingCompat isFavorite(Object id) {
            Set<String> favoriteIds = getFavoriteIds(mContext);
            return RatingCompat.newHeartRating(favoriteIds != null && favoriteIds.contains(id));
        }
    }

    /**
     * Firestore snapshot listener for the user's stations collection that merges remote favorites
     * into the local set.
     */
    public static class StationsListener implements EventListener<QuerySnapshot> {
        private Context context = null;

        public StationsListener(Context context) {
            this.context = context;
        }

        @Override
        public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
            if (error != null) {
                Log.e(TAG, "stations onEvent error", error);
                return;
            }
            Set<String> favoriteIds = getFavoriteIds(context);
            if (favoriteIds == null) {
                favoriteIds = new HashSet<String>();
            }
            // Removals are applied first, then every document in the snapshot is added. Ids held
            // only locally stay unless the snapshot reports them removed.
            for (DocumentChange change : snapshot.getDocumentChanges()) {
                if (change.getType() == DocumentChange.Type.REMOVED) {
                    favoriteIds.remove(change.getDocument().getId());
                }
            }
            for (DocumentSnapshot document : snapshot.getDocuments()) {
                favoriteIds.add(document.getId());
            }
            // Saves without sending the RADIO_FAVORITES_CHANGED broadcast that setRating sends.
            saveFavoriteIds(context, favoriteIds);
        }
    }
}
