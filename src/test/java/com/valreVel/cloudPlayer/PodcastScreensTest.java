package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.valreVel.providers.NGPodcastStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


/**
 * E1 and E3 from their screens: the podcasts screen (subscriptions listed, OPML import, add by URL,
 * the play-unlistened button, a protected feed's credentials) and a podcast's episodes (download new, new
 * episodes marked seen on leaving).
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    private Context context;
    /**
     * Created anew for each test. Play buttons are checked against its queue, and its session
     * token drives a media controller.
     */
    private AudioPlayerService player;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        player = bindPlayerService(context);
    }

    /** The app's player service, running: the screens' media browser binds to it (test/com/valreVel/PhoneHost). */
    public static AudioPlayerService bindPlayerService(android.content.Context context) {
        // Building and creating through Robolectric's controller runs onCreate, and the created
        // instance is returned so tests can read its queue and session token.
        return Robolectric.buildService(AudioPlayerService.class).create().get();
    }

    /**
     * Each getNextStartedService call removes one recorded intent, so this loop empties the record
     * and keeps only those with the given action. Tests call it with an empty string to discard
     * everything so far, so a later call sees only intents started after that point.
     */
    private List<Intent> podcastServiceIntents(String action) {
        List<Intent> found = new ArrayList<>();
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private long podcast(String url, boolean subscribed) {
        ContentValues values = new ContentValues();
        values.put("FeedUrl", url);
        // The title is built from the URL's hash, so tests find the row by computing "Show " plus
        // the same hash.
        values.put("Title", "Show " + url.hashCode());
        // The new row's id is the last path segment of the URI that insert returns.
        long id = Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), values).getLastPathSegment());
        if (subscribed) {
            ContentValues sub = new ContentValues();
            sub.put("PodcastId", id);
            sub.put("AutoDownload", true);
            // A subscription row with AutoDownload set is what makes the podcast subscribed.
            context.getContentResolver().insert(NGPodcastStore.Subscriptions.getSubscriptionsUri(), sub);
        }
        return id;
    }

    private long episode(long podcastId, String title, long date, String location, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put("PodcastId", podcastId);
        // The source URI is built from the podcast id and title, so it differs for every title
        // within one podcast.
        values.put("SourceUri", "http://feeds.invalid/" + podcastId + "/" + title + ".mp3");
        values.put("Title", title);
        values.put("PublicationDate", date);
        values.put("IsNew", isNew);
        // Location is written only when a path is given; an episode with a Location counts as
        // downloaded.
        if (location != null) values.put("Location", location);
        return Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Episodes.getContentUri(), values).getLastPathSegment());
    }

    /** The texts a view shows, in order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // Walks the tree depth-first, parent before children, and skips text views with empty
        // text.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            found.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        }
        return found;
    }

    private int newEpisodes(long podcastId) {
        // Counts the podcast's episodes still flagged new; try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId), new String[]{"_id"}, "IsNew=1", null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void opmlImportSubscribesTheFeedsNotYetSubscribed() throws Exception {
        // This feed is already subscribed and also appears in the middle of the OPML, so the
        // import must skip it.
        podcast("http://feeds.invalid/already.xml", true);
        File opml = new File(context.getCacheDir(), "subscriptions.opml");
        try (FileOutputStream out = new FileOutputStream(opml)) {
            out.write(("<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>mine</title></head><body>"
                    + "<outline type=\"rss\" text=\"A\" xmlUrl=\"http://feeds.invalid/a.xml\"/>"
                    + "<outline type=\"rss\" text=\"Already\" xmlUrl=\"http://feeds.invalid/already.xml\"/>"
                    + "<outline type=\"rss\" text=\"B\" xmlUrl=\"http://feeds.invalid/b.xml\"/>"
                    + "</body></opml>").getBytes("UTF-8"));
        }
        // setup takes the activity through create, start and resume before any menu item is
        // selected.
        ActivityController<PodcastsActivity> controller = Robolectric.buildActivity(PodcastsActivity.class).setup();
        PodcastsActivity activity = controller.get();
        // Selecting the menu item with this id must start a content picker for a result, which the
        // next lines check.
        activity.onOptionsItemSelected(new RoboMenuItem(2131296580));
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Drains anything recorded during setup, so only subscribe intents from the import are
        // collected.
        podcastServiceIntents("");

        // The picker's result is handed back directly with the file's URI, as if the user had
        // picked it.
        activity.onActivityResult(8394, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(opml)));
        // the import runs on the screens' background thread
        List<String> urls = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, stopping once the two expected subscribe intents have arrived.
        while (System.currentTimeMillis() < end && urls.size() < 2) {
            ShadowLooper.idleMainLooper();
            for (Intent i : podcastServiceIntents("com.valreVel.podcast.subscribe")) urls.add(i.getStringExtra("podcast_url"));
            Thread.sleep(50);
        }
        // Only the two new feeds, in document order, each subscribed once.
        assertEquals(java.util.Arrays.asList("http://feeds.invalid/a.xml", "http://feeds.invalid/b.xml"), urls);
    }

    @Test
    public void addByUrlTakesTheAddressFromTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the address before the screen opens.
        clipboard.setPrimaryClip(ClipData.newPlainText("feed", "http://feeds.invalid/clip.xml"));
        PodcastsActivity activity = Robolectric.buildActivity(PodcastsActivity.class).setup().get();
        podcastServiceIntents("");
        // The menu item with this id must open the dialog found by tag after idling.
        activity.onOptionsItemSelected(new RoboMenuItem(2131296594));
        ShadowLooper.idleMainLooper();
        PodcastsActivity.SubscribeUrlDialog dialog = (PodcastsActivity.SubscribeUrlDialog) activity.getSupportFragmentManager().findFragmentByTag("SubscribeUrlDialog");
        assertNotNull(dialog);
        // OK is pressed without typing anything, so the address can only have come from the
        // clipboard.
        dialog.onPositiveClick();
        List<Intent> subscribe = podcastServiceIntents("com.valreVel.podcast.subscribe");
        // Exactly one subscribe intent, carrying the clipboard's address.
        assertEquals(1, subscribe.size());
        assertEquals("http://feeds.invalid/clip.xml", subscribe.get(0).getStringExtra("podcast_url"));
    }

    @Test
    public void theScreenListsSubscriptionsAndPlaysTheUnlistenedEpisodes() throws Exception {
        // the screen reaches the player through its media session
        long id = podcast("http://feeds.invalid/unlistened.xml", true);
        // An unsubscribed podcast, which the subscriptions tab must not list.
        podcast("http://feeds.invalid/other.xml", false);
        File file = new File(context.getFilesDir(), "u1.mp3");
        // An empty file is enough to serve as the downloaded episode's Location; u2 gets none.
        new FileOutputStream(file).close();
        long unlistened = episode(id, "u1", 1000, file.getPath(), false);
        episode(id, "u2", 2000, null, false);
        PodcastsActivity activity = Robolectric.buildActivity(PodcastsActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The screen's floating button, read from the activity's field.
        View fab = activity.floatingButton;
        long end = System.currentTimeMillis() + 10000;
        // Waits until the button is visible and the subscribed podcast's title is shown. Each pass
        // also measures and lays out the window so list rows get created.
        while (System.currentTimeMillis() < end && (fab.getVisibility() != View.VISIBLE || !texts(root).contains("Show " + "http://feeds.invalid/unlistened.xml".hashCode()))) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        // the subscriptions tab lists the subscribed podcast only
        assertTrue(texts(root).contains("Show " + "http://feeds.invalid/unlistened.xml".hashCode()));
        assertTrue(!texts(root).contains("Show " + "http://feeds.invalid/other.xml".hashCode()));
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The tab labels' default colour must have luminance above 0.5, a light colour.
        int tab = ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_layout)).getTabTextColors().getDefaultColor();
        assertTrue("tab labels read light on the bar", android.graphics.Color.luminance(tab) > 0.5f);

        // the button plays the downloaded, unlistened episodes
        fab.performClick();
        end = System.currentTimeMillis() + 10000;
        // The service's queue stays null until the click reaches it.
        while (System.currentTimeMillis() < end && player.getPlayQueue() == null) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Only u1 is queued: it is unlistened and has a file, while u2 has no Location.
        assertArrayEquals(new Object[]{unlistened}, ((ArrayPlayQueue) player.getPlayQueue()).getItemsByDomain(NGPodcastStore.Domain.class));
    }

    /** E4 from the screen: a protected feed's dialog takes a user and password; a wrong one is refused and asked again, the right one loads the feed. */
    @Test
    public void protectedFeedAsksForCredentialsAndLoadsWithTheRightOnes() throws Exception {
        standin.PodcastFeedStandIn feeds = new standin.PodcastFeedStandIn();
        try {
            String url = feeds.putFeed("/private.xml", feeds.rss("Private", "Author", new String[][] {
                    {"Members only", "m1", feeds.url("/m1.mp3"), "00:45", "Wed, 16 Dec 2026 08:00:00 GMT"}}));
            feeds.requireBasic("/private.xml", "listener", "s3cret");
            unnamed.SettingsUtils.setDownloadArtwork(context, true); // feed updates need data use allowed (no Wi-Fi here)
            // The library service's binder is registered for bindService before it is created, so
            // anything binding to it gets this instance.
            org.robolectric.android.controller.ServiceController<MediaLibraryService> library = Robolectric.buildService(MediaLibraryService.class);
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new android.content.ComponentName(context, MediaLibraryService.class), library.get().onBind(new Intent(context, MediaLibraryService.class)));
            library.create();
            org.robolectric.android.controller.ServiceController<com.valreVel.podcast.PodcastUpdateService> updates =
                    Robolectric.buildService(com.valreVel.podcast.PodcastUpdateService.class).create();
            PodcastsActivity activity = Robolectric.buildActivity(PodcastsActivity.class).setup().get();
            // The subscribe intent is delivered by hand with start id 1. Fetching the protected
            // feed is what makes the screen ask for credentials.
            updates.withIntent(new Intent("com.valreVel.podcast.subscribe").putExtra("podcast_url", url)).startCommand(0, 1);

            // Two rounds: the first password is refused and the dialog comes back, the second is
            // accepted.
            String[] tries = {"wrong", "s3cret"};
            for (String password : tries) {
                // Each round waits for a dialog that is showing; in the second round, that is the
                // one shown after the refusal.
                androidx.appcompat.app.AlertDialog dialog = credentialsDialog(activity);
                assertEquals("nothing loaded without the right password", 0, episodeCount(url));
                android.widget.EditText user = dialog.findViewById(R.id.loginInput);
                android.widget.EditText secret = dialog.findViewById(R.id.passwordInput);
                // The user name is typed only in the first round; the second checks the dialog
                // still holds it.
                if (password.equals("wrong")) user.setText("listener");
                else assertEquals("the name given before is kept", "listener", user.getText().toString());
                secret.setText(password);
                // Drains the record so that only the update started by this OK is counted.
                podcastServiceIntents("");
                dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                List<Intent> update = podcastServiceIntents("com.valreVel.podcast.update_feed");
                assertEquals(1, update.size());
                // Each OK must yield exactly one update_feed intent, delivered to the update
                // service with start id 2.
                updates.withIntent(update.get(0)).startCommand(0, 2);
            }
            long end = System.currentTimeMillis() + 20000;
            // Loading after the right password runs asynchronously, so this polls for up to 20 s.
            while (System.currentTimeMillis() < end && episodeCount(url) == 0) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertEquals(1, episodeCount(url));
            updates.destroy();
        } finally {
            feeds.stop();
        }
    }

    /** E3, E4: a subscribed feed's episode shows its file's size; its row's download button fetches the file, and a tap on the row plays it. */
    @Test
    public void anEpisodeDownloadedFromItsRowPlays() throws Exception {
        standin.PodcastFeedStandIn feeds = new standin.PodcastFeedStandIn();
        try {
            File wav = new File(context.getCacheDir(), "e1.wav");
            MediaLibraryScanTest.writeWav(wav, 8000, 30);
            // The WAV's bytes are served as the episode's file and later compared with the
            // downloaded file's length.
            byte[] audio = java.nio.file.Files.readAllBytes(wav.toPath());
            String url = feeds.putFeed("/show.xml", feeds.rss("Show", "Host", new String[][] {
                    {"Episode One", "e1", feeds.putFile("/e1.wav", "audio/wav", audio), "00:30", "Wed, 16 Dec 2026 08:00:00 GMT"}}));
            unnamed.SettingsUtils.setDownloadArtwork(context, true); // data use allowed (no Wi-Fi here)
            org.robolectric.android.controller.ServiceController<com.valreVel.podcast.PodcastUpdateService> updates =
                    Robolectric.buildService(com.valreVel.podcast.PodcastUpdateService.class).create();
            updates.withIntent(new Intent("com.valreVel.podcast.subscribe").putExtra("podcast_url", url)).startCommand(0, 1);
            // Subscribing fetches the feed and inserts its one episode; the wait is for that row.
            DownloadServiceTest.await("the episode", () -> episodeCount(url) == 1);
            long id;
            // The podcast's id is looked up by its feed URL, so the episodes screen can be opened
            // for it.
            try (Cursor c = context.getContentResolver().query(NGPodcastStore.Podcasts.getPodcastsUri(), new String[]{"_id"}, "FeedUrl=?", new String[]{url}, null)) {
                c.moveToFirst();
                id = c.getLong(0);
            }
            PodcastEpisodesActivity screen = Robolectric.buildActivity(PodcastEpisodesActivity.class, new Intent(context, PodcastEpisodesActivity.class)
                    .putExtra("PodcastId", id).putExtra("PodcastTitle", "Show").putExtra("PodcastSubscribed", true)).setup().get();
            DownloadServiceTest.await("the row", () -> LibraryScreensTest.texts(LibraryScreensTest.list(screen)).contains("Episode One"));
            View row = LibraryScreensTest.row(LibraryScreensTest.list(screen), "Episode One");
            // The row's texts, joined with bars, must contain the file's size as formatted by
            // VersionUtils.formatSize.
            assertTrue(texts(row).toString(), String.join("|", texts(row)).contains(unnamed.VersionUtils.formatSize(audio.length)));
            // Drains the record so only download intents from this click are collected.
            podcastServiceIntents("");
            row.findViewById(R.id.download_button).performClick();
            org.robolectric.android.controller.ServiceController<DownloadService> downloads = null;
            for (Intent intent : podcastServiceIntents("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE")) {
                // A DownloadService is built for each recorded download intent and sent that
                // intent with start id 1; the variable keeps the last one, which is destroyed at
                // the end.
                downloads = Robolectric.buildService(DownloadService.class, intent).create();
                downloads.withIntent(intent).startCommand(0, 1);
            }
            DownloadServiceTest.await("the file", () -> {
                try (Cursor c = context.getContentResolver().query(NGPodcastStore.Episodes.getPodcastEpisodesUri(id), new String[]{"Location"}, null, null, null)) {
                    // Downloaded means the episode has a Location and the file there has exactly
                    // the number of bytes served.
                    return c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).length() == audio.length;
                }
            });
            feeds.stop(); // played from the file
            LibraryScreensTest.row(LibraryScreensTest.list(screen), "Episode One").performClick();
            android.support.v4.media.session.MediaControllerCompat session =
                    new android.support.v4.media.session.MediaControllerCompat(context, player.getSessionToken());
            DownloadServiceTest.await("playing", () -> session.getPlaybackState() != null
                    && session.getPlaybackState().getState() == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING);
            updates.destroy();
            downloads.destroy();
        } finally {
            feeds.stop();
        }
    }

    /** E3, E4: an episode whose file asks for a login: the screen asks for it and OK downloads the file (the new request was dropped beside the failed one). */
    @Test
    public void anEpisodeBehindALoginDownloadsOnceItIsGiven() throws Exception {
        standin.PodcastFeedStandIn feeds = new standin.PodcastFeedStandIn();
        try {
            ContentValues values = new ContentValues();
            values.put("PodcastId", podcast(feeds.url("/feed.xml"), true));
            // putFile returns the address; only the bytes ID3secret are served.
            values.put("SourceUri", feeds.putFile("/e1.mp3", "audio/mpeg", "ID3secret".getBytes()));
            values.put("Title", "Secret");
            long episode = Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Episodes.getContentUri(), values).getLastPathSegment());
            // The file's path now requires Digest credentials, so the first download attempt must
            // fail and bring up the login.
            feeds.requireDigest("/e1.mp3", "listener", "s3cret");
            PodcastEpisodesActivity screen = Robolectric.buildActivity(PodcastEpisodesActivity.class, new Intent(context, PodcastEpisodesActivity.class)
                    .putExtra("PodcastId", values.getAsLong("PodcastId")).putExtra("PodcastSubscribed", true)).setup().get();
            DownloadServiceTest.await("the row", () -> LibraryScreensTest.texts(LibraryScreensTest.list(screen)).contains("Secret"));
            podcastServiceIntents("");
            LibraryScreensTest.row(LibraryScreensTest.list(screen), "Secret").findViewById(R.id.download_button).performClick();
            // One DownloadService serves every download intent in this test.
            org.robolectric.android.controller.ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
            for (Intent intent : podcastServiceIntents("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE")) downloads.withIntent(intent).startCommand(0, 1);
            // The login dialog is awaited as a fragment with this tag.
            DownloadServiceTest.await("the login asked", () -> screen.getSupportFragmentManager().findFragmentByTag("CredentialsDialog") != null);
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
                    screen.getSupportFragmentManager().findFragmentByTag("CredentialsDialog")).getDialog();
            ((android.widget.EditText) dialog.findViewById(R.id.loginInput)).setText("listener");
            ((android.widget.EditText) dialog.findViewById(R.id.passwordInput)).setText("s3cret");
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            org.robolectric.android.controller.ServiceController<com.valreVel.podcast.PodcastUpdateService> updates =
                    Robolectric.buildService(com.valreVel.podcast.PodcastUpdateService.class).create();
            // OK leads to download_episode intents, which the update service handles here.
            for (Intent intent : podcastServiceIntents("com.valreVel.podcast.download_episode")) updates.withIntent(intent).startCommand(0, 1);
            DownloadServiceTest.await("the file", () -> {
                // Each poll also delivers any newly recorded download intents, with start id 2,
                // since the retry is started only after the update service acts.
                for (Intent intent : podcastServiceIntents("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE")) downloads.withIntent(intent).startCommand(0, 2);
                // Polling ends once the download task for this episode exists and reports done.
                return DownloadService.getTask(1, episode) != null && DownloadService.getTask(1, episode).isDone();
            });
            // The task registry is reached through static methods, so the finished task is removed
            // here.
            DownloadService.removeItem(DownloadService.getTask(1, episode));
            updates.destroy();
            downloads.destroy();
        } finally {
            feeds.stop();
        }
    }

    /** E2 while a song plays: a podcast opened from Discover's category opens its episodes (the directory holds no shared player view: the app stopped). */
    /** From the launcher, with a song playing: the drawer's Podcasts screen. */
    private PodcastsActivity openPodcastsWhileASongPlays(String name) throws Exception {
        File track = new File(context.getFilesDir(), "track.wav");
        MediaLibraryScanTest.writeWav(track, 8000, 30);
        // A one-song queue is set directly on the player service, which is expected to start
        // playing it once the app connects.
        player.setPlayQueue(ArrayPlayQueue.fromCollection(java.util.Collections.singletonList(Uri.fromFile(track).toString()), FileMediaDomain.class), true);
        unnamed.AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        // Both flags are set before start, so the app skips the screens they gate.
        unnamed.AppPrefs.putBoolean(context, "DrawerDisplayed", true);
        Activity home = AppStartTest.start(name);
        unnamed.MediaSessionConnection session = unnamed.MediaSessionConnection.Companion.obtain(context);
        // Waits through the session connection until the song's state is STATE_PLAYING.
        DownloadServiceTest.await("the song", () -> session.getPlaybackState().getValue() != null
                && session.getPlaybackState().getValue().getState() == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING);
        ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_podcasts, 0);
        // settle lets the drawer's start of the Podcasts screen be recorded; nextScreen then
        // returns that intent.
        LibraryScreensTest.settle();
        return Robolectric.buildActivity(PodcastsActivity.class, AppStartTest.nextScreen(home)).setup().get();
    }

    @Test
    public void aDirectoryPodcastOpensItsEpisodesWhileASongPlays() throws Exception {
        standin.PodcastDirectoryStandIn directory = new standin.PodcastDirectoryStandIn();
        directory.add(1316, "http://feeds.invalid/sports.xml", "Sports Talk", "Coach");
        System.setProperty("podcast.directory.url", directory.directoryUrl());
        try {
            PodcastsActivity podcasts = openPodcastsWhileASongPlays("podcast-directory");
            LibraryScreensTest.settle();
            LibraryScreensTest.row(LibraryScreensTest.list(podcasts), "Sports & Recreation").performClick();
            Activity category = Robolectric.buildActivity(PodcastDirectoryActivity.class, AppStartTest.nextScreen(podcasts)).setup().get();
            // Each poll settles first so the category's rows can load and be laid out.
            DownloadServiceTest.await("the row", () -> {
                LibraryScreensTest.settle();
                return LibraryScreensTest.texts(LibraryScreensTest.list(category)).contains("Sports Talk");
            });
            LibraryScreensTest.row(LibraryScreensTest.list(category), "Sports Talk").performClick();
            Intent next = AppStartTest.nextScreen(category);
            // Opening the episodes while a song plays must pass PlayerVisible as true.
            assertTrue(next.getBooleanExtra("PlayerVisible", false));
            Activity episodes = Robolectric.buildActivity(PodcastEpisodesActivity.class, next).setup().get();
            assertEquals("Sports Talk", episodes.getTitle().toString());
        } finally {
            System.clearProperty("podcast.directory.url");
            directory.stop();
        }
    }

    @Test
    public void theEpisodesScreensPlayButtonPlaysThePodcastWhileASongPlays() throws Exception {
        long id = podcast("http://feeds.invalid/playing.xml", true);
        // An episode without a file and not new, the only one the play button can queue.
        long first = episode(id, "e1", 1000, null, false);
        PodcastsActivity podcasts = openPodcastsWhileASongPlays("podcast-playing");
        String show = "Show " + "http://feeds.invalid/playing.xml".hashCode();
        DownloadServiceTest.await("the row", () -> {
            LibraryScreensTest.settle();
            // Only texts inside podcasts_swipe are searched.
            return texts(podcasts.findViewById(R.id.podcasts_swipe)).contains(show);
        });
        LibraryScreensTest.row(podcasts.findViewById(R.id.podcasts_swipe).findViewById(R.id.list), show).performClick();
        Activity episodes = Robolectric.buildActivity(PodcastEpisodesActivity.class, AppStartTest.nextScreen(podcasts)).setup().get();
        LibraryScreensTest.settle();
        // the screen's own button (the player's layout holds another R.id.fab)
        android.view.ViewGroup screen = episodes.findViewById(R.id.nav_drawer_background);
        // Only direct children of this group are checked, so the fab inside the player's layout
        // further down is not clicked.
        for (int i = 0; i < screen.getChildCount(); i++) if (screen.getChildAt(i).getId() == R.id.fab) screen.getChildAt(i).performClick();
        // Waits until the player's queue holds exactly one podcast item, then checks that it is
        // this episode.
        DownloadServiceTest.await("the podcast's queue", () -> player.getPlayQueue() instanceof ArrayPlayQueue
                && ((ArrayPlayQueue) player.getPlayQueue()).getItemsByDomain(NGPodcastStore.Domain.class).length == 1);
        assertArrayEquals(new Object[]{first}, ((ArrayPlayQueue) player.getPlayQueue()).getItemsByDomain(NGPodcastStore.Domain.class));
    }

    /** The credentials dialog the screen shows when the feed asks for them (the one before it gone). */
    private static androidx.appcompat.app.AlertDialog credentialsDialog(PodcastsActivity activity) throws Exception {
        // Polls for up to 20 s. A fragment found by tag counts only while its dialog is showing,
        // so a dismissed dialog from an earlier round is passed over.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            androidx.fragment.app.DialogFragment shown = (androidx.fragment.app.DialogFragment)
                    activity.getSupportFragmentManager().findFragmentByTag("CredentialsDialog");
            if (shown != null && shown.getDialog() != null && shown.getDialog().isShowing()) return (androidx.appcompat.app.AlertDialog) shown.getDialog();
            Thread.sleep(50);
        }
        // No dialog shown within 20 s fails the test.
        throw new AssertionError("no credentials dialog");
    }

    private int episodeCount(String feedUrl) {
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Podcasts.getPodcastsUri(), new String[]{"_id"}, "FeedUrl=?", new String[]{feedUrl}, null)) {
            // 0 while no podcast row has this feed URL yet, as before the first successful fetch.
            if (c == null || !c.moveToFirst()) return 0;
            try (Cursor e = context.getContentResolver().query(NGPodcastStore.Episodes.getPodcastEpisodesUri(c.getLong(0)), new String[]{"_id"}, null, null, null)) {
                // Counts all of the podcast's episodes, whether new or not.
                return e == null ? 0 : e.getCount();
            }
        }
    }

    @Test
    public void episodesScreenDownloadsNewEpisodesAndMarksThemSeen() throws Exception {
        long id = podcast("http://feeds.invalid/episodes.xml", true);
        // Two new episodes without files and one older, not new episode with a Location, dated
        // 1000, 2000 and 500.
        long older = episode(id, "older", 1000, null, true);
        long newer = episode(id, "newer", 2000, null, true);
        episode(id, "kept", 500, context.getFilesDir().getPath() + "/kept.mp3", false);
        Intent intent = new Intent(context, PodcastEpisodesActivity.class)
                .putExtra("PodcastId", id).putExtra("PodcastTitle", "Episodes").putExtra("PodcastSubscribed", true);
        ActivityController<PodcastEpisodesActivity> controller = Robolectric.buildActivity(PodcastEpisodesActivity.class, intent).setup();
        // the screen lists the podcast's three episodes
        androidx.recyclerview.widget.RecyclerView list = controller.get().getSupportFragmentManager()
                .findFragmentByTag("PodcastEpisodesFragment").getView().findViewById(R.id.list);
        long shown = System.currentTimeMillis() + 10000;
        // Waits for the adapter to hold all three episodes; the adapter may be null at first.
        while (System.currentTimeMillis() < shown && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3)) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        View root = controller.get().getWindow().getDecorView();
        // Measuring and laying out the window makes the RecyclerView create its child rows, which
        // are read next.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.line1)).getText().toString());
        }
        // Rows run newest first by PublicationDate: 2000, then 1000, then 500.
        assertEquals(java.util.Arrays.asList("newer", "older", "kept"), titles);
        // Drains setup's intents so only the download started by the menu item is counted.
        podcastServiceIntents("");

        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        // the screen's messages 18400 (download) and 18401 (mark seen) run on its background thread
        List<Intent> download = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && download.isEmpty()) {
            ShadowLooper.idleMainLooper();
            download.addAll(podcastServiceIntents("com.valreVel.podcast.download_episode"));
            Thread.sleep(50);
        }
        // Both episodes arrive in a single download intent.
        assertEquals(1, download.size());
        // only episodes without a file, newest first
        assertArrayEquals(new long[]{newer, older}, download.get(0).getLongArrayExtra("episode_ids"));

        // Leaving the screen is what marks its new episodes seen; the loop below waits for that.
        controller.pause().stop().destroy();
        end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the podcast has no episode flagged new, then asserts that
        // count is zero.
        while (System.currentTimeMillis() < end && newEpisodes(id) > 0) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        try (Cursor c = context.getContentResolver().query(NGPodcastStore.Episodes.getPodcastEpisodesUri(id), new String[]{"_id"}, "IsNew=1", null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
