package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.helpers.RadioTimeHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalHttpStandIn;
import standin.RadioDirectoryStandIn;
import unnamed.BrowseAdapter;

/**
 * E5 from the radio screen, against the local radio directory: RadioActivity lists the nearby
 * stations, a genre row opens its folder, the search box searches the directory, a station row plays
 * the station's stream, and the player's favourite button makes the station a favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    private static RadioDirectoryStandIn directory;

    @BeforeClass
    public static void startDirectory() {
        directory = new RadioDirectoryStandIn();
        System.setProperty("radiotime.url", directory.baseUrl());
    }

    @AfterClass
    public static void stopDirectory() {
        System.clearProperty("radiotime.url");
        directory.stop();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static RadioActivity start() {
        return Robolectric.buildActivity(RadioActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RadioActivity.class)).setup().get();
    }

    /** The list of the radio screen's current page, laid out. */
    private static RecyclerView list(RadioActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return activity.getSupportFragmentManager().findFragmentById(2131296557).getView().findViewById(2131296749);
    }

    /** The texts of the rows shown. */
    private static List<String> rows(RadioActivity activity) {
        return PodcastScreensTest.texts(list(activity));
    }

    private static void click(RadioActivity activity, String text) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (PodcastScreensTest.texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
        }
    }

    private static List<String> items(RadioActivity activity) {
        BrowseAdapter adapter = (BrowseAdapter) list(activity).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) texts.add(adapter.getItem(i).text);
        return texts;
    }

    @Test
    public void browseNearbyStationsAFolderAndSearch() throws Exception {
        RadioActivity activity = start();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RadioFragment"));
        await("nearby stations", () -> rows(activity).contains("Loopback FM"));
        assertEquals(java.util.Arrays.asList("Local Stations", "Loopback FM", "Standin Jazz", "Genres", "Rock", "Jazz", "Talk"), items(activity));
        assertTrue(((BrowseAdapter) list(activity).getAdapter()).getItem(1).isAudio());

        // a genre row opens its folder
        click(activity, "Talk");
        await("the Talk folder", () -> rows(activity).contains("Test Talk Radio"));
        assertEquals("g30", lastRequest("/Browse.ashx").param("id"));

        // the search box searches the directory
        activity.onQueryTextChange("jazz");
        await("search results", () -> rows(activity).contains("Standin Jazz") && !rows(activity).contains("Test Talk Radio"));
        assertEquals("jazz", lastRequest("/Search.ashx").param("query"));
    }

    @Test
    public void playAStationAndMakeItAFavourite() throws Exception {
        AudioPlayerService player = PodcastScreensTest.bindPlayerService(RuntimeEnvironment.getApplication());
        // the screen reaches the player through its media session
        // streaming is allowed (no Wi-Fi under test)
        unnamed.SettingsUtils.setDownloadArtwork(RuntimeEnvironment.getApplication(), true);
        RadioActivity activity = start();
        await("nearby stations", () -> rows(activity).contains("Loopback FM"));

        click(activity, "Loopback FM");
        await("the station's stream", () -> lastRequest("/stream/s1001.mp3") != null);
        assertTrue(player.getPlayQueue() instanceof RadioTimeHelper.RadioPlayQueue);

        // the player's favourite button; the list then starts with the favourites folder
        activity.findViewById(2131296365).performClick();
        await("favourite kept", () -> RadioTimeHelper.hasFavorites(activity));
        assertEquals(java.util.Collections.singleton("s1001"), RadioTimeHelper.getFavoriteIds(activity));
        await("favourites folder", () -> "RadioFavorites".equals(((BrowseAdapter) list(activity).getAdapter()).getItem(0).URL));
    }

    /** A second favourite is kept on disk too (the preferences' set changed in place was never written, so a restart lost it). */
    @Test
    public void twoFavouriteStationsAreBothSaved() throws Exception {
        AudioPlayerService player = PodcastScreensTest.bindPlayerService(RuntimeEnvironment.getApplication());
        android.support.v4.media.session.MediaControllerCompat session =
                new android.support.v4.media.session.MediaControllerCompat(RuntimeEnvironment.getApplication(), player.getSessionToken());
        unnamed.SettingsUtils.setDownloadArtwork(RuntimeEnvironment.getApplication(), true);
        RadioActivity activity = start();
        for (String[] station : new String[][] {{"Loopback FM", "s1001"}, {"Standin Jazz", "s1002"}}) {
            await("nearby stations", () -> rows(activity).contains(station[0]));
            click(activity, station[0]);
            await("the station playing", () -> session.getMetadata() != null && session.getMetadata()
                    .getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE).contains(station[0]));
            activity.findViewById(2131296365).performClick();
            await("favourite kept", () -> RadioTimeHelper.hasFavorites(activity) && RadioTimeHelper.getFavoriteIds(activity).contains(station[1]));
        }
        android.app.QueuedWork.waitToFinish();
        String saved = new String(java.nio.file.Files.readAllBytes(new java.io.File(activity.getDataDir(), "shared_prefs/.cloudPlayer.xml").toPath()));
        assertTrue(saved, saved.contains("<string>s1001</string>") && saved.contains("<string>s1002</string>"));
    }

    /** Issue 27: a station played from the Radio screen, reached from the launcher, plays its stream and its position advances. */
    @Test
    public void aStationFromTheLauncherPlaysItsStream() throws Exception {
        RadioActivity activity = playFromTheLauncher();
        unnamed.MediaSessionConnection player = unnamed.MediaSessionConnection.Companion.obtain(activity);
        await("playing", () -> player.getPlaybackState().getValue() != null
                && player.getPlaybackState().getValue().getState() == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING);
        long start = player.getPlaybackState().getValue().getCurrentPosition(null);
        await("the position advances", () -> player.getPlaybackState().getValue().getCurrentPosition(null) >= start + 1000);
    }

    /** The station's logo is shown: the player's notification carries it as its picture (a resource icon when it cannot be read). */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // reads the picture's bytes
    public void aStationFromTheLauncherShowsItsLogo() throws Exception {
        playFromTheLauncher();
        android.app.NotificationManager notifications = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        await("the logo in the notification", () -> {
            for (android.app.Notification n : org.robolectric.Shadows.shadowOf(notifications).getAllNotifications()) {
                if (n.getLargeIcon() != null && n.getLargeIcon().getType() == android.graphics.drawable.Icon.TYPE_BITMAP) return true;
            }
            return false;
        });
    }

    /** Issue 30: from the launcher, a station's row shows its logo, read from the directory. */
    @Test
    public void stationRowsShowTheirLogos() throws Exception {
        RadioActivity activity = fromTheLauncher();
        await("the logo in the station's row", () -> {
            RecyclerView list = list(activity);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (PodcastScreensTest.texts(row).contains("Loopback FM")) return ((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable() != null;
            }
            return false;
        });
    }

    /** From the launcher, the drawer's Radio, then a tap on the station Loopback FM. */
    private static RadioActivity playFromTheLauncher() throws Exception {
        RadioActivity activity = fromTheLauncher();
        click(activity, "Loopback FM");
        return activity;
    }

    /** From the launcher, the drawer's Radio, its stations listed. */
    private static RadioActivity fromTheLauncher() throws Exception {
        unnamed.AppPrefs.putBoolean(RuntimeEnvironment.getApplication(), "FirstLaunchDisplayed", true);
        unnamed.SettingsUtils.setDownloadArtwork(RuntimeEnvironment.getApplication(), true); // streaming allowed
        android.app.Activity home = AppStartTest.start("radio");
        ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_radio, 0);
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class, AppStartTest.nextScreen(home)).setup().get();
        await("nearby stations", () -> rows(activity).contains("Loopback FM"));
        return activity;
    }

    private static LocalHttpStandIn.Request lastRequest(String path) {
        LocalHttpStandIn.Request found = null;
        for (LocalHttpStandIn.Request r : directory.requests()) if (r.path.equals(path)) found = r;
        return found;
    }
}
