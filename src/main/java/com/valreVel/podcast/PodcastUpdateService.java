/*
 * Keeps podcast subscriptions in the content provider in step with their feeds and starts
 * automatic episode downloads. Intents reaching handleCommand become messages for two worker
 * threads. The database thread handles subscribe, unsubscribe, credential and file-deletion work,
 * and the network thread handles bulk refresh and auto-download. Single-feed refreshes run as
 * PodcastUpdateTask jobs on feedUpdaterQueue. updateFeed fetches a feed with OkHttp, parses it
 * with Rome and writes new episodes and podcast metadata in one provider batch. Reference-counted
 * wake and Wi-Fi locks, created in onCreate, are held around handler messages and jobs, and a
 * delayed-stop handler ends the service once commands stop and the queue is idle.
 */
package com.valreVel.podcast;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.providers.NGPodcastProvider;
import com.valreVel.providers.NGPodcastStore;
import com.google.firebase.auth.FirebaseAuth;
import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndImage;
import com.rometools.rome.io.SyndFeedInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jdom2.Element;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import unnamed.ContentUtils;
import unnamed.CryptoUtils;
import unnamed.PathUtil;
import unnamed.FileUtils;
import unnamed.IoUtils;
import unnamed.JobManager;
import unnamed.PodcastProviderUtil;
import unnamed.PremiumUtils;
import unnamed.SettingsUtils;

public class PodcastUpdateService extends Service {
    private static final String TAG = "PodcastUpdateService";

    /**
     * Message codes for the three handlers below; each worker callback switches on its own subset,
     * and HANDLE_SHUTDOWN is understood by both worker callbacks and by delayedStopHandler.
     */
    static final int HANDLE_AUTODOWNLOAD = 6;
    static final int HANDLE_SUBSCRIBE = 9;
    static final int HANDLE_UNSUBSCRIBE = 10;
    static final int HANDLE_SET_AUTODOWNLOAD = 11;
    static final int HANDLE_UNSET_AUTODOWNLOAD = 12;
    static final int HANDLE_CLEAR_SEARCH_HISTORY = 21;
    static final int HANDLE_DATABASE_CHANGED = 23;
    static final int HANDLE_SHUTDOWN = 28;

    static final int HANDLE_SOURCE_AUTH = 31;
    static final int HANDLE_DELETE_EPISODE_FILE = 32;

    /**
     * Returned from onBind; LocalBinder declares no members, so a bound client gets a connection
     * but no methods to call.
     */
    private final IBinder binder = new LocalBinder();

    // thread to handle database requests
    private HandlerThread databaseThread = null;
    /**
     * Created in onCreate; messages sent through it run one at a time on databaseThread in arrival
     * order, so subscribe, unsubscribe and credential steps do not overlap each other.
     */
    private Handler databaseHandler = null;

    // thread to handle network requests
    private HandlerThread backgroundThread = null;
    /**
     * Carries HANDLE_AUTODOWNLOAD work, which may refresh many feeds in a row, on its own thread
     * so those network batches do not hold up messages waiting on databaseHandler.
     */
    private Handler backgroundHandler = null;

