/*
 * Runs a background download queue as an Android service, fetching podcast episodes and pinned
 * library songs over HTTP into app storage and recording the results in the content providers.
 * Static helpers send intents that onStartCommand forwards to a HandlerThread, where handleMessage
 * turns each one into queued DownloadItem tasks. A separate task thread takes queued items in list
 * order and runs each item's execute, doWork, prepare and save in that order. The static task list
 * is shared by every thread, and its monitor also guards the queue listeners, the task thread
 * reference and the last start id. Queue changes reach DownloadListeners and state or progress
 * changes reach ProgressListeners on the main thread, and the service stops itself once the task
 * thread finds nothing queued and no newer start request has arrived.
 */
package com.valreVel.cloudPlayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.valreVel.db.MediaDatabase;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.PlayableItem;
import unnamed.SettingsUtils;
import unnamed.SongDao;
import unnamed.ArtworkPath;
import unnamed.MediaLookup;
import unnamed.ContentUtils;
import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.IoUtils;
import unnamed.NetworkUtils;
import unnamed.PathUtil;
import unnamed.PackageUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Implements Handler.Callback so the worker HandlerThread delivers each start request to
 * handleMessage; the queue lives in static members so other components read and change it without
 * binding, and onBind returns null.
 */
public class DownloadService extends Service implements Handler.Callback {

    /**
     * Set in onCreate and cleared first thing in onDestroy; updateNotification reads it to reach
     * the running service and skips the update when it is null.
     */
    private static DownloadService instance = null;

    /**
     * Main-thread handler created once in onCreate, which Android runs on the main thread; every
     * listener callback raised on a background thread is posted through it.
     */
    private static Handler mainHandler = null;
    /**
     * The download queue in display and run order. Its monitor is the one lock for the queue, the
     * listener list, taskThread and lastStartId, and the idle task thread waits on it.
     */
    private static ArrayList<DownloadItem> tasks = new ArrayList<>();
    /**
     * Weak references let a registered screen be collected without unregistering; cleared entries
     * are skipped when notifying.
     */
    private static List<WeakReference<DownloadListener>> listeners = new ArrayList<>();

    /**
     * Start id of the latest handled request, or -1 before any and after onDestroy; the task
     * thread passes it to stopSelfResult, which refuses to stop when a newer start request has
     * come in.
     */
    private volatile int lastStartId = -1;

    private Notification notification = null;
    private Handler workerHandler = null;
    private HandlerThread handlerThread = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Null whenever no task thread runs; it is set and cleared only under the tasks monitor, so at
     * most one thread drains the queue.
     */
    private Thread taskThread = null;
    private Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("DownloadService", "task thread start");

            Thread thread = Thread.currentThread();

            // Loops until interrupted or until the service agrees to stop; each pass runs at most
            // one queued task.
            while (!thread.isInterrupted()) {
                DownloadItem task;

                synchronized (tasks) {
                    // Picking a task and deciding to stop happen under the same lock addTask
                    // holds, so a task added at this moment is either picked here or, once
                    // taskThread is cleared, gets a new thread from startTaskThread.
                    task = nextPendingTask();

                    if (task == null) {
                        // With nothing queued the thread tries to stop the service; stopSelfResult
                        // returns false when a newer start id exists, and the thread then keeps
                        // polling in 10 ms waits so that request's tasks are still picked up.
                        if (lastStartId != -1) {
                            if (stopSelfResult(lastStartId)) {
                                taskThread = null;
                                break;
                            }
                        }
                        try {
                            tasks.wait(10);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so the while condition ends the loop.
                            thread.interrupt();
                        }
                        continue;
                    }
                }
                try {
                    // Runs outside the lock so queue calls from other threads don't block for the
                    // length of a download; execute re-checks that the item is still queued.
                    task.execute();
                } catch (InterruptedException e) {
                    thread.interrupt();
                } catch (Exception e) {
                    Logger.exception("DownloadService", "task error", e);
                }
            }

