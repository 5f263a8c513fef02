package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.valreVel.podcast.PodcastUpdateService;

import okhttp3.OkHttpClient;
import unnamed.AppSettings;

/**
 * The application: build flags, the shared settings, analytics events, and the one HTTP client and
 * image loader that the whole app shares. It also remembers which activity is on screen, for the
 * player service's notification and toasts. At its start it creates the "general" notification
 * channel and schedules the periodic podcast update.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "App";

    // Build flags of the main build (the "ngmedia"/"ngpodcast" authorities of the manifest).
    public static final boolean isClassicBuild = false;
    public static final boolean CLASSIC_BUILD = isClassicBuild;
    public static final boolean isFreeBuild = false;
    public static final boolean LIMITED_MODE = false;
    public static final boolean DEBUG = false;
    public static final boolean useFirestore = true;
    public static final boolean podcastsEnabled = true;
    public static final boolean separateUnlocks = false;
    public static final boolean suppressUpgradePrompts = false;

    // Billing state: set by the billing code; nothing is bought until it says so.
    public static boolean billingAvailable = false;
    public static boolean purchased = false;

    public static AppSettings settings;

    private static OkHttpClient httpClient;
    private static Picasso picasso;

    private Class<? extends Activity> currentActivityClass = null;
    private Class<? extends Activity> lastActivityClass = null;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new AppSettings(this);
        registerActivityLifecycleCallbacks(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Push messages and the sync, artwork and other services post to this channel.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("general",
                            getString(R.string.general_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT));
            // DownloadService and OfflineCacheService post their progress to this channel.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("downloads",
                            getString(R.string.menu_downloads), NotificationManager.IMPORTANCE_LOW));
        }
        PodcastUpdateService.schedulePeriodicUpdates(this);
    }

    public static void logEvent(Context context, String event) {
        logEvent(context, event, null);
    }

    public static void logEvent(Context context, String event, Bundle params) {
        try {
            FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(event, params);
        } catch (RuntimeException e) {
            Log.w(TAG, "logEvent " + event, e);
        }
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttp3Downloader(getHttpClient()))
                    .build();
        }
        return picasso;
    }

    /** The activity on screen now, or null when none of the app's activities is. */
    public Class<? extends Activity> getCurrentActivityClass() {
        return currentActivityClass;
    }

    /** Opens the activity last on screen (the home screen if none was), from any context. */
    public Intent getLaunchIntent() {
        Class<? extends Activity> target = lastActivityClass != null ? lastActivityClass : HomeActivity.class;
        Intent intent = new Intent(this, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivityClass = activity.getClass();
        lastActivityClass = currentActivityClass;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity.getClass() == currentActivityClass) {
            currentActivityClass = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
