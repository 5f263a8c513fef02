/*
 * Implements the Room database for a media library. It creates, drops, validates, clears and
 * observes ten SQLite tables, and hands out one lazily built DAO per accessor. Room calls
 * createOpenHelper, whose RoomOpenHelper delegate receives the SQLite lifecycle events:
 * createAllTables builds the schema, validateMigration checks it after migrations, and onOpen
 * stores the connection and starts the invalidation tracker. Several lists must stay in step with
 * one another: the table names in the CREATE, DROP, DELETE and tracker lists, and the column sets
 * checked in validateMigration. Every DAO accessor locks on this database instance and passes it
 * to the DAO it builds.
 */
package com.valreVel.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import unnamed.AlbumDao;
import unnamed.AlbumDaoImpl;
import unnamed.ArtistDao;
import unnamed.ArtistDaoImpl;
import unnamed.ArtworkDao;
import unnamed.ArtworkDaoImpl;
import unnamed.CollectionDao;
import unnamed.CollectionDaoImpl;
import unnamed.CollectionMediaDao;
import unnamed.CollectionMediaDaoImpl;
import unnamed.ComposerDao;
import unnamed.ComposerDaoImpl;
import androidx.room.DatabaseConfiguration;
import unnamed.FolderDao;
import unnamed.FolderDaoImpl;
import unnamed.GenreDao;
import unnamed.GenreDaoImpl;
import androidx.room.InvalidationTracker;
import unnamed.MediaDaoImpl;
import androidx.room.RoomOpenHelper;
import unnamed.SongDao;
import unnamed.SourceDao;
import unnamed.SourceDaoImpl;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.util.TableInfo;

/**
 * Concrete subclass of MediaDatabase. The ten volatile DAO fields start null and are filled on
 * first request, while schema work goes to the anonymous RoomOpenHelper.Delegate built in
 * createOpenHelper.
 */
public final class MediaDatabase_Impl extends MediaDatabase {
    /**
     * Cached DAO. It is volatile so the unsynchronized null check in artistDao() sees a fully
     * built instance published by another thread; each DAO field below follows the same rule.
     */
    private volatile ArtistDao artistDao;

    private volatile ComposerDao composerDao;

    private volatile AlbumDao albumDao;

    private volatile GenreDao genreDao;

    private volatile SourceDao sourceDao;

    private volatile FolderDao folderDao;

    /**
     * Typed as SongDao but filled with a MediaDaoImpl by songDao(). The field name differs from
     * the accessor name, so search for both when renaming either.
     */
    private volatile SongDao mediaDao;

    private volatile ArtworkDao artworkDao;

    private volatile CollectionDao collectionDao;

