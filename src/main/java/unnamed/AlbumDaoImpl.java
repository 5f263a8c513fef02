/*
 * Reads and writes album rows in the Albums table of a RoomDatabase, following the AlbumDao
 * contract. The constructor builds the insert, delete and update adapters and the shared update
 * statements once. Each write method then acquires its statement, binds its values, runs it in its
 * own transaction and releases it. Fixed read queries bind their arguments into pooled
 * RoomSQLiteQuery objects, while the other reads run a query the caller builds and map its columns
 * by name into Album and AlbumModel objects. The paged query and the list query map rows with
 * identical code.
 */
package unnamed;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every operation goes through the single RoomDatabase given to the constructor. Statement objects
 * are created once and reused per call through acquire and release.
 */
public final class AlbumDaoImpl implements AlbumDao {
    private final RoomDatabase database;
    /**
     * Writes all ten Album columns. A conflicting row is replaced rather than causing an error.
     */
    private final EntityInsertionAdapter insertAdapter;
    /**
     * Deletes by _id alone, taken from the entity.
     */
    private final EntityDeletionOrUpdateAdapter deleteAdapter;
    /**
     * Rewrites every column of the row whose _id equals the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;
    /**
     * Each SharedSQLiteStatement below wraps one fixed SQL string, compiled on demand and reused
     * by the matching method.
     */
    private final SharedSQLiteStatement deleteStatement;
    private final SharedSQLiteStatement updateArtworkIdStatement;
    private final SharedSQLiteStatement updateArtworkIdIfNullStatement;
    private final SharedSQLiteStatement updatePinnedStatement;
    private final SharedSQLiteStatement setFlagsStatement;
    private final SharedSQLiteStatement clearFlagsStatement;