            Logger.debug("DownloadService", "task thread end");
        }
    };

    /**
     * Resumes tasks not started by the user that failed or were paused automatically, then
     * requests a queue run if any were reset.
     */
    public static void onNetworkConnected(Context context) {
        restartAutoPausedTasks(context);
    }

    /**
     * Asks the service to sync the offline cache with pinned content; the work runs later in
     * cacheOffline on the worker thread.
     */
    public static void requestOfflineCache(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD_OFFLINE_CACHE");
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug("DownloadService", "onCreate");

        // A partial wake lock is held from creation until onDestroy so the CPU keeps running while
        // downloads proceed with the screen off.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService");
        wakeLock.acquire();

        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        // Start requests are handled on this thread rather than the main thread because
        // handleIntent runs provider queries and the whole of cacheOffline.
        handlerThread = new HandlerThread("DownloadService");
        handlerThread.start();

        workerHandler = new Handler(handlerThread.getLooper(), this);

        // From Android O a service started with startForegroundService must enter the foreground
        // quickly, so a generic ongoing notification on the "downloads" channel is shown at once;
        // tapping it opens DownloadsActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();

            PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, DownloadsActivity.class), PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "downloads");
            builder.setContentTitle((CharSequence)context.getString(R.string.cloud_downloads))
                    .setSmallIcon( R.drawable.icon_casting)
                    .setPriority(1)
                    .setContentIntent(intent)
                    .setAutoCancel(false)
                    .setOngoing(true);

            notification = builder.build();

            // onStartCommand and updateNotification use the same notification id, so their calls
            // replace this notification instead of adding another.
            startForeground(345239, notification);
        }

        // Published last so updateNotification only ever reaches a fully set up service.
        instance = this;
    }

    @Override
    public void onDestroy() {

        Logger.debug("DownloadService", "onDestroy");

        // Cleared first so tasks still running stop updating the notification of a service being
        // destroyed.
        instance = null;

        // Interrupting asks the task thread's loop to end; resetting lastStartId to -1 keeps a
        // thread still looping from calling stopSelfResult again.
        synchronized (tasks) {
            if (taskThread != null) {
                taskThread.interrupt();
                taskThread = null;
            }
            lastStartId = -1;
        }

        // Ends the worker looper; start requests still waiting for handleMessage are dropped.
        handlerThread.quit();
        handlerThread = null;

        workerHandler = null;

        stopForeground(true);

        // The release is caught so a failure there can't keep onDestroy from finishing.
        try {
            wakeLock.release();
            wakeLock = null;
        } catch (Exception e) {
            Logger.exception("DownloadService", "WakeLock release error", e);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeated on every start, since each startForegroundService call needs a matching
        // startForeground; before O notification stays null and this is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(345239, notification);
        }

        Logger.debug("DownloadService", "onStartCommand: startId=" + startId + " intent=" + intent);

        // The intent travels as msg.obj and the start id as arg1; handleMessage records the id
        // only after the intent is handled.
        workerHandler.sendMessage(workerHandler.obtainMessage(0, startId, 0, intent));

        // START_STICKY lets the system recreate the service after it is killed, then with a null
        // intent, which handleMessage skips.
        return START_STICKY;
    }

    /**
     * Dispatches one start action: an episode download, an offline-cache sync, or a plain request
     * to run queued tasks. Any other action does nothing here, and handleMessage then only
     * considers stopping.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Context context = getApplicationContext();
        if ("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE".equals(action)) {
            long episodeId = intent.getLongExtra("episode_id", -1);
            boolean userInitiated = intent.getBooleanExtra("user_initiated", false);
            // The key ties every request for the same episode to one queue item; type 1 with id
            // 255 gives "1-000000ff".
            String key = taskKey(1, episodeId);
            DownloadItem existing = findTaskByTag(key);
            if (existing != null) {
                // A failed download asked for again (after its feed's credentials were given)
                // runs again.
                if (existing.isFailed() && existing.reset()) {
                    startTaskThread();
                } else {
                    Logger.debug("DownloadService", "task already exists for podcast episode=" + episodeId);
                }
                return;
            }
            try {
                // The constructor reads the episode row and throws if it is missing, so nothing is
                // queued for an unknown episode.
                DownloadItem task = new PodcastDownloadTask(context, episodeId, userInitiated);
                task.setTag(key);
                // addTask also starts the task thread and tells queue listeners about the new
                // item.
                if (!addTask(task)) {
                    Logger.debug("DownloadService", "task already exists for podcast episode=" + episodeId);
                }
            } catch (Exception e) {
                Logger.exception("DownloadService", "error creating podcast episode task", e);
            }
        } else if ("com.valreVel.action.DOWNLOAD_OFFLINE_CACHE".equals(action)) {
            cacheOffline();
        } else if ("com.valreVel.action.DOWNLOAD".equals(action)) {
            startTaskThread();
        }
    }

    /**
     * Runs on the worker thread for every start request, including restarts with a null intent.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Intent intent = (Intent) msg.obj;
        if (intent != null) {
            try {
                handleIntent(intent);
            }
            catch (Exception e) {
                Logger.exception("DownloadService", "error handling intent: " + intent, e);
            }
        }

        // handleIntent has already started the task thread when it queued work, so stopSelfResult
        // here runs only when no downloads are active; otherwise the task thread stops the service
        // later with this id.
        synchronized (tasks) {
            lastStartId = msg.arg1;

            if (taskThread == null) {
                Logger.debug("DownloadService", "onHandleIntent: calling stopSelf");
                stopSelfResult(lastStartId);
            }
        }
        return true;
    }

    /**
     * Starts the single task thread if none runs; while one is active this does nothing, since
     * that thread also picks up new items.
     */
    private void startTaskThread() {
        synchronized (tasks) {
            if (taskThread == null) {
                taskThread = new Thread(taskRunnable);
                taskThread.start();
            }
        }
    }

    /**
     * Registers a queue listener once; identity comparison makes a repeat call a no-op. The tasks
     * monitor guards this list too.
     */
    public static void addListener(DownloadListener listener) {
        synchronized (tasks) {
            for (WeakReference<DownloadListener> l : listeners) {
                if (l.get() == listener) return;
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Unregisters by identity; a listener that was never added is ignored.
     */
    public static void removeListener(DownloadListener listener) {
        synchronized (tasks) {
            WeakReference<DownloadListener> ref = null;
            for (WeakReference<DownloadListener> l : listeners) {
                if (l.get() == listener) {
                    ref = l;
                    break;
                }
            }
            if (ref != null) {
                listeners.remove(ref);
            }
        }
    }

    /**
     * userInitiated is carried into the task, where it sets the pausing rules, the episode's
     * Pinned value and whether the auto-download limit is applied.
     */
    public static void downloadEpisode(Context context, long episodeId, boolean userInitiated) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE");
        intent.putExtra("user_initiated", userInitiated);
        intent.putExtra("episode_id", episodeId);
        ContextCompat.startForegroundService(context, intent);
    }

    public static int pauseAll() {   // pause queued and running tasks
        int count = 0;
        synchronized (tasks) {
            for (DownloadItem task : tasks) {
                int state = task.getState();
                if (state == TaskState.INIT || state == TaskState.RUNNING) {
                    // A running item stops at its next read, because doWork checks isPaused; the
                    // return value counts every item switched to PAUSED.
                    task.pause();
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Sends a plain download action; handleIntent then starts the task thread, which picks up
     * every item in INIT.
     */
    public static void startPending(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD");
        ContextCompat.startForegroundService(context, intent);
    }

    private static int restartAutoPausedTasks(Context context) {   // restart failed and waiting tasks not started by the user
        int count = 0;
        synchronized (tasks) {
            Logger.debug("DownloadService", "downloadAutoPaused: evaluating " + tasks.size() + " tasks");
            for (DownloadItem task : tasks) {
                // User-started items keep their state, so a network change never overrides the
                // user's own pause or a user download's failure.
                if (task.userInitiated) {
                    Logger.debug("DownloadService", "downloadAutoPaused: skipping user initiated task " + task.getTag());
                    continue;
                }
                int state = task.getState();
                // PAUSING marks items stopped by shouldPause, while PAUSED comes from an explicit
                // pause, so explicitly paused items stay paused.
                if (state == TaskState.FAILED || state == TaskState.PAUSING) {
                    // resetQuietly avoids one startPending per item; a single request follows once
                    // the count is known, and none is sent when it is 0.
                    task.resetQuietly();
                    ++count;
                }
            }
        }
        if (count > 0) {
            Logger.debug("DownloadService", "downloadAutoPaused: restarting " + count + " tasks");
            startPending(context);
        }
        return count;
    }

    public static int retryFailed(Context context) {   // restart paused and failed
        int count = 0;
        synchronized (tasks) {
            for (DownloadItem task : tasks) {
                int state = task.getState();
                // Unlike restartAutoPausedTasks, this also takes explicitly PAUSED items and
                // user-started ones.
                if (state == TaskState.FAILED || state == TaskState.PAUSING || state == TaskState.PAUSED) {
                    task.resetQuietly();
                    ++count;
                }
            }
        }
        if (count > 0) {
            startPending(context);
        }
        return count;
    }

    /**
     * Removes every item for that podcast, whatever its state, by the podcastId read from each
     * episode row.
     */
    public static void cancelPodcastDownloads(long podcastId) {
        removeTasks(new TaskFilter() {
            @Override
            public boolean matches(DownloadItem task) {
                return (task instanceof PodcastDownloadTask) &&
                        ((PodcastDownloadTask) task).podcastId == podcastId;
            }
        });
    }

    /**
     * Matches on the tag built by taskKey, so it finds only items whose tag was set from the same
     * type and id.
     */
    public static void cancelDownload(int type, long id) {
        String key = taskKey(type, id);
        removeTasks(new TaskFilter() {
            @Override
            public boolean matches(DownloadItem task) {
                return key.equals(task.getTag());
            }
        });
    }

    /**
     * Takes an item off the queue and tells queue listeners. The main-thread check is made before
     * the lock: on the main thread listeners are called directly, elsewhere their calls are
     * posted. A queued item removed here never runs, because execute checks that it is still
     * listed.
     */
    public static void removeItem(final DownloadItem task) {
        final boolean isMainThread = PackageUtils.isMainThread();
        synchronized (tasks) {
            // Removing an item that isn't queued does nothing and notifies nobody.
            if (!tasks.remove(task)) {
                return;
            }
            // Pausing lets a running doWork stop at its next read and delete its partial file.
            if (task.isRunning()) {
                task.pause();
            }
            for (WeakReference<DownloadListener> weak : listeners) {
                final DownloadListener listener = weak.get();
                if (listener == null) continue;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemRemoved(task);
                    }
                };
                if (isMainThread) {
                    runnable.run();
                } else {
                    mainHandler.post(runnable);
                }
            }
        }
    }

    /**
     * Removes every item the filter accepts, each with the same effects as removeItem.
     */
    public static void removeTasks(TaskFilter filter) {
        synchronized (tasks) {
            // The filter is run over a snapshot because removeItem changes the list. The monitor
            // is re-entrant, so the nested lock inside removeItem is allowed.
            DownloadItem[] copy = tasks.toArray(new DownloadItem[0]);
            for (DownloadItem t : copy) {
                if (filter.matches(t)) {
                    removeItem(t);
                }
            }
        }
    }

    /**
     * Reorders the queue: the item at from is taken out and inserted at to, counted after the
     * removal; with four items, moveItem(0, 3) puts the first item last. Listeners receive the two
     * indices as given.
     */
    public static void moveItem(final int from, final int to) {
        synchronized (tasks) {
            int count = tasks.size();
            if (from < 0 || from > count) {
                throw new ArrayIndexOutOfBoundsException(from);
            }
            if (to < 0 || to > count) {
                throw new ArrayIndexOutOfBoundsException(to);
            }
            DownloadItem task = tasks.remove(from);
            tasks.add(to, task);
            for (WeakReference<DownloadListener> weak : listeners) {
                final DownloadListener listener = weak.get();
                if (listener == null) continue;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemMoved(from, to);
                    }
                };
                if (PackageUtils.isMainThread()) {
                    runnable.run();
                } else {
                    mainHandler.post(runnable);
                }
            }
        }
    }

    /**
     * Counts every item, finished ones included.
     */
    public static int getDownloadCount() {
        int count;
        synchronized (tasks) {
            count = tasks.size();
        }
        return count;
    }

    /** Items not finished yet: queued, running, paused or failed. */
    public static int getPendingCount() {
        int count = 0;
        synchronized (tasks) {
            for (DownloadItem task : tasks) {
                if (!task.isDone()) count++;
            }
        }
        return count;
    }

    /**
     * Returns a copy so callers can iterate while the task thread and others change the queue.
     */
    public static List<DownloadItem> getAllItems() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    /**
     * Filters under the lock into a list the caller owns.
     */
    public static List<DownloadItem> findTasks(TaskFilter filter) {
        ArrayList<DownloadItem> copy = new ArrayList<>();
        synchronized (tasks) {
            for (DownloadItem t : tasks) {
                if (filter.matches(t)) {
                    copy.add(t);
                }
            }
        }
        return copy;
    }

    /**
     * Looks up the item for a content id by its taskKey tag; null when no such item is listed.
     */
    public static DownloadItem getTask(int type, long id) {
        return findTaskByTag(taskKey(type, id));
    }

    /**
     * Tasks are taken in list order, so moveItem changes which queued task downloads next.
     */
    private static DownloadItem nextPendingTask() {
        synchronized (tasks) {
            for (DownloadItem task : tasks) {
                if (task.getState() == TaskState.INIT) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Linear search using equals on the given tag, so items with a null tag never match; the tag
     * itself must not be null.
     */
    private static DownloadItem findTaskByTag(Object tag) {
        synchronized (tasks) {
            for (DownloadItem task : tasks) {
                if (tag.equals(task.getTag())) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Type in decimal, id in at least eight lowercase hex digits: type 2 with id 4096 gives
     * "2-00001000".
     */
    private static String taskKey(int type, long id) {
        return String.format(Locale.US, "%d-%08x", type, id);
    }

    /**
     * Appends an item and returns whether it was added. contains uses equals, which neither
     * DownloadItem nor TaskState overrides, so this compares identity; duplicates of the same
     * content are caught by the callers' tag lookup. notify wakes the task thread from its 10 ms
     * wait, and startTaskThread covers the case where no thread runs.
     */
    private boolean addTask(final DownloadItem task) {
        synchronized (tasks) {
            if (!tasks.contains(task)) {
                tasks.add(task);
                tasks.notify();

                startTaskThread();

                for (WeakReference<DownloadListener> weak : listeners) {
                    final DownloadListener listener = weak.get();
                    if (listener == null) continue;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            listener.onItemAdded(task);
                        }
                    };
                    if (PackageUtils.isMainThread()) {
                        runnable.run();
                    } else {
                        mainHandler.post(runnable);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads one library song into the "offline" folder; the constructor reads title, artist
     * and size from the media row and throws if the row is missing.
     */
    static class MediaDownloadTask extends DownloadItem {

        public MediaDownloadTask(Context context, long mediaId) throws Exception {
            // Media items are never user-initiated, so shouldPause may pause them and each
            // completed one triggers the auto-download limit.
            super(context, TYPE_MEDIA, mediaId, false);

            Cursor c = null;
            try {
                c = context.getContentResolver().query(
                        NGMediaStore.Media.getMediaUri(id),
                        new String[]{
                                "Title",
                                "ArtistName",
                                "Size" },
                        null, null, null);
                if (c != null && c.moveToNext()) {
                    title = c.getString(0);
                    artist = c.getString(1);
                    size = c.getLong(2);
                } else {
                    throw new Exception("error getting info for mediaId=" + id);
                }
            } finally {
                IoUtils.closeQuietly(c);
            }
        }

        @Override
        protected File getDownloadDir() {
            return new File(super.getDownloadDir(), "offline");
        }

        /**
         * Resolves the remote URI and the target file before the request. If the item or its URI
         * can't be found it logs and returns; on a first attempt sourceUri is then still null and
         * doWork fails the item.
         */
        @Override
        public void prepare() {
            NGMediaStore.Domain domain = new NGMediaStore.Domain(context);

            PlayableItem item = domain.getItem(id);
            if (item == null) {
                Logger.error("DownloadService", "error getting item for mediaId=" + id);
                return;
            }
            // The pair carries the URI plus optional request headers, which doWork adds to the
            // request.
            sourceUri = item.getRemoteUri();

            if (sourceUri == null) {
                Logger.error("DownloadService", "error getting uri for " + item);
                return;
            }

            File dir = getDownloadDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The name comes from buildFileName, a random UUID plus an extension from the codec,
            // so it doesn't depend on the track title.
            localFile = new File(dir, buildFileName(context, item));
        }

        /**
         * Stores the file path in the media row; an update count other than one is only logged, so
         * the item still ends DONE.
         */
        @Override
        public void save() {
            String localPath = localFile.getPath();
            ContentValues values = new ContentValues(1);
            values.put("LocalPath", localPath);
            if (context.getContentResolver().update(
                    NGMediaStore.Media.getMediaUri(id), values, null, null) != 1) {
                Logger.error("DownloadService", "error updating mediaId=" + id + " with localPath=" + localPath);
            }
        }
    }

    /**
     * Downloads one podcast episode into "Podcasts". The constructor throws if the episode row is
     * missing. podcastId comes from that row and is used for per-podcast credentials and for
     * cancelPodcastDownloads.
     */
    static class PodcastDownloadTask extends DownloadItem {
        /**
         * -1 until the constructor reads the episode row.
         */
        private long podcastId = -1;

        public PodcastDownloadTask(Context context, long episodeId, boolean userInitiated) throws Exception {
            super(context, TYPE_PODCAST, episodeId, userInitiated);

            Cursor c = null;
            try {
                c = context.getContentResolver().query(
                        NGPodcastStore.Episodes.getEpisodeUri(id),
                        new String[]{
                                "PodcastId",
                                "PodcastTitle",
                                "Title",
                                "SourceUri",
                                "Type",
                                "Size" },
                        null, null, null);
                if (c != null && c.moveToNext()) {
                    // Spaces in the stored URI are escaped as %20 before parsing; no request
                    // headers are set, so the pair's second value is null.
                    sourceUri = new Pair<>(Uri.parse(c.getString(3).replace(" ", "%20")), null);
                    // The MIME type lets doWork pick a file extension when the URL has none.
                    mimeType = c.getString(4);
                    podcastId = c.getLong(0);
                    artist = c.getString(1);
                    title = c.getString(2);
                    size = c.getLong(5);
                } else {
                    throw new Exception("error getting info for episodeId=" + id);
                }
            } finally {
                IoUtils.closeQuietly(c);
            }
        }

        @Override
        protected File getDownloadDir() {
            return new File(super.getDownloadDir(), "Podcasts");
        }

        /**
         * Reloads the podcast's stored credentials before every attempt, so credentials entered
         * after a 401 are used once the item is reset and run again. Without a podcast row the
         * previous username and password stay.
         */
        @Override
        public void prepare() {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(
                        NGPodcastStore.Podcasts.getPodcastUri(podcastId),
                        new String[]{
                                "Username",
                                "Password" },
                        null, null, null);
                if (c != null && c.moveToNext()) {
                    // Stored credentials are decrypted with PodcastUpdateService.decryptCredential
                    // before use.
                    username = PodcastUpdateService.decryptCredential(c.getString(0));
                    password = PodcastUpdateService.decryptCredential(c.getString(1));
                }
            } finally {
                IoUtils.closeQuietly(c);
            }
        }

        /**
         * Records the finished file on the episode: its path, its size on disk, a cleared partial
         * location, and Pinned set from userInitiated.
         */
        @Override
        public void save() {
            ContentValues values = new ContentValues();
            values.put("Location", localFile.getPath());
            values.put("Size", localFile.length());
            values.putNull("PartialLocation");
            values.put("Pinned", userInitiated);
            context.getContentResolver().update(
                    NGPodcastStore.Episodes.getEpisodeUri(id), values, null, null);
        }

        /**
         * Called by doWork on HTTP 401, before the item fails. The local broadcast carries the
         * podcast and episode ids, the podcast title (held in artist) and the stored username, if
         * any, so a screen can ask for credentials.
         */
        @Override
        protected void onAuthRequired() {
            Intent intent = new Intent("com.valreVel.podcast.auth_required");
            intent.putExtra("podcast_id", podcastId);
            intent.putExtra("episode_id", id);
            intent.putExtra("podcast_title", artist);
            if (!TextUtils.isEmpty(username)) {
                intent.putExtra("username", username);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Base for one queued download. Subclasses fill metadata in their constructors, set sourceUri
     * and optionally localFile in prepare, and write the result back in save; doWork calls them in
     * that order.
     */
    public static abstract class DownloadItem extends TaskState {

        public static final int TYPE_PODCAST = 1;
        public static final int TYPE_MEDIA = 2;

        protected final Context context;
        /**
         * Row id in the provider for this type; with type it forms the taskKey tag.
         */
        protected final long id;
        protected final int type;
        protected final boolean userInitiated;

        /**
         * URI plus optional request headers; null at request time fails the attempt.
         */
        protected Pair<Uri, Map<String, String>> sourceUri = null;
        protected String mimeType = null;
        /**
         * -1 when unknown; getDetails shows a size only when it is above 0.
         */
        protected long size = -1;
        protected String title = null;
        protected String artist = null;
        /**
         * Optional credentials; when both are non-empty, buildHttpClient makes a client that
         * answers Basic or Digest challenges with them.
         */
        protected String username = null;
        protected String password = null;

        /**
         * If a subclass leaves this null, doWork names the file by a random UUID inside
         * getDownloadDir.
         */
        protected File localFile = null;

        public DownloadItem(Context context, int type, long id, boolean userInitiated) {
            this.context = context;
            this.id = id;
            this.type = type;
            this.userInitiated = userInitiated;
        }

        public int getType() {
            return type;
        }

        public long getSize() {
            return size;
        }

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        /** Second line of the downloads list: the artist or podcast, else the size when known. */
        public CharSequence getDetails() {
            if (!TextUtils.isEmpty(artist)) return artist;
            return size > 0 ? android.text.format.Formatter.formatShortFileSize(context, size) : "";
        }

        /** Host the item is downloaded from, or null before the source is known. */
        public String getSource() {
            return sourceUri != null ? sourceUri.first.getHost() : null;
        }

        /** Removes the item from the queue. */
        public void delete() {
            DownloadService.removeItem(this);
        }

        protected File getDownloadDir() {
            return FileUtils.getStorageDir(context);
        }

        /**
         * Decides whether an attempt should stop and wait: with no network every item pauses;
         * otherwise a user-started item never does, and any other item pauses when
         * SettingsUtils.shouldDownloadArtwork returns false.
         */
        protected boolean shouldPause() {
            if (!NetworkUtils.isNetworkConnected(context)) {
                return true;
            }
            if (userInitiated) {
                return false;
            }
            if (!SettingsUtils.shouldDownloadArtwork(context)) {
                return true;
            }
            return false;
        }

        /**
         * Returns the item to INIT and asks the service to run the queue, so a single retry needs
         * no further call.
         */
        @Override
        public boolean reset() {
            if (super.reset()) {
                DownloadService.startPending(context);
                return true;
            }
            return false;
        }

        /**
         * The same reset without the service request, for callers that reset many items and then
         * send one startPending.
         */
        protected boolean resetQuietly() {
            return super.reset();
        }

        /**
         * Runs one attempt and returns the state execute stores, DONE, PAUSING or PAUSED; errors
         * are thrown so execute marks the item FAILED.
         */
        @Override
        protected int doWork() throws Exception {

            // Checked before any network work, so an offline device leaves the item PAUSING for
            // restartAutoPausedTasks to resume.
            if (shouldPause()) {
                return PAUSING;
            }

            setProgress(0);

            // An indeterminate bar shows until the response arrives.
            updateNotification(0, true);

            // prepare runs on the task thread and may query providers; a subclass that leaves
            // sourceUri null fails the attempt just below.
            prepare();

            if (sourceUri == null) {
                throw new Exception("null uri");
            }

            // For a URL ending in ep.mp3 the file becomes "<uuid>.mp3"; if the URL has no
            // extension the MIME type is tried, and with neither the name is the bare UUID.
            if (localFile == null) {
                String fileName = UUID.randomUUID().toString();
                String extension = MimeTypeMap.getFileExtensionFromUrl(sourceUri.first.toString());
                if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(mimeType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
                if (!TextUtils.isEmpty(extension)) {
                    fileName += "." + extension;
                }
                localFile = new File(getDownloadDir(), fileName);
            }

            // Created here too because the default directory may not exist yet.
            File dir = localFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Closed in reverse order of opening, sink, source, then response, in the finally
            // block on every path out of the try.
            Closeable closeable1 = null;
            Closeable closeable2 = null;
            Closeable closeable3 = null;
            // Holds an error until the streams are closed, so the file can be deleted after
            // closing and before the error is rethrown.
            Exception pending = null;
            // Stays DONE unless the read loop stops for a pause.
            int state = DONE;
            try {
                // With credentials a new client is built per attempt, so its authentication cache
                // lasts only for this download.
                OkHttpClient client = buildHttpClient(username, password);
                Request.Builder builder = new Request.Builder().url(sourceUri.first.toString());
                if (sourceUri.second != null) {
                    for (String key : sourceUri.second.keySet()) {
                        builder.header(key, sourceUri.second.get(key));
                    }
                }

                Request request = builder.build();
                Response response = client.newCall(request).execute();
                closeable1 = response;

                if (!response.isSuccessful()) {
                    // A 401 also triggers onAuthRequired before failing; other non-2xx codes just
                    // fail the attempt.
                    if (response.code() == 401) {
                        onAuthRequired();
                    }
                    throw new IOException("http error " + response.code());
                }

                // A pause requested while connecting ends the attempt here, before the file is
                // created.
                if (isPaused()) {
                    return PAUSED;
                }

                // Switches to a determinate bar now that the body is about to be read.
                updateNotification(0, false);

                // contentLength is -1 when the server sends none. The download needs 128 MiB left
                // over after the body: with 500 MiB free and a 400 MiB body only 100 MiB would
                // remain, so it fails; with an unknown length it needs about 128 MiB free.
                long totalSize = response.body().contentLength();
                long freeSpace = PathUtil.bytesFreeOnStorage(localFile.getParent());
                if (freeSpace - totalSize < 128 * 1024 * 1024) {
                    throw new IOException("insufficient free space");
                }

                BufferedSource source = response.body().source();
                closeable2 = source;

                // Overwrites any earlier file at this path.
                BufferedSink sink = Okio.buffer(Okio.sink(localFile));
                closeable3 = sink;

                // Progress listeners are notified about every 0.1% of the body. For a 10 MB body,
                // readStep is 10,000 bytes. When the length is below 1000 bytes, readStep is 0
                // and progress is reported on every read; an unknown length reports none.
                long readStep = totalSize / 1000;
                long nextRead = 0;

                long bytesReadTotal = 0;

                long timeUpdated = 0;

                long bytesRead;
                Buffer sinkBuffer = sink.buffer();
                // Each call reads at most 16364 bytes straight into the sink's buffer, and emit
                // writes that buffer to the file, so memory use stays bounded whatever the body
                // size.
                while ((bytesRead = source.read(sinkBuffer, 16364)) != -1) {

                    // Checked before each write, so a lost network or a pause from pauseAll or
                    // removeItem stops the loop after at most one more read; the partial file is
                    // deleted below.
                    if (shouldPause()) {
                        state = PAUSING;
                        break;
                    }

                    if (isPaused()) {
                        state = PAUSED;
                        break;
                    }

                    sink.emit();

                    bytesReadTotal += bytesRead;
                    // The totalSize check skips progress for an unknown length of -1 or a zero
                    // length, avoiding a meaningless division.
                    if (totalSize > 0 && bytesReadTotal > nextRead) {
                        nextRead += readStep;
                        setProgress((float) bytesReadTotal / totalSize);
                    }

                    long now = System.currentTimeMillis();
                    // The notification is refreshed when more than 220 ms have passed since the
                    // last refresh and once when the last byte arrives; with an unknown length it
                    // stays indeterminate.
                    if (now - timeUpdated > 220 || bytesReadTotal == totalSize) {
                        updateNotification(totalSize > 0 ? (float) bytesReadTotal / totalSize : 0, totalSize <= 0);
                        timeUpdated = now;
                    }
                }

                // Writes out what remains in the sink buffer; this also runs after a pause break,
                // though that file is then deleted.
                sink.flush();

            } catch (Exception e) {
                pending = e;
            } finally {
                IoUtils.closeQuietly(closeable3);
                IoUtils.closeQuietly(closeable2);
                IoUtils.closeQuietly(closeable1);
            }

            // A pause outranks a stored error: the partial file is deleted and the pause state
            // returned, so the item can later be reset and downloaded from the start.
            if (state != DONE) {
                FileUtils.deleteFileSafely(localFile);
                return state;
            }

            // save runs only after a complete download, so the provider is never pointed at a
            // partial file.
            if (pending == null) {
                try {
                    save();
                } catch (Exception e) {
                    pending = e;
                }
            }

            // On any error, including one from save, the file is removed and the error rethrown
            // for execute to record.
            if (pending != null) {
                FileUtils.deleteFileSafely(localFile);
                throw pending;
            }

            // Only automatic downloads trigger PodcastUpdateService's auto-download limit after
            // finishing.
            if (!userInitiated) {
                PodcastUpdateService.enforceAutoDownloadCountLimit(context);
            }

            return state;
        }

        /**
         * Turns progress from 0..1 into a 0..1000 bar, so 0.42 shows as 420. Reposting through
         * startForeground with the service's notification id replaces the service notification, so
         * it shows the current item.
         */
        private void updateNotification(float progress, boolean indeterminate) {
            Intent intent = new Intent(context, DownloadsActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "downloads");
            builder.setContentTitle((CharSequence)title)
                    .setContentText((CharSequence)artist)
                    .setProgress(1000, (int)(1000*progress), indeterminate)
                    .setSmallIcon( R.drawable.icon_casting)
                    .setPriority(1)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setOngoing(true);

            // Read once into a local because onDestroy may clear instance from another thread.
            DownloadService service = instance;
            if (service != null) {
                service.startForeground(345239, builder.build());
            }
        }

        /**
         * Called by doWork on the task thread before the request is built.
         */
        abstract void prepare();

        /**
         * Called only after the body is fully written; a thrown exception fails the item and
         * deletes the file.
         */
        abstract void save();

        /**
         * Hook for HTTP 401; does nothing by default.
         */
        protected void onAuthRequired() { }
    }

    /**
     * State machine for every item: INIT is queued, RUNNING is inside execute, PAUSING is an
     * automatic pause from shouldPause, PAUSED an explicit one, FAILED carries the error, DONE is
     * finished. reset moves PAUSING, PAUSED or FAILED back to INIT, and pause stops INIT or
     * RUNNING.
     */
    public static abstract class TaskState {
        public static final int INIT = 0;
        public static final int FAILED = 1;
        public static final int PAUSING = 2;
        public static final int PAUSED = 3;
        public static final int RUNNING = 4;
        public static final int DONE = 5;

        private int state = INIT;
        private Exception error = null;
        /**
         * -1 until the first attempt sets 0.
         */
        private float progress = -1;
        /**
         * Holds the taskKey string used for lookups; an untagged item can't be found by
         * findTaskByTag or cancelDownload.
         */
        private Object tag = null;
        /**
         * Per-item listeners, guarded by this list's own monitor rather than the tasks lock.
         */
        private final List<WeakReference<ProgressListener>> listeners = new ArrayList<>();

        public void addListener(ProgressListener listener) {
            synchronized (listeners) {
                for (WeakReference<ProgressListener> l : listeners) {
                    if (l.get() == listener) return;
                }
                listeners.add(new WeakReference<>(listener));
            }
        }

        public void removeListener(ProgressListener listener) {
            synchronized (listeners) {
                WeakReference<ProgressListener> ref = null;
                for (WeakReference<ProgressListener> l : listeners) {
                    if (l.get() == listener) {
                        ref = l;
                        break;
                    }
                }
                if (ref != null) {
                    listeners.remove(ref);
                }
            }
        }

        public int getState() {
            return state;
        }

        public boolean isQueued() {
            return state == INIT;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isDone() {
            return state == DONE;
        }

        /**
         * Both pause kinds count, which doWork relies on to stop its read loop.
         */
        public boolean isPaused() {
            return state == PAUSED || state == PAUSING;
        }

        public boolean isFailed() {
            return state == FAILED;
        }

        public Exception getError() {
            return error;
        }

        public float getProgress() {
            return progress;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        /**
         * Returns false for INIT, RUNNING and DONE, so a finished or active item can't be queued
         * again through here.
         */
        public boolean reset() {
            if (state == PAUSING || state == PAUSED || state == FAILED) {
                setState(INIT);
                return true;
            }
            return false;
        }

        /**
         * Other states are left as they are; a running item's doWork sees PAUSED at its next check
         * and returns it.
         */
        public void pause() {
            if (state == INIT || state == RUNNING) {
                setState(PAUSED);
            }
        }

        /**
         * Only a real change stores the error and notifies, so setting the same state twice keeps
         * the first error. Callbacks are posted to the main thread and carry no value; listeners
         * read the state when they run, which may already be newer.
         */
        protected void setStateAndError(int state, Exception e) {
            if (this.state != state) {
                this.state = state;
                error = e;
                synchronized (listeners) {
                    for (WeakReference<ProgressListener> weak : listeners) {
                        final ProgressListener listener = weak.get();
                        if (listener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChanged();
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Clears the stored error with each state change, so a reset item no longer reports its
         * old failure.
         */
        protected void setState(int state) {
            setStateAndError(state, null);
        }

        /**
         * Equal values are ignored, so repeated calls with the same progress post no callbacks.
         */
        protected void setProgress(float progress) {
            if (this.progress != progress) {
                this.progress = progress;
                synchronized (listeners) {
                    for (WeakReference<ProgressListener> weak : listeners) {
                        final ProgressListener listener = weak.get();
                        if (listener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgressChanged();
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Runs one attempt on the task thread. The check and the switch to RUNNING happen under
         * the tasks lock, so an item removed or paused before this point is skipped.
         */
        protected void execute() throws Exception {
            synchronized (tasks) {
                if (state != INIT || !tasks.contains(this)) {
                    return;
                }
                setState(RUNNING);
            }
            try {
                // The returned state replaces RUNNING; if a pause already set PAUSED and doWork
                // returns PAUSED, nothing changes and no callback is posted.
                int state = doWork();
                setState(state);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                // Any other error is stored with FAILED and rethrown to the task thread, which
                // logs it.
                setStateAndError(FAILED, e);
                throw e;
            }
        }

        /**
         * The default attempt finishes at once; DownloadItem overrides it with the HTTP download.
         */
        protected int doWork() throws Exception {
            return DONE;
        }
    }

    /**
     * Per-item callbacks, posted to the main thread through mainHandler.
     */
    public static interface ProgressListener {
        void onStateChanged();
        void onProgressChanged();
    }

    /** Queue listener: items added, removed and moved; each of these is also a change of the downloads. */
    public static interface DownloadListener {
        default void onItemMoved(int from, int to) { }
        default void onItemAdded(DownloadItem task) { onDownloadsChanged(); }
        default void onItemRemoved(DownloadItem task) { onDownloadsChanged(); }
        default void onDownloadsChanged() { }
    }

    /**
     * Adapter that folds adds and removes into one onChanged call and ignores moves; its overrides
     * never reach onDownloadsChanged.
     */
    public static class SimpleTaskListener implements DownloadListener {
        protected void onChanged() { }

        @Override
        public void onItemMoved(int from, int to) { }

        @Override
        public void onItemAdded(DownloadItem task) {
            onChanged();
        }

        @Override
        public void onItemRemoved(DownloadItem task) {
            onChanged();
        }
    }

    public static interface TaskFilter {
        boolean matches(DownloadItem task);
    }

    /**
     * Accepts items in DONE, for use with findTasks or removeTasks.
     */
    public static TaskFilter finishedFilter = new TaskFilter() {
        @Override
        public boolean matches(DownloadItem task) {
            return task.isDone();
        }
    };

    /**
     * Returns the shared application client unless both credentials are non-empty. Otherwise it
     * derives a client whose authenticator answers Digest or Basic challenges with them, and
     * shares one cache between that authenticator and the interceptor so an answered challenge can
     * be reused within this client.
     */
    private static OkHttpClient buildHttpClient(String username, String password) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return App.getHttpClient();
        }
        OkHttpClient.Builder builder = App.getHttpClient().newBuilder();

        ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

        Credentials credentials = new Credentials(username, password);
        BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
        DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
        DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build();

        builder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache));
        builder.addInterceptor(new AuthenticationCacheInterceptor(authCache));

        return builder.build();
    }

    /**
     * Brings the offline cache in line with pinned content on the worker thread. It gathers the
     * song ids of every pinned song, album, artist, genre, composer, Collection2 row and folder,
     * cancels media items no longer pinned, queues downloads for pinned songs without a readable
     * local file, and deletes local copies of remote songs that are no longer pinned.
     */
    private void cacheOffline() {
        Context context = getApplicationContext();

        SongDao songDao = MediaDatabase.Companion.getDatabase(context).songDao();

        Logger.debug("DownloadService", "cacheOffline start, cache folder: " + FileUtils.getStorageDir(context).getPath());

        // LinkedHashSet drops duplicates, such as a song pinned both alone and through its album,
        // and keeps first-seen order, which becomes the download order.
        final LinkedHashSet<Long> pinnedMediaIds = new LinkedHashSet<>();

        ArrayList<Long> mediaIds = ContentUtils.getLongs(context, NGMediaStore.Media.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Media.defaultSortOrder);
        if (mediaIds != null && mediaIds.size() > 0) {
            Logger.debug("DownloadService", "cacheOffline: " + mediaIds.size() + " pinned songs");
            pinnedMediaIds.addAll(mediaIds);
        }

        ArrayList<Long> albumIds = ContentUtils.getLongs(context, NGMediaStore.Album.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Album.defaultSortOrder);
        if (albumIds != null && albumIds.size() > 0) {
            Logger.debug("DownloadService", "cacheOffline: " + albumIds.size() + " pinned albums");
            for (Long id : albumIds) {
                ArrayList<Long> list = MediaLookup.getMediaIds(context, id, NGMediaStore.Album.CONTENT_URI);
                if (list != null) {
                    pinnedMediaIds.addAll(list);
                }
            }
        }

        ArrayList<Long> artistIds = ContentUtils.getLongs(context, NGMediaStore.Artist.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Artist.defaultSortOrder);
        if (artistIds != null && artistIds.size() > 0) {
            Logger.debug("DownloadService", "cacheOffline: " + artistIds.size() + " pinned artists");
            for (Long id : artistIds) {
                ArrayList<Long> list = MediaLookup.getMediaIds(context, id, NGMediaStore.Artist.CONTENT_URI);
                if (list != null) {
                    pinnedMediaIds.addAll(list);
                }
                // Songs listed under the artist as album artist are added as well as the artist's
                // own songs.
                list = MediaLookup.getMediaIds(context, id, NGMediaStore.Artist.albumArtistsUri);
                if (list != null) {
                    pinnedMediaIds.addAll(list);
                }
            }
        }

        ArrayList<Long> genreIds = ContentUtils.getLongs(context, NGMediaStore.Genre.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Genre.defaultSortOrder);
        if (genreIds != null && genreIds.size() > 0) {
            Logger.debug("DownloadService", "cacheOffline: " + genreIds.size() + " pinned genres");
            for (Long id : genreIds) {
                ArrayList<Long> list = MediaLookup.getMediaIds(context, id, NGMediaStore.Genre.CONTENT_URI);
                if (list != null) {
                    pinnedMediaIds.addAll(list);
                }
            }
        }

        ArrayList<Long> composerIds = ContentUtils.getLongs(context, NGMediaStore.Composer.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Composer.defaultSortOrder);
        if (composerIds != null && composerIds.size() > 0) {
            Logger.debug("DownloadService", "cacheOffline: " + composerIds.size() + " pinned composers");
            for (Long id : composerIds) {
                ArrayList<Long> list = MediaLookup.getMediaIds(context, id, NGMediaStore.Composer.CONTENT_URI);
                if (list != null) {
                    pinnedMediaIds.addAll(list);
                }
            }
        }

        ArrayList<Long> playlistIds = ContentUtils.getLongs(context, NGMediaStore.Collection2.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Collection2.defaultSortOrder);
        if (playlistIds != null && playlistIds.size() > 0) {
            Logger.debug("DownloadService", "cacheOffline: " + playlistIds.size() + " pinned playlists");
            for (Long id : playlistIds) {
                ArrayList<Long> list = MediaLookup.getMediaIds(context, id, NGMediaStore.Collection2.CONTENT_URI);
                if (list != null) {
                    pinnedMediaIds.addAll(list);
                }
            }
        }

        ArrayList<Long> folderIds = ContentUtils.getLongs(context, NGMediaStore.Folder.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Folder.defaultSortOrder);
        if (folderIds != null && folderIds.size() > 0) {
            Logger.debug("DownloadService", "cacheOffline: " + folderIds.size() + " pinned folders");
            for (Long id : folderIds) {
                ArrayList<Long> list = MediaLookup.getMediaIds(context, id, NGMediaStore.Folder.CONTENT_URI);
                if (list != null) {
                    pinnedMediaIds.addAll(list);
                }
            }
        }

        // cancel unpinned media downloads
        removeTasks(new TaskFilter() {
            @Override
            public boolean matches(DownloadItem task) {
                if (task instanceof MediaDownloadTask) {
                    return !pinnedMediaIds.contains(task.id);
                }
                return false;
            }
        });

        if (pinnedMediaIds.size() > 0) {
            Logger.debug("DownloadService", "cacheOffline: pinnedMediaIds count=" + pinnedMediaIds.size());
            for (Long id : pinnedMediaIds) {
                // skip existing files
                String path = songDao.getLocalPath(id);
                if (path != null && PathUtil.isReadableFile(path)) {
                    continue;
                }

                // create task for remaining media
                String key = taskKey(DownloadItem.TYPE_MEDIA, id);
                // Any existing item counts, whatever its state, so a finished, paused or failed
                // one is not queued a second time here.
                if (findTaskByTag(key) != null) {
                    Logger.error("DownloadService", "task already exists for mediaId=" + id);
                    continue;
                }
                try {
                    // The constructor throws when the media row is missing; that song is logged
                    // and skipped while the rest are still queued.
                    DownloadItem task = new MediaDownloadTask(context, id);
                    task.setTag(key);
                    if (!addTask(task)) {
                        Logger.error("DownloadService", "task already exists for mediaId=" + id);
                    }
                } catch (Exception e) {
                    Logger.exception("DownloadService", "error adding media task", e);
                }
            }
        }

        ArrayList<Long> unpinnedMediaIds = new ArrayList<>();

        String artworkPath;
        // Walks songs from remote sources that have a local copy; each one not pinned has its file
        // deleted and its local path cleared even when the deletion fails, and is collected for
        // the removal below.
        for (ArtworkPath artwork : songDao.getLocalMediaOfRemoteSources()) {
            long genreId = artwork.getId();
            if (pinnedMediaIds.contains(genreId)) {
                continue;
            }
            unpinnedMediaIds.add(genreId);
            artworkPath = artwork.getLocalPath();
            if (!FileUtils.deleteFileSafely(new File(artworkPath))) {
                Logger.error("DownloadService", "cacheOffline: error deleting " + artworkPath);
            } else {
                Logger.debug("DownloadService", "cacheOffline: deleted " + artworkPath);
            }
            songDao.updateLocalPath(genreId, null);
        }

        if (unpinnedMediaIds.size() > 0) {
            // Also drops any queued item for those songs.
            removeTasks(new TaskFilter() {
                @Override
                public boolean matches(DownloadItem task) {
                    return (task instanceof MediaDownloadTask) && unpinnedMediaIds.contains(task.id);
                }
            });
        }

        Logger.debug("DownloadService", "cacheOffline end");
    }

    /**
     * Random UUID name plus an extension picked from the audio codec, stored as an AudioCodec
     * ordinal: Aac and Alac give .m4a, every Wma kind gives .wma, and a codec with no case, or no
     * codec value at all, leaves the bare UUID.
     */
    private static String buildFileName(Context context, PlayableItem item) {
        String rv = UUID.randomUUID().toString();
        MediaMetadataCompat md = item.getMetadata();
        if (md.containsKey("android.media.metadata.CODEC_AUDIO")) {
            long codec = md.getLong("android.media.metadata.CODEC_AUDIO");
            NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.values()[(int )codec];
            switch (audioCodec) {
                case Mp3:
                    rv += ".mp3";
                    break;

                case Aac:
                case Alac:
                    rv += ".m4a";
                    break;

                case Vorbis:
                    rv += ".ogg";
                    break;

                case Flac:
                    rv += ".flac";
                    break;

                case Pcm:
                    rv += ".wav";
                    break;

                case WmaV1:
                case WmaV2:
                case WmaPro:
                case WmaLossless:
                    rv += ".wma";
                    break;

                default:
                    Logger.debug("DownloadService", "unhandled audioCodec: " + audioCodec);
                    break;
            }
        }
        return rv;
    }
}
