/*
 * Drives the podcast, download, directory and trial screens as a user would under Robolectric and
 * checks what each tap leads to: rows and their buttons, dialogs found by their fragment tags, and
 * the intents that started services and activities carry. Two helpers write a subscribed podcast
 * and its episodes straight into the NGPodcastStore provider, so each test starts from rows it
 * made itself. Robolectric records started services and activities without running them. So the
 * tests empty the service queue before a tap, read the next started service after it, and build
 * each next activity from the intent the previous one recorded.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.providers.NGPodcastStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import unnamed.AppPrefs;
import unnamed.PodcastListFragment;

/** Parts E, F and G as a user meets them: the podcasts screen's rows and sheets, the episode and download rows. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAuditTest {
    /**
     * The test application; each test's provider rows and preferences are written through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private long subscribedPodcast(String title) {
        ContentValues values = new ContentValues();
        // .invalid is a reserved top-level domain, so this feed address never resolves.
        values.put("FeedUrl", "http://feeds.invalid/" + title + ".xml");
        values.put("Title", title);
        // Throws if the provider's URI does not end in a number.
        long id = Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), values).getLastPathSegment());
        ContentValues sub = new ContentValues();
        sub.put("PodcastId", id);
        context.getContentResolver().insert(NGPodcastStore.Subscriptions.getSubscriptionsUri(), sub);
        return id;
    }

    /**
     * Inserts one episode of the given podcast and returns its row id, and every episode gets the
     * same publication date. A null location leaves the Location column unset, which the first
     * test uses for an episode that is not downloaded; a file path marks one as downloaded.
     */
    private long episode(long podcastId, String title, String location) {
        ContentValues values = new ContentValues();
        values.put("PodcastId", podcastId);
        // The source address is on the loopback host; the failed-download test relies on fetching
        // it failing.
        values.put("SourceUri", "http://127.0.0.1:9/" + title + ".mp3");
        values.put("Title", title);
        values.put("PublicationDate", 1000);
        values.put("Synopsis", "About " + title);
        if (location != null) values.put("Location", location);
        return Long.parseLong(context.getContentResolver().insert(NGPodcastStore.Episodes.getContentUri(), values).getLastPathSegment());
    }

    /** A row button the user can see: shown, with an icon that has a size. */
    private static void assertSeen(View row, int id) {
        ImageButton button = row.findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The id is printed in hex so a failure names the resource as it appears in R.
        assertNotNull("button " + Integer.toHexString(id) + " has an icon", button.getDrawable());
        // A drawable with no intrinsic width, such as a plain colour, would leave the button
        // blank, so the icon must report a positive width.
        assertTrue(button.getDrawable().getIntrinsicWidth() > 0);
    }

    /** E1/E3: a subscription's sheet offers what its rows do (Unsubscribe unsubscribes); the episodes' row buttons show icons. */
    @Test
    public void podcastSheetRowsDoWhatTheySayAndEpisodeButtonsShow() throws Exception {
        // The player service is bound first, as the other podcast screen tests do.
        PodcastScreensTest.bindPlayerService(context);
        AppPrefs.putBoolean(context, "DrawerDisplayed", true);
        long id = subscribedPodcast("Show X");
        episode(id, "later", null);
        episode(id, "kept", context.getFilesDir() + "/kept.mp3");
        // the screen as its launcher shortcut opens it (the drawer hides Podcasts in this build)
        PodcastsActivity podcasts = Robolectric.buildActivity(PodcastsActivity.class,
                new Intent(Intent.ACTION_MAIN, null, context, PodcastsActivity.class)).setup().get();
        LibraryScreensTest.settle();
        // Stays null if no PodcastListFragment is attached, and then the row lookup below fails.
        RecyclerView list = null;
        for (androidx.fragment.app.Fragment f : podcasts.getSupportFragmentManager().getFragments()) {
            if (f instanceof PodcastListFragment) list = f.getView().findViewById(R.id.list);
        }
        View row = LibraryScreensTest.row(list, "Show X");
        // Opens the row's menu sheet, shown as the DialogFragment tagged "PodcastMenu".
        row.findViewById(R.id.menu).performClick();
        LibraryScreensTest.settle();
        RecyclerView sheet = ((DialogFragment) podcasts.getSupportFragmentManager().findFragmentByTag("PodcastMenu")).getDialog().findViewById(R.id.mu_menu_list);
        // A RecyclerView creates its child rows only during layout. The sheet is therefore
        // measured at exactly 1080 wide and at most 1920 high, then laid out, before its texts are
        // read.
        sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        sheet.layout(0, 0, 1080, 1920);
        // The sheet lists the podcast's title first, then exactly these two actions in this order.
        assertEquals(Arrays.asList("Show X", "Unsubscribe", "Mark played"), LibraryScreensTest.texts(sheet));
        LibraryScreensTest.row(sheet, "Unsubscribe").performClick();
        LibraryScreensTest.settle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) podcasts.getSupportFragmentManager().findFragmentByTag("UnsubscribeDialog")).getDialog();
        // Empties Robolectric's queue of started services, so the next getNextStartedService call
        // returns the one the confirmation starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryScreensTest.settle();
        // The unsubscribe request arrives as a started service intent, not as a provider change.
        Intent unsubscribe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.valreVel.podcast.unsubscribe", unsubscribe.getAction());
        // The default of -1 makes a missing extra fail the comparison instead of passing by
        // chance.
        assertEquals(id, unsubscribe.getLongExtra("podcast_id", -1));

        // the row opens the episodes: one to download (download, info), one downloaded (delete, info)
        row.performClick();
        // Robolectric records the started activity without creating it, so the episodes screen is
        // built from that recorded intent.
        PodcastEpisodesActivity episodes = Robolectric.buildActivity(PodcastEpisodesActivity.class, shadowOf(podcasts).getNextStartedActivity()).setup().get();
        LibraryScreensTest.settle();
        RecyclerView rows = LibraryScreensTest.list(episodes);
        View later = LibraryScreensTest.row(rows, "later");
        // The episode with no Location offers download and info.
        assertSeen(later, R.id.download_button);
        assertSeen(later, R.id.info);
        later.findViewById(R.id.info).performClick(); // the episode's details
        LibraryScreensTest.settle();
        DialogFragment details = (DialogFragment) episodes.getSupportFragmentManager().findFragmentByTag("EpisodeDialog");
        // The details dialog shows exactly the title and the synopsis that episode() wrote.
        assertEquals(Arrays.asList("later", "About later"), PodcastScreensTest.texts(details.getDialog().getWindow().getDecorView()));
        details.dismiss();
        View kept = LibraryScreensTest.row(rows, "kept");
        assertSeen(kept, R.id.context_menu_button);
        // Drained again, because the earlier taps may have left started services in the queue.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        kept.findViewById(R.id.context_menu_button).performClick();
        // Read right after the click with no settling, so the click itself must start the delete
        // request.
        Intent delete = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.valreVel.podcast.delete_episode", delete.getAction());
    }

    /** F2 from the launcher: a failed download puts Downloads in the drawer; its row shows a delete button that removes it. */
    @Test
    public void downloadsFromTheDrawerShowAFailedDownloadsDeleteButton() throws Exception {
        // Marks the first launch as done before the app starts.
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        long episode = episode(subscribedPodcast("Show Y"), "unreachable", null);
        // Queues the download; Robolectric only records the resulting service start.
        DownloadService.downloadEpisode(context, episode, true);
        Intent started;
        // Pops every recorded service start and runs only those aimed at DownloadService, with
        // flags 0 and start id 1, so the download actually begins. Other services in the queue are
        // skipped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
            }
        }
        // Polls for up to 10 seconds until DownloadService's first item is marked failed.
        assertTrue(com.valreVel.providers.MediaTestSupport.waitFor(() -> !DownloadService.getAllItems().isEmpty() && DownloadService.getAllItems().get(0).isFailed(), 10000));
        android.app.Activity home = AppStartTest.start("audit-downloads");
        com.google.android.material.navigation.NavigationView drawer = home.findViewById(R.id.navigation_drawer);
        // With a failed item in DownloadService, the drawer's Downloads entry must be visible.
        assertTrue(drawer.getMenu().findItem(R.id.nav_downloads).isVisible());
        // Selects the entry as a tap would, and the home screen then records a start of the
        // Downloads activity.
        drawer.getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        LibraryScreensTest.settle();
        DownloadsActivity downloads = Robolectric.buildActivity(DownloadsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = LibraryScreensTest.list(downloads);
        View row = LibraryScreensTest.row(list, "unreachable");
        assertSeen(row, R.id.delete_button);
        row.findViewById(R.id.delete_button).performClick();
        LibraryScreensTest.settle();
        // The delete tap must clear the item from the service's list and from the screen's list
        // alike; with one item, both end at zero.
        assertTrue(DownloadService.getAllItems().isEmpty());
        assertEquals(0, LibraryScreensTest.list(downloads).getChildCount());
    }

    /** F2: the download service's foreground notification is posted on a channel the app created. */
    @Test
    public void downloadNotificationIsOnACreatedChannel() {
        // The first recorded service start is taken as this download's intent.
        DownloadService.downloadEpisode(context, episode(subscribedPodcast("Show Z"), "queued", null), true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Only onCreate runs here, so the foreground notification must already be posted by then.
        org.robolectric.android.controller.ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started).create();
        android.app.Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // getNotificationChannel returns null for a channel id the app never created, which fails
        // the assertion.
        assertNotNull(context.getSystemService(android.app.NotificationManager.class).getNotificationChannel(shown.getChannelId()));
        // Destroyed so the service does not outlive the test.
        service.destroy();
    }

    /** G3 from the launcher: the drawer's trial button starts the trial sign-in; its answer "Upgrade" (an expired trial) opens the store. */
    @Test
    public void drawerTrialSignInsUpgradeAnswerOpensTheStore() throws Exception {
        AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        android.app.Activity home = AppStartTest.start("audit-trial");
        home.findViewById(R.id.upsell).performClick();
        LibraryScreensTest.settle();
        // The sign-in is started for a result, so it is read from the for-result queue.
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Hands the home screen the result the sign-in screen would return, with result code 4 and
        // Upgrade set to true.
        shadowOf(home).receiveResult(signIn.intent, 4, new Intent().putExtra("Upgrade", true));
        LibraryScreensTest.settle();
        Intent opened;
        // Skips recorded starts until one targets StoreActivity and passes over intents with no
        // component. An empty queue leaves opened null, which fails the next check.
        do opened = shadowOf(home).getNextStartedActivity(); while (opened != null && (opened.getComponent() == null || !StoreActivity.class.getName().equals(opened.getComponent().getClassName())));
        assertNotNull("the store opens", opened);
    }

    /** E2: a directory row shows its subscribe toggle; a tap subscribes and the toggle shows it. */
    @Test
    public void directoryRowsSubscribeToggleShowsAndSubscribes() throws Exception {
        // A directory holding one entry in category 1316, the same category the screen is opened
        // with below.
        standin.PodcastDirectoryStandIn directory = new standin.PodcastDirectoryStandIn();
        directory.add(1316, "http://feeds.invalid/sports.xml", "Sports Talk", "Coach");
        // Points the app at that directory through a system property. The finally block clears the
        // property and stops the directory, so later tests see neither.
        System.setProperty("podcast.directory.url", directory.directoryUrl());
        try {
            PodcastScreensTest.bindPlayerService(context);
            PodcastDirectoryActivity screen = Robolectric.buildActivity(PodcastDirectoryActivity.class,
                    new Intent(context, PodcastDirectoryActivity.class).putExtra("CategoryId", 1316)).setup().get();
            // Polls for up to 20 seconds, settling the main thread on each pass, until the loaded
            // list shows the entry's title.
            assertTrue(com.valreVel.providers.MediaTestSupport.waitFor(() -> {
                LibraryScreensTest.settle();
                return LibraryScreensTest.texts(LibraryScreensTest.list(screen)).contains("Sports Talk");
            }, 20000));
            com.valreVel.widget.CheckableImageView toggle = LibraryScreensTest.row(LibraryScreensTest.list(screen), "Sports Talk").findViewById(R.id.subscribe_toggle);
            // A height above zero shows the toggle was laid out, not just present in the row.
            assertTrue("the toggle has a size", toggle.getHeight() > 0 && toggle.getDrawable() != null);
            // Drained so the next recorded service is the one the toggle starts.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
            toggle.performClick();
            // The toggle must already show as checked right after the click.
            assertTrue(toggle.isChecked());
            Intent subscribe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("com.valreVel.podcast.subscribe", subscribe.getAction());
            // A missing extra would read as -1, so this passes only when the request carries an id
            // above zero.
            assertTrue(subscribe.getLongExtra("podcast_id", -1) > 0);
        } finally {
            System.clearProperty("podcast.directory.url");
            directory.stop();
        }
    }

    /** E2: a directory row shows the podcast's picture, fetched from the address the directory gives. */
    @Test
    public void directoryRowsShowTheirPictures() throws Exception {
        standin.PodcastDirectoryStandIn directory = new standin.PodcastDirectoryStandIn();
        directory.add(1316, "http://feeds.invalid/sports.xml", "Sports Talk", "Coach");
        System.setProperty("podcast.directory.url", directory.directoryUrl());
        try {
            PodcastDirectoryActivity screen = Robolectric.buildActivity(PodcastDirectoryActivity.class,
                    new Intent(context, PodcastDirectoryActivity.class).putExtra("CategoryId", 1316)).setup().get();
            // The row is looked up only once its title is listed, so early polls return false
            // instead of throwing. The picture counts as shown once the image view holds an
            // ArtworkCache.ArtworkDrawable.
            assertTrue("the row shows the picture", com.valreVel.providers.MediaTestSupport.waitFor(() -> {
                LibraryScreensTest.settle();
                View row = LibraryScreensTest.texts(LibraryScreensTest.list(screen)).contains("Sports Talk")
                        ? LibraryScreensTest.row(LibraryScreensTest.list(screen), "Sports Talk") : null;
                return row != null && ((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable() instanceof unnamed.ArtworkCache.ArtworkDrawable;
            }, 20000));
        } finally {
            System.clearProperty("podcast.directory.url");
            directory.stop();
        }
    }

    /** E3: the episodes screen's "Hide played episodes" hides the played one and shows itself ticked. */
    @Test
    public void hidePlayedEpisodesHidesThemAndShowsTicked() throws Exception {
        PodcastScreensTest.bindPlayerService(context);
        long id = subscribedPodcast("Show Z");
        episode(id, "fresh", null);
        ContentValues played = new ContentValues();
        // The largest long as both last and furthest position, so this episode's position lies
        // past any length it could have.
        played.put("LastPlayPosition", Long.MAX_VALUE);
        played.put("FurthestPlayPosition", Long.MAX_VALUE);
        // The update goes to the "played" episode's own URI, built from the id episode() returns.
        context.getContentResolver().update(NGPodcastStore.Episodes.getEpisodeUri(episode(id, "played", null)), played, null, null);
        // The screen is opened directly with the podcast's id, title and subscribed flag rather
        // than through the podcast list.
        PodcastEpisodesActivity screen = Robolectric.buildActivity(PodcastEpisodesActivity.class, new Intent(context, PodcastEpisodesActivity.class)
                .putExtra("PodcastId", id).putExtra("PodcastTitle", "Show Z").putExtra("PodcastSubscribed", true)).setup().get();
        LibraryScreensTest.settle();
        // Before the menu action, the played episode is still listed.
        assertTrue(LibraryScreensTest.texts(LibraryScreensTest.list(screen)).contains("played"));
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Runs the toolbar's hide-played item as a tap on it would.
        menu.performIdentifierAction(R.id.menu_hide_listened, 0);
        LibraryScreensTest.settle();
        java.util.List<String> rows = LibraryScreensTest.texts(LibraryScreensTest.list(screen));
        // The rows are put in the failure message, so a failure shows what was listed.
        assertTrue(rows.toString(), rows.contains("fresh") && !rows.contains("played"));
        android.view.MenuItem hide = menu.findItem(R.id.menu_hide_listened);
        // The item must be checkable as well as checked.
        assertTrue("the item shows its tick", hide.isCheckable() && hide.isChecked());
    }
}
