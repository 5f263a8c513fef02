/*
 * Builds a three-song audio library through the media content provider, starts AudioPlayerService
 * under Robolectric, and drives its browse, search and session entry points directly. Children and
 * search results are collected into a TestBrowserResult, and playback goes through the session
 * callback read by reflection. Results and queue changes arrive later, so each check is polled
 * with waitFor, which advances the main looper between tries. setUp installs the provider and
 * inserts the rows before creating the service, and tearDown drains pending looper work before
 * destroying it.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.TestBrowserResult;

import com.valreVel.providers.MediaTestSupport;
import com.valreVel.providers.NGMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * D5 the browse tree (children and search), play from media id and from search, D3 rating and favourite, through
 * AudioPlayerService on a small library inserted through NGMediaProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTreeTest {
    private Context context;
    private ContentResolver resolver;
    /**
     * Kept so tearDown can destroy the service and the rating test can send it a start command;
     * service is the instance it built.
     */
    private ServiceController<AudioPlayerService> controller;
    private AudioPlayerService service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Installed before the resolver is used, so the inserts below reach the media provider.
        MediaTestSupport.installProvider();
        resolver = context.getContentResolver();
        // Two songs share Band A and Blue Album and one stands alone, so the album and artist
        // listings each hold a two-song group and a one-song group.
        song("s1", "Song One", "Band A", "Blue Album");
        song("s2", "Song Two", "Band A", "Blue Album");
        song("s3", "Other Song", "Singer B", "Red Album");
        // create() runs the service's onCreate only; the tests then call its browse methods and
        // session callback directly.
        controller = Robolectric.buildService(AudioPlayerService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Lets 100 ms of queued main-looper work run before the service is torn down.
        idleFor(100);
        controller.destroy();
    }

    private void song(String sig, String title, String artist, String album) {
        // No folder: the row gets a null FolderPath, which the Folders tab test relies on.
        song(sig, title, artist, album, null);
    }

    /**
     * Inserts one Audio row whose SortTitle equals its title and whose LocalPath is a real WAV
     * file named after the signature, so playback has a file to open.
     */
    private void song(String sig, String title, String artist, String album, String folder) {
        ContentValues v = new ContentValues();
        v.put("FolderPath", folder);
        v.put("Signature", sig);
        v.put("DateAdded", System.currentTimeMillis());
        v.put("Size", 100L);
        v.put("Type", NGMediaStore.MediaType.Audio.value());
        v.put("Title", title);
        v.put("SortTitle", title);
        v.put("ArtistName", artist);
        v.put("AlbumName", album);
        v.put("GenreName", "Rock");
        v.put("ComposerName", "Composer");
        v.put("LocalPath", wav(sig).getPath());
        resolver.insert(MediaTestSupport.uri("media"), v);
    }

    /** D5: the root lists the tabs, albums list their songs, and a song's media id plays its album from it. */
    @Test
    public void browseChildrenAndPlayFromMediaId() throws Exception {
        // Looks the tab up by its localized label, so the check does not depend on where the root
        // places it.
        assertTrue(titles(children("__ROOT__")).contains(context.getString(R.string.label_albums)));
        List<MediaBrowserCompat.MediaItem> albums = children("__BY_ALBUM__");
        // Blue Album and Red Album; the list of titles is the failure message.
        assertEquals(titles(albums).toString(), 2, albums.size());
        // Items are picked by title rather than position, since these listings' order is not
        // asserted here.
        MediaBrowserCompat.MediaItem blue = albums.get(titles(albums).indexOf("Blue Album"));
        assertTrue(blue.isBrowsable());
        List<MediaBrowserCompat.MediaItem> songs = children(blue.getMediaId());
        assertEquals(titles(songs).toString(), 2, songs.size());
        MediaBrowserCompat.MediaItem two = songs.get(titles(songs).indexOf("Song Two"));
        assertTrue(two.isPlayable());

        // Playing Song Two by its id should queue the whole Blue Album (two songs) with Song Two
        // current.
        callback().onPlayFromMediaId(two.getMediaId(), new Bundle());
        // The null check on the queue short-circuits, so getCurrentItem is only read once a queue
        // exists.
        waitFor(() -> service.getPlayQueue() != null && service.getPlayQueue().getCurrentItem() != null);
        assertEquals(2, ((ArrayPlayQueue) service.getPlayQueue()).size());
        assertEquals("Song Two", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    /** D5: the Folders tab lists the songs in no folder, which a pick plays (it listed every folder's songs too, which played nothing). */
    @Test
    public void folderTabListsWhatItPlays() throws Exception {
        // s4 is the only row with a folder, so the tab should list just s1 to s3.
        song("s4", "Filed Song", "Band A", "Blue Album", "/storage/emulated/0/Music");
        List<MediaBrowserCompat.MediaItem> songs = children("__FOLDERS__");
        assertEquals(titles(songs).toString(), 3, songs.size());
        // Plays the last listed song and checks that the title now playing matches its listed
        // title.
        callback().onPlayFromMediaId(songs.get(2).getMediaId(), new Bundle());
        waitFor(() -> service.getPlayQueue() != null && service.getPlayQueue().getCurrentItem() != null);
        assertEquals(songs.get(2).getDescription().getTitle(), metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    /** D5: search finds albums and artists by name; play from search queues the songs found. */
    @Test
    public void searchAndPlayFromSearch() throws Exception {
        TestBrowserResult<List<MediaBrowserCompat.MediaItem>> result = new TestBrowserResult<>();
        // "Blue" matches only the album name: no song title or artist contains it, so exactly one
        // item is expected.
        service.onSearch("Blue", new Bundle(), result);
        waitFor(() -> result.done);
        assertEquals(titles(result.sent).toString(), 1, result.sent.size());
        assertEquals("Blue Album", result.sent.get(0).getDescription().getTitle().toString());

        // The query matches one song title, which should become the current item.
        callback().onPlayFromSearch("Song Two", new Bundle());
        waitFor(() -> service.getPlayQueue() != null);
        waitFor(() -> service.getPlayQueue().getCurrentItem() != null);
        assertEquals("Song Two", service.getPlayQueue().getCurrentItem().getMetadata()
                .getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    /** D5: an artist's albums come in name order (they came in the order of one track number of each album). */
    @Test
    public void artistAlbumsInNameOrder() throws Exception {
        // Adds Alpha Album to Band A, giving the artist two albums whose name order is Alpha then
        // Blue.
        song("s5", "Alpha Song", "Band A", "Alpha Album");
        ContentValues track = new ContentValues();
        track.put("TrackNumber", 2);
        // Gives Alpha Song track number 2 while the other rows keep none, so the albums' track
        // numbers no longer follow their name order.
        resolver.update(MediaTestSupport.uri("media"), track, "Title=?", new String[] {"Alpha Song"});
        List<MediaBrowserCompat.MediaItem> artists = children("__BY_ARTIST__");
        MediaBrowserCompat.MediaItem band = artists.get(titles(artists).indexOf("Band A"));
        assertEquals("[Alpha Album, Blue Album]", titles(children(band.getMediaId())).toString());
    }

    /** D3: a star rating from the session is saved to the library; the favourite action sets 5 stars. */
    @Test
    public void ratingAndFavourite() throws Exception {
        callback().onPlayFromSearch("Song One", new Bundle());
        waitFor(() -> service.getPlayQueue() != null && service.getPlayQueue().getCurrentItem() != null);
        assertEquals("Song One", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // Session controller on the service's token, used to watch the playback state.
        android.support.v4.media.session.MediaControllerCompat session =
                new android.support.v4.media.session.MediaControllerCompat(context, service.getSessionToken());
        // Waits until playback is running before rating, so the rating applies to the song being
        // played.
        waitFor(() -> session.getPlaybackState() != null && session.getPlaybackState().getState()
                == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING);
        // Three stars on a five-star scale should be saved as UserRating "3" and reflected in the
        // current item's metadata.
        callback().onSetRating(RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, 3f));
        waitFor(() -> "3".equals(MediaTestSupport.first(resolver, MediaTestSupport.uri("media"), "UserRating", "Title=?", "Song One")));
        waitFor(() -> metadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING) != null
                && metadata().getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING).getStarRating() == 3f);
        // Sends the favourite action as a start command with flags 0 and start id 2; it should
        // raise the stored rating to 5.
        controller.withIntent(new android.content.Intent("com.valreVel.player.toggle_favorite")
                .setClass(context, AudioPlayerService.class)).startCommand(0, 2);
        waitFor(() -> "5".equals(MediaTestSupport.first(resolver, MediaTestSupport.uri("media"), "UserRating", "Title=?", "Song One")));
    }

    // ---- helpers ----

    /** A mono 16-bit 8 kHz WAV of 20 s. */
    private java.io.File wav(String name) {
        // 8000 frames per second for 20 s gives 160,000 frames; at 2 bytes each the data is
        // 320,000 bytes plus a 44-byte header.
        int frames = 8000 * 20;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + frames * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field counts everything after its first 8 bytes: 36 header bytes plus the
        // data.
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVE".getBytes());
        // Format chunk of 16 bytes: PCM (1), one channel, 8000 Hz, byte rate 16000 (8000 × 2
        // bytes), block align 2, 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
                .putInt(16000).putShort((short) 2).putShort((short) 16);
        // The sample bytes are left as allocated, all zero, so the audio is silence.
        b.put("data".getBytes()).putInt(frames * 2);
        java.io.File file = new java.io.File(context.getFilesDir(), name + ".wav");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(b.array());
        } catch (java.io.IOException e) {
            // A write failure fails the test at once instead of leaving a missing file for
            // playback.
            throw new AssertionError(e);
        }
        return file;
    }

    private MediaMetadataCompat metadata() {
        // Throws if no queue or current item exists yet, so callers wait for both first.
        return service.getPlayQueue().getCurrentItem().getMetadata();
    }

    private List<MediaBrowserCompat.MediaItem> children(String parent) throws Exception {
        TestBrowserResult<List<MediaBrowserCompat.MediaItem>> result = new TestBrowserResult<>();
        // The service may send its result later, so the done flag is polled before sent is read.
        service.onLoadChildren(parent, result);
        waitFor(() -> result.done);
        return result.sent;
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // String.valueOf turns a null title into "null" instead of throwing.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    private MediaSessionCompat.Callback callback() {
        // Reads the service's private session callback so tests call onPlayFromMediaId and similar
        // methods directly, without going through a media controller.
        return ReflectionHelpers.getField(service, "sessionCallback");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 2000 tries, each advancing 20 ms of looper time and sleeping 2 ms, which is
        // about 40 s of looper time before it fails.
        for (int i = 0; i < 2000; i++) {
            if (condition.call()) {
                return;
            }
            idleFor(20);
            // The real sleep gives work running off the main thread time to progress.
            Thread.sleep(2);
        }
        throw new AssertionError("condition not reached");
    }

    private static void idleFor(long ms) {
        // Moves the main looper clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
