/*
 * Drives PodcastUpdateService end to end through its intents, against a PodcastFeedStandIn HTTP
 * server that serves the RSS feeds and episode files each test builds. Each test starts an action
 * with send and then uses await to poll the content provider until the service's background work
 * shows up. Local broadcasts are collected into a list and checked the same way. Helpers read
 * podcast, episode and subscription rows. subscribe sends the subscribe action and waits for the
 * podcast row and its single subscription, and every test starts with it.
 */
package com.valreVel.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.cloudPlayer.DownloadService;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PodcastFeedStandIn;
import unnamed.AppPrefs;
import unnamed.SettingsUtils;

/**
 * E4: every PodcastUpdateService action, started by its service intent (the periodic update by the
 * alarm the app schedules at its start), against a local feed server with feeds made here (one of
 * them behind Basic, one behind Digest authentication).
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastUpdateServiceTest {
    private Context context;
    private PodcastFeedStandIn feeds;
    private ServiceController<PodcastUpdateService> service;
    /**
     * Holds every local broadcast the receiver sees; a copy-on-write list lets hasBroadcast
     * iterate it while new intents are added.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a new feed server, which is stopped in tearDown.
        feeds = new PodcastFeedStandIn();
        // feed updates need data use allowed (no Wi-Fi under test)
        SettingsUtils.setDownloadArtwork(context, true);
        // The service is created once, then given each action through startCommand, the way
        // successive intents would reach it.
        service = Robolectric.buildService(PodcastUpdateService.class).create();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valreVel.podcast.auth_required");
        filter.addAction("com.valreVel.podcast.feed_updated");
        filter.addAction("com.valreVel.podcast.subscribed_podcasts_updated");
        // The receiver listens for the three actions the tests wait on; LocalBroadcastManager
        // delivers them on the main looper, which await idles.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        service.destroy();
        feeds.stop();
    }

    private String episodeUrl(String name) {
        // The body starts with ID3 and then the name, so downloadAndDeleteAnEpisode can compare
        // the saved file with "ID3t1.mp3". The returned URL goes into the feed's episode rows.
        return feeds.putFile("/media/" + name, "audio/mpeg", ("ID3" + name).getBytes());
    }

    private String feed(String path, String title, String[][] episodes) {
        // Putting a feed again at the same path replaces it, which is how the tests add episodes
        // between updates; the return value serves as the feed URL.
        return feeds.putFeed(path, feeds.rss(title, "Stand-in Author", episodes));
    }

    private void send(String action, Intent extras) {
        // The intent names the service class, has no data Uri, and carries the given extras, or
        // none when they are null.
        Intent intent = new Intent(action, null, context, PodcastUpdateService.class);
        if (extras != null) intent.putExtras(extras);
        service.withIntent(intent).startCommand(0, 1);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds, once every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper first runs queued main-thread work, including local broadcast
            // delivery, before the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        // The message names what was awaited, so a timeout shows which step stalled.
        throw new AssertionError("timed out waiting for " + what);
    }

    private long podcastId(String feedUrl) {
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Podcasts.getPodcastsUri(), new String[]{"_id"}, "FeedUrl=?", new String[]{feedUrl}, null)) {
            // -1 means there is no podcast row yet; subscribe's wait keeps polling past it.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private List<String> episodeTitles(long podcastId) {
        List<String> titles = new ArrayList<>();
        // Titles come newest first by PublicationDate, so get(0) is the latest episode.
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), new String[]{"Title"}, null, null, "PublicationDate DESC")) {
            while (c != null && c.moveToNext()) titles.add(c.getString(0));
        }
        return titles;
    }

    private String column(Uri uri, String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // Gives null when the query finds no row, so awaits can compare with equals without a
            // null check.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String where(Uri uri, String column, String selection, String arg) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, selection, new String[]{arg}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int subscriptionCount(long podcastId) {
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId), null, null, null, null)) {
            // A null cursor counts as zero subscriptions.
            return c == null ? 0 : c.getCount();
        }
    }

    private long subscribe(final String url) throws Exception {
        Intent extras = new Intent();
        extras.putExtra("podcast_url", url);
        send("com.valreVel.podcast.subscribe", extras);
        // The podcast row and exactly one subscription must both exist before the id is returned.
        // podcastId is looked up again inside each check because the row may not exist yet.
        await("subscription to " + url, () -> podcastId(url) != -1 && subscriptionCount(podcastId(url)) == 1);
        return podcastId(url);
    }

    @Test
    public void subscribeUpdateAutoDownloadSettingAndUnsubscribe() throws Exception {
        final String url = feed("/shows/one.xml", "Show One", new String[][]{
                {"Episode 1", "g1", episodeUrl("e1.mp3"), "10:00", "Mon, 07 Dec 2026 10:00:00 GMT"},
                {"Episode 2", "g2", episodeUrl("e2.mp3"), "1:02:03", "Mon, 14 Dec 2026 10:00:00 GMT"}});
        final long id = subscribe(url);
        // No update action was sent, so these two episode rows come from subscribing alone.
        await("first feed update", () -> episodeTitles(id).size() == 2);
        assertEquals("Show One", column(NGPodcastStore.Podcasts.getPodcastUri(id), "Title"));
        assertEquals("Episode 2", episodeTitles(id).get(0));
        // The feed's 1:02:03 is stored as 3723000 ms in the Duration column and read back as text.
        assertEquals(String.valueOf(3723000L), where(NGPodcastStore.Episodes.getPodcastEpisodesUri(id), "Duration", "Title=?", "Episode 2"));

        // the publisher adds an episode; update_feed picks it up
        feed("/shows/one.xml", "Show One", new String[][]{
                {"Episode 1", "g1", episodeUrl("e1.mp3"), "10:00", "Mon, 07 Dec 2026 10:00:00 GMT"},
                {"Episode 2", "g2", episodeUrl("e2.mp3"), "1:02:03", "Mon, 14 Dec 2026 10:00:00 GMT"},
                {"Episode 3", "g3", episodeUrl("e3.mp3"), "300", "Mon, 21 Dec 2026 10:00:00 GMT"}});
        Intent update = new Intent();
        update.putExtra("podcast_id", id);
        // update_feed takes only the podcast id here.
        send("com.valreVel.podcast.update_feed", update);
        await("feed_updated", () -> episodeTitles(id).size() == 3);
        // Episode 3 has the latest date, so it sorts first.
        assertEquals("Episode 3", episodeTitles(id).get(0));

        // The same podcast_id extras serve both auto-download actions and unsubscribe;
        // AutoDownload reads back as "0" or "1".
        send("com.valreVel.podcast.unset_autodownload", update);
        await("auto-download off", () -> "0".equals(column(NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(id), "AutoDownload")));
        send("com.valreVel.podcast.set_autodownload", update);
        await("auto-download on", () -> "1".equals(column(NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(id), "AutoDownload")));

        send("com.valreVel.podcast.unsubscribe", update);
        // Only the subscription row is checked; the podcast row is not.
        await("unsubscribed", () -> subscriptionCount(id) == 0);
    }

    @Test
    public void periodicUpdateMarksNewEpisodesAndQueuesAutoDownloads() throws Exception {
        final String url = feed("/shows/two.xml", "Show Two", new String[][]{
                {"Old", "o1", episodeUrl("o1.mp3"), "60", "Tue, 01 Dec 2026 08:00:00 GMT"}});
        final long id = subscribe(url);
        await("first update", () -> episodeTitles(id).size() == 1);
        // the first update of a new subscription marks nothing new
        assertEquals("0", where(NGPodcastStore.Episodes.getPodcastEpisodesUri(id), "IsNew", "Title=?", "Old"));

        // The feed now also has Fresh, dated after Old.
        feed("/shows/two.xml", "Show Two", new String[][]{
                {"Old", "o1", episodeUrl("o1.mp3"), "60", "Tue, 01 Dec 2026 08:00:00 GMT"},
                {"Fresh", "f1", episodeUrl("f1.mp3"), "60", "Tue, 15 Dec 2026 08:00:00 GMT"}});
        // Clearing the list of started services makes getNextStartedService below return what this
        // update starts, not earlier starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // the update alarm the app scheduled at its start (every 12 hours by default) fires
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // 12 hours is 12 * 3600000 = 43200000 ms between runs.
        assertEquals(12 * 3600000L, alarm.getIntervalMs());
        // Robolectric keeps the service intent behind the alarm's PendingIntent as its saved
        // intent.
        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PodcastUpdateService.class.getName(), fired.getComponent().getClassName());
        // The fired intent is delivered by hand with start id 2, the next after the subscribe
        // command.
        service.withIntent(fired).startCommand(0, 2);
        await("periodic update", () -> episodeTitles(id).size() == 2);
        Uri fresh = NGPodcastStore.Episodes.getPodcastEpisodesUri(id);
        try (Cursor c = context.getContentResolver().query(fresh, new String[]{"Title", "IsNew"}, "Title=?", new String[]{"Fresh"}, null)) {
            assertTrue(c.moveToFirst());
            // IsNew is 1 for an episode that arrived in a later update, unlike Old above.
            assertEquals(1, c.getInt(1));
        }
        // Waiting for this broadcast before reading the started services lets the update's work
        // run first.
        await("subscribed_podcasts_updated", () -> hasBroadcast("com.valreVel.podcast.subscribed_podcasts_updated"));
        // auto-download is on for a new subscription: the newest episode (count limit 1) is queued
        Intent download = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(download);
        // The update queued the episode through this download action instead of fetching the file
        // itself.
        assertEquals("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE", download.getAction());
    }

    private boolean hasBroadcast(String action) {
        // Scans every collected intent, so a broadcast counts whenever it arrived.
        for (Intent i : broadcasts) if (action.equals(i.getAction())) return true;
        return false;
    }

    private void authenticatedFeed(String path, boolean digest) throws Exception {
        // The episode file name includes path.hashCode(), so the Basic and Digest feeds serve
        // different files.
        final String url = feed(path, "Private " + path, new String[][]{
                {"Members only", "m" + path, episodeUrl("m" + path.hashCode() + ".mp3"), "00:45", "Wed, 16 Dec 2026 08:00:00 GMT"}});
        // Authentication is required on the path before the first request is made.
        if (digest) feeds.requireDigest(path, "listener", "s3cret");
        else feeds.requireBasic(path, "listener", "s3cret");
        final long id = subscribe(url);
        // Without credentials the first update is refused and auth_required is broadcast, and no
        // episodes are stored.
        await("auth_required", () -> hasBroadcast("com.valreVel.podcast.auth_required"));
        assertEquals(0, episodeTitles(id).size());

        Intent update = new Intent();
        update.putExtra("podcast_id", id);
        update.putExtra("username", "listener");
        update.putExtra("password", "s3cret");
        // The credentials travel on the update_feed intent next to the podcast id.
        send("com.valreVel.podcast.update_feed", update);
        await("authenticated update", () -> episodeTitles(id).size() == 1);
        // credentials are kept encrypted, and read back as given
        String stored = column(NGPodcastStore.Podcasts.getPodcastUri(id), "Password");
        assertNotEquals("s3cret", stored);
        assertEquals("s3cret", PodcastUpdateService.decryptCredential(stored));
        // The last request the server recorded is the authenticated fetch; the header value also
        // serves as the failure message.
        String authorization = feeds.requests().get(feeds.requests().size() - 1).header("Authorization");
        // The scheme must match the one the path requires, so a Digest challenge is not answered
        // with Basic.
        assertTrue(authorization, authorization.startsWith(digest ? "Digest " : "Basic "));
    }

    @Test
    public void feedBehindBasicAuth() throws Exception {
        authenticatedFeed("/private/basic.xml", false);
    }

    @Test
    public void feedBehindDigestAuth() throws Exception {
        authenticatedFeed("/private/digest.xml", true);
    }

    @Test
    public void downloadAndDeleteAnEpisode() throws Exception {
        final String url = feed("/shows/three.xml", "Show Three", new String[][]{
                {"Only", "t1", episodeUrl("t1.mp3"), "60", "Tue, 01 Dec 2026 08:00:00 GMT"}});
        final long id = subscribe(url);
        await("first update", () -> episodeTitles(id).size() == 1);
        // Reads the id of the feed's only episode row as text and parses it.
        final long episodeId = Long.parseLong(column(NGPodcastStore.Episodes.getPodcastEpisodesUri(id), "_id"));

        // The list is cleared so that the next started service is the download this test triggers.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Intent extras = new Intent();
        extras.putExtra("episode_id", episodeId);
        send("com.valreVel.podcast.download_episode", extras);
        // download_episode hands off the same way, by starting the download action.
        Intent download = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE", download.getAction());
        // Robolectric does not run started services by itself, so DownloadService is built with
        // the captured intent and started here.
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        final Uri episode = NGPodcastStore.Episodes.getEpisodeUri(episodeId);
        // The test waits until the episode row gets a Location.
        await("episode file", () -> column(episode, "Location") != null);
        File file = new File(column(episode, "Location"));
        assertTrue(file.isFile());
        // The file must hold exactly the bytes episodeUrl served.
        assertEquals("ID3t1.mp3", new String(java.nio.file.Files.readAllBytes(file.toPath())));

        // delete_episode reuses the episode_id extras, and the test then expects the file gone and
        // Location back to null.
        send("com.valreVel.podcast.delete_episode", extras);
        await("file deleted", () -> column(episode, "Location") == null);
        assertFalse(file.exists());
        // The download service is destroyed only after its file has been checked and deleted.
        downloads.destroy();
    }
}
