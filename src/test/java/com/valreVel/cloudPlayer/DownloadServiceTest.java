/*
 * Drives DownloadService through its static calls and checks the queue's items, states and
 * listener events while a local HTTP server serves some episode files and refuses others. setUp
 * inserts one podcast row, and episode() adds episode rows under it whose source URL is either
 * served with known bytes or left unserved. The test runner does not hand started services their
 * intents, so each test calls deliverStartedIntents after the static calls and then polls with
 * await, which idles the main looper so that posted callbacks run. tearDown empties the static
 * queue, destroys the service if one was built and stops the server, so the next test starts from
 * an empty queue.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.valreVel.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.PodcastFeedStandIn;

/**
 * F2: the download queue from DownloadService's intents (episodes from a local server): download,
 * failure and retry, reorder, pause, remove and clear; auto downloads wait for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private Context context;
    private PodcastFeedStandIn server;
    /**
     * Built lazily from the first DownloadService intent; it stays null in a test that delivers
     * none, and tearDown checks for that.
     */
    private ServiceController<DownloadService> service;
    private long podcastId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = new PodcastFeedStandIn();
        ContentValues podcast = new ContentValues();
        podcast.put("FeedUrl", server.url("/feed.xml"));
        podcast.put("Title", "Downloads");
        // The provider returns the new row's URI, whose last path segment is the row id that
        // episode rows refer to.
        podcastId = Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), podcast).getLastPathSegment());
    }

    @After
    public void tearDown() {
        // Each queued item is removed through the service, so items left by a failing test do not
        // carry over.
        for (DownloadService.DownloadItem item : DownloadService.getAllItems()) DownloadService.removeItem(item);
        if (service != null) service.destroy();
        server.stop();
    }

    private long episode(String name, boolean served) {
        // A served episode's body is "bytes of " plus its name, so episode("ok.mp3", true) serves
        // "bytes of ok.mp3", which the first test compares with the downloaded file; an unserved
        // one only gets a URL, and requesting it fails.
        String url = served ? server.putFile("/media/" + name, "audio/mpeg", ("bytes of " + name).getBytes()) : server.url("/media/" + name);
        ContentValues values = new ContentValues();
        values.put("PodcastId", podcastId);
        values.put("SourceUri", url);
        values.put("Title", name);
        values.put("Type", "audio/mpeg");
        values.put("PublicationDate", System.currentTimeMillis());
        Uri uri = context.getContentResolver().insert(NGPodcastStore.Episodes.getContentUri(), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Hands every intent the app sent to DownloadService to the service, as the system would. */
    private void deliverStartedIntents() {
        Intent intent;
        // getNextStartedService takes intents off the application's started-service list until it
        // is empty, so repeated calls never deliver the same intent twice.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // One controller receives every command in send order, much as one running service
            // would; start flags 0 and start id 1 are used for each command.
            if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Polls the condition for up to 20000 ms at about 50 ms steps, idling the main looper before
     * each check so that work posted to the main thread has run; on timeout it throws an
     * AssertionError that names what was awaited.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Only podcast-type items match, so an item of another type with the same numeric id is not
     * taken for the episode; returns null until the episode is queued, which is why the awaits
     * test for null first.
     */
    private static DownloadService.DownloadItem item(long episodeId) {
        for (DownloadService.DownloadItem item : DownloadService.getAllItems()) {
            if (item.getType() == DownloadService.DownloadItem.TYPE_PODCAST && item.id == episodeId) return item;
        }
        return null;
    }

    private String location(long episodeId) {
        // Reads the episode's Location column; try-with-resources closes the cursor, and a missing
        // row or a null column both give null.
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Episodes.getEpisodeUri(episodeId), new String[]{"Location"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void downloadFailRetryReorderAndRemove() throws Exception {
        // Listener calls are kept as strings and checked with contains, so their order and any
        // extra events do not affect the test.
        final List<String> events = new ArrayList<>();
        DownloadService.DownloadListener listener = new DownloadService.DownloadListener() {
            @Override
            public void onItemAdded(DownloadService.DownloadItem task) {
                events.add("added " + task.getTitle());
            }

            @Override
            public void onItemRemoved(DownloadService.DownloadItem task) {
                events.add("removed " + task.getTitle());
            }

            @Override
            public void onItemMoved(int from, int to) {
                events.add("moved " + from + ">" + to);
            }
        };
        // Registered before the first request so that the add events are seen.
        DownloadService.addListener(listener);
        final long ok = episode("ok.mp3", true);
        final long later = episode("later.mp3", false);
        // The boolean is the flag that the second test sets to false for its automatic download
        // and to true for the user's own.
        DownloadService.downloadEpisode(context, ok, true);
        DownloadService.downloadEpisode(context, later, true);
        // a second request for the same episode is dropped
        DownloadService.downloadEpisode(context, ok, true);
        // All three requests reach the service here, in the order they were sent.
        deliverStartedIntents();

        await("first download", () -> item(ok) != null && item(ok).isDone());
        File file = new File(location(ok));
        assertEquals("bytes of ok.mp3", new String(java.nio.file.Files.readAllBytes(file.toPath())));
        // The unserved URL fails, and the failed item stays in the queue with an error, so the
        // queue holds two items: the duplicate request added none.
        await("404 fails", () -> item(later) != null && item(later).isFailed());
        assertNotNull(item(later).getError());
        assertEquals(2, DownloadService.getAllItems().size());

        // the file appears on the server: a retry downloads it
        server.putFile("/media/later.mp3", "audio/mpeg", "bytes of later.mp3".getBytes());
        // retryFailed reports how many items it retried, here only the one failed item, and starts
        // the service again, so its intent must be delivered.
        assertEquals(1, DownloadService.retryFailed(context));
        deliverStartedIntents();
        // Waits for both the item's state and the Location written to the episode row.
        await("retried download", () -> item(later).isDone() && location(later) != null);

        // With the queue [ok, later], moving index 0 to 1 gives [later, ok]; the change and the
        // "moved 0>1" event are posted, hence the looper idle.
        DownloadService.moveItem(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(later, DownloadService.getAllItems().get(0).id);
        DownloadService.removeItem(item(ok));
        ShadowLooper.idleMainLooper();
        assertEquals(1, DownloadService.getAllItems().size());
        // The events list is the failure message, so a failing run shows what the listener did
        // receive.
        assertTrue(events.toString(), events.contains("added ok.mp3") && events.contains("added later.mp3")
                && events.contains("moved 0>1") && events.contains("removed ok.mp3"));
        DownloadService.removeListener(listener);
    }

    @Test
    public void autoDownloadsWaitForTheNetworkAndResumeWhenItReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both the automatic and the user's download are expected to wait
        // in PAUSING.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        final long auto = episode("auto.mp3", true);
        final long user = episode("user.mp3", true);
        DownloadService.downloadEpisode(context, auto, false);
        DownloadService.downloadEpisode(context, user, true);
        deliverStartedIntents();
        await("both wait for the network", () -> item(auto) != null && item(user) != null
                && item(auto).getState() == DownloadService.TaskState.PAUSING && item(user).getState() == DownloadService.TaskState.PAUSING);

        // back online: only the automatic download restarts by itself
        Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // automatic downloads run on Wi-Fi (SettingsUtils.shouldDownloadArtwork): the Wi-Fi has an address
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 5}));
        Shadows.shadowOf((android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Tells the service that the network is back; the intents this starts are delivered next.
        com.valreVel.cloudPlayer.DownloadService.onNetworkConnected(context);
        deliverStartedIntents();
        await("auto download", () -> item(auto).isDone());
        // The user's download does not restart by itself when the network returns.
        assertEquals(DownloadService.TaskState.PAUSING, item(user).getState());
        // the user's own download is retried from the downloads screen
        assertEquals(1, DownloadService.retryFailed(context));
        deliverStartedIntents();
        await("user download", () -> item(user).isDone());
        // With both downloads done, pauseAll finds nothing to pause.
        assertEquals(0, DownloadService.pauseAll());
    }

    private static List<String> rows(androidx.recyclerview.widget.RecyclerView list) {
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its children; only
        // attached rows are read, in screen order.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.line1)).getText().toString());
        }
        return titles;
    }

    private static android.view.View row(androidx.recyclerview.widget.RecyclerView list, String title) {
        // Relies on the title being among the rows on screen.
        return list.getChildAt(rows(list).indexOf(title));
    }

    @Test
    public void downloadsScreenPausesRetriesDeletesReordersPlaysAndClears() throws Exception {
        // the screen reaches the player through its media session
        AudioPlayerService player = PodcastScreensTest.bindPlayerService(context);
        final long ok = episode("ok.mp3", true);
        final long late = episode("late.mp3", false);
        final long gone = episode("gone.mp3", false);
        // Three requests, one served and two unserved, so the queue ends with one done item and
        // two failed ones.
        for (long id : new long[]{ok, late, gone}) DownloadService.downloadEpisode(context, id, true);
        deliverStartedIntents();
        await("downloads end", () -> item(ok) != null && item(ok).isDone() && item(late) != null && item(late).isFailed()
                && item(gone) != null && item(gone).isFailed());

        // setup() runs the activity through create, start and resume.
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class, new Intent(context, DownloadsActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.list);
        // The rows follow the order in which the downloads were requested.
        assertEquals(java.util.Arrays.asList("ok.mp3", "late.mp3", "gone.mp3"), rows(list));
        assertNotNull("a finished download shows its mark", ((android.widget.ImageView) row(list, "ok.mp3").findViewById(R.id.icon)).getDrawable());

        // a failed download shows its delete button
        row(list, "gone.mp3").findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("ok.mp3", "late.mp3"), rows(list));

        // retry, then pause before it runs: it stays paused; retry again and it downloads
        server.putFile("/media/late.mp3", "audio/mpeg", "bytes of late.mp3".getBytes());
        // Both retries' intents wait in the started-service list until the delivery below, so the
        // pause comes between the two retries.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_activity_retry_all);
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_activity_pause_all);
        assertTrue(item(late).isPaused());
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_activity_retry_all);
        deliverStartedIntents();
        await("retried download", () -> item(late).isDone() && location(late) != null);

        // a drag hands the move to the service; the list follows
        DownloadService.moveItem(1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("late.mp3", "ok.mp3"), rows(list));

        // a finished download plays, with the others queued around it
        row(list, "ok.mp3").performClick();
        await("queue played", () -> player.getPlayQueue() != null);
        // The play queue holds the episode ids in list order, with the clicked episode at position
        // 1.
        assertArrayEquals(new Object[]{late, ok}, ((ArrayPlayQueue) player.getPlayQueue()).getItemsByDomain(NGPodcastStore.Domain.class));
        assertEquals(1, ((ArrayPlayQueue) player.getPlayQueue()).getPosition());

        // Clear all empties both the service's queue and the screen's list.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_activity_clear_all);
        ShadowLooper.idleMainLooper();
        assertTrue(DownloadService.getAllItems().isEmpty());
        assertTrue(rows(list).isEmpty());
    }

    private String mediaPath(String remoteId) {
        // LocalPath of the media row with this RemoteId, or null when there is none or no copy is
        // recorded.
        return com.valreVel.providers.MediaTestSupport.first(context.getContentResolver(), com.valreVel.providers.MediaTestSupport.uri("media"), "LocalPath", "RemoteId=?", remoteId);
    }

    private void pin(String remoteId, boolean pinned) {
        ContentValues values = new ContentValues();
        values.put("Pinned", pinned);
        // Sets Pinned on every media row with this RemoteId.
        context.getContentResolver().update(com.valreVel.providers.MediaTestSupport.uri("media"), values, "RemoteId=?", new String[]{remoteId});
    }

    @Test
    public void pinnedCloudSongsGetOfflineCopiesAndUnpinnedOnesLoseThem() throws Exception {
        standin.GoogleDriveStandIn drive = new standin.GoogleDriveStandIn();
        // Points the googledrive.url property at the local server; the finally block clears it,
        // unlinks the account and stops the server.
        System.setProperty("googledrive.url", drive.apiUrl());
        try {
            File wav = new File(context.getCacheDir(), "tone.wav");
            MediaLibraryScanTest.writeWav(wav, 8000, 1);
            // Both Drive files get these same bytes, which each offline copy is compared with.
            final byte[] bytes = java.nio.file.Files.readAllBytes(wav.toPath());
            drive.addFile("s1", "first.wav", "audio/wav", "root", bytes);
            drive.addFile("s2", "second.wav", "audio/wav", "root", bytes);
            Shadows.shadowOf(android.accounts.AccountManager.get(context)).addAccount(new android.accounts.Account("listener@example.com", "com.google"));
            // The account added above and the stored user id use the same name.
            unnamed.SettingsUtils.setGoogleDriveUserId(context, "listener@example.com");
            unnamed.SettingsUtils.setDownloadArtwork(context, true); // the user allows mobile data
            MediaLibraryService.Companion.requestSourceSync(context, com.valreVel.providers.NGMediaStore.SourceType.GoogleDrive, 0);
            await("Drive scanned", () -> com.valreVel.providers.MediaTestSupport.count(context.getContentResolver(),
                    com.valreVel.providers.MediaTestSupport.uri("media"), "RemoteId IS NOT NULL") == 2);

            // pinning asks DownloadService for the offline copies
            pin("s1", true);
            await("offline copy", () -> {
                // Each pass moves the main looper's clock on by 100 ms, so a delayed request fires
                // within the await, and the download intents are delivered on every pass.
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // the provider asks after a second
                deliverStartedIntents();
                return mediaPath("s1") != null;
            });
            assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(new File(mediaPath("s1")).toPath()));

            // OfflineCacheService copies what is pinned now and drops the copy of what is not
            String unpinned = mediaPath("s1");
            pin("s1", false);
            pin("s2", true);
            Intent cache = new Intent(context, OfflineCacheService.class);
            // onHandleIntent runs synchronously on the test thread, so the assertions below see
            // its finished work.
            Robolectric.buildService(OfflineCacheService.class, cache).create().get().onHandleIntent(cache);
            assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(new File(mediaPath("s2")).toPath()));
            assertEquals(null, mediaPath("s1"));
            assertTrue(!new File(unpinned).exists());
        } finally {
            unnamed.SettingsUtils.unlinkGoogleDrive(context);
            System.clearProperty("googledrive.url");
            drive.stop();
        }
    }
}
