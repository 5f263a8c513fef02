/*
 * Checks the media database in three ways: a fresh open reaches version 27 with its named views
 * and three built-in Collections rows; a hand-built version 20 file holding one song is migrated
 * to 27; and a lookup by source and remote id matches the id's case exactly. Every test opens the
 * database through MediaDatabase.getInstance and its open helper, so opening is what creates or
 * migrates the file. setUp calls MediaTestSupport.resetDatabase before each test, and the
 * migration test relies on getInstance then opening the file it wrote.
 */
package com.valreVel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.providers.MediaTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** C7: the media database opens from empty with its views and smart playlists, and migrates 20 -> 27. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.valreVel.cloudPlayer.App.class)
public class MediaDatabaseTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MediaTestSupport.resetDatabase();
    }

    @Test
    public void opensFromEmptyWithViewsAndSmartPlaylists() {
        // Asking for the writable database is what creates the schema on an empty install.
        SupportSQLiteDatabase db = MediaDatabase.getInstance(context).getOpenHelper().getWritableDatabase();
        // Collects the names of every view recorded in sqlite_master.
        Set<String> views = names(db, "view");
        for (String v : new String[] {"MediaInfo", "ArtistInfo", "LocalArtistInfo", "AlbumArtistInfo", "LocalAlbumArtistInfo",
                "AlbumInfo", "LocalAlbumInfo", "ComposerInfo", "LocalComposerInfo", "GenreInfo", "LocalGenreInfo",
                "CollectionInfo", "FolderInfo"}) {
            assertTrue("view " + v, views.contains(v));
        }
        assertEquals(27, db.getVersion());
        // Descending order puts the largest id first, so the three rows must read -2, then -3,
        // then -4.
        try (Cursor c = db.query("SELECT _id, Type FROM Collections ORDER BY _id DESC")) {
            // A fresh database holds only these three built-in collections and no others.
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals(-2, c.getLong(0));
            c.moveToNext();
            assertEquals(-3, c.getLong(0));
            c.moveToNext();
            assertEquals(-4, c.getLong(0));
        }
    }

    @Test
    public void migratesFromVersion20() throws Exception {
        // Uses the same file name the database opens, and writes it before getInstance so the open
        // finds an existing version 20 file rather than creating one.
        File path = context.getDatabasePath("MediaDatabase.sqlite");
        // The databases directory may not exist yet in a fresh application.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Version 20: no RemotePath, Collections.RemoteId, FileName, Artwork.Signature or Flags; dates as DATETIME text.
        old.execSQL("CREATE TABLE Artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, SortName TEXT NOT NULL, DateAdded DATETIME NOT NULL, ArtworkId INTEGER, ArtworkSearchDate DATETIME, Biography TEXT, BiographySearchDate DATETIME, Pinned INTEGER)");
        old.execSQL("CREATE TABLE Composers (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, SortName TEXT NOT NULL, DateAdded DATETIME NOT NULL, Pinned INTEGER)");
        old.execSQL("CREATE TABLE Albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, SortName TEXT NOT NULL, DateAdded DATETIME NOT NULL, ArtistId INTEGER NOT NULL, ArtworkId INTEGER, ArtworkLocalSearchDate DATETIME, ArtworkOnlineSearchDate DATETIME, Pinned INTEGER)");
        old.execSQL("CREATE TABLE Genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, SortName TEXT NOT NULL, DateAdded DATETIME NOT NULL, Pinned INTEGER)");
        old.execSQL("CREATE TABLE Sources (_id INTEGER PRIMARY KEY AUTOINCREMENT, Type INTEGER NOT NULL, Info TEXT)");
        old.execSQL("CREATE TABLE Folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, ParentId INTEGER, Pinned INTEGER)");
        old.execSQL("CREATE TABLE Media (_id INTEGER PRIMARY KEY AUTOINCREMENT, Signature TEXT NOT NULL, DateAdded DATETIME NOT NULL, SourceId INTEGER, RemoteId TEXT, Pinned INTEGER, LocalPath TEXT, FolderId INTEGER, Size INTEGER NOT NULL, Type INTEGER NOT NULL, MimeType TEXT, AudioCodec INTEGER, Title TEXT NOT NULL, SortTitle TEXT NOT NULL, ArtistId INTEGER NOT NULL, ComposerId INTEGER NOT NULL, AlbumId INTEGER NOT NULL, GenreId INTEGER NOT NULL, TrackNumber INTEGER, Duration INTEGER, Year INTEGER, PlayCount INTEGER, UserRating INTEGER, LastPlayPosition INTEGER, LastPlayDate DATETIME, ArtworkId INTEGER)");
        old.execSQL("CREATE TABLE Artwork (_id INTEGER PRIMARY KEY AUTOINCREMENT, LocalPath TEXT NOT NULL, DateModified DATETIME NOT NULL, VibrantColor INTEGER)");
        old.execSQL("CREATE TABLE Collections (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, SortName TEXT NOT NULL, Type INTEGER NOT NULL, ArtworkId INTEGER, DateAdded DATETIME NOT NULL, DateModified DATETIME NOT NULL, Pinned INTEGER)");
        old.execSQL("CREATE TABLE Collection_Media (_id INTEGER PRIMARY KEY AUTOINCREMENT, CollectionId INTEGER NOT NULL, Signature TEXT NOT NULL, PlayOrder INTEGER NOT NULL)");
        old.execSQL("CREATE INDEX MediaSignatureIndex ON Media(Signature)");
        old.execSQL("CREATE INDEX MediaLocalPathIndex ON Media(LocalPath)");
        old.execSQL("CREATE INDEX ArtworkLocalPathIndex ON Artwork(LocalPath)");
        // As the first rows of AUTOINCREMENT tables, the artist and album both get id 1, which the
        // album's ArtistId and the song's ArtistId and AlbumId refer to. ComposerId and GenreId 0
        // have no rows.
        old.execSQL("INSERT INTO Artists (Name, SortName, DateAdded) VALUES ('Artist', 'Artist', '2020-01-01 00:00:00')");
        old.execSQL("INSERT INTO Albums (Name, SortName, DateAdded, ArtistId) VALUES ('Album', 'Album', '2020-01-01 00:00:00', 1)");
        old.execSQL("INSERT INTO Media (Signature, DateAdded, LocalPath, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId)"
                + " VALUES ('sig', '2020-01-01 00:00:00', '/music/a.mp3', 10, 2, 'Song', 'Song', 1, 0, 1, 0)");
        // An installed database already has the views of its last open (the asset runs on every open).
        old.execSQL("CREATE VIEW MediaInfo AS SELECT Media.*, Artists.Name AS ArtistName, Albums.Name AS AlbumName"
                + " FROM Media LEFT JOIN Artists ON Media.ArtistId = Artists._id LEFT JOIN Albums ON Media.AlbumId = Albums._id");
        // Sets SQLite's user_version, which the open helper reads as the schema version, so the
        // migrations from 20 up to 27 run.
        old.setVersion(20);
        old.close();

        SupportSQLiteDatabase db = MediaDatabase.getInstance(context).getOpenHelper().getWritableDatabase();
        assertEquals(27, db.getVersion());
        try (Cursor c = db.query("SELECT FileName, DateAdded, Flags, RemotePath FROM Media")) {
            assertTrue(c.moveToFirst());
            // FileName is filled from the last segment of LocalPath: /music/a.mp3 gives a.mp3.
            assertEquals("a.mp3", c.getString(0));
            // The DATETIME text of the old row has become epoch milliseconds.
            assertEquals(1577836800000L, c.getLong(1));
            // Flags is null on a migrated row.
            assertTrue(c.isNull(2));
        }
        // MediaInfo must still join artist and album names after the tables change under it.
        try (Cursor c = db.query("SELECT ArtistName, AlbumName FROM MediaInfo")) {
            assertTrue(c.moveToFirst());
            assertEquals("Artist", c.getString(0));
            assertEquals("Album", c.getString(1));
        }
        // Querying a missing column would throw, so a returned cursor shows that Artwork.Signature
        // and Collections.RemoteId were added.
        assertNotNull(db.query("SELECT Signature FROM Artwork"));
        assertNotNull(db.query("SELECT RemoteId FROM Collections"));
    }

    /** A song the cloud reports removed is found by its exact id, not by another song of the source whose id differs in case. */
    @Test
    public void aRemovedCloudSongIsFoundByItsExactRemoteId() throws Exception {
        SupportSQLiteDatabase db = MediaDatabase.getInstance(context).getOpenHelper().getWritableDatabase();
        // Both rows share SourceId 1, and their RemoteIds differ only in letter case.
        String insert = "INSERT INTO Media (Signature, DateAdded, SourceId, RemoteId, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId)"
                + " VALUES (?, 0, 1, ?, 10, 2, ?, ?, 0, 0, 0, 0)";
        db.execSQL(insert, new Object[] {"s1", "1AbC", "One", "One"});
        db.execSQL(insert, new Object[] {"s2", "1aBc", "Two", "Two"});
        // A one-element array lets the lambda hand its result back to this thread.
        Long[] found = new Long[1];
        // Room refuses queries on the main thread.
        Thread lookup = new Thread(() -> found[0] = MediaDatabase.getInstance(context).songDao().findIdBySourceAndRemoteId(1, "1aBc"));
        lookup.start();
        // join waits for the lookup and makes its write to found visible here.
        lookup.join();
        try (Cursor c = db.query("SELECT _id FROM Media WHERE Title='Two'")) {
            assertTrue(c.moveToFirst());
            // The id found must be row Two's id, not row One's, whose RemoteId differs only in
            // case.
            assertEquals(Long.valueOf(c.getLong(0)), found[0]);
        }
    }

    /**
     * Returns the set of sqlite_master names of the given type. An empty set means none of that
     * type exists.
     */
    private static Set<String> names(SupportSQLiteDatabase db, String type) {
        Set<String> out = new HashSet<>();
        try (Cursor c = db.query("SELECT name FROM sqlite_master WHERE type=?", new Object[] {type})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
}
