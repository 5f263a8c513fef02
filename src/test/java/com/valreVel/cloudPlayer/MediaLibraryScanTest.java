/*
 * Drives MediaLibraryService, MetadataService, ArtworkService and two activities against tagged
 * WAV files in the public music folder, then reads the results back through the content provider
 * with the MediaTestSupport helpers. Tests write files with tagged and start scans through start,
 * then poll the provider with waitFor, since scans finish on the app's own threads.
 * MetadataService intents are instead run directly through onHandleIntent and checked once it
 * returns. setUp installs the provider and snapshots the existing loopers; tearDown waits on that
 * snapshot. writeWav is public and OptionsMenusTest reuses it.
 */
package com.valreVel.cloudPlayer;

import static com.valreVel.providers.MediaTestSupport.count;
import static com.valreVel.providers.MediaTestSupport.first;
import static com.valreVel.providers.MediaTestSupport.uri;
import static com.valreVel.providers.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.valreVel.media.TagEditor;
import com.valreVel.providers.MediaTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** C1 and C2: the library service scans tagged files into the provider, imports an m3u and exports playlists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.valreVel.cloudPlayer.App.class)
public class MediaLibraryScanTest {
    private Application app;
    private ContentResolver resolver;
    private File music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The provider is installed before the resolver is fetched and before any service is
        // started, so every query and scan in the test reaches it.
        MediaTestSupport.installProvider();
        resolver = app.getContentResolver();
        music = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC);
        // mkdirs creates the music folder if needed so tagged can write into it; it simply returns
        // false when the folder already exists.
        music.mkdirs();
        // The snapshot is taken last in setUp, so tearDown treats only loopers created after this
        // point as the app's threads.
        loopers = new HashSet<>(ShadowLooper.getAllLoopers());
    }

    /** The loopers there were before the test: the app's threads it starts are the others. */
    private Set<Looper> loopers;

    /**
     * The work the test started on the app's threads (a scan's artwork pass, the artwork service's lookups) ends with
     * it, as with the app's process: left running into the next test, it would make anew, from this test's context,
     * what that test starts afresh (the media database on this test's file, the shared storage in this test's folder).
     */
    @After
    public void tearDown() throws Exception {
        // Polls for up to 15 s. A looper passes if it was in the snapshot, if its thread has
        // ended, or if its queue is waiting for a message, that is, idle.
        assertTrue("the app's threads idle", waitFor(() -> ShadowLooper.getAllLoopers().stream().allMatch(
                l -> loopers.contains(l) || !l.getThread().isAlive() || l.getQueue().isPolling()), 15000));
    }

    /**
     * Writes a one-second WAV of 8000 frames (16044 bytes) and tags it. The assert on save fails
     * the test right here if the tags cannot be written, instead of later as a missing or wrong
     * row.
     */
    private File tagged(String name, String title, String artist, String album, int track) throws Exception {
        File f = new File(music, name);
        writeWav(f, 8000, 1);
        TagEditor editor = new TagEditor();
        editor.open(f.getPath());
        editor.setTitle(title);
        editor.setArtist(artist);
        editor.setAlbum(album);
        editor.setTrackNumber(track);
        assertTrue(editor.save());
        editor.release();
        return f;
    }

    private MediaLibraryService service;

    /** Delivers the intent as the system does to the running service (the app also binds to it). */
    private void start(Intent intent) {
        // The service is built and created only on the first call and reused afterwards, so later
        // intents in the same test reach the same instance, as with a running service. The startId
        // is always 1.
        if (service == null) service = Robolectric.buildService(MediaLibraryService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void scanLocalStorageGivesMediaAlbumAndArtistRows() throws Exception {
        File a = tagged("one.wav", "First", "Band", "Record", 1);
        tagged("two.wav", "Second", "Band", "Record", 2);

        // Here local storage holds just the two files that tagged wrote into the music folder.
        start(new Intent("com.valreVel.action.SCAN_LOCAL_STORAGE").setClass(app, MediaLibraryService.class));
        assertTrue("two tracks imported", waitFor(() -> count(resolver, uri("media"), null) == 2, 15000));
        assertEquals("Band", first(resolver, uri("media"), "ArtistName", "Title=?", "First"));
        assertEquals("Record", first(resolver, uri("media"), "AlbumName", "Title=?", "Second"));
        assertEquals(a.getPath(), first(resolver, uri("media"), "LocalPath", "Title=?", "First"));
        // Both files share the artist Band and the album Record, so one album row and one artist
        // row result, and the album counts 2 media.
        assertEquals(1, count(resolver, uri("albums"), null));
        assertEquals("2", first(resolver, uri("albums"), "MediaCount", null));
        assertEquals(1, count(resolver, uri("artists"), null));

        // a second, full scan adds no media and imports the device's playlist (an m3u put in the music folder)
        Files.write(new File(music, "Mix.m3u").toPath(), "two.wav\none.wav\n".getBytes(StandardCharsets.UTF_8));
        // The flag's name and value come through the Kotlin companion's getters. A media count
        // still at 2 after this full rescan shows it added no duplicate rows.
        start(new Intent("com.valreVel.action.SCAN_STORAGE").setClass(app, MediaLibraryService.class)
                .putExtra(MediaLibraryService.Companion.getEXTRA_FLAGS(), MediaLibraryService.Companion.getFLAG_FULL()));
        // The playlist's id is looked up inside the condition because the row may not exist yet.
        // The condition passes only once Mix exists with both of its members.
        assertTrue("playlist imported", waitFor(() -> { String id = first(resolver, uri("collection"), "_id", "Name=?", "Mix"); return id != null && count(resolver, uri("collection/" + id + "/members"), null) == 2; }, 15000));
        String mix = first(resolver, uri("collection"), "_id", "Name=?", "Mix");
        assertEquals(2, count(resolver, uri("collection/" + mix + "/members"), null));
        // Second comes first, matching the line order in the m3u, where two.wav is listed before
        // one.wav.
        assertEquals("Second", first(resolver, uri("collection/" + mix + "/members"), "Title", null));
        assertEquals(2, count(resolver, uri("media"), null));
    }

    @Test
    public void scanUriOfFolderAndM3uThenExportPlaylists() throws Exception {
        File a = tagged("one.wav", "First", "Band", "Record", 1);
        File b = tagged("two.wav", "Second", "Other", "Single", 1);
        // SCAN_URI with the folder's file URI imports the files inside it.
        start(new Intent("com.valreVel.action.SCAN_URI", Uri.fromFile(music)).setClass(app, MediaLibraryService.class));
        assertTrue("folder imported", waitFor(() -> count(resolver, uri("media"), null) == 2, 15000));

        File m3u = new File(app.getFilesDir(), "Road Trip.m3u");
        // Unlike the m3u in the other test, this one lists absolute paths after an #EXTM3U header,
        // with b before a. It sits in the app's files folder, outside the music folder.
        Files.write(m3u.toPath(), ("#EXTM3U\n" + b.getPath() + "\n" + a.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        start(new Intent("com.valreVel.action.SCAN_URI", Uri.fromFile(m3u)).setClass(app, MediaLibraryService.class));
        assertTrue("playlist imported", waitFor(() -> { String id = first(resolver, uri("collection"), "_id", "Name=?", "Road Trip"); return id != null && count(resolver, uri("collection/" + id + "/members"), null) == 2; }, 15000));
        String plId = first(resolver, uri("collection"), "_id", "Name=?", "Road Trip");
        try (Cursor c = resolver.query(uri("collection/" + plId + "/members"), new String[] {"Title"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Second", c.getString(0));
        }

        // The exported file is expected under MediaLookup.exportDirectory, named after the
        // playlist with an .m3u ending.
        start(new Intent("com.valreVel.action.EXPORT_PLAYLISTS").setClass(app, MediaLibraryService.class));
        File out = new File(unnamed.MediaLookup.exportDirectory(app), "Road Trip.m3u");
        assertTrue("exported " + out, waitFor(out::exists, 15000));
        // exists turns true once the file is created, so a short pause gives the writing thread
        // time to finish before the text is read.
        Thread.sleep(300);
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("#EXTM3U"));
        // The exported text keeps the playlist's order: b's path appears before a's.
        assertTrue(text, text.indexOf(b.getPath()) < text.indexOf(a.getPath()) && text.contains(a.getPath()));
    }

    @Test
    public void editedTagsAreWrittenBackToTheFile() throws Exception {
        File a = tagged("one.wav", "First", "Band", "Record", 1);
        // A file URI of a single file imports just that file.
        start(new Intent("com.valreVel.action.SCAN_URI", Uri.fromFile(a)).setClass(app, MediaLibraryService.class));
        assertTrue("file imported", waitFor(() -> count(resolver, uri("media"), null) == 1, 15000));
        String id = first(resolver, uri("media"), "_id", null);

        // the tag editor, as a row's options open it: the fields load, the user edits and leaves by the up arrow
        MetadataEditorActivity editor = Robolectric.buildActivity(MetadataEditorActivity.class,
                MetadataEditorActivity.createIntent(app, new Long[] {Long.parseLong(id)})).setup().get();
        // The fields fill in asynchronously, so the test waits until the title shows the row's
        // value before editing it.
        android.widget.EditText title = editor.findViewById(R.id.title);
        assertTrue("fields loaded", waitFor(() -> "First".equals(title.getText().toString()), 10000));
        title.setText("Renamed");
        ((android.widget.EditText) editor.findViewById(R.id.artist)).setText("New Band");
        ((android.widget.EditText) editor.findViewById(R.id.track_number)).setText("3");
        ((android.widget.EditText) editor.findViewById(R.id.disc_number)).setText("2");
        androidx.appcompat.widget.Toolbar toolbar = editor.findViewById(R.id.toolbar);
        // Every ImageButton among the toolbar's children is clicked; the up arrow is such a child.
        // Leaving this way is expected to apply the edits and finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(editor.isFinishing());

        // The row and the file's tags are polled separately, since each may change at its own
        // time.
        assertTrue("row updated", waitFor(() -> "Renamed".equals(first(resolver, uri("media/" + id), "Title", null)), 10000));
        assertEquals("New Band", first(resolver, uri("media/" + id), "ArtistName", null));
        assertTrue("tags written", waitFor(() -> "Renamed".equals(readTag(a, "title")), 10000));
        assertEquals("New Band", readTag(a, "artist"));
        // readTag reads the file itself, so these values show that the edit reached the file and
        // not only the database.
        assertEquals("3", readTag(a, "track"));
    }

    @Test
    public void embeddedArtworkBecomesTheAlbumArtwork() throws Exception {
        File a = tagged("one.wav", "First", "Band", "Record", 1);
        byte[] png = pngBytes();
        // jaudiotagger reads the file, adds a PNG picture to its tag, and commit writes the tag
        // back to disk before the scan sees the file.
        org.jaudiotagger.audio.AudioFile af = org.jaudiotagger.audio.AudioFileIO.read(a);
        org.jaudiotagger.tag.Tag tag = af.getTagOrCreateAndSetDefault();
        org.jaudiotagger.tag.images.Artwork art = org.jaudiotagger.tag.images.ArtworkFactory.getNew();
        art.setBinaryData(png);
        art.setMimeType("image/png");
        art.setPictureType(3);
        tag.setField(art);
        af.commit();

        start(new Intent("com.valreVel.action.SCAN_URI", Uri.fromFile(music)).setClass(app, MediaLibraryService.class));
        assertTrue("file imported", waitFor(() -> count(resolver, uri("media"), null) == 1, 15000));
        String albumId = first(resolver, uri("albums"), "_id", null);

        MetadataService metadata = Robolectric.buildService(MetadataService.class).create().get();
        // onHandleIntent is called directly, so the album-artwork download runs on the test
        // thread.
        metadata.onHandleIntent(new Intent("com.valreVel.albumArtwork.download").setClass(app, MetadataService.class));

        String[] found = new String[1]; // the scan's own artwork pass may set it first, on its thread
        // The assignment inside the condition keeps the path that made it pass. A one-element
        // array is used because a lambda can capture only effectively final locals.
        assertTrue("album artwork row", waitFor(() -> (found[0] = first(resolver, uri("albums/" + albumId + "/artwork"), "LocalPath", null)) != null, 10000));
        String path = found[0];
        File file = new File(path);
        assertTrue("artwork file " + path, file.exists() && file.length() > 0);
        // decodeFile returns null for data that is not a readable image, so this checks the saved
        // file's content and not just its size.
        assertTrue(android.graphics.BitmapFactory.decodeFile(path) != null);
    }

    /** C5: the metadata service's actions, each from its intent: folder and online album art, artist art and bio, playlist art, update, remove. */
    @Test
    public void artworkActionsOfTheMetadataService() throws Exception {
        standin.MusicLookupStandIn lookup = new standin.MusicLookupStandIn();
        lookup.addAlbum("Online Record", "Band", true, true);
        lookup.addAlbum("Rare Record", "Band", false, true);
        lookup.addArtist("Band", "Band make test tones.");
        // The lookup's URLs go into system properties for the length of the test. The finally
        // block clears them and stops the lookup, even when an assertion fails.
        System.setProperty("itunes.url", lookup.itunesUrl());
        System.setProperty("lastfm.url", lookup.lastFmUrl());
        System.setProperty("discogs.url", lookup.discogsUrl());
        try {
            // Artwork downloading is switched on before the scan is started.
            unnamed.SettingsUtils.setDownloadArtwork(app, true);
            File own = new File(music, "Own");
            own.mkdirs();
            File a = tagged("Own/one.wav", "One", "Band", "Own Record", 1);
            // Own Record's folder holds folder.png; the other two albums' files lie in the music
            // folder root, with no image beside them.
            Files.write(new File(own, "folder.png").toPath(), pngBytes());
            tagged("two.wav", "Two", "Band", "Online Record", 1);
            tagged("three.wav", "Three", "Band", "Rare Record", 1);
            start(new Intent("com.valreVel.action.SCAN_URI", Uri.fromFile(music)).setClass(app, MediaLibraryService.class));
            assertTrue("files imported", waitFor(() -> count(resolver, uri("media"), null) == 3, 15000));

            MetadataService metadata = Robolectric.buildService(MetadataService.class).create().get();
            // Each intent from here on is handled directly, and the provider is read right after
            // onHandleIntent returns, without polling.
            metadata.onHandleIntent(new Intent("com.valreVel.generateMediaArtwork").setClass(app, MetadataService.class));
            String[] ids = new String[3];
            String[] names = {"Own Record", "Online Record", "Rare Record"};
            // Looks up each of the three albums by name and requires artwork that decodes as an
            // image.
            for (int i = 0; i < 3; i++) {
                ids[i] = first(resolver, uri("albums"), "_id", "AlbumName=?", names[i]);
                String path = first(resolver, uri("albums/" + ids[i] + "/artwork"), "LocalPath", null);
                assertTrue(names[i] + " artwork " + path, path != null && android.graphics.BitmapFactory.decodeFile(path) != null);
            }

            metadata.onHandleIntent(new Intent("com.valreVel.artistArtBio.download").setClass(app, MetadataService.class));
            assertEquals("Band make test tones.", first(resolver, uri("artists"), "Biography", "ArtistName=?", "Band"));
            String artistArt = first(resolver, uri("artists"), "ArtworkLocalPath", "ArtistName=?", "Band");
            assertTrue("artist artwork " + artistArt, artistArt != null && new File(artistArt).exists());

            ContentValues pl = new ContentValues();
            pl.put("Name", "Mix");
            pl.put("Type", com.valreVel.providers.NGMediaStore.PlaylistType.Normal.value());
            // insert returns the new row's URI; its last segment is the playlist id used to build
            // the member and artwork URIs below.
            String plId = resolver.insert(uri("collection"), pl).getLastPathSegment();
            ContentValues m = new ContentValues();
            // A member is tied to its media by Signature, copied here from the Two row. PlayOrder
            // 0 makes it the first member.
            m.put("Signature", first(resolver, uri("media"), "Signature", "Title=?", "Two"));
            m.put("PlayOrder", 0);
            resolver.insert(uri("collection/" + plId + "/members"), m);
            metadata.onHandleIntent(new Intent("com.valreVel.generateCollectionArtwork").setClass(app, MetadataService.class));
            String plArt = first(resolver, uri("collection/" + plId + "/artwork"), "LocalPath", null);
            assertTrue("playlist artwork " + plArt, plArt != null && new File(plArt).exists());

            // a picked image replaces the folder image, then the album's artwork is removed
            ArtworkKey key = new ArtworkKey(ArtworkKey.ArtworkKind.Album, Long.parseLong(ids[0]));
            // before is the path set during generateMediaArtwork, so a different, existing after
            // path shows that the update replaced it.
            String before = first(resolver, uri("albums/" + ids[0] + "/artwork"), "LocalPath", null);
            metadata.onHandleIntent(new Intent("com.valreVel.artwork.update").setClass(app, MetadataService.class)
                    .putExtra("artwork_key", key).putExtra("artwork_url", lookup.baseUrl() + "/discogs/image/artist/1/600.jpg"));
            String after = first(resolver, uri("albums/" + ids[0] + "/artwork"), "LocalPath", null);
            assertTrue("updated " + after, after != null && !after.equals(before) && new File(after).exists());
            // remove must clear the album's artwork row and also delete the file that the update
            // saved.
            metadata.onHandleIntent(new Intent("com.valreVel.artwork.remove").setClass(app, MetadataService.class).putExtra("artwork_key", key));
            assertEquals(null, first(resolver, uri("albums/" + ids[0] + "/artwork"), "LocalPath", null));
            assertTrue("file removed", !new File(after).exists());

            // an artist's update replaces the artist's picture
            byte[] artistBefore = Files.readAllBytes(new File(artistArt).toPath());
            // The artist key is built from the artists row's id. The update then uses a file URI
            // of folder.png, and the test expects the saved bytes to differ from the earlier
            // artist picture.
            ArtworkKey artistKey = new ArtworkKey(ArtworkKey.ArtworkKind.Artist, Long.parseLong(first(resolver, uri("artists"), "_id", "ArtistName=?", "Band")));
            metadata.onHandleIntent(new Intent("com.valreVel.artwork.update").setClass(app, MetadataService.class)
                    .putExtra("artwork_key", artistKey).putExtra("artwork_url", Uri.fromFile(new File(own, "folder.png")).toString()));
            String artistAfter = first(resolver, uri("artists"), "ArtworkLocalPath", "ArtistName=?", "Band");
            assertTrue("artist updated " + artistAfter, !java.util.Arrays.equals(artistBefore, Files.readAllBytes(new File(artistAfter).toPath())));
        } finally {
            System.clearProperty("itunes.url");
            System.clearProperty("lastfm.url");
            System.clearProperty("discogs.url");
            lookup.stop();
        }
    }

    /** C5: the artwork service looks up pending albums and artists online, marks the ones it cannot find, and saves a picked image. */
    @Test
    public void artworkServiceLooksUpPendingAlbumsAndArtists() throws Exception {
        standin.MusicLookupStandIn lookup = new standin.MusicLookupStandIn();
        // Only Online Record is added to the lookup, so Lost Record is an album the lookup does
        // not know.
        lookup.addAlbum("Online Record", "Band", true, false);
        lookup.addArtist("Band", "Band make test tones.");
        System.setProperty("itunes.url", lookup.itunesUrl());
        System.setProperty("lastfm.url", lookup.lastFmUrl());
        try {
            unnamed.SettingsUtils.setDownloadArtwork(app, true);
            tagged("two.wav", "Two", "Band", "Online Record", 1);
            tagged("three.wav", "Three", "Band", "Lost Record", 1);
            start(new Intent("com.valreVel.action.SCAN_URI", Uri.fromFile(music)).setClass(app, MediaLibraryService.class));
            assertTrue("files imported", waitFor(() -> count(resolver, uri("media"), null) == 2, 15000));
            String online = first(resolver, uri("albums"), "_id", "AlbumName=?", "Online Record");
            String lost = first(resolver, uri("albums"), "_id", "AlbumName=?", "Lost Record");

            // refreshAlbumsAndArtists runs off the test thread, so each of its results below is
            // polled.
            ArtworkService.Companion.refreshAlbumsAndArtists(app);
            assertTrue("album artwork", waitFor(() -> first(resolver, uri("albums/" + online + "/artwork"), "LocalPath", null) != null, 15000));
            assertTrue("artist bio", waitFor(() -> "Band make test tones.".equals(first(resolver, uri("artists"), "Biography", "ArtistName=?", "Band")), 15000));
            assertTrue("artist artwork", waitFor(() -> first(resolver, uri("artists"), "ArtworkLocalPath", "ArtistName=?", "Band") != null, 15000));
            // the album no lookup knows is marked done, not left pending for every later pass
            androidx.sqlite.db.SupportSQLiteDatabase db = com.valreVel.db.MediaDatabase.getInstance(app).getOpenHelper().getReadableDatabase();
            assertTrue("nothing pending", waitFor(() -> {
                // In SQLite, & binds tighter than !=, so this counts rows in both tables whose
                // Flags have bit 1 set. A count of zero means no album or artist is left flagged.
                try (Cursor c = db.query("SELECT _id FROM Albums WHERE Flags & 1 != 0 UNION ALL SELECT _id FROM Artists WHERE Flags & 1 != 0")) {
                    return c.getCount() == 0;
                }
            }, 15000));

            // an image picked for the album
            ArtworkService.Companion.saveAlbumImage(app, Long.parseLong(lost), lookup.baseUrl() + "/itunes/image/album/1/300x300bb.jpg");
            assertTrue("picked artwork", waitFor(() -> first(resolver, uri("albums/" + lost + "/artwork"), "LocalPath", null) != null, 15000));
        } finally {
            System.clearProperty("itunes.url");
            System.clearProperty("lastfm.url");
            lookup.stop();
        }
    }

    /** B12/C5: the artwork picker, as a row's options open it for an album, shows the folder image and the online match; a pick becomes the album's art. */
    @Test
    public void artworkPickerShowsAnAlbumsCandidatesAndAPickSetsItsArt() throws Exception {
        standin.MusicLookupStandIn lookup = new standin.MusicLookupStandIn();
        lookup.addAlbum("Online Record", "Band", true, false);
        System.setProperty("itunes.url", lookup.itunesUrl());
        System.setProperty("lastfm.url", lookup.lastFmUrl());
        try {
            File folder = new File(music, "Online");
            folder.mkdirs();
            tagged("Online/one.wav", "One", "Band", "Online Record", 1);
            Files.write(new File(folder, "cover.png").toPath(), pngBytes());
            start(new Intent("com.valreVel.action.SCAN_URI", Uri.fromFile(music)).setClass(app, MediaLibraryService.class));
            // Polls the album count, since one album row is what the picker is opened for.
            assertTrue("file imported", waitFor(() -> count(resolver, uri("albums"), null) == 1, 15000));
            String album = first(resolver, uri("albums"), "_id", null);

            // The picker is opened for the Album content URI with an array holding the one album
            // id.
            ArtworkPickerActivity picker = Robolectric.buildActivity(ArtworkPickerActivity.class, ArtworkPickerActivity.createIntent(
                    app, com.valreVel.providers.NGMediaStore.Album.contentUri, new Long[] {Long.parseLong(album)})).setup().get();
            androidx.recyclerview.widget.RecyclerView grid = picker.findViewById(R.id.gridview);
            android.view.View screen = picker.getWindow().getDecorView();
            // The candidates load asynchronously; two are expected, the folder's cover.png and the
            // online match.
            assertTrue("two candidates", waitFor(() -> grid.getAdapter().getItemCount() == 2, 15000));
            // A RecyclerView adds no child views until it is measured and laid out, so the window
            // is sized to 1080 by 1920 pixels before the cells are inspected.
            screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            // both are drawn on the screen, each with its picture and its source
            assertEquals(2, grid.getChildCount());
            List<String> sources = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                android.view.View cell = grid.getChildAt(i);
                android.graphics.Rect shown = new android.graphics.Rect();
                // Each cell must be visible on screen and taller than 100 pixels.
                assertTrue(cell.getGlobalVisibleRect(shown) && shown.height() > 100);
                android.widget.ImageView picture = cell.findViewById(R.id.image);
                // Pictures load after the cells exist, so each one is polled.
                assertTrue("picture " + i, waitFor(() -> picture.getDrawable() != null, 10000));
                sources.add(((android.widget.TextView) cell.findViewById(R.id.text)).getText().toString());
            }
            // The two source labels are string resources given by id, and both must appear among
            // the cells.
            assertTrue(sources.toString(), sources.contains(app.getString(2131755371)) && sources.contains(app.getString(2131755577)));
            assertEquals("Online Record", picker.getTitle().toString());

            grid.getChildAt(sources.indexOf(app.getString(2131755371))).performClick(); // the folder's picture
            // A pick finishes the picker at once, while the album's artwork row appears later and
            // is polled.
            assertTrue(picker.isFinishing());
            assertTrue("album artwork", waitFor(() -> first(resolver, uri("albums/" + album + "/artwork"), "LocalPath", null) != null, 15000));
            String art = first(resolver, uri("albums/" + album + "/artwork"), "LocalPath", null);
            assertTrue(android.graphics.BitmapFactory.decodeFile(art) != null);
        } finally {
            System.clearProperty("itunes.url");
            System.clearProperty("lastfm.url");
            lookup.stop();
        }
    }

    /**
     * Reads one metadata key straight from the file. Any failure gives null, and the retriever is
     * released either way.
     */
    static String readTag(File f, String key) {
        com.valreVel.media.DTMediaMetadataRetriever r = new com.valreVel.media.DTMediaMetadataRetriever();
        try {
            r.setDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(f), null);
            return r.extractMetadata(key);
        } catch (Exception e) {
            return null;
        } finally {
            r.release();
        }
    }

    static byte[] pngBytes() {
        // A fixed default colour for callers that need any valid PNG.
        return pngBytes(0xff3366cc);
    }

    /** A 64-pixel PNG of one colour. */
    static byte[] pngBytes(int colour) {
        // Makes a 64 by 64 bitmap; eraseColor fills every pixel with the colour. PNG is lossless,
        // so the quality value of 100 has no effect.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(colour);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * One second at 8000 frames a second gives 8000 frames and a 16044-byte file. The method is
     * public so other tests can write their audio with it.
     */
    public static void writeWav(File file, int rate, int seconds) throws Exception {
        int frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts all bytes after its 8-byte header: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        // PCM format 1, one channel, a byte rate of rate*2, a block align of 2 and 16 bits per
        // sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine at amplitude 8000, within the 16-bit range.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