    private volatile CollectionMediaDao collectionMediaDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 27 is the schema version handed to RoomOpenHelper, and raising it starts upgrade
        // handling on existing files. The two strings passed after the delegate are identity
        // hashes that RoomOpenHelper checks against room_master_table, so the first must equal the
        // value inserted in createAllTables.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(27) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // INTEGER PRIMARY KEY AUTOINCREMENT makes SQLite hand out ids that never reuse a
                // deleted row's value. Name, SortName and DateAdded are required, while artwork,
                // biography, Pinned and Flags may be NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Artists` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `ArtworkId` INTEGER, `ArtworkSearchDate` INTEGER, `Biography` TEXT, `BiographySearchDate` INTEGER, `Pinned` INTEGER, `Flags` INTEGER)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Composers` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `Pinned` INTEGER)");
                // ArtistId is required but declared without a foreign key, so SQLite does not
                // check that a matching Artists row exists.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Albums` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `ArtistId` INTEGER NOT NULL, `ArtworkId` INTEGER, `ArtworkLocalSearchDate` INTEGER, `ArtworkOnlineSearchDate` INTEGER, `Pinned` INTEGER, `Flags` INTEGER)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Genres` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `Pinned` INTEGER)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Sources` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Type` INTEGER NOT NULL, `Info` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Folders` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Name` TEXT NOT NULL, `ParentId` INTEGER, `Pinned` INTEGER)");
                // Media is the widest table, with 29 columns. ArtistId, ComposerId, AlbumId and
                // GenreId are NOT NULL, so every insert must supply all four, while SourceId and
                // FolderId may be NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Signature` TEXT NOT NULL, `DateAdded` INTEGER NOT NULL, `SourceId` INTEGER, `RemoteId` TEXT, `Pinned` INTEGER, `LocalPath` TEXT, `RemotePath` TEXT, `FileName` TEXT, `FolderId` INTEGER, `Size` INTEGER NOT NULL, `Type` INTEGER NOT NULL, `MimeType` TEXT, `AudioCodec` INTEGER, `Title` TEXT NOT NULL, `SortTitle` TEXT NOT NULL, `ArtistId` INTEGER NOT NULL, `ComposerId` INTEGER NOT NULL, `AlbumId` INTEGER NOT NULL, `GenreId` INTEGER NOT NULL, `TrackNumber` INTEGER, `Duration` INTEGER, `Year` INTEGER, `PlayCount` INTEGER, `UserRating` INTEGER, `LastPlayPosition` INTEGER, `LastPlayDate` INTEGER, `ArtworkId` INTEGER, `Flags` INTEGER)");
                // Non-unique index, so two Media rows may share a Signature or a LocalPath. Its
                // name and column must match the TableInfo.Index entries for Media in
                // validateMigration.
                _db.execSQL("CREATE  INDEX `MediaSignatureIndex` ON `Media` (`Signature`)");
                _db.execSQL("CREATE  INDEX `MediaLocalPathIndex` ON `Media` (`LocalPath`)");
                // LocalPath is required while Signature and VibrantColor may be NULL. LocalPath
                // and Signature each get a non-unique index in the next two statements.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Artwork` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `LocalPath` TEXT NOT NULL, `Signature` TEXT, `DateModified` INTEGER NOT NULL, `VibrantColor` INTEGER)");
                _db.execSQL("CREATE  INDEX `ArtworkLocalPathIndex` ON `Artwork` (`LocalPath`)");
                _db.execSQL("CREATE  INDEX `ArtworkSignatureIndex` ON `Artwork` (`Signature`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Collections` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `RemoteId` TEXT, `Name` TEXT NOT NULL, `SortName` TEXT NOT NULL, `Type` INTEGER NOT NULL, `ArtworkId` INTEGER, `DateAdded` INTEGER NOT NULL, `DateModified` INTEGER NOT NULL, `Pinned` INTEGER)");
                // Links a collection to media through CollectionId and the Signature text rather
                // than a Media _id, with a required PlayOrder. No unique constraint exists, so the
                // same Signature may appear twice in one collection.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Collection_Media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `CollectionId` INTEGER NOT NULL, `Signature` TEXT NOT NULL, `PlayOrder` INTEGER NOT NULL)");
                // room_master_table is left out of dropAllTables, clearAllTables and the
                // invalidation tracker, so it survives all three.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row under the fixed id, so rerunning creation
                // overwrites the stored hash instead of adding a second row. The hash text must
                // equal the identity hash passed to RoomOpenHelper.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fa350bfdbdf98522c4c618236d4d07f2\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Artists`");
                _db.execSQL("DROP TABLE IF EXISTS `Composers`");
                _db.execSQL("DROP TABLE IF EXISTS `Albums`");
                _db.execSQL("DROP TABLE IF EXISTS `Genres`");
                _db.execSQL("DROP TABLE IF EXISTS `Sources`");
                _db.execSQL("DROP TABLE IF EXISTS `Folders`");
                _db.execSQL("DROP TABLE IF EXISTS `Media`");
                _db.execSQL("DROP TABLE IF EXISTS `Artwork`");
                _db.execSQL("DROP TABLE IF EXISTS `Collections`");
                _db.execSQL("DROP TABLE IF EXISTS `Collection_Media`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (MediaDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = MediaDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        MediaDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored on the database first, so it is already set when the
                // invalidation tracker is initialized on it and when user callbacks run.
                MediaDatabase_Impl.this.mDatabase = _db;
                MediaDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (MediaDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = MediaDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        MediaDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void validateMigration(SupportSQLiteDatabase _db) {
                // Initial capacity 10 equals the number of Artists columns put below.
                final HashMap<String, TableInfo.Column> _columnsArtists = new HashMap<String, TableInfo.Column>(10);
                // The Column arguments are name, declared type, NOT NULL flag and primary-key
                // position. _id gets position 1 and notNull false, matching INTEGER PRIMARY KEY
                // declared without NOT NULL. Name gets true because it is TEXT NOT NULL.
                _columnsArtists.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsArtists.put("Name", new TableInfo.Column("Name", "TEXT", true, 0));
                _columnsArtists.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0));
                _columnsArtists.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0));
                _columnsArtists.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0));
                _columnsArtists.put("ArtworkSearchDate", new TableInfo.Column("ArtworkSearchDate", "INTEGER", false, 0));
                _columnsArtists.put("Biography", new TableInfo.Column("Biography", "TEXT", false, 0));
                _columnsArtists.put("BiographySearchDate", new TableInfo.Column("BiographySearchDate", "INTEGER", false, 0));
                _columnsArtists.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0));
                _columnsArtists.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0));
                // Artists declares no foreign keys and no indices, so both expected sets are
                // empty.
                final HashSet<TableInfo.ForeignKey> _foreignKeysArtists = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesArtists = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoArtists = new TableInfo("Artists", _columnsArtists, _foreignKeysArtists, _indicesArtists);
                // TableInfo.read inspects the table actually present in _db. A column that a
                // migration added with a different type or nullability therefore shows up in the
                // comparison below.
                final TableInfo _existingArtists = TableInfo.read(_db, "Artists");
                if (!_infoArtists.equals(_existingArtists)) {
                    // The message prints both descriptions, Expected from this code and Found from
                    // the file, which shows which column or index differs.
                    throw new IllegalStateException("Migration didn't properly handle Artists(com.valreVel.db.models.Artist).\n"
                            + " Expected:\n" + _infoArtists + "\n"
                            + " Found:\n" + _existingArtists);
                }
                final HashMap<String, TableInfo.Column> _columnsComposers = new HashMap<String, TableInfo.Column>(5);
                _columnsComposers.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsComposers.put("Name", new TableInfo.Column("Name", "TEXT", true, 0));
                _columnsComposers.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0));
                _columnsComposers.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0));
                _columnsComposers.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysComposers = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesComposers = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoComposers = new TableInfo("Composers", _columnsComposers, _foreignKeysComposers, _indicesComposers);
                final TableInfo _existingComposers = TableInfo.read(_db, "Composers");
                if (!_infoComposers.equals(_existingComposers)) {
                    throw new IllegalStateException("Migration didn't properly handle Composers(com.valreVel.db.models.Composer).\n"
                            + " Expected:\n" + _infoComposers + "\n"
                            + " Found:\n" + _existingComposers);
                }
                final HashMap<String, TableInfo.Column> _columnsAlbums = new HashMap<String, TableInfo.Column>(10);
                _columnsAlbums.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsAlbums.put("Name", new TableInfo.Column("Name", "TEXT", true, 0));
                _columnsAlbums.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0));
                _columnsAlbums.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0));
                _columnsAlbums.put("ArtistId", new TableInfo.Column("ArtistId", "INTEGER", true, 0));
                _columnsAlbums.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0));
                _columnsAlbums.put("ArtworkLocalSearchDate", new TableInfo.Column("ArtworkLocalSearchDate", "INTEGER", false, 0));
                _columnsAlbums.put("ArtworkOnlineSearchDate", new TableInfo.Column("ArtworkOnlineSearchDate", "INTEGER", false, 0));
                _columnsAlbums.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0));
                _columnsAlbums.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAlbums = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAlbums = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAlbums = new TableInfo("Albums", _columnsAlbums, _foreignKeysAlbums, _indicesAlbums);
                final TableInfo _existingAlbums = TableInfo.read(_db, "Albums");
                if (!_infoAlbums.equals(_existingAlbums)) {
                    throw new IllegalStateException("Migration didn't properly handle Albums(com.valreVel.db.models.Album).\n"
                            + " Expected:\n" + _infoAlbums + "\n"
                            + " Found:\n" + _existingAlbums);
                }
                final HashMap<String, TableInfo.Column> _columnsGenres = new HashMap<String, TableInfo.Column>(5);
                _columnsGenres.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsGenres.put("Name", new TableInfo.Column("Name", "TEXT", true, 0));
                _columnsGenres.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0));
                _columnsGenres.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0));
                _columnsGenres.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGenres = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGenres = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGenres = new TableInfo("Genres", _columnsGenres, _foreignKeysGenres, _indicesGenres);
                final TableInfo _existingGenres = TableInfo.read(_db, "Genres");
                if (!_infoGenres.equals(_existingGenres)) {
                    throw new IllegalStateException("Migration didn't properly handle Genres(com.valreVel.db.models.Genre).\n"
                            + " Expected:\n" + _infoGenres + "\n"
                            + " Found:\n" + _existingGenres);
                }
                final HashMap<String, TableInfo.Column> _columnsSources = new HashMap<String, TableInfo.Column>(3);
                _columnsSources.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsSources.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0));
                _columnsSources.put("Info", new TableInfo.Column("Info", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSources = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSources = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSources = new TableInfo("Sources", _columnsSources, _foreignKeysSources, _indicesSources);
                final TableInfo _existingSources = TableInfo.read(_db, "Sources");
                if (!_infoSources.equals(_existingSources)) {
                    throw new IllegalStateException("Migration didn't properly handle Sources(com.valreVel.db.models.Source).\n"
                            + " Expected:\n" + _infoSources + "\n"
                            + " Found:\n" + _existingSources);
                }
                final HashMap<String, TableInfo.Column> _columnsFolders = new HashMap<String, TableInfo.Column>(4);
                _columnsFolders.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsFolders.put("Name", new TableInfo.Column("Name", "TEXT", true, 0));
                _columnsFolders.put("ParentId", new TableInfo.Column("ParentId", "INTEGER", false, 0));
                _columnsFolders.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFolders = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFolders = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoFolders = new TableInfo("Folders", _columnsFolders, _foreignKeysFolders, _indicesFolders);
                final TableInfo _existingFolders = TableInfo.read(_db, "Folders");
                if (!_infoFolders.equals(_existingFolders)) {
                    throw new IllegalStateException("Migration didn't properly handle Folders(com.valreVel.db.models.Folder).\n"
                            + " Expected:\n" + _infoFolders + "\n"
                            + " Found:\n" + _existingFolders);
                }
                // Capacity 29 matches the Media column count. A new Media column needs a put here
                // as well as in the CREATE statement, or every upgraded file fails validation.
                final HashMap<String, TableInfo.Column> _columnsMedia = new HashMap<String, TableInfo.Column>(29);
                _columnsMedia.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsMedia.put("Signature", new TableInfo.Column("Signature", "TEXT", true, 0));
                _columnsMedia.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0));
                _columnsMedia.put("SourceId", new TableInfo.Column("SourceId", "INTEGER", false, 0));
                _columnsMedia.put("RemoteId", new TableInfo.Column("RemoteId", "TEXT", false, 0));
                _columnsMedia.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0));
                _columnsMedia.put("LocalPath", new TableInfo.Column("LocalPath", "TEXT", false, 0));
                _columnsMedia.put("RemotePath", new TableInfo.Column("RemotePath", "TEXT", false, 0));
                _columnsMedia.put("FileName", new TableInfo.Column("FileName", "TEXT", false, 0));
                _columnsMedia.put("FolderId", new TableInfo.Column("FolderId", "INTEGER", false, 0));
                _columnsMedia.put("Size", new TableInfo.Column("Size", "INTEGER", true, 0));
                _columnsMedia.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0));
                _columnsMedia.put("MimeType", new TableInfo.Column("MimeType", "TEXT", false, 0));
                _columnsMedia.put("AudioCodec", new TableInfo.Column("AudioCodec", "INTEGER", false, 0));
                _columnsMedia.put("Title", new TableInfo.Column("Title", "TEXT", true, 0));
                _columnsMedia.put("SortTitle", new TableInfo.Column("SortTitle", "TEXT", true, 0));
                _columnsMedia.put("ArtistId", new TableInfo.Column("ArtistId", "INTEGER", true, 0));
                _columnsMedia.put("ComposerId", new TableInfo.Column("ComposerId", "INTEGER", true, 0));
                _columnsMedia.put("AlbumId", new TableInfo.Column("AlbumId", "INTEGER", true, 0));
                _columnsMedia.put("GenreId", new TableInfo.Column("GenreId", "INTEGER", true, 0));
                _columnsMedia.put("TrackNumber", new TableInfo.Column("TrackNumber", "INTEGER", false, 0));
                _columnsMedia.put("Duration", new TableInfo.Column("Duration", "INTEGER", false, 0));
                _columnsMedia.put("Year", new TableInfo.Column("Year", "INTEGER", false, 0));
                _columnsMedia.put("PlayCount", new TableInfo.Column("PlayCount", "INTEGER", false, 0));
                _columnsMedia.put("UserRating", new TableInfo.Column("UserRating", "INTEGER", false, 0));
                _columnsMedia.put("LastPlayPosition", new TableInfo.Column("LastPlayPosition", "INTEGER", false, 0));
                _columnsMedia.put("LastPlayDate", new TableInfo.Column("LastPlayDate", "INTEGER", false, 0));
                _columnsMedia.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0));
                _columnsMedia.put("Flags", new TableInfo.Column("Flags", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMedia = new HashSet<TableInfo.ForeignKey>(0);
                // Media is one of two tables with expected indices. Each Index gives the name, a
                // uniqueness flag of false and the indexed column list, and all three must match
                // the CREATE INDEX statements in createAllTables.
                final HashSet<TableInfo.Index> _indicesMedia = new HashSet<TableInfo.Index>(2);
                _indicesMedia.add(new TableInfo.Index("MediaSignatureIndex", false, Arrays.asList("Signature")));
                _indicesMedia.add(new TableInfo.Index("MediaLocalPathIndex", false, Arrays.asList("LocalPath")));
                final TableInfo _infoMedia = new TableInfo("Media", _columnsMedia, _foreignKeysMedia, _indicesMedia);
                final TableInfo _existingMedia = TableInfo.read(_db, "Media");
                if (!_infoMedia.equals(_existingMedia)) {
                    throw new IllegalStateException("Migration didn't properly handle Media(com.valreVel.db.models.Media).\n"
                            + " Expected:\n" + _infoMedia + "\n"
                            + " Found:\n" + _existingMedia);
                }
                final HashMap<String, TableInfo.Column> _columnsArtwork = new HashMap<String, TableInfo.Column>(5);
                _columnsArtwork.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsArtwork.put("LocalPath", new TableInfo.Column("LocalPath", "TEXT", true, 0));
                _columnsArtwork.put("Signature", new TableInfo.Column("Signature", "TEXT", false, 0));
                _columnsArtwork.put("DateModified", new TableInfo.Column("DateModified", "INTEGER", true, 0));
                _columnsArtwork.put("VibrantColor", new TableInfo.Column("VibrantColor", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysArtwork = new HashSet<TableInfo.ForeignKey>(0);
                // The two expected Artwork indices are both non-unique and mirror
                // ArtworkLocalPathIndex and ArtworkSignatureIndex. They sit in a HashSet, so the
                // order of these adds does not matter.
                final HashSet<TableInfo.Index> _indicesArtwork = new HashSet<TableInfo.Index>(2);
                _indicesArtwork.add(new TableInfo.Index("ArtworkLocalPathIndex", false, Arrays.asList("LocalPath")));
                _indicesArtwork.add(new TableInfo.Index("ArtworkSignatureIndex", false, Arrays.asList("Signature")));
                final TableInfo _infoArtwork = new TableInfo("Artwork", _columnsArtwork, _foreignKeysArtwork, _indicesArtwork);
                final TableInfo _existingArtwork = TableInfo.read(_db, "Artwork");
                if (!_infoArtwork.equals(_existingArtwork)) {
                    throw new IllegalStateException("Migration didn't properly handle Artwork(com.valreVel.db.models.Artwork).\n"
                            + " Expected:\n" + _infoArtwork + "\n"
                            + " Found:\n" + _existingArtwork);
                }
                // Nine Collections columns. Besides _id and Pinned, only RemoteId and ArtworkId
                // are expected to be nullable.
                final HashMap<String, TableInfo.Column> _columnsCollections = new HashMap<String, TableInfo.Column>(9);
                _columnsCollections.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsCollections.put("RemoteId", new TableInfo.Column("RemoteId", "TEXT", false, 0));
                _columnsCollections.put("Name", new TableInfo.Column("Name", "TEXT", true, 0));
                _columnsCollections.put("SortName", new TableInfo.Column("SortName", "TEXT", true, 0));
                _columnsCollections.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0));
                _columnsCollections.put("ArtworkId", new TableInfo.Column("ArtworkId", "INTEGER", false, 0));
                _columnsCollections.put("DateAdded", new TableInfo.Column("DateAdded", "INTEGER", true, 0));
                _columnsCollections.put("DateModified", new TableInfo.Column("DateModified", "INTEGER", true, 0));
                _columnsCollections.put("Pinned", new TableInfo.Column("Pinned", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCollections = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCollections = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCollections = new TableInfo("Collections", _columnsCollections, _foreignKeysCollections, _indicesCollections);
                final TableInfo _existingCollections = TableInfo.read(_db, "Collections");
                if (!_infoCollections.equals(_existingCollections)) {
                    throw new IllegalStateException("Migration didn't properly handle Collections(com.valreVel.db.models.Collection).\n"
                            + " Expected:\n" + _infoCollections + "\n"
                            + " Found:\n" + _existingCollections);
                }
                // Collection_Media is the last table checked. CollectionId, Signature and
                // PlayOrder are expected NOT NULL, matching their declarations.
                final HashMap<String, TableInfo.Column> _columnsCollectionMedia = new HashMap<String, TableInfo.Column>(4);
                _columnsCollectionMedia.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1));
                _columnsCollectionMedia.put("CollectionId", new TableInfo.Column("CollectionId", "INTEGER", true, 0));
                _columnsCollectionMedia.put("Signature", new TableInfo.Column("Signature", "TEXT", true, 0));
                _columnsCollectionMedia.put("PlayOrder", new TableInfo.Column("PlayOrder", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionMedia = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCollectionMedia = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCollectionMedia = new TableInfo("Collection_Media", _columnsCollectionMedia, _foreignKeysCollectionMedia, _indicesCollectionMedia);
                final TableInfo _existingCollectionMedia = TableInfo.read(_db, "Collection_Media");
                if (!_infoCollectionMedia.equals(_existingCollectionMedia)) {
                    throw new IllegalStateException("Migration didn't properly handle Collection_Media(com.valreVel.db.models.CollectionMedia).\n"
                            + " Expected:\n" + _infoCollectionMedia + "\n"
                            + " Found:\n" + _existingCollectionMedia);
                }
            }
        }, "fa350bfdbdf98522c4c618236d4d07f2", "9511695afaf2e63437f6bb6931bdcbb4");
        // Takes the context and file name from Room's DatabaseConfiguration and registers
        // openHelper as the callback. That callback is the path by which schema creation, upgrades
        // and opens reach the delegate above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build();
        // The factory supplied in the configuration decides which SQLite implementation backs the
        // helper. The helper is returned as built, and schema work waits until a connection is
        // first requested from it.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "Artists","Composers","Albums","Genres","Sources","Folders","Media","Artwork","Collections","Collection_Media");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        // The writable connection is obtained before the try, so the finally block can checkpoint
        // it even when a DELETE throws.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction is opened through the database rather than on _db, so Room's
            // transaction handling applies. If any DELETE throws, setTransactionSuccessful is
            // skipped and endTransaction rolls back every table.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Artists`");
            _db.execSQL("DELETE FROM `Composers`");
            _db.execSQL("DELETE FROM `Albums`");
            _db.execSQL("DELETE FROM `Genres`");
            _db.execSQL("DELETE FROM `Sources`");
            _db.execSQL("DELETE FROM `Folders`");
            _db.execSQL("DELETE FROM `Media`");
            _db.execSQL("DELETE FROM `Artwork`");
            _db.execSQL("DELETE FROM `Collections`");
            _db.execSQL("DELETE FROM `Collection_Media`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Flush the write-ahead log, then reclaim space unless an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction. When clearAllTables runs within a
            // caller's transaction, the file is therefore left uncompacted.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ArtistDao artistDao() {
        if (artistDao != null) {
            return artistDao;
        } else {
            synchronized(this) {
                // Checked again under the lock because another thread may have filled the field
                // between the unlocked check and acquiring the monitor.
                if(artistDao == null) {
                    artistDao = new ArtistDaoImpl(this);
                }
                return artistDao;
            }
        }
    }

    @Override
    public ComposerDao composerDao() {
        if (composerDao != null) {
            return composerDao;
        } else {
            synchronized(this) {
                if(composerDao == null) {
                    composerDao = new ComposerDaoImpl(this);
                }
                return composerDao;
            }
        }
    }

    @Override
    public AlbumDao albumDao() {
        if (albumDao != null) {
            return albumDao;
        } else {
            synchronized(this) {
                if(albumDao == null) {
                    albumDao = new AlbumDaoImpl(this);
                }
                return albumDao;
            }
        }
    }

    @Override
    public GenreDao genreDao() {
        if (genreDao != null) {
            return genreDao;
        } else {
            synchronized(this) {
                if(genreDao == null) {
                    genreDao = new GenreDaoImpl(this);
                }
                return genreDao;
            }
        }
    }

    @Override
    public SourceDao sourceDao() {
        if (sourceDao != null) {
            return sourceDao;
        } else {
            synchronized(this) {
                if(sourceDao == null) {
                    sourceDao = new SourceDaoImpl(this);
                }
                return sourceDao;
            }
        }
    }

    @Override
    public FolderDao folderDao() {
        if (folderDao != null) {
            return folderDao;
        } else {
            synchronized(this) {
                if(folderDao == null) {
                    folderDao = new FolderDaoImpl(this);
                }
                return folderDao;
            }
        }
    }

    @Override
    public SongDao songDao() {
        if (mediaDao != null) {
            return mediaDao;
        } else {
            synchronized(this) {
                if(mediaDao == null) {
                    mediaDao = new MediaDaoImpl(this);
                }
                return mediaDao;
            }
        }
    }

    @Override
    public ArtworkDao artworkDao() {
        if (artworkDao != null) {
            return artworkDao;
        } else {
            synchronized(this) {
                if(artworkDao == null) {
                    artworkDao = new ArtworkDaoImpl(this);
                }
                return artworkDao;
            }
        }
    }

    @Override
    public CollectionDao collectionDao() {
        if (collectionDao != null) {
            return collectionDao;
        } else {
            synchronized(this) {
                if(collectionDao == null) {
                    collectionDao = new CollectionDaoImpl(this);
                }
                return collectionDao;
            }
        }
    }

    @Override
    public CollectionMediaDao collectionMediaDao() {
        if (collectionMediaDao != null) {
            return collectionMediaDao;
        } else {
            synchronized(this) {
                if(collectionMediaDao == null) {
                    collectionMediaDao = new CollectionMediaDaoImpl(this);
                }
                return collectionMediaDao;
            }
        }
    }
}