    private NotificationManager notificationManager;
    /**
     * Both locks are created in onCreate with reference counting on, so each acquire in the
     * callbacks and queue listener needs its matching release, and overlapping work keeps the lock
     * held until the last holder releases.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Key passed to CryptoUtils both when HANDLE_SOURCE_AUTH stores feed credentials and when
     * decryptCredential reads them back; replacing it leaves credentials stored earlier
     * unreadable.
     */
    public static final byte[] credentialKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * HANDLE_SHUTDOWN quits the looper, so messages queued before it have already run and later
     * ones are dropped. Every other message runs under the wake lock, and any exception is logged
     * and reported as unhandled instead of ending the thread.
     */
    private Handler.Callback databaseCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.what == HANDLE_SHUTDOWN) {
                databaseThread.quit();
                return true;
            }
            wakeLock.acquire();
            try {
                return handleDatabaseMessage(msg);
            } catch (Exception e) {
                Log.e(TAG, "error handling database message " + msg.what, e);
                return false;
            } finally {
                wakeLock.release();
            }
        }

        // Dispatches on msg.what; codes without a case fall to default and return false.
        private boolean handleDatabaseMessage(Message msg) {
            Context context = getApplicationContext();
            ContentResolver cr = getContentResolver();
            switch (msg.what) {
                // Three request forms, checked in order: a known podcast_id, a podcast_urls list
                // that may carry restoreFromCloud, or a single podcast_url with an optional title.
                // A URL already stored as FeedUrl reuses its row, so subscribing twice to one feed
                // inserts no second podcast.
                case HANDLE_SUBSCRIBE: {
                    Bundle bundle = msg.getData();
                    long podcastId = bundle.getLong("podcast_id", -1);
                    if (podcastId != -1) {
                        ensureAutoDownloadAndUpdate(podcastId, false);
                    } else {
                        String url;
                        if (bundle.containsKey("podcast_urls")) {
                            ArrayList<String> urls = bundle.getStringArrayList("podcast_urls");
                            if (urls != null) {
                                boolean restore = bundle.getBoolean("restoreFromCloud", false);
                                for (String u : urls) {
                                    // Exact match on FeedUrl; -1 means no podcast row yet, so the
                                    // URL gets one through subscribe.
                                    long id = ContentUtils.getLong(context, NGPodcastStore.Podcasts.getPodcastsUri(), "_id", "FeedUrl=?", new String[]{u}, null, -1);
                                    if (id != -1) {
                                        ensureAutoDownloadAndUpdate(id, restore);
                                    } else {
                                        subscribe(u, null, restore);
                                    }
                                }
                            }
                        } else if (TextUtils.isEmpty(url = bundle.getString("podcast_url"))) {
                            Log.e(TAG, "missing podcast id or url");
                        } else {
                            String title = bundle.getString("podcast_title");

                            long id = ContentUtils.getLong(context, NGPodcastStore.Podcasts.getPodcastsUri(), "_id", "FeedUrl=?", new String[]{url}, null, -1);
                            if (id != -1) {
                                ensureAutoDownloadAndUpdate(id, false);
                            } else {
                                // The single-URL form never asks for a cloud restore, unlike the
                                // list form above.
                                subscribe(url, title, false);
                            }
                        }
                    }
                    return true;
                }
                // Accepts an id or a feed URL; a URL with no matching podcast leaves id at -1, and
                // the message then does nothing.
                case HANDLE_UNSUBSCRIBE: {
                    Bundle bundle = msg.getData();
                    long id = bundle.getLong("podcast_id", -1);
                    if (id == -1) {
                        String url = bundle.getString("podcast_url");
                        if (url != null) {
                            id = ContentUtils.getLong(context, NGPodcastStore.Podcasts.getPodcastsUri(), "_id", "FeedUrl=?", new String[]{url}, null, -1);
                        }
                    }
                    if (id != -1) {
                        // The queued refresh, keyed by PodcastUpdateTask.getId, is removed and
                        // downloads are cancelled before deletePodcastData removes the files those
                        // downloads would write.
                        feedUpdaterQueue.removeJobById(id);
                        DownloadService.cancelPodcastDownloads(id);
                        deletePodcastData(id);
                    }
                    return true;
                }
                case HANDLE_SET_AUTODOWNLOAD: {
                    // msg.obj is the boxed Long built in handleCommand; -1 arrives unchanged when
                    // the intent had no podcast_id.
                    setAutoDownload((Long) msg.obj, true);
                    return true;
                }
                case HANDLE_UNSET_AUTODOWNLOAD: {
                    setAutoDownload((Long) msg.obj, false);
                    return true;
                }
                case HANDLE_CLEAR_SEARCH_HISTORY: {
                    cr.delete(NGPodcastStore.SearchHistory.getSearchHistoryUri(), null, null);
                    return true;
                }
                // Stores feed credentials, each encrypted with credentialKey and Base64-encoded,
                // then resumes the request that carried them. A null username or password throws
                // inside the try, is logged, and then fails the emptiness check below, so nothing
                // is written and no follow-up runs.
                case HANDLE_SOURCE_AUTH: {
                    Bundle bundle = msg.getData();
                    long podcastId = bundle.getLong("podcast_id", -1);
                    String username = bundle.getString("username");
                    String password = bundle.getString("password");
                    try {
                        byte[] encrypted = CryptoUtils.encrypt(credentialKey, username.getBytes("UTF-8"));
                        username = Base64.encodeToString(encrypted, Base64.DEFAULT);
                        encrypted = CryptoUtils.encrypt(credentialKey, password.getBytes("UTF-8"));
                        password = Base64.encodeToString(encrypted, Base64.DEFAULT);
                    } catch (Exception e) {
                        Log.e(TAG, "error processing credentials", e);
                    }
                    if (podcastId != -1 && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        ContentValues newValues = new ContentValues(2);
                        newValues.put("Username", username);
                        newValues.put("Password", password);
                        cr.update(NGPodcastStore.Podcasts.getPodcastUri(podcastId), newValues, null, null);
                        // The bundle comes from either a download_episode or an update_feed
                        // intent; the presence of an episode key decides which follow-up runs.
                        if (bundle.containsKey("episode_id") ||
                            bundle.containsKey("episode_ids")) {
                            handleDownloadEpisode(bundle);
                        } else {
                            // markNew false, so episodes found by this refresh are inserted with
                            // IsNew false.
                            feedUpdaterQueue.addJob(new PodcastUpdateTask(podcastId, false));
                        }
                    }
                    return true;
                }
                case HANDLE_DELETE_EPISODE_FILE: {
                    Bundle bundle = msg.getData();
                    long id = bundle.getLong("episode_id", -1);
                    Uri uri = NGPodcastStore.Episodes.getEpisodeUri(id);
                    String path = ContentUtils.getString(context, uri, "Location", (String) null, null, null, null);
                    // Location is cleared only when the file was actually deleted, so a file that
                    // could not be removed stays referenced by its episode row.
                    if (!TextUtils.isEmpty(path)) {
                        if (FileUtils.deleteFileByPath(path)) {
                            ContentValues newValues = new ContentValues();
                            newValues.putNull("Location");

                            cr.update(uri, newValues, null, null);
                        }
                    }
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
    };

    /**
     * Counterpart of databaseCallback for the network thread; it also holds the Wi-Fi lock for
     * each message, releasing the locks in reverse order of acquisition.
     */
    private Handler.Callback networkCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.what == HANDLE_SHUTDOWN) {
                backgroundThread.quit();
                return true;
            }
            wakeLock.acquire();
            wifiLock.acquire();
            try {
                return handleNetworkMessage(msg);
            } catch (Exception e) {
                Log.e(TAG, "error handling network message " + msg.what, e);
                return false;
            } finally {
                wifiLock.release();
                wakeLock.release();
            }
        }

        private boolean handleNetworkMessage(Message msg) {
            Context context = getApplicationContext();
            switch (msg.what) {
                case HANDLE_AUTODOWNLOAD: {
                    // Defaults for a message without these extras: podcast_id -1 refreshes every
                    // subscription, new episodes are flagged new, and the refresh follows the
                    // settings check in autoDownloadEpisodes instead of being forced.
                    long podcastId = -1;
                    boolean markNew = true;
                    boolean forceFeedUpdate = false;
                    boolean restoreFromCloud = false;
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        podcastId = bundle.getLong("podcast_id", -1);
                        markNew = bundle.getBoolean("mark_new", true);
                        forceFeedUpdate = bundle.getBoolean("forceFeedUpdate", false);
                        restoreFromCloud = bundle.getBoolean("restoreFromCloud", false);
                    }
                    autoDownloadEpisodes(podcastId, markNew, forceFeedUpdate, restoreFromCloud);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Ties feedUpdaterQueue to the power locks: each job holds the wake and Wi-Fi locks from
     * onJobStarted to onJobFinished, and reference counting keeps them held until every started
     * job has finished.
     */
    private JobManager.JobListener queueListener = new JobManager.JobListener() {
        @Override
        public void onJobStarted(JobManager.JobQueue q, JobManager.Job job) {
            wakeLock.acquire();
            wifiLock.acquire();
        }

        @Override
        public void onJobFinished(JobManager.JobQueue q, JobManager.Job job) {
            wifiLock.release();
            wakeLock.release();
        }

        @Override
        public void onQueueEmpty(JobManager.JobQueue q) {
            synchronized (PodcastUpdateService.this) {
                databaseHandler.sendEmptyMessage(HANDLE_DATABASE_CHANGED);
            }
        }

        @Override
        public void onQueueReset(JobManager.JobQueue q) {
        }
    };

    /**
     * Holds PodcastUpdateTask jobs for single-feed refreshes; because getId returns the podcast
     * id, removeJobById in the unsubscribe path finds a podcast's job by that id.
     */
    private JobManager.JobQueue feedUpdaterQueue = new JobManager.JobQueue(5, queueListener, "FeedUpdaterQueue");

    public class LocalBinder extends Binder {
    }

    public PodcastUpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Starts both worker threads before any handler can be posted to, then builds the locks only
     * if absent, inside synchronized(this), the same monitor onQueueEmpty takes.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        Context context = getApplicationContext();

        databaseThread = new HandlerThread("PodcastDatabaseWorker");
        databaseThread.start();
        databaseHandler = new Handler(databaseThread.getLooper(), databaseCallback);

        backgroundThread = new HandlerThread("PodcastUpdateServiceBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper(), networkCallback);

        synchronized (this) {
            if (wakeLock == null) {
                PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                wakeLock.setReferenceCounted(true);
            }

            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // WIFI_MODE_FULL_HIGH_PERF exists from API level 12 (HONEYCOMB_MR1); older
                // releases fall back to WIFI_MODE_FULL.
                int lockModeWifiLock = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
                wifiLock = wifiManager.createWifiLock(lockModeWifiLock, getClass().getName());
                wifiLock.setReferenceCounted(true);
            }
        }

        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // Removes any foreground state and its notification, leaving the service as an ordinary
        // started service.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // HANDLE_SHUTDOWN queues behind pending work, so each worker thread finishes the messages
        // already queued before its looper quits.
        databaseHandler.sendEmptyMessage(HANDLE_SHUTDOWN);
        backgroundHandler.sendEmptyMessage(HANDLE_SHUTDOWN);
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Built as a field with no looper argument, so it binds to the main thread that constructs the
     * service. On each HANDLE_SHUTDOWN an idle feed queue stops the service, and a busy one is
     * checked again 30 seconds later.
     */
    private Handler delayedStopHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == HANDLE_SHUTDOWN) {
                if (feedUpdaterQueue.isIdle()) {
                    stopSelf();
                } else {
                    delayedStopHandler.sendEmptyMessageDelayed(HANDLE_SHUTDOWN, 30000L);
                }
            }
        }
    };

    /**
     * Each command cancels the pending stop check and schedules a new one 30 seconds out, so the
     * service lives until 30 seconds after the last command and then until the queue drains.
     * START_STICKY may restart it with a null intent, which only rearms the timer.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        delayedStopHandler.removeMessages(HANDLE_SHUTDOWN);
        if (intent != null) {
            handleCommand(intent);
        }
        delayedStopHandler.sendEmptyMessageDelayed(HANDLE_SHUTDOWN, 30000L);
        return START_STICKY;
    }

    /**
     * Runs on the main thread and mostly routes. Database-side actions become messages for
     * databaseHandler, bulk refreshes go to backgroundHandler, and single-feed refreshes and
     * downloads without credentials start directly.
     */
    private void handleCommand(Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "handleCommand: " + action);
        Message msg;
        if ("com.valreVel.podcast.update_feed".equals(action)) {
            long podcastId = intent.getLongExtra("podcast_id", -1);
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            // Without both credentials the refresh is queued at once. With them,
            // HANDLE_SOURCE_AUTH stores them first and then queues the same refresh, so updateFeed
            // reads the new credentials from the podcast row.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                feedUpdaterQueue.addJob(new PodcastUpdateTask(podcastId, false));
            } else { // authenticate first
                msg = databaseHandler.obtainMessage(HANDLE_SOURCE_AUTH);
                msg.setData(intent.getExtras());
                databaseHandler.sendMessage(msg);
            }
        } else if ("com.valreVel.podcast.periodic_update".equals(action) ||
                   "com.valreVel.podcast.update_subscribed_podcasts".equals(action)) {
            // Both actions share one path; the alarm intent from createPeriodicUpdateIntent has no
            // extras, so its message uses the HANDLE_AUTODOWNLOAD defaults.
            msg = backgroundHandler.obtainMessage(HANDLE_AUTODOWNLOAD);
            msg.setData(intent.getExtras());
            backgroundHandler.sendMessage(msg);
        } else if ("com.valreVel.podcast.download_episode".equals(action)) {
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                handleDownloadEpisode(intent.getExtras());
            } else { // authenticate first
                msg = databaseHandler.obtainMessage(HANDLE_SOURCE_AUTH);
                msg.setData(intent.getExtras());
                databaseHandler.sendMessage(msg);
            }
        } else if ("com.valreVel.podcast.subscribe".equals(action)) {
            msg = databaseHandler.obtainMessage(HANDLE_SUBSCRIBE);
            msg.setData(intent.getExtras());
            databaseHandler.sendMessage(msg);
        } else if ("com.valreVel.podcast.unsubscribe".equals(action)) {
            msg = databaseHandler.obtainMessage(HANDLE_UNSUBSCRIBE);
            msg.setData(intent.getExtras());
            databaseHandler.sendMessage(msg);
        } else if ("com.valreVel.podcast.set_autodownload".equals(action)) {
            // Boxed as a Long so it can travel in msg.obj; the database callback casts it back for
            // setAutoDownload.
            Long id = intent.getLongExtra("podcast_id", -1);
            msg = databaseHandler.obtainMessage(HANDLE_SET_AUTODOWNLOAD, id);
            databaseHandler.sendMessage(msg);
        } else if ("com.valreVel.podcast.unset_autodownload".equals(action)) {
            Long id = intent.getLongExtra("podcast_id", -1);
            msg = databaseHandler.obtainMessage(HANDLE_UNSET_AUTODOWNLOAD, id);
            databaseHandler.sendMessage(msg);
            // Called here on the main thread, so downloads are cancelled without waiting for the
            // queued database update.
            DownloadService.cancelPodcastDownloads(id);
        } else if ("com.valreVel.podcast.delete_episode".equals(action)) {
            long id = intent.getLongExtra("episode_id", -1);
            if (id != -1) {
                // The running download is cancelled before the file deletion is queued.
                DownloadService.cancelDownload(1, id);
                msg = databaseHandler.obtainMessage(HANDLE_DELETE_EPISODE_FILE);
                msg.setData(intent.getExtras());
                databaseHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Takes episode_ids or, when absent, a single episode_id, and passes each to
     * DownloadService.downloadEpisode with true, where auto-download passes false. Runs on the
     * main thread from handleCommand and on the database thread after HANDLE_SOURCE_AUTH.
     */
    private void handleDownloadEpisode(Bundle bundle) {
        long[] episodeIds = bundle.getLongArray("episode_ids");
        if (episodeIds == null) {
            long episodeId = bundle.getLong("episode_id", -1);
            if (episodeId != -1) {
                episodeIds = new long[]{episodeId};
            }
        }

        if (episodeIds != null && episodeIds.length > 0) {
            Context context = getApplicationContext();
            int L = episodeIds.length;
            for (int i = 0; i < L; i++) {
                long episodeId = episodeIds[i];
                DownloadService.downloadEpisode(context, episodeId, true);
            }
        } else {
            Log.e(TAG, "handleDownloadEpisode called with invalid args");
        }
    }

    /**
     * Reverses the encoding in HANDLE_SOURCE_AUTH: Base64-decode, decrypt with credentialKey, read
     * as UTF-8. Null or empty input, and any decoding or decryption failure, return null, which
     * buildHttpClient treats as no credentials.
     */
    public static String decryptCredential(String cred) {
        String value = null;
        if (!TextUtils.isEmpty(cred)) {
            try {
                byte[] bytes = Base64.decode(cred, Base64.DEFAULT);
                bytes = CryptoUtils.decrypt(credentialKey, bytes);
                value = new String(bytes, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "credential error", e);
            }
        }
        return value;
    }

    /**
     * The same request code and an equal intent yield the same PendingIntent on every call, so a
     * new setRepeating alarm with it replaces the previous one.
     */
    private static PendingIntent createPeriodicUpdateIntent(Context context) {
        Intent i = new Intent("com.valreVel.podcast.periodic_update", null, context, PodcastUpdateService.class);
        return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
    }

    /** Started with the app, and again when the refresh interval changes; the alarm replaces any earlier one. */
    public static void schedulePeriodicUpdates(Context context) {
        final int interval = SettingsUtils.getPodcastRefreshInterval(context);

        Calendar cal = Calendar.getInstance();
        int hourNow = cal.get(Calendar.HOUR_OF_DAY);
        // Moves the first run forward to the next hour that is a multiple of interval. Example:
        // interval 6 at 14:20 gives rem 2 and hour 18, so the first run is at 18:00:00 and repeats
        // every 21,600,000 ms. At 22:20 hour becomes 24, which the lenient Calendar rolls to
        // midnight. An hour already on a multiple keeps the current hour's start, a time already
        // past.
        int rem = hourNow % interval;
        int hour = hourNow;
        if (rem > 0) {
            hour += (interval - rem);
        }
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        long triggerAtTime = cal.getTimeInMillis();

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval * 60 * 60 * 1000L, createPeriodicUpdateIntent(context));
    }

    /**
     * Writes AutoDownload on the podcast's subscription row; autoDownloadEpisodes reads it back as
     * column 1 of its cursor.
     */
    private void setAutoDownload(long podcastId, boolean autoDownload) {
        ContentValues values = new ContentValues();
        values.put("AutoDownload", autoDownload);
        getContentResolver().update(NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId), values, null, null);
        Log.d(TAG, "Updated auto download setting: pod=" + podcastId + " to " + String.valueOf(autoDownload));
        logAutoDownloadStatus("Updated auto download setting: pod=" + podcastId + " to " + String.valueOf(autoDownload));
    }

    private static void logAutoDownloadStatus(String status) {
    }

    /**
     * Millisecond weight for each field of a colon-separated duration, counted from the right:
     * seconds, minutes, hours, days.
     */
    static final int[] timeUnitMillis = {1000, 1000 * 60, 1000 * 60 * 60, 1000 * 60 * 60 * 24};

    /**
     * Walks the fields from the right, weights each one with timeUnitMillis, and drops anything
     * after a dot. Example: "1:02:03.5" gives 3*1000 + 2*60000 + 1*3600000 = 3723000. Null input,
     * or any empty or non-numeric field, returns -1.
     */
    public static long parseDurationMillis(String str) {
        if (str == null) {
            return -1;
        }
        String[] units = str.split(":");
        long time = 0;
        int L = units.length;
        for (int i = 0; i < L; i++) {
            int index = L - 1 - i;
            try {
                String[] unit = units[index].split("\\.");
                time += Integer.parseInt(unit[0]) * timeUnitMillis[i];
            } catch (NumberFormatException nfe) {
                Log.d(TAG, "Error parsing time string " + str + ": " + nfe);
                return -1;
            }
        }
        return time;
    }

    /**
     * Strings with a colon go through parseDurationMillis. Without a colon, or when that returns
     * -1, the whole string is read as seconds, so "90" gives 90000. Anything else, such as "1:xx",
     * yields 0, which updateFeed treats as no duration.
     */
    public static long parseDuration(String str) {
        long millis;
        if (str.indexOf(':') >= 0) {
            try {
                millis = parseDurationMillis(str);
                if (millis >= 0) {
                    return millis;
                }
            } catch (IllegalArgumentException iae) {
            }
        }
        try {
            millis = Integer.parseInt(str) * 1000;
        } catch (NumberFormatException nfe) {
            return 0;
        }
        return millis;
    }

    /**
     * Returns the first element whose local name matches regardless of case and namespace prefix,
     * so one call finds, for example, a duration tag from any namespace. A null list returns null.
     */
    private static Element findForeignElement(List<Element> foreignMarkup, String name) {
        if (foreignMarkup == null) {
            return null;
        }
        for (Element element : foreignMarkup) {
            if (element.getName().equalsIgnoreCase(name)) {
                return element;
            }
        }
        return null;
    }

    private static String findElementText(List<Element> foreignMarkup, String name) {
        Element element = findForeignElement(foreignMarkup, name);
        return element != null ? element.getText() : null;
    }

    private static String findElementAttribute(List<Element> foreignMarkup, String name, String attr) {
        Element element = findForeignElement(foreignMarkup, name);
        return element != null ? element.getAttributeValue(attr) : null;
    }

    private static String findElementHref(List<Element> foreignMarkup, String name) {
        return findElementAttribute(foreignMarkup, name, "href");
    }

    /**
     * Null becomes "", so callers can test length() without null checks; trimming comes after the
     * cut, so the result can be shorter than maxLen.
     */
    private String truncate(String str, int maxLen) {
        if (str == null) {
            return "";
        }
        if (str.length() > maxLen) {
            str = str.substring(0, maxLen);
        }
        return str.trim();
    }

    private String truncateShortText(String str) {
        return truncate(str, 1024);
    }

    /**
     * Orders entries newest first with undated ones last. Example: dated entries d1 < d3 and one
     * undated entry sort as d3, d1, undated.
     */
    private static final Comparator<SyndEntry> feedEntryDateComparator = new Comparator<SyndEntry>() {
        public int compare(SyndEntry entry1, SyndEntry entry2) {
            Date date1 = entry1.getPublishedDate();
            Date date2 = entry2.getPublishedDate();

            if ((date1 == null) && (date2 == null)) {
                return 0;
            }

            if (date1 == null) {
                return 1;
            }

            if (date2 == null) {
                return -1;
            }

            // we want to sort backwards, hence the "2 relative 1" argument ordering
            return date2.compareTo(date1);
        }
    };

    /**
     * With both credentials, derives a client from the shared App client whose authenticator
     * answers digest or basic challenges by scheme. The decorator stores the authenticator that
     * succeeded in authCache, and the interceptor uses it to authorize later requests without a
     * new challenge. Each call builds its own cache. Without credentials the shared client is
     * returned as is.
     */
    private static OkHttpClient buildHttpClient(String username, String password) {
        OkHttpClient client;
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            OkHttpClient.Builder builder = App.getHttpClient().newBuilder();
            ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

            Credentials credentials = new Credentials(username, password);
            BasicAuthenticator basicAuth = new BasicAuthenticator(credentials);
            DigestAuthenticator digestAuth = new DigestAuthenticator(credentials);
            DispatchingAuthenticator authenticators = new DispatchingAuthenticator.Builder()
                    .with("digest", digestAuth)
                    .with("basic", basicAuth)
                    .build();

            builder.authenticator(new CachingAuthenticatorDecorator(authenticators, authCache));
            builder.addInterceptor(new AuthenticationCacheInterceptor(authCache));
            client = builder.build();
        } else {
            client = App.getHttpClient();
        }
        return client;
    }

    /**
     * Reads the podcast row, fetches and parses the feed, builds one batch of episode inserts or
     * updates plus a podcast-row update, and applies it. A failure before the batch logs and
     * returns with nothing written, and the cloud restore step runs only after the batch succeeds.
     * A negative id throws IllegalArgumentException.
     */
    private void updateFeed(long podcastId, boolean markNew, boolean isRestore) {
        if (podcastId < 0) {
            throw new IllegalArgumentException("invalid podcastId " + podcastId);
        }

        Cursor cursor = null;
        String feedUrl;
        String title = null;
        String username = null;
        String password = null;

        Context context = getApplicationContext();
        ContentResolver cr = context.getContentResolver();

        Uri podUri = NGPodcastStore.Podcasts.getPodcastUri(podcastId);
        try {
            cursor = cr.query(podUri, new String[]{"FeedUrl", "FullTitle", "Username", "Password"}, null, null, null);
            // A missing row ends the update before any network call; stored credentials are
            // decrypted here and are null when absent or unreadable.
            if (cursor != null && cursor.moveToFirst()) {
                feedUrl = cursor.getString(0);
                username = decryptCredential(cursor.getString(2));
                password = decryptCredential(cursor.getString(3));
                title = cursor.getString(1);
            } else {
                Log.e(TAG, "error querying feedURL");
                return;
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        OkHttpClient client = buildHttpClient(username, password);
        Request request = new Request.Builder()
                .url(feedUrl)
                .build();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            Log.e(TAG, "error getting feed: " + feedUrl, e);
            return;
        }

        if (!response.isSuccessful()) {
            // A 401 is reported through a local auth_required broadcast with the podcast id, title
            // and any stored username; the response is closed on this path because its body is
            // never read.
            if (response.code() == 401) {
                Log.d(TAG, "auth required for feed: " + feedUrl);
                Intent intent = new Intent("com.valreVel.podcast.auth_required");
                intent.putExtra("podcast_id", podcastId);
                intent.putExtra("podcast_title", title);
                if (!TextUtils.isEmpty(username)) {
                    intent.putExtra("username", username);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Log.e(TAG, "error " + response.code() + " getting feed: " + feedUrl);
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();

        SyndFeed feed;
        try {
            SyndFeedInput feedInput = new SyndFeedInput();
            // The parser reads the body stream, so the response is closed in finally only after
            // build returns or throws.
            feed = feedInput.build(body.charStream());
        } catch (Exception e) {
            Log.e(TAG, "error parsing feed: " + feedUrl, e);
            feed = null;
        } finally {
            response.close();
        }
        if (feed == null) {
            return;
        }

        // SourceUri values already stored for this podcast; new URIs are added to it below, so a
        // URI repeated within one feed is inserted once.
        ArrayList<String> existingEps = ContentUtils.getStrings(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), "SourceUri", null, null, null);
        if (existingEps == null) {
            Log.e(TAG, "error getting existing episode uris");
            return;
        }

        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        // Sorting works on this copy, so the feed's own entry list keeps its order.
        List<SyndEntry> feedEntries = new ArrayList<>(feed.getEntries());

        Collections.sort(feedEntries, feedEntryDateComparator);

        // Estimates when the next episode is due: the smallest gap between adjacent dated entries
        // among the newest five, added to the newest date. Example: entries on days 10, 7 and 3
        // give gaps of 3 and 4, so NextUpdate is day 13. Fewer than two entries, or no adjacent
        // dated pair, leaves -1, and NextUpdate is not written.
        long nextUpdate = -1;
        if (feedEntries.size() >= 2) {
            long minInterval = -1;
            int N = Math.min(feedEntries.size(), 5);
            for (int i = 0; i < N - 1; i++) {
                Date date0 = feedEntries.get(i + 0).getPublishedDate();
                Date date1 = feedEntries.get(i + 1).getPublishedDate();
                if (date0 != null && date1 != null) {
                    long delta = date0.getTime() - date1.getTime();
                    if (minInterval == -1 || delta < minInterval) {
                        minInterval = delta;
                    }
                }
            }
            if (minInterval != -1) {
                SyndEntry latestEntry = feedEntries.get(0);
                Date date0 = latestEntry.getPublishedDate();
                if (date0 != null) {
                    nextUpdate = date0.getTime() + minInterval;
                }
            }
        }

        for (SyndEntry entry : feedEntries) {
            SyndEnclosure enclosure = null;
            // Only the first enclosure is used; entries without one, or whose URL is empty after
            // trimming, are skipped.
            List<SyndEnclosure> enclosures = entry.getEnclosures();
            if (enclosures != null) {
                if (enclosures.size() > 0) {
                    enclosure = enclosures.get(0);
                }
            }

            if (enclosure == null) {
                Log.e(TAG, "encountered null enclosure in feed: " + feedUrl);
                continue;
            }
            // Truncated before the duplicate check, so the comparison uses the same form that gets
            // stored.
            String episodeUri = truncate(enclosure.getUrl(), 1024);

            if (TextUtils.isEmpty(episodeUri)) {
                Log.e(TAG, "encountered null episodeUri in feed: " + feedUrl);
                continue;
            }

            if (existingEps.contains(episodeUri)) {
                // episode already exists
                continue;
            }

            existingEps.add(episodeUri);

            ContentValues values = new ContentValues();
            values.put("SourceUri", episodeUri);

            String episodeTitle = truncateShortText(entry.getTitle());
            long duration = 0;
            long fileSize = 0;

            List<Element> foreignMarkup = entry.getForeignMarkup();

            String timeString = findElementText(foreignMarkup, "duration");
            if (!TextUtils.isEmpty(timeString)) {
                duration = parseDuration(timeString);
            }

            fileSize = enclosure.getLength();

            // A matching title plus a matching duration or size counts as an episode that moved to
            // a new URL. Only SourceUri is updated on that row, since values holds nothing else
            // yet, and no new episode is inserted. The check needs a non-empty title and at least
            // one of the two values.
            if (episodeTitle.length() > 0) {
                // we're trying to avoid adding duplicate episodes with different URLs here.
                boolean haveDuration = duration != 0;
                boolean haveFileSize = fileSize != 0;
                if (haveDuration || haveFileSize) {
                    String durationStr = String.valueOf(duration);
                    String fileSizeStr = String.valueOf(fileSize);
                    long id = ContentUtils.getLong(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), "_id", "FullTitle=? AND (Duration=? OR Size=?)", new String[]{episodeTitle, durationStr, fileSizeStr}, null, -1);
                    // if episode exists, sourceUri update only
                    if (id != -1) {
                        opList.add(ContentProviderOperation.newUpdate(NGPodcastStore.Episodes.getEpisodeUri(id)).withValues(values).build());
                        continue;
                    }
                }
                values.put("Title", episodeTitle);
            }
            // Only positive durations and sizes are written; a zero or negative value leaves the
            // column unset.
            if (duration > 0) {
                values.put("Duration", duration);
            }
            if (fileSize > 0) {
                values.put("Size", fileSize);
            }

            SyndContent content = entry.getDescription();
            // Synopsis allows 10240 characters, ten times the limit for short text.
            String synopsis = truncate(content != null ? content.getValue() : null, 10240);

            if (synopsis.length() > 0) {
                values.put("Synopsis", synopsis);
            }

            String author = entry.getAuthor();
            author = PodcastProviderUtil.sanitize(author);
            author = truncateShortText(author);
            if (author.length() > 0) {
                values.put("Author", author);
            }

            Date pubDate = entry.getPublishedDate();
            if (pubDate != null) {
                values.put("PublicationDate", pubDate.getTime());
            }

            String type = truncateShortText(enclosure.getType());

            // Without an enclosure type, the MIME type is guessed from the extension of the URL's
            // last path segment; a segment without a dot leaves Type unset.
            if (TextUtils.isEmpty(type)) {
                Uri uri = Uri.parse(episodeUri);
                if (uri != null) {
                    List<String> segments = uri.getPathSegments();
                    if (segments != null && segments.size() > 0) {
                        String lastSegment = segments.get(segments.size() - 1);
                        if (lastSegment.lastIndexOf(".") >= 0) {
                            type = PathUtil.getMimeType(lastSegment, (String) null);
                            if (type == null) {
                                Log.d(TAG, "null mimeType for episodeUri: " + episodeUri);
                            }
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(type)) {
                values.put("Type", type);
            }

            // False for refreshes queued from subscription, credential and update_feed handling;
            // true by default for periodic refreshes.
            values.put("IsNew", markNew);
            values.put("PodcastId", podcastId);

            // Operations are only collected here; nothing reaches the provider until applyBatch
            // below.
            opList.add(ContentProviderOperation.newInsert(NGPodcastStore.Episodes.getContentUri()).withValues(values).build());
        }

        // Valid and LastUpdate are written on every successful parse, even when the feed added no
        // episodes.
        ContentValues values = new ContentValues();
        values.put("Valid", 1);
        values.put("LastUpdate", System.currentTimeMillis());
        if (nextUpdate != -1) {
            values.put("NextUpdate", nextUpdate);
        }

        String feedTitle = feed.getTitle();
        feedTitle = truncateShortText(feedTitle);
        if (feedTitle.length() > 0) {
            values.put("Title", feedTitle);
        }

        List<Element> feedForeignMarkup = feed.getForeignMarkup();

        // Author, image and description each prefer a foreign element found through
        // findForeignElement and fall back to Rome's standard feed field.
        String feedAuthor = findElementText(feedForeignMarkup, "author");
        if (TextUtils.isEmpty(feedAuthor)) {
            feedAuthor = feed.getAuthor();
        }
        feedAuthor = PodcastProviderUtil.sanitize(feedAuthor);
        feedAuthor = truncate(feedAuthor, 1024);
        if (feedAuthor.length() > 0) {
            values.put("Author", feedAuthor);
        }

        String imageUri = findElementHref(feedForeignMarkup, "image");
        if (TextUtils.isEmpty(imageUri)) {
            SyndImage image = feed.getImage();
            if (image != null) {
                imageUri = image.getUrl();
            }
        }
        imageUri = truncateShortText(imageUri);
        if (imageUri.length() > 0) {
            values.put("ImageUri", imageUri);
        }

        String description = findElementText(feedForeignMarkup, "summary");
        if (TextUtils.isEmpty(description)) {
            description = feed.getDescription();
        }
        description = truncate(description, 10240);
        if (description.length() > 0) {
            values.put("Description", description);
        }

        opList.add(ContentProviderOperation.newUpdate(podUri).withValues(values).build());

        try {
            // Episode operations and the podcast-row update go in one applyBatch call; on failure
            // the method returns before the restore step.
            cr.applyBatch(NGPodcastStore.AUTHORITY, opList);
        } catch (Exception e) {
            Log.e(TAG, "error applying feed update", e);
            return;
        }

        // existingEps also holds URIs added in this run, so the size check passes whenever the
        // podcast has any episode. The Firestore read under users, uid, podcasts, a hash of the
        // feed URL and episodes is asynchronous: its listener runs after updateFeed has returned
        // and passes the snapshot to NGPodcastProvider.EpisodeListener.
        if (isRestore && existingEps.size() > 0) {
            if (PremiumUtils.isPremium(context)) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    String hashKey = CryptoUtils.hashString(feedUrl);
                    FirebaseFirestore.getInstance().collection("users").document(user.getUid()).collection("podcasts").document(hashKey).collection("episodes")
                            .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                new NGPodcastProvider.EpisodeListener(context)
                                        .onEvent(task.getResult(), null);
                            }
                        }
                    });
                }
            }
        }
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager helper = LocalBroadcastManager.getInstance(getApplicationContext());
        helper.sendBroadcast(intent);
    }

    /**
     * Job that refreshes one podcast on feedUpdaterQueue; both getId and getCategory return the
     * podcast id, and removeJobById in the unsubscribe path depends on that id.
     */
    class PodcastUpdateTask extends JobManager.Job {
        final long podcastId;
        final boolean markNew;

        @Override
        public long getId() {
            return podcastId;
        }

        @Override
        public long getCategory() {
            return podcastId;
        }

        @Override
        public void onStateChanged(JobManager.Job.JobState oldState, JobManager.Job.JobState newState) {
        }

        public PodcastUpdateTask(long podcastId, boolean markNew) {
            this.podcastId = podcastId;
            this.markNew = markNew;
        }

        @Override
        public void execute() {
            // Queued jobs pass isRestore false; feed_updated is broadcast even when updateFeed
            // returned early.
            updateFeed(podcastId, markNew, false);
            sendLocalBroadcast(new Intent("com.valreVel.podcast.feed_updated").putExtra("podcast_id", podcastId));
        }
    }

    /**
     * For each podcast with DownloadedCount > 0, collects its downloaded, unpinned episodes. When
     * there are at least count of them, it deletes the file of every entry after the first count
     * in the map's key order and clears that entry's Location. Example: count 3 and five such
     * episodes clears two.
     */
    public static void enforceAutoDownloadCountLimit(Context context) {
        String selection = "DownloadedCount > 0";
        ArrayList<Long> podcastList = ContentUtils.getLongs(context, NGPodcastStore.Podcasts.getPodcastsUri(), "_id", selection, null, null);
        if (podcastList == null || podcastList.size() == 0) {
            return;
        }

        int count = SettingsUtils.getPodcastDownloadCount(context);
        ContentResolver cr = context.getContentResolver();
        for (Long podcastId : podcastList) {
            String where = "Location IS NOT NULL AND Pinned!=1";
            HashMap<Long, String> locationMap = ContentUtils.getIdToStringMap(context, NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), "Location", where, null, "PublicationDate DESC");
            if (locationMap != null) {
                int N = locationMap.size();
                if (N >= count) {
                    Long[] episodeList = locationMap.keySet().toArray(new Long[N]);
                    for (int i = count; i < episodeList.length; i++) {
                        Long episodeId = episodeList[i];
                        String location = locationMap.get(episodeId);
                        if (!TextUtils.isEmpty(location)) {
                            FileUtils.deleteFileByPath(location);
                        }
                        ContentValues values = new ContentValues(1);
                        values.putNull("Location");
                        cr.update(NGPodcastStore.Episodes.getEpisodeUri(episodeId), values, null, null);
                        Log.d(TAG, "enforceAutoDownloadCountLimit: deleted episodeId=" + episodeId);
                    }
                }
            }
        }
    }

    /**
     * Refreshes and then auto-downloads for one subscription (podId >= 0) or for all of them. A
     * feed is refreshed when forced or when SettingsUtils.shouldDownloadArtwork allows it. When
     * the setting does not allow it, an unforced run stops the whole loop, while a forced run
     * skips only that podcast's downloads. Downloads go through episodes newest first and fetch
     * unlistened ones not on disk.
     */
    private void autoDownloadEpisodes(long podId, boolean markNew, boolean forceFeedUpdate, boolean isRestore) {
        ContentResolver cr = getContentResolver();
        Context appContext = getApplicationContext();

        int maxAutoDownloadCount = SettingsUtils.getPodcastDownloadCount(appContext);

        Cursor cursor = null;
        Uri subsUri;
        if (podId < 0) {
            subsUri = NGPodcastStore.Subscriptions.getSubscriptionsUri();
        } else {
            subsUri = NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podId);
        }
        try {
            cursor = cr.query(subsUri, new String[]{"PodcastId", "AutoDownload"}, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    long subscriptionId = cursor.getLong(0);
                    if (forceFeedUpdate || SettingsUtils.shouldDownloadArtwork(appContext)) {
                        updateFeed(subscriptionId, markNew, isRestore);
                    }
                    if (!SettingsUtils.shouldDownloadArtwork(appContext)) {
                        if (!forceFeedUpdate) {
                            Log.d(TAG, "aborting download of subscribed podcasts (data use not allowed)");
                            break;
                        }
                        Log.d(TAG, "skipping download of subscribed podcast " + subscriptionId + " (data use not allowed)");
                    } else {
                        boolean autoDownload = cursor.getInt(1) == 1;
                        // A download count of 0 turns auto-download off for every podcast;
                        // AutoDownload counts as on only when stored as 1.
                        boolean skipEpisodeQuery = !autoDownload || maxAutoDownloadCount == 0;
                        if (skipEpisodeQuery) {
                            continue;
                        }
                        Cursor episodeCursor = null;
                        try {
                            episodeCursor = cr.query(NGPodcastStore.Episodes.getPodcastEpisodesUri(subscriptionId), new String[]{"_id", "Location", "Unlistened"}, null, null, "PublicationDate DESC, _id ASC");
                            if (episodeCursor != null && episodeCursor.getCount() != 0) {
                                // episodesCount counts episodes examined, not downloads started:
                                // with a limit of 3, only the three newest are considered even if
                                // all are already on disk.
                                for (int episodesCount = 0; episodeCursor.moveToNext(); ++episodesCount) {
                                    long episodeId = episodeCursor.getLong(0);
                                    // A stored Location whose file is not readable counts as not
                                    // downloaded, so an unlistened episode is fetched again.
                                    boolean downloaded = !episodeCursor.isNull(1) && PathUtil.isReadableFile(episodeCursor.getString(1));
                                    boolean unListened = episodeCursor.getInt(2) == 1;
                                    if (unListened && !downloaded) {
                                        DownloadService.downloadEpisode(appContext, episodeId, false);
                                    }
                                    if (episodesCount + 1 >= maxAutoDownloadCount) {
                                        break;
                                    }
                                }
                            }
                        } finally {
                            IoUtils.closeQuietly(episodeCursor);
                        }
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(cursor);
            // Sent in finally, so listeners hear that the run ended even after the early break or
            // an exception.
            sendLocalBroadcast(new Intent("com.valreVel.podcast.subscribed_podcasts_updated"));
        }
    }

    /**
     * Does nothing for a podcast that already has a subscription row. Otherwise it inserts one
     * with AutoDownload on and queues a forced refresh on the network thread with mark_new false,
     * so episodes present at subscription time are not flagged new. Negative ids throw.
     */
    private void ensureAutoDownloadAndUpdate(long podcastId, boolean isRestore) {
        if (podcastId < 0) {
            throw new IllegalArgumentException("invalid podcastId=" + podcastId);
        }
        Context context = getApplicationContext();
        Uri uri = NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId);
        if (ContentUtils.getCount(context, uri) <= 0) {
            ContentValues values = new ContentValues(2);
            values.put("AutoDownload", true);
            values.put("PodcastId", podcastId);
            getContentResolver().insert(NGPodcastStore.Subscriptions.getSubscriptionsUri(), values);
            Message msg = backgroundHandler.obtainMessage(HANDLE_AUTODOWNLOAD);
            Bundle bundle = new Bundle();
            bundle.putBoolean("forceFeedUpdate", true);
            bundle.putLong("podcast_id", podcastId);
            bundle.putBoolean("mark_new", false);
            bundle.putBoolean("restoreFromCloud", isRestore);
            msg.setData(bundle);
            backgroundHandler.sendMessage(msg);
        }
    }

    /**
     * Inserts a podcast row, using the URL as its title when none is given, and takes the new id
     * from the last path segment of the returned URI. A null URI logs and stops; a non-numeric
     * segment throws NumberFormatException, which databaseCallback catches and logs.
     */
    private void subscribe(String url, String title, boolean isRestore) {
        if (TextUtils.isEmpty(title)) {
            title = url;
        }

        ContentValues values = new ContentValues(2);
        values.put("FeedUrl", url);
        values.put("Title", title);

        ContentResolver cr = getContentResolver();
        Uri uri = cr.insert(NGPodcastStore.Podcasts.getPodcastsUri(), values);

        if (uri == null) {
            Log.e(TAG, "error subscribing podcast");
            return;
        }

        List<String> segments = uri.getPathSegments();
        if (segments.size() <= 0) {
            return;
        }

        long podcastId = Long.parseLong(segments.get(segments.size() - 1));
        ensureAutoDownloadAndUpdate(podcastId, isRestore);
    }

    /**
     * Deletes the files named by Location and PartialLocation for the podcast's episodes and nulls
     * both columns, then deletes the podcast's subscription row. Negative ids throw.
     */
    private void deletePodcastData(long podId) {
        if (podId < 0) {
            throw new IllegalArgumentException("invalid podcastId=" + podId);
        }

        Context context = getApplicationContext();
        ContentResolver cr = getContentResolver();

        // Location and PartialLocation can be used to delete files
        Uri episodeDir = NGPodcastStore.Episodes.getPodcastEpisodesUri(podId);
        Cursor c = null;
        try {
            String where = "(Location IS NOT NULL) OR (PartialLocation IS NOT NULL)";
            c = cr.query(episodeDir, new String[]{"Location", "PartialLocation"}, where, null, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    final int L = 2;
                    for (int i = 0; i < L; i++) {
                        if (!c.isNull(i)) {
                            FileUtils.deleteFileByPath(c.getString(i));
                        }
                    }
                }

                ContentValues values = new ContentValues(2);
                values.putNull("Location");
                values.putNull("PartialLocation");
                // Runs only when the query found rows, and reuses its where clause, so only rows
                // that had a path are changed.
                cr.update(episodeDir, values, where, null);
            }
        } finally {
            IoUtils.closeQuietly(c);
        }

        Uri podcastUri = NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podId);
        cr.delete(podcastUri, null, null);
    }
}