    public AlbumDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<Album>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Album entity) {
                // Parameters 1 to 10 follow the column order in createQuery. Each nullable value
                // is bound as SQL NULL when absent.
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId().longValue());
                }
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getSortName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getSortName());
                }
                // Dates are stored as the Long returned by DateConverter.toTimestamp, and a null
                // result is stored as NULL.
                final Long _tmp = DateConverter.toTimestamp(entity.getDateAdded());
                if (_tmp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, _tmp.longValue());
                }
                // ArtistId is bound without a null check, unlike the other columns.
                statement.bindLong(5, entity.getArtistId());
                if (entity.getArtworkId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, entity.getArtworkId().longValue());
                }
                final Long _tmp_1 = DateConverter.toTimestamp(entity.getArtworkLocalSearchDate());
                if (_tmp_1 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp_1.longValue());
                }
                final Long _tmp_2 = DateConverter.toTimestamp(entity.getArtworkOnlineSearchDate());
                if (_tmp_2 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp_2.longValue());
                }
                // The Boolean Pinned value is stored as 1 or 0, and null stays NULL. The readers
                // below turn any nonzero value back into true.
                final Integer _tmp_3;
                if (entity.getPinned() == null) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = entity.getPinned() ? 1 : 0;
                }
                if (_tmp_3 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp_3);
                }
                if (entity.getFlags() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getFlags());
                }
            }

            @Override
            public String createQuery() {
                // If an insert would conflict, SQLite first deletes the conflicting row and then
                // writes this one, so the call never fails on a duplicate _id.
                return "INSERT OR REPLACE INTO `Albums`(`_id`,`Name`,`SortName`,`DateAdded`,`ArtistId`,`ArtworkId`,`ArtworkLocalSearchDate`,`ArtworkOnlineSearchDate`,`Pinned`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Album>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Albums` WHERE `_id` = ?";
            }
        @Override
        public void bind(final SupportSQLiteStatement statement, final Album entity) {
          // Only the id is bound, because the WHERE clause has a single parameter.
          if (entity.getId() == null) {
            statement.bindNull(1);
          } else {
            statement.bindLong(1, entity.getId());
          }
        }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Album>(database) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops the statement on a constraint conflict instead of
                // replacing another row.
                return "UPDATE OR ABORT `Albums` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`ArtistId` = ?,`ArtworkId` = ?,`ArtworkLocalSearchDate` = ?,`ArtworkOnlineSearchDate` = ?,`Pinned` = ?,`Flags` = ? WHERE `_id` = ?";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, Album entity) {
                if (entity.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, entity.getId().longValue());
                }
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getSortName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getSortName());
                }
                // Parameters 1 to 10 are bound exactly as in the insert adapter, so an Album
                // round-trips identically through insert and update.
                final Long _tmp = DateConverter.toTimestamp(entity.getDateAdded());
                if (_tmp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, _tmp.longValue());
                }
                statement.bindLong(5, entity.getArtistId());
                if (entity.getArtworkId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, entity.getArtworkId().longValue());
                }
                final Long _tmp_1 = DateConverter.toTimestamp(entity.getArtworkLocalSearchDate());
                if (_tmp_1 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp_1.longValue());
                }
                final Long _tmp_2 = DateConverter.toTimestamp(entity.getArtworkOnlineSearchDate());
                if (_tmp_2 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp_2.longValue());
                }
                final Integer _tmp_3;
                if (entity.getPinned() == null) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = entity.getPinned() ? 1 : 0;
                }
                if (_tmp_3 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, _tmp_3);
                }
                if (entity.getFlags() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getFlags());
                }
          // Parameter 11 feeds the WHERE clause, so the row changed is the one keyed by the
          // entity's own id. With a null id, `_id = NULL` is never true in SQL and no row changes.
          if (entity.getId() == null) {
            statement.bindNull(11);
          } else {
            statement.bindLong(11, entity.getId());
          }
        }
        };
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes at most one row, since _id is the key used for every lookup here.
                String query = "DELETE FROM Albums WHERE _id=?";
                return query;
            }
        };
        this.updateArtworkIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Sets the artwork and clears the lowest Flags bit in one statement. For example,
                // Flags 5 becomes 4, because 5 & ~1 = 4.
                String query = "UPDATE Albums SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?";
                return query;
            }
        };
        this.updateArtworkIdIfNullStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The extra ArtworkId IS NULL condition leaves albums that already have artwork
                // untouched, including their Flags.
                String query = "UPDATE Albums SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=? AND ArtworkId IS NULL";
                return query;
            }
        };
        this.updatePinnedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Pinned is written as whatever integer the caller passes.
                String query = "UPDATE Albums SET Pinned=? WHERE _id=?";
                return query;
            }
        };
        this.setFlagsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // ORs the mask into Flags. For example, Flags 5 with mask 2 gives 7. A NULL Flags
                // value stays NULL, because NULL | x is NULL in SQL.
                String query = "UPDATE Albums SET Flags = Flags | ? WHERE _id=?";
                return query;
            }
        };
        this.clearFlagsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Clears every bit in the mask. For example, Flags 7 with mask 4 gives 3 (7 & ~4).
                String query = "UPDATE Albums SET Flags = Flags & ~? WHERE _id=?";
                return query;
            }
        };
    }

    /**
     * The insert runs in its own transaction. setTransactionSuccessful is reached only if
     * insertAndReturnId does not throw, so a failure is rolled back by endTransaction.
     */
    @Override
    public long insert(final Album album) {
        database.beginTransaction();
        try {
            // Returns the row id of the newly written row, including when it replaced an existing
            // one.
            final long _result = insertAdapter.insertAndReturnId(album);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The statement is acquired before the transaction starts. It is released in finally after
     * endTransaction, so it goes back for reuse even when execution throws.
     */
    @Override
    public void updateAlbumArtwork(final long albumId, final long artworkId) {
        final SupportSQLiteStatement _stmt = updateArtworkIdStatement.acquire();
        database.beginTransaction();
        try {
            // Parameter 1 is the new ArtworkId and parameter 2 the album _id, in the order the
            // placeholders appear in the SQL.
            _stmt.bindLong(1, artworkId);
            _stmt.bindLong(2, albumId);
            // The affected-row count is discarded, so an unknown albumId updates nothing without
            // any signal to the caller.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateArtworkIdStatement.release(_stmt);
        }
    }

    /**
     * Follows the same acquire, transaction and release order as updateAlbumArtwork. It changes
     * zero rows when the album already has an ArtworkId.
     */
    @Override
    public void setArtworkIdIfNull(final long albumId, final long artworkId) {
        final SupportSQLiteStatement _stmt = updateArtworkIdIfNullStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.bindLong(1, artworkId);
            _stmt.bindLong(2, albumId);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateArtworkIdIfNullStatement.release(_stmt);
        }
    }

    /**
     * pinned is bound as given, without the 1/0 normalisation the insert adapter applies to
     * Boolean values. When read back, any nonzero value maps to true.
     */
    @Override
    public void setPinned(final long albumId, final int pinned) {
        final SupportSQLiteStatement _stmt = updatePinnedStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.bindLong(1, pinned);
            _stmt.bindLong(2, albumId);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updatePinnedStatement.release(_stmt);
        }
    }

    /**
     * Returns the number of rows changed: 1 when the album exists and 0 for an unknown id. That
     * lets callers tell whether the album was found.
     */
    @Override
    public int setFlags(final long albumId, final long flags) {
        final SupportSQLiteStatement _stmt = setFlagsStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.bindLong(1, flags);
            _stmt.bindLong(2, albumId);
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            setFlagsStatement.release(_stmt);
        }
    }

    /**
     * Mirrors setFlags but uses the clearing statement. The returned count is 0 when no album has
     * that id.
     */
    @Override
    public int clearFlags(final long albumId, final long flags) {
        final SupportSQLiteStatement _stmt = clearFlagsStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.bindLong(1, flags);
            _stmt.bindLong(2, albumId);
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
            clearFlagsStatement.release(_stmt);
        }
    }

    @Override
    public AlbumWithArtist getAlbumById(final long albumId) {
        // The LEFT OUTER JOIN keeps the album even when its ArtistId has no matching Artists row,
        // and the Artist column is then NULL. Both tables have a Name column, so the artist's is
        // aliased to Artist to keep the names distinct.
        final String _sql = "SELECT Albums._id, Albums.Name, Artists.Name AS Artist FROM Albums LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Albums._id=?";
        // Takes a pooled query object sized for one argument. It is returned to the pool by
        // release in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, albumId);
        final Cursor _cursor = database.query(_statement);
        try {
            // getColumnIndexOrThrow fails at once if the SQL stops producing these column names,
            // instead of reading the wrong column.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
            final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("Artist");
            final AlbumWithArtist _result;
            // Only the first row is read. A missing album yields null rather than an exception.
            if (_cursor.moveToFirst()) {
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpArtist;
                _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
                _result = new AlbumWithArtist(_tmpId, _tmpName, _tmpArtist);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Long> getIdsWithFlags(final long flags) {
        // Matches albums whose Flags share at least one bit with the mask. For example, Flags 6
        // matches mask 3 (6 & 3 = 2) but not mask 1 (6 & 1 = 0), and a NULL Flags value never
        // matches.
        final String _sql = "SELECT _id FROM Albums WHERE Flags & ? != 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, flags);
        final Cursor _cursor = database.query(_statement);
        try {
            // The list is presized to the cursor's row count so it never has to grow while
            // filling.
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                // A NULL _id becomes a null element rather than being skipped, so the list length
                // equals the row count.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Long getAlbumIdByName(final String albumName) {
        // The scalar subquery yields only the first artist with the given name. If no artist has
        // that name, it yields NULL and no album matches.
        final String _sql = "SELECT Albums._id FROM Albums WHERE Albums.Name=? AND Albums.ArtistId=(SELECT Artists._id FROM Artists WHERE Artists.Name=?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // The same name is bound to both the album and the artist parameter.
        if (albumName == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, albumName);
        }
        if (albumName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, albumName);
        }
        final Cursor _cursor = database.query(_statement);
        try {
            final Long _result;
            // Only the first matching id is returned, and no match gives null.
            if (_cursor.moveToFirst()) {
                final Long _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Runs a query the caller builds and reads only column 0 as a Long, so that query must select
     * the id first. It is not released here because the caller keeps ownership of it.
     */
    @Override
    public List<Long> queryIds(final SupportSQLiteQuery query) {
        final Cursor _cursor = database.query(query);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public List<String> queryStrings(final SupportSQLiteQuery query) {
        // Reads only column 0 as text and ignores any other columns. SQL NULL values come back as
        // null entries.
        final Cursor _cursor = database.query(query);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public DataSource.Factory<Integer, AlbumModel> getAlbumsPaged(final SupportSQLiteQuery query) {
        // Each create() call returns a new data source, because a paged list needs a fresh one
        // after the previous source is invalidated.
        return new DataSource.Factory<Integer, AlbumModel>() {
            @Override
            public DataSource create() {
                return createList();
            }

            public LimitOffsetDataSource<AlbumModel> createList() {
                // LimitOffsetDataSource runs the query one page at a time with LIMIT and OFFSET,
                // and is invalidated when the Albums table changes. The false argument means those
                // page queries are not wrapped in a transaction.
                return new LimitOffsetDataSource<AlbumModel>(database, query, false, "Albums") {
                    @Override
                    protected List<AlbumModel> convertRows(final Cursor _cursor) {
                        // getColumnIndex returns -1 for a column the query does not select. Each
                        // field below then falls back to null, or 0 for ArtistId, instead of
                        // failing, so one mapper serves queries with different column sets.
                        final int _cursorIndexOfArtistName = _cursor.getColumnIndex("ArtistName");
                        final int _cursorIndexOfArtworkLocalPath = _cursor.getColumnIndex("ArtworkLocalPath");
                        final int _cursorIndexOfArtworkVibrantColor = _cursor.getColumnIndex("ArtworkVibrantColor");
                        final int _cursorIndexOfArtworkDateModified = _cursor.getColumnIndex("ArtworkDateModified");
                        final int _cursorIndexOfMediaCount = _cursor.getColumnIndex("MediaCount");
                        final int _cursorIndexOfYear = _cursor.getColumnIndex("Year");
                        final int _cursorIndexOfMaxSourceType = _cursor.getColumnIndex("MaxSourceType");
                        final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
                        final int _cursorIndexOfName = _cursor.getColumnIndex("Name");
                        final int _cursorIndexOfSortName = _cursor.getColumnIndex("SortName");
                        final int _cursorIndexOfDateAdded = _cursor.getColumnIndex("DateAdded");
                        final int _cursorIndexOfArtistId = _cursor.getColumnIndex("ArtistId");
                        final int _cursorIndexOfArtworkId = _cursor.getColumnIndex("ArtworkId");
                        final int _cursorIndexOfArtworkLocalSearchDate = _cursor.getColumnIndex("ArtworkLocalSearchDate");
                        final int _cursorIndexOfArtworkOnlineSearchDate = _cursor.getColumnIndex("ArtworkOnlineSearchDate");
                        final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
                        final int _cursorIndexOfFlags = _cursor.getColumnIndex("Flags");
                        final List<AlbumModel> _result = new ArrayList<AlbumModel>(_cursor.getCount());
                        // Each row produces one AlbumModel that wraps an Album built from the
                        // Albums columns.
                        while (_cursor.moveToNext()) {
                            final Album _tmpAlbum;
                            final Long _tmpId;
                            // An id is null both when the column is absent and when its value is
                            // NULL.
                            if (_cursorIndexOfId == -1 || _cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = _cursor.getLong(_cursorIndexOfId);
                            }
                            final String _tmpName;
                            if (_cursorIndexOfName == -1) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfName);
                            }
                            final String _tmpSortName;
                            if (_cursorIndexOfSortName == -1) {
                                _tmpSortName = null;
                            } else {
                                _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
                            }
                            final Date _tmpDateAdded;
                            if (_cursorIndexOfDateAdded == -1) {
                                _tmpDateAdded = null;
                            } else {
                                final Long _tmp;
                                if (_cursor.isNull(_cursorIndexOfDateAdded)) {
                                    _tmp = null;
                                } else {
                                    _tmp = _cursor.getLong(_cursorIndexOfDateAdded);
                                }
                                // A NULL column is passed to DateConverter.toDate as a null Long.
                                _tmpDateAdded = DateConverter.toDate(_tmp);
                            }
                            final long _tmpArtistId;
                            if (_cursorIndexOfArtistId == -1) {
                                // ArtistId has no null form here, so an absent column gives 0.
                                _tmpArtistId = 0;
                            } else {
                                _tmpArtistId = _cursor.getLong(_cursorIndexOfArtistId);
                            }
                            final Long _tmpArtworkId;
                            if (_cursorIndexOfArtworkId == -1 || _cursor.isNull(_cursorIndexOfArtworkId)) {
                                _tmpArtworkId = null;
                            } else {
                                _tmpArtworkId = _cursor.getLong(_cursorIndexOfArtworkId);
                            }
                            final Date _tmpArtworkLocalSearchDate;
                            if (_cursorIndexOfArtworkLocalSearchDate == -1) {
                                _tmpArtworkLocalSearchDate = null;
                            } else {
                                final Long _tmp_1;
                                if (_cursor.isNull(_cursorIndexOfArtworkLocalSearchDate)) {
                                    _tmp_1 = null;
                                } else {
                                    _tmp_1 = _cursor.getLong(_cursorIndexOfArtworkLocalSearchDate);
                                }
                                _tmpArtworkLocalSearchDate = DateConverter.toDate(_tmp_1);
                            }
                            final Date _tmpArtworkOnlineSearchDate;
                            if (_cursorIndexOfArtworkOnlineSearchDate == -1) {
                                _tmpArtworkOnlineSearchDate = null;
                            } else {
                                final Long _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfArtworkOnlineSearchDate)) {
                                    _tmp_2 = null;
                                } else {
                                    _tmp_2 = _cursor.getLong(_cursorIndexOfArtworkOnlineSearchDate);
                                }
                                _tmpArtworkOnlineSearchDate = DateConverter.toDate(_tmp_2);
                            }
                            final Boolean _tmpPinned;
                            if (_cursorIndexOfPinned == -1) {
                                _tmpPinned = null;
                            } else {
                                final Integer _tmp_3;
                                if (_cursor.isNull(_cursorIndexOfPinned)) {
                                    _tmp_3 = null;
                                } else {
                                    _tmp_3 = _cursor.getInt(_cursorIndexOfPinned);
                                }
                                // Any nonzero integer reads as true, so 2 gives true and 0 gives
                                // false, while NULL stays null.
                                _tmpPinned = _tmp_3 == null ? null : _tmp_3 != 0;
                            }
                            final Long _tmpFlags;
                            if (_cursorIndexOfFlags == -1 || _cursor.isNull(_cursorIndexOfFlags)) {
                                _tmpFlags = null;
                            } else {
                                _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
                            }
                            // The ten base columns form the Album. The aggregate and joined
                            // columns below go only onto the AlbumModel wrapper.
                            _tmpAlbum = new Album(_tmpId, _tmpName, _tmpSortName, _tmpDateAdded, _tmpArtistId, _tmpArtworkId, _tmpArtworkLocalSearchDate, _tmpArtworkOnlineSearchDate, _tmpPinned, _tmpFlags);
                            final AlbumModel _item;
                            _item = new AlbumModel();
                            // A setter is called only when its column exists, so properties for
                            // absent columns keep whatever value AlbumModel starts with.
                            if (_cursorIndexOfArtistName != -1) {
                                final String _tmpArtistName;
                                _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
                                _item.setArtistName(_tmpArtistName);
                            }
                            if (_cursorIndexOfArtworkLocalPath != -1) {
                                final String _tmpArtworkLocalPath;
                                _tmpArtworkLocalPath = _cursor.getString(_cursorIndexOfArtworkLocalPath);
                                _item.setArtworkLocalPath(_tmpArtworkLocalPath);
                            }
                            // The Integer color is set to null when the column holds NULL, instead
                            // of being coerced to 0.
                            if (_cursorIndexOfArtworkVibrantColor != -1) {
                                final Integer _tmpArtworkVibrantColor;
                                if (_cursor.isNull(_cursorIndexOfArtworkVibrantColor)) {
                                    _tmpArtworkVibrantColor = null;
                                } else {
                                    _tmpArtworkVibrantColor = _cursor.getInt(_cursorIndexOfArtworkVibrantColor);
                                }
                                _item.setArtworkVibrantColor(_tmpArtworkVibrantColor);
                            }
                            if (_cursorIndexOfArtworkDateModified != -1) {
                                final Long _tmpArtworkDateModified;
                                if (_cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                                    _tmpArtworkDateModified = null;
                                } else {
                                    _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOfArtworkDateModified);
                                }
                                _item.setArtworkDateModified(_tmpArtworkDateModified);
                            }
                            // MediaCount and MaxSourceType are read as primitive ints with no null
                            // check, unlike Year and the artwork fields.
                            if (_cursorIndexOfMediaCount != -1) {
                                final int _tmpMediaCount;
                                _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
                                _item.setMediaCount(_tmpMediaCount);
                            }
                            if (_cursorIndexOfYear != -1) {
                                final Integer _tmpYear;
                                if (_cursor.isNull(_cursorIndexOfYear)) {
                                    _tmpYear = null;
                                } else {
                                    _tmpYear = _cursor.getInt(_cursorIndexOfYear);
                                }
                                _item.setYear(_tmpYear);
                            }
                            if (_cursorIndexOfMaxSourceType != -1) {
                                final int _tmpMaxSourceType;
                                _tmpMaxSourceType = _cursor.getInt(_cursorIndexOfMaxSourceType);
                                _item.setMaxSourceType(_tmpMaxSourceType);
                            }
                            // The Album is attached after the optional properties, and the
                            // finished item is added in cursor order.
                            _item.setAlbum(_tmpAlbum);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    /**
     * A synchronous counterpart of the paged mapper, it reads every row of the query at once and
     * maps each column exactly as convertRows does.
     */
    @Override
    public List<AlbumModel> getAlbumsForQuery(final SupportSQLiteQuery query) {
        final Cursor _cursor = database.query(query);
        try {
            // The same fallback applies here: a column the query does not select has index -1, and
            // its field stays null or 0.
            final int _cursorIndexOfArtistName = _cursor.getColumnIndex("ArtistName");
            final int _cursorIndexOfArtworkLocalPath = _cursor.getColumnIndex("ArtworkLocalPath");
            final int _cursorIndexOfArtworkVibrantColor = _cursor.getColumnIndex("ArtworkVibrantColor");
            final int _cursorIndexOfArtworkDateModified = _cursor.getColumnIndex("ArtworkDateModified");
            final int _cursorIndexOfMediaCount = _cursor.getColumnIndex("MediaCount");
            final int _cursorIndexOfYear = _cursor.getColumnIndex("Year");
            final int _cursorIndexOfMaxSourceType = _cursor.getColumnIndex("MaxSourceType");
            final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
            final int _cursorIndexOfName = _cursor.getColumnIndex("Name");
            final int _cursorIndexOfSortName = _cursor.getColumnIndex("SortName");
            final int _cursorIndexOfDateAdded = _cursor.getColumnIndex("DateAdded");
            final int _cursorIndexOfArtistId = _cursor.getColumnIndex("ArtistId");
            final int _cursorIndexOfArtworkId = _cursor.getColumnIndex("ArtworkId");
            final int _cursorIndexOfArtworkLocalSearchDate = _cursor.getColumnIndex("ArtworkLocalSearchDate");
            final int _cursorIndexOfArtworkOnlineSearchDate = _cursor.getColumnIndex("ArtworkOnlineSearchDate");
            final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
            final int _cursorIndexOfFlags = _cursor.getColumnIndex("Flags");
            final List<AlbumModel> _result = new ArrayList<AlbumModel>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Album _tmpAlbum;
                final Long _tmpId;
                if (_cursorIndexOfId == -1 || _cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getLong(_cursorIndexOfId);
                }
                final String _tmpName;
                if (_cursorIndexOfName == -1) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpSortName;
                if (_cursorIndexOfSortName == -1) {
                    _tmpSortName = null;
                } else {
                    _tmpSortName = _cursor.getString(_cursorIndexOfSortName);
                }
                final Date _tmpDateAdded;
                if (_cursorIndexOfDateAdded == -1) {
                    _tmpDateAdded = null;
                } else {
                    final Long _tmp;
                    if (_cursor.isNull(_cursorIndexOfDateAdded)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getLong(_cursorIndexOfDateAdded);
                    }
                    _tmpDateAdded = DateConverter.toDate(_tmp);
                }
                final long _tmpArtistId;
                if (_cursorIndexOfArtistId == -1) {
                    _tmpArtistId = 0;
                } else {
                    _tmpArtistId = _cursor.getLong(_cursorIndexOfArtistId);
                }
                final Long _tmpArtworkId;
                if (_cursorIndexOfArtworkId == -1 || _cursor.isNull(_cursorIndexOfArtworkId)) {
                    _tmpArtworkId = null;
                } else {
                    _tmpArtworkId = _cursor.getLong(_cursorIndexOfArtworkId);
                }
                final Date _tmpArtworkLocalSearchDate;
                if (_cursorIndexOfArtworkLocalSearchDate == -1) {
                    _tmpArtworkLocalSearchDate = null;
                } else {
                    final Long _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfArtworkLocalSearchDate)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getLong(_cursorIndexOfArtworkLocalSearchDate);
                    }
                    _tmpArtworkLocalSearchDate = DateConverter.toDate(_tmp_1);
                }
                final Date _tmpArtworkOnlineSearchDate;
                if (_cursorIndexOfArtworkOnlineSearchDate == -1) {
                    _tmpArtworkOnlineSearchDate = null;
                } else {
                    final Long _tmp_2;
                    if (_cursor.isNull(_cursorIndexOfArtworkOnlineSearchDate)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = _cursor.getLong(_cursorIndexOfArtworkOnlineSearchDate);
                    }
                    _tmpArtworkOnlineSearchDate = DateConverter.toDate(_tmp_2);
                }
                final Boolean _tmpPinned;
                if (_cursorIndexOfPinned == -1) {
                    _tmpPinned = null;
                } else {
                    final Integer _tmp_3;
                    if (_cursor.isNull(_cursorIndexOfPinned)) {
                        _tmp_3 = null;
                    } else {
                        _tmp_3 = _cursor.getInt(_cursorIndexOfPinned);
                    }
                    _tmpPinned = _tmp_3 == null ? null : _tmp_3 != 0;
                }
                final Long _tmpFlags;
                if (_cursorIndexOfFlags == -1 || _cursor.isNull(_cursorIndexOfFlags)) {
                    _tmpFlags = null;
                } else {
                    _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
                }
                // The Album is built from the base columns, and the extra columns are applied to
                // the AlbumModel below only when the query selects them.
                _tmpAlbum = new Album(_tmpId, _tmpName, _tmpSortName, _tmpDateAdded, _tmpArtistId, _tmpArtworkId, _tmpArtworkLocalSearchDate, _tmpArtworkOnlineSearchDate, _tmpPinned, _tmpFlags);
                final AlbumModel _item;
                _item = new AlbumModel();
                if (_cursorIndexOfArtistName != -1) {
                    final String _tmpArtistName;
                    _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
                    _item.setArtistName(_tmpArtistName);
                }
                if (_cursorIndexOfArtworkLocalPath != -1) {
                    final String _tmpArtworkLocalPath;
                    _tmpArtworkLocalPath = _cursor.getString(_cursorIndexOfArtworkLocalPath);
                    _item.setArtworkLocalPath(_tmpArtworkLocalPath);
                }
                if (_cursorIndexOfArtworkVibrantColor != -1) {
                    final Integer _tmpArtworkVibrantColor;
                    if (_cursor.isNull(_cursorIndexOfArtworkVibrantColor)) {
                        _tmpArtworkVibrantColor = null;
                    } else {
                        _tmpArtworkVibrantColor = _cursor.getInt(_cursorIndexOfArtworkVibrantColor);
                    }
                    _item.setArtworkVibrantColor(_tmpArtworkVibrantColor);
                }
                if (_cursorIndexOfArtworkDateModified != -1) {
                    final Long _tmpArtworkDateModified;
                    if (_cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                        _tmpArtworkDateModified = null;
                    } else {
                        _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOfArtworkDateModified);
                    }
                    _item.setArtworkDateModified(_tmpArtworkDateModified);
                }
                if (_cursorIndexOfMediaCount != -1) {
                    final int _tmpMediaCount;
                    _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
                    _item.setMediaCount(_tmpMediaCount);
                }
                if (_cursorIndexOfYear != -1) {
                    final Integer _tmpYear;
                    if (_cursor.isNull(_cursorIndexOfYear)) {
                        _tmpYear = null;
                    } else {
                        _tmpYear = _cursor.getInt(_cursorIndexOfYear);
                    }
                    _item.setYear(_tmpYear);
                }
                if (_cursorIndexOfMaxSourceType != -1) {
                    final int _tmpMaxSourceType;
                    _tmpMaxSourceType = _cursor.getInt(_cursorIndexOfMaxSourceType);
                    _item.setMaxSourceType(_tmpMaxSourceType);
                }
                _item.setAlbum(_tmpAlbum);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed whether mapping succeeds or throws. The query itself stays with
            // the caller.
            _cursor.close();
        }
    }
}
