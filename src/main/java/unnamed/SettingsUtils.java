/*
 * Keeps the app's user settings and cloud-account link state in AppPrefs, behind static getters
 * and setters. Some setters write through private put helpers that also merge the value into a
 * per-user Firestore settings document, and syncSettingsWithFirebase reconciles that document with
 * local prefs once, using the settingTypes table to read and write each key. Dropbox, OneDrive and
 * Google Drive link data in prefs feed lazily built static clients that linking and unlinking
 * reset to null, and pushAccount mirrors each link or unlink as an account record in the Firebase
 * Realtime Database. The audio processing config is cached in a static field and announced through
 * a local broadcast whenever it is replaced. Several getters combine the stored value with a
 * PremiumUtils access check, so a stored true can still read as false.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, so the cached clients and the audio config below are shared by every
 * caller in the process and must be reset whenever the prefs they were built from change.
 */
public class SettingsUtils {

    /**
     * Maps each synced setting key to the class used to read it locally and to convert it when
     * downloaded; every key passed to the put helpers in this class is registered here, so a value
     * one of them uploads can be restored by syncSettingsWithFirebase.
     */
    public static final HashMap<String, Class> settingTypes = new HashMap<>();

    /**
     * Lazily built clients, created on first lookup from stored prefs and set back to null by the
     * credential setters and unlink methods so the next lookup rebuilds them.
     */
    private static GoogleDriveClient googleDriveClient = null;
    private static OneDriveClient oneDriveClient = null;
    private static DbxClientV2 dropboxClient = null;
    /**
     * Null until getSuperSoundConfig first runs with equalizer access; setSuperSoundConfig
     * replaces it together with the stored JSON.
     */
    private static SuperSoundProcessor.Config superSoundConfig = null;

    /**
     * Tied to the classic build flag: a full build gets ten screen names including podcasts, any
     * other build gets nine.
     */
    public final static boolean fullVersion = App.isClassicBuild;
    public final static String[] screenNames = new String[fullVersion ? 10 : 9];
    /**
     * Parallel to screenNames, so screenTitleIds[i] is the title resource for screenNames[i].
     */
    public final static int[] screenTitleIds = new int[screenNames.length];

    static {
        screenNames[0] = "albums";
        screenTitleIds[0] = 2131296660;
        screenNames[1] = "artists";
        screenTitleIds[1] = 2131296661;
        screenNames[2] = "playlists";
        screenTitleIds[2] = 2131296669;
        screenNames[3] = "folders";
        screenTitleIds[3] = 2131296666;
        screenNames[4] = "songs";
        screenTitleIds[4] = 2131296675;
        screenNames[5] = "genres";
        screenTitleIds[5] = 2131296667;
        screenNames[6] = "composers";
        screenTitleIds[6] = 2131296662;
        screenNames[7] = "radio";
        screenTitleIds[7] = 2131296672;
        // Index of the next free slot; podcasts take slot 8 only in a full build, so videos land
        // at 9 or 8 and are always the last name in the array, which getEnabledScreens relies on.
        int nidx = 8;
        if (SettingsUtils.fullVersion) {
            screenNames[nidx] = "podcasts";
            screenTitleIds[nidx] = 2131296670;
            nidx++;
        }
        screenNames[nidx] = "videos";
        screenTitleIds[nidx] = 2131296677;

        // The class chosen for each key decides both how the download path casts the remote value
        // and which AppPrefs reader the upload path uses.
        settingTypes.put("DownloadArtwork", Boolean.class);
        settingTypes.put("StreamingCache", Integer.class);
        settingTypes.put("LockPlayer", Boolean.class);
        settingTypes.put("DefaultScreen", String.class);
        settingTypes.put("EnabledScreens", String[].class);
        settingTypes.put("AppTheme", String.class);
        settingTypes.put("GridColumnsP", Integer.class);
        settingTypes.put("GridColumnsL", Integer.class);
        settingTypes.put("PortraitLock", Boolean.class);
        settingTypes.put("DefaultToListView", Boolean.class);
        settingTypes.put("FlatGrid", Boolean.class);
        settingTypes.put("GaplessPlayback", Boolean.class);
        settingTypes.put("LoudnessNorm", Boolean.class);
        settingTypes.put("RespectAudioDucking", Boolean.class);
        settingTypes.put("RespectAudioFocus", Boolean.class);
        settingTypes.put("HeadsetAutoplay", Boolean.class);
        settingTypes.put("BluetoothAutoplay", Boolean.class);
        settingTypes.put("LastFmScrobble", Boolean.class);
        settingTypes.put("Bookmarking", Boolean.class);
        settingTypes.put("BookmarkThreshold", Integer.class);
        settingTypes.put("PodcastDownloadCount", Integer.class);
        settingTypes.put("PodcastRefreshInterval", Integer.class);
    }

    /**
     * Outside a full build the result drops the second-to-last resource entry: with ten entries
     * the copy keeps entries 0 to 8, then slot 8 is overwritten with entry 9, leaving nine
     * entries.
     */
    public static String[] getAvailableScreens(Context context) {
        String[] screens = context.getResources().getStringArray(2130903040);
        if (fullVersion)
            return screens;
        String[] newScreens = Arrays.copyOf(screens, screens.length - 1);
        newScreens[newScreens.length - 1] = screens[screens.length - 1];
        return newScreens;
    }

    public static boolean getSkipSilence(Context context) {
        return AppPrefs.getBoolean(context, "SkipSilence", false);
    }

    public static void setSkipSilence(Context context, boolean skipSilence) {
        AppPrefs.putBoolean(context, "SkipSilence", skipSilence);
    }

    public static boolean getRememberShuffle(Context context) {
        return AppPrefs.getBoolean(context, "RememberShuffle", false);
    }

    public static void setRememberShuffle(Context context, boolean rememberShuffle) {
        AppPrefs.putBoolean(context, "RememberShuffle", rememberShuffle);
    }

    /**
     * A stored true reads as false without full access, but the stored value itself is kept, so
     * regaining access restores it.
     */
    public static boolean getFlatGrid(Context context) {
        return AppPrefs.getBoolean(context, "FlatGrid", false) && PremiumUtils.hasFullAccess(context);
    }

