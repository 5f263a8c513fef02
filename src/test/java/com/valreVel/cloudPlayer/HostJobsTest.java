/*
 * Exercises app flows end to end through screens and services under Robolectric: a Dropbox song
 * copied for offline use that plays with the network off, a folder chosen in a document-tree
 * picker being imported with its m3u playlist, a podcast subscription appearing on an open screen,
 * and a playlist's generated artwork following its songs. setUp saves preferences that the screens
 * read at start. open builds an activity and gives it a second to load, row finds a list row by
 * its text, and deliverDownloadIntents hands DownloadService its intents through one controller
 * that each test destroys in its finally block. Every wait fails with the named condition after 20
 * seconds.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.DropboxStandIn;
import standin.PodcastFeedStandIn;
import unnamed.SettingsUtils;

import static com.valreVel.providers.MediaTestSupport.count;
import static com.valreVel.providers.MediaTestSupport.first;
import static com.valreVel.providers.MediaTestSupport.uri;

/** Jobs that rest on what the host gives every run (PhoneHost, robolectric.properties, surefire's argLine), from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        unnamed.AppPrefs.putBoolean(context, "DrawerDisplayed", true); // a returning user: the drawer stays closed
        SettingsUtils.setDownloadArtwork(context, true); // data use allowed (no Wi-Fi here)
    }

    private static void await(String what, BooleanSupplier done) throws Exception {
        // assertTrue turns a false result from waitFor into a failure that names what was awaited.
        assertTrue("timed out waiting for " + what, com.valreVel.providers.MediaTestSupport.waitFor(done, 20000));
    }

    private static <T extends android.app.Activity> T open(Class<T> type) throws Exception {
        T activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
        // The condition is never true, so this only lets a second pass for the screen's background
        // loading; the result is ignored.
        com.valreVel.providers.MediaTestSupport.waitFor(() -> false, 1000);
        return activity;
    }

    /** The row of a list that shows text. */
    private static View row(RecyclerView list, String text) {
        // Only attached rows are checked; when no row shows the text, the failure lists every text
        // in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (PodcastScreensTest.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + LibraryScreensTest.texts(list));
    }

    /** Hands the intents the app started for DownloadService to it, as the system does. */
    private org.robolectric.android.controller.ServiceController<DownloadService> downloads;

    /**
     * Skips intents for other services; the first DownloadService intent builds the controller,
     * and later ones reuse it.
     */
    private void deliverDownloadIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (downloads == null) downloads = Robolectric.buildService(DownloadService.class, intent).create();
            downloads.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Free space: a Dropbox song made available offline from its options gets its copy, which plays with the network off. */
    @Test
    public void aDropboxSongMadeAvailableOfflinePlaysFromItsCopyWithTheNetworkOff() throws Exception {
        DropboxStandIn dropbox = new DropboxStandIn("dropbox-standin-token");
        // Points the dropbox.host property at the local server; the finally block clears it.
        System.setProperty("dropbox.host", dropbox.host());
        try {
            File wav = new File(context.getCacheDir(), "One.wav");
            MediaLibraryScanTest.writeWav(wav, 8000, 30);
            dropbox.put("/Music/One.wav", Files.readAllBytes(wav.toPath()));
            // The local file is deleted after upload, so any copy on the device must come from the
            // server.
            wav.delete();
            SettingsUtils.setDropboxCredentials(context, "4242", "dropbox-standin-token");
            SettingsUtils.setDropboxUserId(context, "4242");
            MediaLibraryService.Companion.requestSourceSync(context, NGMediaStore.SourceType.Dropbox, 0);
            await("the Dropbox song", () -> count(resolver, uri("media"), "SourceType=" + NGMediaStore.SourceType.Dropbox.value()) == 1);
            // Takes the first media row's id; the test relies on it being the Dropbox song counted
            // above.
            String id = first(resolver, uri("media"), "_id", null);

            AudioPlayerService player = PodcastScreensTest.bindPlayerService(context);
            // A controller on the player's session token lets the test read the playback state.
            android.support.v4.media.session.MediaControllerCompat session =
                    new android.support.v4.media.session.MediaControllerCompat(context, player.getSessionToken());
            SongsActivity songs = open(SongsActivity.class);
            row(LibraryScreensTest.list(songs), "One").findViewById(R.id.option_button).performClick();
            // Gives the option sheet half a second to appear.
            com.valreVel.providers.MediaTestSupport.waitFor(() -> false, 500);
            RecyclerView sheet = ((androidx.fragment.app.DialogFragment) songs.getSupportFragmentManager().findFragmentByTag("OptionMenu")).getDialog().findViewById(R.id.mu_menu_list);
            // AT_MOST lets the sheet take only the height its rows need; the layout then binds the
            // rows so they can be found.
            sheet.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            sheet.layout(0, 0, 1080, 1920);
            row(sheet, "Make available offline").performClick();
            await("the offline copy", () -> {
                deliverDownloadIntents();
                String path = first(resolver, uri("media/" + id), "LocalPath", null);
                // The length expected is 44 + 8000 × 30 × 2 = 480044 bytes, so a copy that is
                // still being written does not count as done.
                return path != null && new File(path).length() == 44 + 8000 * 30 * 2;
            });
            assertTrue(first(resolver, uri("media/" + id), "LocalPath", null).contains("/offline/"));

            dropbox.stop(); // the network off: neither the server nor a connection
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            row(LibraryScreensTest.list(songs), "One").performClick();
            BooleanSupplier playing = () -> session.getPlaybackState() != null
                    && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING;
            await("playing from the copy", playing);
            // Checks again two seconds later, so playback that starts and then stops within that
            // time fails the test.
            com.valreVel.providers.MediaTestSupport.waitFor(() -> false, 2000);
            assertTrue("still playing", playing.getAsBoolean());
        } finally {
            dropbox.stop();
            System.clearProperty("dropbox.host");
            SettingsUtils.unlinkDropbox(context);
            // Empties the download queue so items from this test do not carry over.
            for (DownloadService.DownloadItem item : DownloadService.getAllItems()) DownloadService.removeItem(item);
            if (downloads != null) downloads.destroy();
        }
    }

    /** A primary volume: Settings > Scan a folder, a tree picked in the music storage (its name holds a #), imports its files and its m3u. */
    @Test
    public void scanAFolderPickedFromTheTreeImportsItsFilesAndPlaylist() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The folder name holds a '#', which must survive the picker's URI.
        File mix = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Mix #1");
        mix.mkdirs();
        MediaLibraryScanTest.writeWav(new File(mix, "a.wav"), 8000, 1);
        MediaLibraryScanTest.writeWav(new File(mix, "b.wav"), 8000, 1);
        // The playlist lists b.wav before a.wav.
        Files.write(new File(mix, "Mix.m3u").toPath(), "b.wav\na.wav\n".getBytes(StandardCharsets.UTF_8));
        SettingsActivity settings = open(SettingsActivity.class);
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment"))
                .findPreference("scan_folder").performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Settings must ask for a document tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // primary%3AMusic%2FMix%20%231 is the percent-encoded document id primary:Music/Mix #1.
        shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic%2FMix%20%231")));
        // Waits for both files, a collection named Mix, and two members in that collection.
        await("the folder's files and playlist", () -> count(resolver, uri("media"), null) == 2 && first(resolver, uri("collection"), "_id", "Name=?", "Mix") != null
                && count(resolver, uri("collection/" + first(resolver, uri("collection"), "_id", "Name=?", "Mix") + "/members"), null) == 2);
    }

    /** Content changes and wake locks: the Podcasts screen, kept open while the player runs, shows a podcast subscribed by a feed update. */
    @Test
    public void thePodcastsScreenKeptOpenShowsANewSubscription() throws Exception {
        PodcastFeedStandIn feeds = new PodcastFeedStandIn();
        try {
            // A feed with one episode, served by the local server at /new.xml.
            String url = feeds.putFeed("/new.xml", feeds.rss("Fresh Show", "Host", new String[][] {
                    {"First", "f1", feeds.url("/f1.mp3"), "00:45", "Wed, 16 Dec 2026 08:00:00 GMT"}}));
            PodcastScreensTest.bindPlayerService(context);
            PodcastsActivity activity = open(PodcastsActivity.class);
            View root = activity.getWindow().getDecorView();
            org.robolectric.android.controller.ServiceController<com.valreVel.podcast.PodcastUpdateService> updates =
                    Robolectric.buildService(com.valreVel.podcast.PodcastUpdateService.class).create();
            // The subscribe action carries the feed URL in its podcast_url extra.
            updates.withIntent(new Intent("com.valreVel.podcast.subscribe").putExtra("podcast_url", url)).startCommand(0, 1);
            await("the new subscription on the screen", () -> {
                // The screen is measured and laid out on every poll so that rows added since the
                // last pass are drawn.
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                return PodcastScreensTest.texts(root).contains("Fresh Show");
            });
            updates.destroy();
        } finally {
            feeds.stop();
        }
    }

    /** A song whose picture is one colour (its signature "sig-" + name). */
    private void coveredSong(String name, int colour) throws Exception {
        File cover = new File(context.getFilesDir(), name + ".png");
        Files.write(cover.toPath(), MediaLibraryScanTest.pngBytes(colour));
        Long artworkId = java.util.concurrent.CompletableFuture.supplyAsync( // the database is not for the main thread
                () -> unnamed.ArtworkUtils.ArtworkFetcher.insertArtworkRecord(context, cover.getPath(), 0)).get();
        ContentValues song = new ContentValues();
        song.put("Signature", "sig-" + name);
        song.put("Title", name);
        song.put("SortTitle", name);
        for (String column : new String[] {"ArtistName", "AlbumName", "GenreName", "ComposerName"}) song.put(column, name);
        song.put("Type", 2); // audio
        song.put("DateAdded", System.currentTimeMillis());
        song.put("Size", 1000);
        song.put("LocalPath", "/sdcard/Music/" + name + ".wav");
        song.put("ArtworkId", artworkId);
        resolver.insert(NGMediaStore.Media.getContentUri(), song);
    }

    /** The colour at the centre of a playlist row's picture as the screen shows it (0 without one). */
    private static int pictureColour(android.app.Activity screen, String playlist) {
        LibraryScreensTest.settle();
        android.graphics.drawable.Drawable picture = ((android.widget.ImageView) row(LibraryScreensTest.list(screen), playlist).findViewById(R.id.image)).getDrawable();
        if (!(picture instanceof android.graphics.drawable.BitmapDrawable)) return 0;
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) picture).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean isBlue(int colour) {
        // For example 0xff0000cc has blue 204 and red 0, so it counts as blue, while 0xffcc0000
        // has red 204 and does not.
        return android.graphics.Color.blue(colour) > 150 && android.graphics.Color.red(colour) < 80;
    }

    /** Java 17 module rule: a playlist of songs with artwork gets its generated artwork (native graphics); the Playlists screen, open or opened again, shows the new picture after the playlist's songs change. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPlaylistGetsItsGeneratedArtworkAndTheScreenFollowsItsSongs() throws Exception {
        coveredSong("Red", 0xffcc0000);
        coveredSong("Blue", 0xff0000cc);
        ContentValues list = new ContentValues();
        list.put("Name", "Stones");
        list.put("Type", 0);
        // The playlist's id is the last path segment of the returned URI.
        String playlist = resolver.insert(NGMediaStore.Collection2.getCollectionsUri(), list).getLastPathSegment();
        ContentValues member = new ContentValues();
        member.put("CollectionId", Long.parseLong(playlist));
        member.put("Signature", "sig-Red");
        member.put("PlayOrder", 0);
        // Only the red song is a member at first, so the generated picture starts out red.
        resolver.insert(NGMediaStore.Collection2.CollectionMembers.getMembersUri(), member);
        await("the playlist's artwork", () -> {
            String path = first(resolver, uri("collection/" + playlist + "/artwork"), "LocalPath", null);
            // The artwork must be a non-empty file other than the red song's own cover.
            return path != null && !path.endsWith("Red.png") && new File(path).length() > 0;
        });
        unnamed.AppPrefs.putBoolean(context, "FirstLaunchDisplayed", true);
        android.app.Activity home = AppStartTest.start("playlist-artwork");
        ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.nav_playlists, 0);
        LibraryScreensTest.settle();
        PlaylistsActivity playlists = Robolectric.buildActivity(PlaylistsActivity.class, AppStartTest.nextScreen(home)).setup().get();
        // Red above 150 matches a red centre, for example 0xcc, which is 204.
        await("the red picture", () -> android.graphics.Color.red(pictureColour(playlists, "Stones")) > 150);

        // the playlist's song changes, as Remove from the playlist and Add to playlist change it
        resolver.delete(NGMediaStore.Collection2.CollectionMembers.getMembersUri(Long.parseLong(playlist)), "Signature=?", new String[] {"sig-Red"});
        // The same values are reused with only the Signature changed, so the blue song joins the
        // same playlist at PlayOrder 0.
        member.put("Signature", "sig-Blue");
        resolver.insert(NGMediaStore.Collection2.CollectionMembers.getMembersUri(), member);
        ContentValues touched = new ContentValues();
        touched.put("DateModified", System.currentTimeMillis());
        // A new DateModified on the collection marks the playlist as changed.
        resolver.update(NGMediaStore.Collection2.getCollectionUri(Long.parseLong(playlist)), touched, null, null);
        await("the blue picture on the open screen", () -> isBlue(pictureColour(playlists, "Stones")));
        // A freshly built screen must also show the new picture, not only the screen that stayed
        // open.
        PlaylistsActivity reopened = Robolectric.buildActivity(PlaylistsActivity.class, new Intent(context, PlaylistsActivity.class)).setup().get();
        await("the blue picture on a reopened screen", () -> isBlue(pictureColour(reopened, "Stones")));
    }
}
