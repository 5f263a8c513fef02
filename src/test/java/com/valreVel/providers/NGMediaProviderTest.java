/*
 * Exercises NGMediaProvider through the ContentResolver on URIs from MediaTestSupport.uri. Tracks
 * live under media, alongside the artist, album, genre, composer, album-artist, collection and
 * source URIs. Each test starts from a new database and inserts tracks with insertTrack. It then
 * checks that names resolve to shared rows whatever their case, that album artists survive edits,
 * that the negative-id built-in lists hold the right tracks, and that artists, albums and genres
 * no track uses are removed.
 */
package com.valreVel.providers;

import static com.valreVel.providers.MediaTestSupport.count;
import static com.valreVel.providers.MediaTestSupport.first;
import static com.valreVel.providers.MediaTestSupport.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** C3: the media provider's queries and edits on its URIs, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.valreVel.cloudPlayer.App.class)
public class NGMediaProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Resets the database and registers the provider under its authority, so each test starts
        // empty.
        MediaTestSupport.installProvider();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts one audio track row and returns the id parsed from the URI the provider gives back.
     */
    private long insertTrack(String sig, String title, String artist, String album, String albumArtist, String genre, long dateAdded) {
        ContentValues v = new ContentValues();
        v.put("Signature", sig);
        v.put("DateAdded", dateAdded);
        v.put("Size", 100L);
        v.put("Type", NGMediaStore.MediaType.Audio.value());
        v.put("Title", title);
        v.put("SortTitle", title);
        v.put("ArtistName", artist);
        v.put("AlbumName", album);
        // The value is left out when null; renamingOnlyTheAlbumMovesTheTrack then expects the
        // album artist to read back as the track's artist.
        if (albumArtist != null) v.put("AlbumArtistName", albumArtist);
        v.put("GenreName", genre);
        // Every track has the same composer, which is why composers counts 1.
        v.put("ComposerName", "Composer");
        // LocalPath is made unique per signature.
        v.put("LocalPath", "/music/" + sig + ".mp3");
        Uri row = resolver.insert(uri("media"), v);
        // A null URI means the provider refused the row; the message names the title.
        assertNotNull("insert " + title, row);
        return ContentUris.parseId(row);
    }

    @Test
    public void insertQueryUpdateDeleteAcrossUris() throws Exception {
        long now = System.currentTimeMillis();
        long a = insertTrack("s1", "One", "Band", "Record", null, "Rock", now);
        // Uses the same names as the first track, but in lower case.
        long b = insertTrack("s2", "Two", "band", "record", null, "rock", now);
        insertTrack("s3", "Three", "Other", "Other Album", "Various", "Jazz", now);

        // name-to-id resolution: same names (any case) share one row
        assertEquals(first(resolver, uri("media/" + a), "ArtistId", null), first(resolver, uri("media/" + b), "ArtistId", null));
        assertEquals(first(resolver, uri("media/" + a), "AlbumId", null), first(resolver, uri("media/" + b), "AlbumId", null));
        assertEquals(first(resolver, uri("media/" + a), "GenreId", null), first(resolver, uri("media/" + b), "GenreId", null));
        assertEquals(3, count(resolver, uri("media"), null));
        // There are two artists (Band, Other), two albums and two genres (Rock, Jazz), so case
        // differences created no new rows.
        assertEquals(2, count(resolver, uri("artists"), null));
        assertEquals(2, count(resolver, uri("albums"), null));
        assertEquals(2, count(resolver, uri("genres"), null));
        assertEquals(1, count(resolver, uri("composers"), null));
        // Both Record tracks count toward that album.
        assertEquals("2", first(resolver, uri("albums"), "MediaCount", "AlbumName=?", "Record"));
        // An explicitly given album artist is what the albums URI shows as ArtistName.
        assertEquals("Various", first(resolver, uri("albums"), "ArtistName", "AlbumName=?", "Other Album"));
        assertEquals("Record", first(resolver, uri("media/" + a), "AlbumName", null));
        String albumId = first(resolver, uri("media/" + a), "AlbumId", null);
        assertEquals("Record", first(resolver, uri("albums/" + albumId), "AlbumName", null));
        String genreId = first(resolver, uri("media/" + a), "GenreId", null);
        // Rock holds only the album Record.
        assertEquals(1, count(resolver, uri("genres/" + genreId + "/albums"), null));
        // Only a lower bound is checked for album artists, not an exact count.
        assertTrue(count(resolver, uri("albumartists"), null) >= 1);
        // names that mean "unknown" are stored as <unknown>
        long u = insertTrack("s4", "Four", "Unknown Artist", "album", null, "Rock", now);
        // Both Unknown Artist and the lower-case album name come back as <unknown>.
        assertEquals("<unknown>", first(resolver, uri("media/" + u), "ArtistName", null));
        assertEquals("<unknown>", first(resolver, uri("media/" + u), "AlbumName", null));
        // Deleting by row URI removes exactly one row.
        assertEquals(1, resolver.delete(uri("media/" + u), null, null));

        // update a track
        ContentValues up = new ContentValues();
        up.put("Title", "Uno");
        // update returns the number of rows changed.
        assertEquals(1, resolver.update(uri("media/" + a), up, null, null));
        assertEquals("Uno", first(resolver, uri("media/" + a), "Title", null));

        // playlists and members
        ContentValues pl = new ContentValues();
        pl.put("Name", "Mix");
        pl.put("Type", NGMediaStore.PlaylistType.Normal.value());
        Uri plUri = resolver.insert(uri("collection"), pl);
        assertNotNull(plUri);
        // The playlist id is the last path segment of the returned URI.
        long plId = ContentUris.parseId(plUri);
        ContentValues m = new ContentValues();
        // Members are added by track Signature with an explicit PlayOrder, and s2 comes first.
        m.put("Signature", "s2");
        m.put("PlayOrder", 0);
        assertNotNull(resolver.insert(uri("collection/" + plId + "/members"), m));
        m.put("Signature", "s1");
        m.put("PlayOrder", 1);
        assertNotNull(resolver.insert(uri("collection/" + plId + "/members"), m));
        // Rows come back in PlayOrder: track b first, then track a, whose Title already shows the
        // rename to Uno.
        try (Cursor c = resolver.query(uri("collection/" + plId + "/members"), new String[] {"MediaId", "Title"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(b, c.getLong(0));
            c.moveToNext();
            assertEquals("Uno", c.getString(1));
        }
        // The playlist row counts its two members.
        assertEquals("2", first(resolver, uri("collection/" + plId), "MediaCount", null));
        // A selection on the members URI deletes only the matching member.
        assertEquals(1, resolver.delete(uri("collection/" + plId + "/members"), "Signature=?", new String[] {"s2"}));
        assertEquals(1, resolver.delete(uri("collection/" + plId), null, null));
        // After the delete, the playlist URI finds no row.
        assertEquals(0, count(resolver, uri("collection/" + plId), null));

        // sources
        ContentValues src = new ContentValues();
        src.put("Type", NGMediaStore.SourceType.Local.value());
        Uri srcUri = resolver.insert(uri("source"), src);
        assertNotNull(srcUri);
        // The returned source URI queries back to its single row.
        assertEquals(1, count(resolver, srcUri, null));
    }

    @Test
    public void renamingOnlyTheAlbumMovesTheTrack() throws Exception {
        long a = insertTrack("n1", "One", "Band", "Record", null, "Rock", System.currentTimeMillis());
        // the metadata editor leaves the album artist out when it is blank or mixed
        ContentValues up = new ContentValues();
        // Only AlbumName changes, and no album artist is sent.
        up.put("AlbumName", "Live");
        assertEquals(1, resolver.update(uri("media/" + a), up, null, null));
        assertEquals("Live", first(resolver, uri("media/" + a), "AlbumName", null));
        // The album artist from the insert, equal to the artist Band, is kept.
        assertEquals("Band", first(resolver, uri("media/" + a), "AlbumArtistName", null));
    }

    @Test
    public void smartPlaylistsRecentlyAddedMostPlayedTopRated() throws Exception {
        long now = System.currentTimeMillis();
        long recent = insertTrack("r", "Recent", "A", "X", null, "G", now);
        // 30 days back is 30 * 24 * 3600 * 1000 = 2592000000 ms, which fits only because 30L makes
        // the product long.
        long old = insertTrack("o", "Old", "A", "X", null, "G", now - 30L * 24 * 3600 * 1000);
        ContentValues v = new ContentValues();
        v.put("PlayCount", 5);
        v.put("UserRating", 5);
        // The old track gets a play count and a rating of 5, and the recent track gets neither.
        resolver.update(uri("media/" + old), v, null, null);

        // Built-in list -2 holds only the track added now.
        try (Cursor c = resolver.query(uri("collection/-2/members"), new String[] {"_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(recent, c.getLong(0));
        }
        // Built-in list -3 answers with MediaId and holds only the played, rated track.
        try (Cursor c = resolver.query(uri("collection/-3/members"), new String[] {"MediaId"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(old, c.getLong(0));
        }
        // A built-in list can also be read through collection/members with CollectionId in the
        // selection; -4 likewise gives only the old track.
        try (Cursor c = resolver.query(uri("collection/members"), new String[] {"_id"}, "CollectionId=?", new String[] {"-4"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(old, c.getLong(0));
        }
        // Exactly three built-in lists have negative ids.
        assertEquals(3, count(resolver, uri("collection"), "_id<0"));
    }

    @Test
    public void deletingTracksRemovesOrphanedArtistsAlbumsAndGenres() throws Exception {
        long now = System.currentTimeMillis();
        long a = insertTrack("k", "Keep", "Stay", "Kept", null, "Pop", now);
        long b = insertTrack("g", "Gone", "Leave", "Lost", null, "Metal", now);
        // Two tracks that share no names give two artists.
        assertEquals(2, count(resolver, uri("artists"), null));
        assertEquals(1, resolver.delete(uri("media/" + b), null, null));
        // The orphan cleanup is polled for up to 5 seconds instead of being checked at once.
        assertTrue(MediaTestSupport.waitFor(() -> count(resolver, uri("albums"), null) == 1
                && count(resolver, uri("artists"), null) == 1 && count(resolver, uri("genres"), null) == 1, 5000));
        assertEquals("Kept", first(resolver, uri("albums"), "AlbumName", null));
        // Leave, the deleted track's artist, is gone, while the kept track stays.
        assertNull(first(resolver, uri("artists"), "Name", "Name=?", "Leave"));
        assertNotNull(first(resolver, uri("media/" + a), "Title", null));
    }
}