    public static void setFlatGrid(Context context, boolean flatGrid) {
        putBoolean(context, "FlatGrid", flatGrid);
    }

    /**
     * Stores the flag, then rebuilds the audio config from the current one with only the loudness
     * values changed: enabling passes -16, 11.0 and -1.5, disabling passes zero for all three.
     */
    public static void setLoudnessNorm(Context context, boolean loud) {
        putBoolean(context, "LoudnessNorm", loud);
        // update loudness processing
        SuperSoundProcessor.Config config = new SuperSoundProcessor.Config.Builder(getSuperSoundConfig(context))
                .setLoudnorm(loud ? -16: 0.0, loud ? 11.0 : 0.0, loud ? -1.5 : 0.0)
                .build();
        // Goes through setSuperSoundConfig so the new config is persisted, cached and broadcast;
        // without equalizer access the base config is a fresh default, so other stored audio
        // settings are not carried into this one.
        setSuperSoundConfig(context, config);
        if (loud)
            App.logEvent(context, "dt_loudness_enabled");
    }

    /**
     * Requires both the stored flag and loudness access; the flag defaults to off.
     */
    public static boolean getLoudnessNorm(Context context) {
        return AppPrefs.getBoolean(context, "LoudnessNorm", false) && PremiumUtils.hasLoudnessAccess(context);
    }

    public static void setGaplessPlayback(Context context, boolean gapless) {
        putBoolean(context, "GaplessPlayback", gapless);
    }

    /**
     * Unlike most flags this defaults to on, yet still reads false without full access.
     */
    public static boolean getGaplessPlayback(Context context) {
        return AppPrefs.getBoolean(context, "GaplessPlayback", true) && PremiumUtils.hasFullAccess(context);
    }

    public static void setLockPlayer(Context context, boolean lock) {
        putBoolean(context, "LockPlayer", lock);
    }

    /**
     * A classic build skips the premium check, so there only the stored flag matters.
     */
    public static boolean getLockPlayer(Context context) {
        return AppPrefs.getBoolean(context, "LockPlayer", false) && (App.isClassicBuild || PremiumUtils.hasFullAccess(context));
    }

    public static void setPlaybackSpeed(Context context, float speed) {
        AppPrefs.putFloat(context, "PlaybackSpeed", speed);
    }

    public static float getPlaybackSpeed(Context context) {
        return AppPrefs.getFloat(context, "PlaybackSpeed", 1.0F);
    }

    /**
     * Defaults to 1 when never set; the refresh interval below defaults to 12.
     */
    public static int getPodcastDownloadCount(Context context) {
        return AppPrefs.getInt(context, "PodcastDownloadCount", 1);
    }

    public static void setPodcastDownloadCount(Context context, int podcastDownloadCount) {
        putInt(context, "PodcastDownloadCount", podcastDownloadCount);
    }

    public static int getPodcastRefreshInterval(Context context) {
        return AppPrefs.getInt(context, "PodcastRefreshInterval", 12);
    }

    public static void setPodcastRefreshInterval(Context context, int podcastRefreshInterval) {
        putInt(context, "PodcastRefreshInterval", podcastRefreshInterval);
    }

    /**
     * Defaults to enabled, but reads false whenever AirSync access is missing.
     */
    public static boolean getAirSyncEnabled(Context context) {
        return AppPrefs.getBoolean(context, "AirSyncEnabled", true) && PremiumUtils.hasAirSyncAccess(context);
    }

    /**
     * Written with AppPrefs directly, so this flag is not synced to Firestore; only enabling logs
     * an analytics event.
     */
    public static void setAirSyncEnabled(Context context, boolean enabled) {
        AppPrefs.putBoolean(context, "AirSyncEnabled", enabled);
        if (enabled) {
            App.logEvent(context, "dt_airsync_enabled");
        }
    }

    public static boolean getPlaylistAutoImport(Context context) {
        return AppPrefs.getBoolean(context, "PlaylistAutoImport", false);
    }

    public static void setPlaylistAutoImport(Context context, boolean auto) {
        AppPrefs.putBoolean(context, "PlaylistAutoImport", auto);
    }

    /**
     * When never set, the default is true on releases before Marshmallow, which have no runtime
     * permissions, and otherwise true only if read access to external storage is already granted.
     */
    public static boolean getLocalMediaImport(Context context) {
        return AppPrefs.readBoolean(context, "LocalMediaImport",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                        context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void setLocalMediaImport(Context context, boolean enableLocal) {
        AppPrefs.putBoolean(context, "LocalMediaImport", enableLocal);
    }

    public static void setDownloadedOnly(Context context, boolean downloadedOnly) {
        AppPrefs.putBoolean(context, "DownloadedOnly", downloadedOnly);
    }

    public static boolean getDownloadedOnly(Context context) {
        return AppPrefs.getBoolean(context, "DownloadedOnly", false);
    }

    public static void setUserEmail(Context context, String email) {
        AppPrefs.putString(context, "UserEmail", email);
    }

    public static String getUserEmail(Context context) {
        return AppPrefs.getString(context, "UserEmail", null);
    }

    public static void setUserName(Context context, String userName) {
        AppPrefs.putString(context, "UserName", userName);
    }

    public static String getUserName(Context context) {
        return AppPrefs.getString(context, "UserName", null);
    }

    /**
     * Builds a Zendesk anonymous identity from the stored email and name, attaching each only when
     * it is non-null, so with neither stored the identity carries no identifiers.
     */
    public static AnonymousIdentity createAnonymousIdentity(Context context) {
        AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
        String email = getUserEmail(context);
        String name = getUserName(context);
        if (email != null) {
            builder.withEmailIdentifier(email);
        }
        if (name != null) {
            builder.withNameIdentifier(name);
        }
        return (AnonymousIdentity) builder.build();
    }

    /**
     * A stored column count always wins; otherwise the fallback is 3 in landscape and 2 in
     * portrait, refined on API 17 and later by reading an integer resource under a configuration
     * shaped for the requested orientation.
     */
    private static int getGridColumnCount(Context context, String gridPrefName, boolean landscape) {
        int columns = landscape ? 3 : 2;
        if (AppPrefs.hasPrefOrCache(context, gridPrefName)) {
            columns = AppPrefs.getInt(context, gridPrefName, columns);
        }
        else {
            // createConfigurationContext needs API 17, so older releases return the fixed
            // fallback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return columns;
            }
            Configuration config = context.getResources().getConfiguration();
            Configuration config2 = new Configuration();
            config2.setTo(config);
            // The shorter and longer screen sides are taken regardless of the current orientation:
            // for a 640 by 360 dp screen, landscape asks for width 640 and height 360, portrait
            // for width 360 and height 640.
            int w = Math.min(config.screenWidthDp, config.screenHeightDp);
            int h = Math.max(config.screenWidthDp, config.screenHeightDp);
            config2.screenHeightDp = landscape ? w : h;
            config2.screenWidthDp = landscape ? h : w;
            // Resolving the integer through a context built for config2 lets width- and
            // height-qualified resources pick the column count for that orientation rather than
            // the current one.
            columns = context.createConfigurationContext(config2).getResources().getInteger(2131361802);
        }
        return columns;
    }

    public static int getGridColumnsPortrait(Context context) {
        return getGridColumnCount(context, "GridColumnsP", false);
    }

    public static int getGridColumnsLandscape(Context context) {
        return getGridColumnCount(context, "GridColumnsL", true);
    }

    /**
     * Chooses by the current configuration's orientation; any value other than landscape,
     * including undefined, uses the portrait count.
     */
    public static int getGridColumns(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE?
                getGridColumnsLandscape(context): getGridColumnsPortrait(context);
    }

    /**
     * Each value goes through putInt separately, so with sync active this makes two Firestore
     * merges.
     */
    public static void setGridColumns(Context context, int portrait, int landscape) {
        putInt(context, "GridColumnsP", portrait);
        putInt(context, "GridColumnsL", landscape);
    }

    /**
     * Defaults to albums when no screen was chosen.
     */
    public static String getDefaultScreen(Context context) {
        return AppPrefs.getString(context, "DefaultScreen", "albums");
    }

    /**
     * Stored and synced first; choosing videos as the default also asks the media library to
     * rescan, because isVideosEnabled treats a videos default as enabling videos.
     */
    public static void setDefaultScreen(Context context, String defaultScreen) {
        putString(context, "DefaultScreen", defaultScreen);
        // let the media library know that videos are enabled
        if ("videos".equals(defaultScreen)) {
            MediaLibraryService.requestRescan(context);
        }
        // Logs the chosen screen name as the name extra of the analytics event.
        Bundle extras = new Bundle();
        extras.putString("name", defaultScreen);
        App.logEvent(context, "dt_default_screen_set", extras);
    }

    /**
     * Returns the stored set when one exists, otherwise a fresh default set built from
     * screenNames.
     */
    public static Set<String> getEnabledScreens(Context context) {
        Set<String> screens = AppPrefs.readStringSet(context, "EnabledScreens", null);
        if (screens != null)
            return screens;
        else {
            // In a full build nothing is trimmed, so all ten names are enabled by default;
            // otherwise the last name, always videos, is left out, so videos start disabled.
            String[] enabledScreensArray = Arrays.copyOf(screenNames, screenNames.length - (App.isClassicBuild ? 0 : 1));
            return new HashSet<String>(Arrays.asList(enabledScreensArray));
        }
    }

    public static void setEnabledScreens(Context context, Set<String> enabledScreens) {
        // Reads the old set before writing the new one; reading afterwards would always see the
        // new set and the just-enabled check below could never fire.
        Set<String> screens = getEnabledScreens(context);
        putStringSet(context, "EnabledScreens", enabledScreens);
        // let the media library know that videos were just enabled
        if (!screens.contains("videos") && enabledScreens.contains("videos")) {
            MediaLibraryService.requestRescan(context);
        }
    }

    /**
     * Videos count as enabled if they are in the enabled set or are the default screen, even when
     * absent from the set.
     */
    public static boolean isVideosEnabled(Context context) {
        Set<String> screens = getEnabledScreens(context);
        String defaultScreen = getDefaultScreen(context);
        return screens.contains("videos") || "videos".equals(defaultScreen);
    }

    public static String getAppTheme(Context context) {
        // The default theme depends on the build: dark for the classic build, light otherwise.
        return AppPrefs.getString(context, "AppTheme", App.isClassicBuild ? "dark" : "light");
    }

    /**
     * Maps the five known theme names to style resources and returns null for any other stored
     * name, so callers must handle null.
     */
    public static Integer getAppThemeResId(Context context) {
        String theme = SettingsUtils.getAppTheme(context);
        if ("light".equals(theme))
            return 2131820978;
        if ("dark".equals(theme))
            return 2131820996;
        if ("black".equals(theme))
            return 2131820989;
        if ("red".equals(theme))
            return 2131821005;
        if ("blue".equals(theme))
            return 2131820991;
        return null;
    }

    public static void setAppTheme(Context context, String appTheme) {
        putString(context, "AppTheme", appTheme);
    }

    /**
     * Both dark and black count as dark; any other name, including an unknown one, counts as
     * light.
     */
    public static boolean isDarkTheme(Context context) {
        String theme = SettingsUtils.getAppTheme(context);
        return "dark".equals(theme) || "black".equals(theme);
    }

    public static boolean getPortraitLock(Context context) {
        return AppPrefs.getBoolean(context, "PortraitLock", false);
    }

    public static void setPortraitLock(Context context, boolean portraitLock) {
        putBoolean(context, "PortraitLock", portraitLock);
    }

    public static boolean getDefaultToListView(Context context) {
        return AppPrefs.getBoolean(context, "DefaultToListView", false);
    }

    /**
     * Besides storing the flag, clears the cached entries for the three view-mode keys listed
     * below through removeCachedWithPrefix.
     */
    public static void setDefaultToListView(Context context, boolean listView) {
        putBoolean(context, "DefaultToListView", listView);
        // reset the albums/artists/playlists view modes
        String[] viewModes = {"AlbumsListView","ArtistsListView","PlaylistsListView"};
        AppPrefs.removeCachedWithPrefix(context, viewModes);
    }

    /**
     * Without equalizer access every call returns a new default config and never reads or fills
     * the cache, so stored settings are ignored until access returns.
     */
    public static SuperSoundProcessor.Config getSuperSoundConfig(Context context) {
        if (!PremiumUtils.hasEqualizerAccess(context))
            return new SuperSoundProcessor.Config.Builder().build();
        if (superSoundConfig == null) {
            String config = AppPrefs.getString(context, "SuperSoundConfig", null);
            // A stored JSON string that fromJson can't turn into a config yields null, which falls
            // through to the default builder just like a missing pref.
            superSoundConfig = config != null ? SuperSoundProcessor.Config.fromJson(config) : null;
            if (superSoundConfig == null) {
                superSoundConfig = new SuperSoundProcessor.Config.Builder().build();
            }
        }
        return superSoundConfig;
    }

    /**
     * Persists as JSON and updates the cache before broadcasting, so a receiver that calls
     * getSuperSoundConfig on the broadcast sees the new config; this setter does not check
     * equalizer access.
     */
    public static void setSuperSoundConfig(Context context, SuperSoundProcessor.Config config) {
        AppPrefs.putString(context, "SuperSoundConfig", config.toJson());
        superSoundConfig = config;
        Intent intent = new Intent("SuperSoundConfigChanged");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns true only when the flag actually changed and a new config was saved; asking for the
     * current state writes nothing, sends no broadcast and returns false.
     */
    public static boolean setEqEnabled(Context context, boolean eqEnabled) {
        SuperSoundProcessor.Config config = getSuperSoundConfig(context);
        if (config != null && config.isEqEnabled() != eqEnabled) {
            config = new SuperSoundProcessor.Config.Builder(config)
                    .setEqEnabled(eqEnabled)
                    .build();
            setSuperSoundConfig(context, config);
            if (eqEnabled) {
                App.logEvent(context, "dt_eq_enabled");
            }
            return true;
        }
        return false;
    }

    /**
     * Without equalizer access this reads the default config, so it reports the default's state
     * rather than the stored one.
     */
    public static boolean isEqEnabled(Context context) {
        SuperSoundProcessor.Config config = getSuperSoundConfig(context);
        return config != null ? config.isEqEnabled() : false;
    }

    public static boolean getDownloadArtwork(Context context) {
        return AppPrefs.getBoolean(context, "DownloadArtwork", false);
    }

    public static void setDownloadArtwork(Context context, boolean downloadArtwork) {
        putBoolean(context, "DownloadArtwork", downloadArtwork);
    }

    /**
     * Defaults to 100 when never set.
     */
    public static int getStreamingCache(Context context) {
        return AppPrefs.getInt(context, "StreamingCache", 100);
    }

    /**
     * Broadcasts after storing so receivers that read the pref get the new size.
     */
    public static void setStreamingCache(Context context, int size) {
        putInt(context, "StreamingCache", size);
        Intent intent = new Intent("StreamingCacheSizeChanged");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * On Wi-Fi artwork is downloaded regardless of the setting; the stored flag only matters on
     * other connections.
     */
    public static boolean shouldDownloadArtwork(Context context) {
        return NetworkUtils.isWifiConnected(context) || getDownloadArtwork(context);
    }

    /**
     * When the flag was never stored, one of the listed packages being installed turns scrobbling
     * on and persists it through setLastFmScrobble, which also syncs it; with none installed
     * nothing is stored, so this package check repeats on every call.
     */
    public static boolean isLastFmScrobbleEnabled(Context context) {
        if (!AppPrefs.hasPrefOrCache(context, "LastFmScrobble")) {
            String[] packageNames = {
                    "fm.last.android", "com.adam.aslfms", "fr.outadev.lastfm.scrobb"
            };
            for (String packageName : packageNames) {
                if (PackageUtils.isPackageInstalled(context, packageName)) {
                    setLastFmScrobble(context, true);
                    return true;
                }
            }
        }
        return AppPrefs.getBoolean(context, "LastFmScrobble", false);
    }

    public static void setLastFmScrobble(Context context, boolean lastFmScrobble) {
        putBoolean(context, "LastFmScrobble", lastFmScrobble);
    }

    public static boolean getRespectAudioDucking(Context context) {
        return AppPrefs.getBoolean(context, "RespectAudioDucking", true);
    }

    public static void setRespectAudioDucking(Context context, boolean respectAudioDucking) {
        putBoolean(context, "RespectAudioDucking", respectAudioDucking);
    }

    public static boolean getRespectAudioFocus(Context context) {
        return AppPrefs.getBoolean(context, "RespectAudioFocus", true);
    }

    public static void setRespectAudioFocus(Context context, boolean respectAudioFocus) {
        putBoolean(context, "RespectAudioFocus", respectAudioFocus);
    }

    public static boolean getHeadsetAutoplay(Context context) {
        return AppPrefs.getBoolean(context, "HeadsetAutoplay", false);
    }

    public static void setHeadsetAutoplay(Context context, boolean autoplay) {
        putBoolean(context, "HeadsetAutoplay", autoplay);
    }

    public static boolean getBluetoothAutoplay(Context context) {
        return AppPrefs.getBoolean(context, "BluetoothAutoplay", false);
    }

    public static void setBluetoothAutoplay(Context context, boolean autoplay) {
        putBoolean(context, "BluetoothAutoplay", autoplay);
    }

    public static boolean getBookmarking(Context context) {
        return AppPrefs.getBoolean(context, "Bookmarking", true);
    }

    public static void setBookmarking(Context context, boolean bookmarking) {
        putBoolean(context, "Bookmarking", bookmarking);
    }

    public static int getBookmarkThreshold(Context context) {
        return AppPrefs.getInt(context, "BookmarkThreshold", 10);
    }

    public static void setBookmarkThreshold(Context context, int threshold) {
        putInt(context, "BookmarkThreshold", threshold);
    }

    /**
     * Linked only when both the key and the secret prefs are present.
     */
    public static boolean isDropboxLinked(Context context) {
        return AppPrefs.getString(context, "DropboxAccessKey", null) != null &&
                AppPrefs.getString(context, "DropboxAccessSecret", null) != null;
    }

    /**
     * A non-null token stores the marker key plus the token and drops the cached client; a null
     * token changes neither prefs nor the cached client.
     */
    public static void setDropboxCredentials(Context context, String userid, String token) {
        if (token != null) {
            AppPrefs.putString(context, "DropboxAccessKey", "oauth2:");
            AppPrefs.putString(context, "DropboxAccessSecret", token);
            // the cached client is reset so the next lookup uses the new token
            dropboxClient = null;
        }
        // The account record is pushed only when both userid and token are non-empty, so an empty
        // token string is neither stored as a link record nor pushed.
        if (!TextUtils.isEmpty(userid) && !TextUtils.isEmpty(token)) {
            CloudAccount account = new CloudAccount(1, userid);
            account.accessToken = token;
            SettingsUtils.pushAccount(account, false);
        }
    }

    /**
     * The removal record is pushed before the prefs are cleared; DropboxUserId and any per-user
     * cursors are left in place.
     */
    public static void unlinkDropbox(Context context) {
        String userid = getDropboxUserId(context);
        if (!TextUtils.isEmpty(userid)) {
            pushAccount(new CloudAccount(1, userid), true);
        }
        String [] prefs = {"DropboxAccessKey", "DropboxAccessSecret", "DropboxAccountName"};
        AppPrefs.removePrefs(context, prefs);
        dropboxClient = null;
    }

    /**
     * Returns the cached client, or builds one from the stored key and secret, returning null
     * without caching when either is empty.
     */
    public static DbxClientV2 getDropboxClient(Context context) {
        if (dropboxClient == null) {
            String accessToken = AppPrefs.getString(context, "DropboxAccessKey", null);
            String accessSecret = AppPrefs.getString(context, "DropboxAccessSecret", null);
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessSecret)) {
                return null;
            }
            // The marker value written by setDropboxCredentials and storeAccount means the secret
            // pref holds the token itself.
            if (accessToken.equals("oauth2:")) {
                accessToken = accessSecret;
            }
            else {
                accessToken = ".";
            }
            // "dropbox.host" (host:port) points the client at a local stand-in, spoken to in plain HTTP
            final String standInHost = System.getProperty("dropbox.host");
            if (standInHost != null) {
                // Parsing host:port into an HTTP URL supplies the host and port used below; for
                // example a value of localhost:8080 gives host localhost and port 8080, and
                // without a port HTTP's default 80 applies.
                final okhttp3.HttpUrl target = okhttp3.HttpUrl.get("http://" + standInHost + "/");
                // The interceptor rewrites every request to plain HTTP at that host and port while
                // keeping its path and query, so whatever hosts the client is given are replaced
                // on each request.
                okhttp3.OkHttpClient plain = new okhttp3.OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().scheme("http").host(target.host()).port(target.port()).build()).build())).build();
                DbxRequestConfig standInConfig = DbxRequestConfig.newBuilder("CloudPlayer").withHttpRequestor(new OkHttp3Requestor(plain)).build();
                dropboxClient = new DbxClientV2(standInConfig, accessToken, new com.dropbox.core.DbxHost("api.dropbox.standin", "content.dropbox.standin", "www.dropbox.standin", "notify.dropbox.standin"));
                // This client is cached and returned just like the default one, so the property is
                // only read when the cache is empty.
                return dropboxClient;
            }
            // The default path uses the OkHttp requestor's standard client against the normal
            // Dropbox hosts.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("CloudPlayer")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            dropboxClient = new DbxClientV2(config, accessToken);
        }
        return dropboxClient;
    }

    public static void setDropboxAccountName(Context context, String accountName) {
        AppPrefs.putString(context, "DropboxAccountName", accountName);
    }

    public static String getDropboxAccountName(Context context) {
        return AppPrefs.getString(context, "DropboxAccountName", null);
    }

    /**
     * Cursors are stored per user, for example userid abc gives the key DropboxCursor-abc.
     */
    private static String getDropboxCursorKey(String userid) {
        return "DropboxCursor-" + userid;
    }

    public static void setDropboxUserId(Context context, String userid) {
        if (userid == null) {
            AppPrefs.removePref(context, "DropboxUserId");
        }
        else {
            AppPrefs.putString(context, "DropboxUserId", userid);
        }
    }

    public static String getDropboxUserId(Context context) {
        return AppPrefs.getString(context, "DropboxUserId", null);
    }

    /**
     * Passing a null cursor removes the pref instead of storing null.
     */
    public static void setDropboxCursor(Context context, String userid, String cursor) {
        String key = getDropboxCursorKey(userid);
        if (cursor == null) {
            AppPrefs.removePref(context, key);
        }
        else {
            AppPrefs.putString(context, key, cursor);
        }
    }

    public static String getDropboxCursor(Context context, String userid) {
        return AppPrefs.getString(context, getDropboxCursorKey(userid), null);
    }

    /**
     * Reads the token extras from the sign-in result and returns false without storing anything
     * unless both the refresh and access tokens are non-empty.
     */
    public static boolean storeOneDriveTokens(Context context, Intent data) {
        String refreshToken = data.getStringExtra("refresh_token");
        String accessToken = data.getStringExtra("access_token");
        // An expiry missing from the intent is stored as -1.
        long expires = data.getLongExtra("expires", -1L);

        if (TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(accessToken)) {
            return false;
        }

        AppPrefs.putString(context, "OneDriveRefreshToken", refreshToken);
        AppPrefs.putString(context, "OneDriveAccessToken", accessToken);
        AppPrefs.putLong(context, "OneDriveExpires", expires);
        // New tokens always mark the Graph API flag, which getOneDriveClient passes to the client.
        AppPrefs.putBoolean(context, "OneDriveGraphApi", true);
        // Clearing the cached client makes the next getOneDriveClient call use the new tokens.
        oneDriveClient = null;
        // add or update cloud account
        String userid = getOneDriveUserId(context);
        if (!TextUtils.isEmpty(userid)) {
            CloudAccount account = new CloudAccount(2, userid);
            account.refreshToken = refreshToken;
            pushAccount(account, false);
        }
        return true;
    }

    public static boolean isOneDriveLinked(Context context) {
        return AppPrefs.getString(context, "OneDriveRefreshToken", null) != null;
    }

    /**
     * A client is built only when a refresh token is stored; the access token may be null and the
     * expiry -1 if they were never saved.
     */
    public static OneDriveClient getOneDriveClient(Context context) {
        if (oneDriveClient == null) {
            String refreshToken = AppPrefs.getString(context, "OneDriveRefreshToken", null);
            String accessToken = AppPrefs.getString(context, "OneDriveAccessToken", null);
            long expires = AppPrefs.getLong(context, "OneDriveExpires", -1L);
            boolean graphApi = AppPrefs.getBoolean(context, "OneDriveGraphApi", false);
            if (refreshToken != null) {
                oneDriveClient = new OneDriveClient(context, refreshToken, accessToken, expires, graphApi);
            }
        }
        return oneDriveClient;
    }

    public static void setOneDriveAccountName(Context context, String accountName) {
        AppPrefs.putString(context, "OneDriveAccountName", accountName);
    }

    public static String getOneDriveAccountName(Context context) {
        return AppPrefs.getString(context, "OneDriveAccountName", null);
    }

    /**
     * A null userid only removes the id; a non-null one is stored and pushed as an account when a
     * refresh token already exists.
     */
    public static void setOneDriveUserId(Context context, String userid) {
        if (userid == null) {
            AppPrefs.removePref(context, "OneDriveUserId");
        }
        else {
            AppPrefs.putString(context, "OneDriveUserId", userid);
            // add or update cloud account
            String refreshToken = AppPrefs.getString(context, "OneDriveRefreshToken", null);
            if (!TextUtils.isEmpty(refreshToken)) {
                CloudAccount account = new CloudAccount(2, userid);
                account.refreshToken = refreshToken;
                pushAccount(account, false);
            }
        }
    }

    public static String getOneDriveUserId(Context context) {
        return AppPrefs.getString(context, "OneDriveUserId", null);
    }

    private static String getOneDriveChangeTokenKey(String userid) {
        return "OneDriveChangeToken-" + userid;
    }

    /**
     * Change tokens are kept per user under OneDriveChangeToken- followed by the id, and a null
     * token removes the pref.
     */
    public static void setOneDriveChangeToken(Context context, String userid, String token) {
        String key = getOneDriveChangeTokenKey(userid);
        if (token == null) {
            AppPrefs.removePref(context, key);
        }
        else {
            AppPrefs.putString(context, key, token);
        }
    }

    public static String getOneDriveChangeToken(Context context, String userid) {
        return AppPrefs.getString(context, getOneDriveChangeTokenKey(userid), null);
    }

    /**
     * Pushes the removal before clearing tokens, expiry, API flag and account name; OneDriveUserId
     * and per-user change tokens stay stored.
     */
    public static void unlinkOneDrive(Context context) {
        String userid = getOneDriveUserId(context);
        if (!TextUtils.isEmpty(userid)) {
            pushAccount(new CloudAccount(2, userid), true);
        }
        String[] prefs = {"OneDriveRefreshToken", "OneDriveAccessToken",
                "OneDriveExpires", "OneDriveGraphApi", "OneDriveAccountName"};
        AppPrefs.removePrefs(context, prefs);
        oneDriveClient = null;
    }

    /**
     * Google Drive keeps no token in these prefs, so linking is tracked by a separate boolean
     * flag.
     */
    public static boolean isGoogleDriveLinked(Context context) {
        return AppPrefs.getBoolean(context, "GoogleDriveLinked", false);
    }

    /**
     * Builds the client only when the linked flag is set and a user id is stored, otherwise
     * returns the cached value, which may be null.
     */
    public static GoogleDriveClient getGoogleDriveClient(Context context) {
        if (googleDriveClient == null && SettingsUtils.isGoogleDriveLinked(context)) {
            String userid = AppPrefs.getString(context, "GoogleDriveUserId", null);
            if (userid != null) {
                googleDriveClient = new GoogleDriveClient(context, userid);
            }
        }
        return googleDriveClient;
    }

    /**
     * Storing a user id also sets the linked flag and pushes the account; a null id removes only
     * the id and leaves the flag untouched.
     */
    public static void setGoogleDriveUserId(Context context, String userid) {
        if (userid == null) {
            AppPrefs.removePref(context, "GoogleDriveUserId");
        }
        else {
            AppPrefs.putString(context, "GoogleDriveUserId", userid);
            AppPrefs.putBoolean(context, "GoogleDriveLinked", true);
            pushAccount(new CloudAccount(3, userid), false);
        }
    }

    /**
     * Mirrors a cloud account into the signed-in user's accounts list in the Realtime Database:
     * remove deletes the matching record, otherwise it is added or updated; all work is
     * asynchronous and failures are only logged.
     */
    private static void pushAccount(final CloudAccount account, final boolean remove) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = auth.getCurrentUser();
        // With no signed-in Firebase user the call does nothing.
        if (firebaseUser == null) {
            return;
        }
        String uid = firebaseUser.getUid();
        final DatabaseReference accountsRef = FirebaseDatabase.getInstance().getReference()
                .child("users").child(uid).child("accounts");
        // Reads all records of the same account type once, then matches by userid in the loop
        // below, because several accounts of one type can exist.
        accountsRef.orderByChild("type").equalTo(account.type)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String existingId = null;
                        // Stops at the first record whose non-empty userid equals the account's;
                        // records that don't map to CloudAccount or lack a userid are skipped.
                        for (DataSnapshot doc: dataSnapshot.getChildren()) {
                            CloudAccount c = doc.getValue(CloudAccount.class);
                            if (c != null && !TextUtils.isEmpty(c.userid) && c.userid.equals(account.userid)) {
                                // On an update the existing record's dateAdded is copied onto the
                                // outgoing account when it has none, so the rewritten record can
                                // keep the original value.
                                if (!remove && account.dateAdded == null) {
                                    account.dateAdded = c.dateAdded;
                                }
                                existingId = doc.getKey();
                                break;
                            }
                        }
                        // Removing an account that has no matching record is a no-op.
                        if (remove) {
                            // remove account
                            if (existingId != null) {
                                accountsRef.child(existingId).removeValue(new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError e, DatabaseReference ref) {
                                        if (e != null) {
                                            Log.e("SettingsUtils", "error removing account", e.toException());
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            // add or update account
                            String id = existingId != null? existingId: accountsRef.push().getKey();
                            // Writes under the matched record's key when one was found, otherwise
                            // under a newly pushed key, so linking the same user twice updates one
                            // record instead of adding a duplicate; setValue replaces the whole
                            // record with toMap.
                            accountsRef.child(id).setValue(account.toMap(), new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError e, DatabaseReference ref) {
                                    if (e != null) {
                                        Log.e("SettingsUtils", "error saving account", e.toException());
                                    }
                                }
                            });
                        }
                    }

                    // A cancelled read, such as one refused by database rules, is only logged and
                    // nothing is written or removed.
                    @Override
                    public void onCancelled(DatabaseError e) {
                        Log.e("SettingsUtils", "error getting accounts", e.toException());
                    }
                });
    }

    public static String getGoogleDriveUserId(Context context) {
        return AppPrefs.getString(context, "GoogleDriveUserId", null);
    }

    private static String getGoogleDriveChangeTokenKey(String userid) {
        return "GoogleDriveChangeToken-" + userid;
    }

    /**
     * Change tokens are stored per user as longs; a null token removes the pref.
     */
    public static void setGoogleDriveChangeToken(Context context, String userid, Long token) {
        String key = getGoogleDriveChangeTokenKey(userid);
        if (token == null) {
            AppPrefs.removePref(context, key);
        }
        else {
            AppPrefs.putLong(context, key, token);
        }
    }

    /**
     * Returns null when the pref is absent, so callers can tell no token from a stored 0.
     */
    public static Long getGoogleDriveChangeToken(Context context, String userid) {
        String key = getGoogleDriveChangeTokenKey(userid);
        if (!AppPrefs.hasPrefOrCache(context, key)) {
            return null;
        }
        return AppPrefs.getLong(context, key, 0L);
    }

    public static void setGoogleDriveAccountName(Context context, String accountName) {
        AppPrefs.putString(context,"GoogleDriveAccountName", accountName);
    }

    public static String getGoogleDriveAccountName(Context context) {
        return AppPrefs.getString(context, "GoogleDriveAccountName", null);
    }

    /**
     * Pushes the removal, then clears the account name and linked flag and drops the cached
     * client; GoogleDriveUserId and change tokens stay stored.
     */
    public static void unlinkGoogleDrive(Context context) {
        String userid = SettingsUtils.getGoogleDriveUserId(context);
        if (!TextUtils.isEmpty(userid)) {
            pushAccount(new CloudAccount(3, userid), true);
        }
        String[] prefs = {"GoogleDriveAccountName","GoogleDriveLinked"};
        AppPrefs.removePrefs(context, prefs);
        googleDriveClient = null;
    }

    /**
     * True if any of the three providers reports a link by its own rule above.
     */
    public static boolean isAnyCloudLinked(Context context) {
        return isDropboxLinked(context) || isOneDriveLinked(context) || isGoogleDriveLinked(context);
    }

    /**
     * Restores an account record into local prefs; an empty userid is logged and ignored, and an
     * unrecognised type writes nothing.
     */
    public static void storeAccount(Context context, CloudAccount account) {
        if (TextUtils.isEmpty(account.userid)) {
            Log.e("SettingsUtils", "storeAccount: null userid");
            return;
        }
        // Case 1 writes the Dropbox prefs and case 2 the OneDrive ones, matching the types the
        // Dropbox and OneDrive methods pass to CloudAccount; cached clients are not cleared here.
        switch (account.type) {
            case 1: {
                String token = account.getAccessToken();
                if (!TextUtils.isEmpty(token)) {
                    AppPrefs.putString(context, "DropboxUserId", account.userid);
                    AppPrefs.putString(context, "DropboxAccessKey", "oauth2:");
                    AppPrefs.putString(context, "DropboxAccessSecret", token);
                } else {
                    Log.e("SettingsUtils", "storeAccount: missing token for Dropbox");
                }
                break;
            }
            case 2: {
                String token = account.getRefreshToken();
                if (!TextUtils.isEmpty(token)) {
                    AppPrefs.putString(context, "OneDriveUserId", account.userid);
                    AppPrefs.putString(context, "OneDriveRefreshToken", token);
                    AppPrefs.putBoolean(context, "OneDriveGraphApi", true);
                } else {
                    Log.e("SettingsUtils", "storeAccount: missing token for OneDrive");
                }
                break;
            }
            case 3: {
                // just store user id, no token
                AppPrefs.putString(context, "GoogleDriveUserId", account.userid);
                AppPrefs.putBoolean(context, "GoogleDriveLinked", true);
                break;
            }
        }
    }

    /**
     * True if any of the three listed packages is installed.
     */
    public static boolean isAllPlayInstalled(Context context) {
        return PackageUtils.isPackageInstalled(context, "com.qualcomm.qce.allplay.jukebox") ||
                PackageUtils.isPackageInstalled(context, "com.qualcomm.qce.allplay.radio") ||
                PackageUtils.isPackageInstalled(context, "com.alcatel.allplay.musicbox");
    }

    /**
     * An explicitly stored choice overrides detection; only when none was ever stored does
     * installed-package detection decide.
     */
    public static boolean isAllPlaySupported(Context context) {
        if (AppPrefs.hasPrefOrCache(context, "AllPlaySupport")) {
            return AppPrefs.getBoolean(context, "AllPlaySupport", false);
        }
        else {
            return isAllPlayInstalled(context);
        }
    }

    /**
     * Registers or unregisters with AllPlayManager right after storing, so the stored flag and the
     * registration follow each other.
     */
    public static void setAllPlaySupport(Context context, boolean support) {
        AppPrefs.putBoolean(context, "AllPlaySupport", support);
        if (support) {
            AllPlayManager.register(context);
        }
        else {
            AllPlayManager.unregister(context);
        }
    }

    /**
     * The put helpers write locally and then sync to the remote settings document. Setters that
     * call AppPrefs directly, such as the one for skip silence, playback speed or sync state,
     * stay on the device only.
     */
    private static void putBoolean(Context context, String key, boolean value) {
        // Stores locally before syncing, so the device keeps the value even when the sync returns
        // early or fails.
        AppPrefs.putBoolean(context, key, value);
        syncSettingToFirebase(context, key, value);
    }

    private static void putInt(Context context, String key, int value) {
        AppPrefs.putInt(context, key, value);
        syncSettingToFirebase(context, key, value);
    }

    private static void putString(Context context, String key, String value) {
        AppPrefs.putString(context, key, value);
        syncSettingToFirebase(context, key, value);
    }

    private static void putStringSet(Context context, String key, Set<String> values) {
        AppPrefs.putStringSet(context, key, values);
        // The set is uploaded as a list, which the download path later reads back as List<String>
        // into a HashSet.
        syncSettingToFirebase(context, key, Arrays.asList(values.toArray()));
    }

    /**
     * Requires the twist pass and a signed-in Firebase user, otherwise returns without syncing;
     * the write merges one field into users/uid/settings/packageName so the other stored settings
     * are kept.
     */
    private static void syncSettingToFirebase(Context context, String key, Object value) {
        if (!PremiumUtils.hasTwistPass(context))
            return;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = auth.getCurrentUser();
        if (firebaseUser == null)
            return;
        Map<String, Object> values = new HashMap<>();
        values.put(key, value);
        FirebaseFirestore.getInstance().collection("users").document(firebaseUser.getUid())
                .collection("settings").document(context.getPackageName())
                .set(values, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // A failed write is only logged; the local value stays and nothing
                        // retries.
                        if (!task.isSuccessful()) {
                            Log.e("SettingsUtils", "error saving setting", task.getException());
                        }
                    }
                });
    }

    /**
     * Runs once per install: if the remote settings document exists its values overwrite local
     * prefs, otherwise local prefs that are actually set are uploaded to create it.
     */
    public static void syncSettingsWithFirebase(final Context context) {
        if (!PremiumUtils.hasTwistPass(context))
            return;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = auth.getCurrentUser();
        if (firebaseUser == null)
            return;
        // Once a previous read has succeeded this flag is set, so later calls return here without
        // contacting Firestore.
        if (AppPrefs.getBoolean(context, "FirebaseSettingsSync", false))
            return;
        final DocumentReference settingsRef = FirebaseFirestore.getInstance()
                .collection("users").document(firebaseUser.getUid())
                .collection("settings").document(context.getPackageName());
        settingsRef.get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // Set as soon as the read succeeds, whether or not the document
                            // exists; a failed read leaves it unset so a later call tries again.
                            AppPrefs.putBoolean(context, "FirebaseSettingsSync", true);
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Map<String, Object> settings = document.getData();
                                for (String key: settings.keySet()) {
                                    Class type = settingTypes.get(key);
                                    if (type.equals(String.class)) {
                                        // Downloaded values go through AppPrefs directly instead
                                        // of the put helpers, so applying them doesn't write each
                                        // one back to Firestore.
                                        AppPrefs.putString(context, key, (String)settings.get(key));
                                    }
                                    else if (type.equals(String[].class)) {
                                        Set<String> array = new HashSet<>();
                                        // The remote list becomes a set, so duplicate names
                                        // collapse: a list of songs, albums, songs is stored as
                                        // the two names songs and albums.
                                        array.addAll((List<String>) settings.get(key));
                                        AppPrefs.putStringSet(context, key, array);
                                    }
                                    else if (type.equals(Integer.class)) {
                                        // Firestore returns whole numbers as Long, so a remote 4
                                        // arrives as 4L and is narrowed with intValue; a value of
                                        // any other type is skipped.
                                        Object val = settings.get(key);
                                        if (val instanceof Integer) {
                                            AppPrefs.putInt(context, key, (Integer)val);
                                        }
                                        else if (val instanceof Long) {
                                            AppPrefs.putInt(context, key, ((Long) val).intValue());
                                        }
                                    }
                                    else if (type.equals(Boolean.class)) {
                                        AppPrefs.putBoolean(context, key, ((Boolean) settings.get(key)));
                                    }
                                    else if (type.equals(Long.class)) {
                                        // The static block registers no Long keys, so this branch
                                        // only runs for keys added to the table elsewhere.
                                        AppPrefs.putLong(context, key, ((Long)settings.get(key)));
                                    }
                                }
                            }
                            else {
                                // No remote document exists, so a new one is built from the local
                                // prefs.
                                Map<String, Object> values = new HashMap<>();
                                for (String key: settingTypes.keySet()) {
                                    // Only keys stored on this device are uploaded, so getter
                                    // defaults such as GaplessPlayback's true are never written
                                    // for keys the user never set.
                                    if (!AppPrefs.hasPref(context, key))
                                        continue;
                                    Class type = settingTypes.get(key);
                                    if (type.equals(String.class)) {
                                        String val = AppPrefs.getString(context, key, null);
                                        if (val != null) {
                                            values.put(key, val);
                                        }
                                    }
                                    else if (type.equals(String[].class)) {
                                        Set<String> val = AppPrefs.readStringSet(context, key, null);
                                        if (val != null) {
                                            values.put(key, Arrays.asList(val.toArray()));
                                        }
                                    }
                                    else if (type.equals(Integer.class)) {
                                        // The 0 fallback is not used in practice, since hasPref
                                        // already confirmed the key exists.
                                        int val = AppPrefs.getInt(context, key, 0);
                                        values.put(key, val);
                                    }
                                    else if (type.equals(Boolean.class)) {
                                        // A stored false for LastFmScrobble is left out, so only
                                        // an enabled scrobbling setting reaches the new document.
                                        boolean val = AppPrefs.getBoolean(context, key, false);
                                        // don't upload a disabled last.fm scrobbling setting
                                        if ("LastFmScrobble".equals(key) && !val)
                                            continue;
                                        values.put(key, val);
                                    }
                                    else if (type.equals(Long.class)) {
                                        Long val = AppPrefs.getLong(context, key, 0L);
                                        values.put(key, val);
                                    }
                                }
                                // Nothing is written when no registered key is set locally;
                                // otherwise set without merge creates the document, which is only
                                // done on this path where none existed.
                                if (values.size() > 0) {
                                    settingsRef.set(values).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            if (!task.isSuccessful())
                                                Log.e("SettingsUtils", "error saving settings", task.getException());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // A failed read is only logged and leaves the sync flag unset, so the
                            // next call repeats the whole reconciliation.
                            Log.e("SettingsUtils", "error getting settings", task.getException());
                        }
                    }
                });
    }
}
