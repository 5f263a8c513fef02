/*
 * Implements GenreDao on a Room database. The constructor builds insert, delete and update
 * adapters for Genre objects and shared statements for delete-by-id and pin changes, and the write
 * methods use them. Each write runs inside a transaction that is marked successful only after its
 * statement returns, so a thrown error leaves endTransaction to roll back. The read methods run
 * caller-supplied queries and map each cursor row to a Long, a String or a GenreWithCounts. The
 * genre mapping appears twice: once for a paged data source tied to the Genres table and once for
 * a plain list.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.room.RoomDatabase;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class GenreDaoImpl implements GenreDao {
    /**
     * All adapters, statements, queries and transactions in this class go through this database.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Genre> __insertAdapterOfGenre;

    private final EntityDeletionOrUpdateAdapter<Genre> __deleteAdapterOfGenre;

    private final EntityDeletionOrUpdateAdapter<Genre> __updateAdapterOfGenre;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    private final SharedSQLiteStatement __preparedStmtOfSetPinned;

    public GenreDaoImpl(RoomDatabase db) {
        this.__db = db;
        // INSERT OR REPLACE means that a row whose _id already exists is removed and written again
        // instead of raising a conflict.
        this.__insertAdapterOfGenre = new EntityInsertionAdapter<Genre>(db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Genres`(`_id`,`Name`,`SortName`,`DateAdded`,`Pinned`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Genre entity) {
                // Each nullable property binds SQL NULL when absent, because bindLong and
                // bindString need values. Parameters follow the column list: _id, Name, SortName,
                // DateAdded, Pinned.
                if (entity.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, entity.getId());
                }
                if (entity.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.getName());
                }
                if (entity.getSortName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.getSortName());
                }
                // DateConverter turns the Date into the Long stored in DateAdded; a null result is
                // bound as NULL.
                final Long _tmp = DateConverter.toTimestamp(entity.getDateAdded());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                // Pinned is stored as an integer: true binds 1, false binds 0 and null binds NULL.
                final Integer _tmp_1 = entity.getPinned() == null ? null : (entity.getPinned() ? 1 : 0);
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp_1);
                }
            }
        };
        // Deletes by primary key, so only the entity's id is bound.
        this.__deleteAdapterOfGenre = new EntityDeletionOrUpdateAdapter<Genre>(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Genres` WHERE `_id` = ?";
            }
        @Override
        public void bind(final SupportSQLiteStatement stmt, final Genre entity) {
          if (entity.getId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindLong(1, entity.getId());
          }
        }
        };
        this.__updateAdapterOfGenre = new EntityDeletionOrUpdateAdapter<Genre>(db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops the statement on a constraint conflict. _id is both set
                // from the entity and matched in the WHERE clause.
                return "UPDATE OR ABORT `Genres` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`Pinned` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Genre entity) {
                if (entity.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, entity.getId());
                }
                if (entity.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.getName());
                }
                if (entity.getSortName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.getSortName());
                }
                final Long _tmp = DateConverter.toTimestamp(entity.getDateAdded());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                final Integer _tmp_1 = entity.getPinned() == null ? null : (entity.getPinned() ? 1 : 0);
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp_1);
                }
          // The sixth parameter is the WHERE id, bound after the five SET values. With a null id
          // the WHERE clause matches no row, because _id = NULL is never true in SQL.
          if (entity.getId() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindLong(6, entity.getId());
          }
        }
        };
        // Shared statements are compiled once and reused through acquire and release, with fresh
        // values bound on each call.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Genres WHERE _id=?";
                return _query;
            }
        };
        this.__preparedStmtOfSetPinned = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Parameter 1 is the new Pinned value and parameter 2 is the id; updatePinned
                // binds them in that order.
                final String _query = "UPDATE Genres SET Pinned=? WHERE _id=?";
                return _query;
            }
        };
    }

    @Override
    public long insert(final Genre item) {
        __db.beginTransaction();
        try {
            // insertAndReturnId returns the row id of the row just written.
            final long _result = __insertAdapterOfGenre.insertAndReturnId(item);
            // Reached only if the insert did not throw; otherwise endTransaction rolls the
            // transaction back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updatePinned(final long id, final int pinned) {
        // Acquired before the transaction and released in finally, after endTransaction, so the
        // shared statement is handed back even when the update fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetPinned.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // pinned is bound as given, so callers pass the same 0 or 1 encoding that the insert
            // adapter writes.
            _stmt.bindLong(_argIndex, pinned);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, id);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfSetPinned.release(_stmt);
        }
    }

    @Override
    public List<Long> queryIds(SupportSQLiteQuery query) {
        // Runs the query exactly as given and reads only its first column.
        final Cursor _cursor = __db.query(query);
        try {
            // getCount sizes the list up front to the number of result rows; an empty result gives
            // an empty list.
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                final Long _tmp;
                // A NULL in column 0 is checked first and added as a null element, so the list can
                // hold nulls.
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(0);
                }
                _item = _tmp;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public List<String> queryStrings(SupportSQLiteQuery query) {
        final Cursor _cursor = __db.query(query);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                // The value is taken straight from getString(0) with no NULL check.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }

    @Override
    public DataSource.Factory<Integer, GenreWithCounts> createGenrePagingFactory(final SupportSQLiteQuery query) {
        // Each create call builds a new LimitOffsetDataSource over the same query, so a source
        // that was invalidated can be replaced by a fresh one.
        return new DataSource.Factory<Integer, GenreWithCounts>() {
            @Override
            public DataSource<Integer, GenreWithCounts> create() {
                return createQuerySource();
            }

            public LimitOffsetDataSource<GenreWithCounts> createQuerySource() {
                // Passing the Genres table name ties invalidation to that table, so a write to
                // Genres invalidates this source. The false argument means pages are not loaded
                // inside a transaction.
                return new LimitOffsetDataSource<GenreWithCounts>(__db, query, false, new String[]{"Genres"}) {
                    @Override
                    protected List<GenreWithCounts> convertRows(Cursor cursor) {
                        // Column indices are looked up by name once per page. getColumnIndex
                        // returns -1 for a column the query did not select, and each field below
                        // falls back when that happens.
                        final int _cursorIndexOfArtistCount = cursor.getColumnIndex("ArtistCount");
                        final int _cursorIndexOfAlbumCount = cursor.getColumnIndex("AlbumCount");
                        final int _cursorIndexOfMediaCount = cursor.getColumnIndex("MediaCount");
                        final int _cursorIndexOfMaxSourceType = cursor.getColumnIndex("MaxSourceType");
                        final int _cursorIndexOfId = cursor.getColumnIndex("_id");
                        final int _cursorIndexOfName = cursor.getColumnIndex("Name");
                        final int _cursorIndexOfSortName = cursor.getColumnIndex("SortName");
                        final int _cursorIndexOfDateAdded = cursor.getColumnIndex("DateAdded");
                        final int _cursorIndexOfPinned = cursor.getColumnIndex("Pinned");
                        final List<GenreWithCounts> _result = new ArrayList<GenreWithCounts>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            final Genre _item_1;
                            final Long _tmpId;
                            // Id becomes null when the column is missing or holds NULL.
                            if (_cursorIndexOfId == -1 || cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = cursor.getLong(_cursorIndexOfId);
                            }
                            final String _tmpName;
                            // Name and SortName are null only when the column is missing; a column
                            // that is present is read with getString without a NULL check.
                            if (_cursorIndexOfName == -1) {
                                _tmpName = null;
                            } else {
                                _tmpName = cursor.getString(_cursorIndexOfName);
                            }
                            final String _tmpSortName;
                            if (_cursorIndexOfSortName == -1) {
                                _tmpSortName = null;
                            } else {
                                _tmpSortName = cursor.getString(_cursorIndexOfSortName);
                            }
                            final Date _tmpDateAdded;
                            // A missing DateAdded column gives a null date. A NULL value is passed
                            // to DateConverter.toDate as null.
                            if (_cursorIndexOfDateAdded == -1) {
                                _tmpDateAdded = null;
                            } else {
                                final Long _tmp;
                                if (cursor.isNull(_cursorIndexOfDateAdded)) {
                                    _tmp = null;
                                } else {
                                    _tmp = cursor.getLong(_cursorIndexOfDateAdded);
                                }
                                _tmpDateAdded = DateConverter.toDate(_tmp);
                            }
                            final Boolean _tmpPinned;
                            if (_cursorIndexOfPinned != -1) {
                                final Integer _tmp_1;
                                if (cursor.isNull(_cursorIndexOfPinned)) {
                                    _tmp_1 = null;
                                } else {
                                    _tmp_1 = cursor.getInt(_cursorIndexOfPinned);
                                }
                                // Any non-zero integer reads as true, 0 as false and NULL as null;
                                // for example, a stored 1 gives Boolean true.
                                _tmpPinned = _tmp_1 == null ? null : _tmp_1 != 0;
                            } else {
                                _tmpPinned = null;
                            }
                            _item_1 = new Genre(_tmpId, _tmpName, _tmpSortName, _tmpDateAdded, _tmpPinned);
                            final GenreWithCounts _item = new GenreWithCounts();
                            // Counts and MaxSourceType are set only when their columns exist;
                            // otherwise GenreWithCounts keeps whatever its constructor set.
                            if (_cursorIndexOfArtistCount != -1) {
                                _item.setArtistCount(cursor.getInt(_cursorIndexOfArtistCount));
                            }
                            if (_cursorIndexOfAlbumCount != -1) {
                                _item.setAlbumCount(cursor.getInt(_cursorIndexOfAlbumCount));
                            }
                            if (_cursorIndexOfMediaCount != -1) {
                                _item.setMediaCount(cursor.getInt(_cursorIndexOfMediaCount));
                            }
                            if (_cursorIndexOfMaxSourceType != -1) {
                                _item.setMaxSourceType(cursor.getInt(_cursorIndexOfMaxSourceType));
                            }
                            // The Genre built from the row's base columns is attached after the
                            // counts are set.
                            _item.setGenre(_item_1);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    @Override
    public List<GenreWithCounts> queryGenres(SupportSQLiteQuery query) {
        // Uses the same row mapping as the paging source, but reads the whole result at once. The
        // cursor is closed in finally even if mapping throws.
        final Cursor _cursor = __db.query(query);
        try {
            final int _cursorIndexOfArtistCount = _cursor.getColumnIndex("ArtistCount");
            final int _cursorIndexOfAlbumCount = _cursor.getColumnIndex("AlbumCount");
            final int _cursorIndexOfMediaCount = _cursor.getColumnIndex("MediaCount");
            final int _cursorIndexOfMaxSourceType = _cursor.getColumnIndex("MaxSourceType");
            final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
            final int _cursorIndexOfName = _cursor.getColumnIndex("Name");
            final int _cursorIndexOfSortName = _cursor.getColumnIndex("SortName");
            final int _cursorIndexOfDateAdded = _cursor.getColumnIndex("DateAdded");
            final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
            // The list is sized from getCount; an empty result returns an empty list, not null.
            final List<GenreWithCounts> _result = new ArrayList<GenreWithCounts>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Genre _item_1;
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
                final Boolean _tmpPinned;
                if (_cursorIndexOfPinned != -1) {
                    final Integer _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfPinned)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getInt(_cursorIndexOfPinned);
                    }
                    _tmpPinned = _tmp_1 == null ? null : _tmp_1 != 0;
                } else {
                    _tmpPinned = null;
                }
                // A Genre is built even when every one of its columns is missing, in which case
                // all five values are null.
                _item_1 = new Genre(_tmpId, _tmpName, _tmpSortName, _tmpDateAdded, _tmpPinned);
                final GenreWithCounts _item = new GenreWithCounts();
                if (_cursorIndexOfArtistCount != -1) {
                    _item.setArtistCount(_cursor.getInt(_cursorIndexOfArtistCount));
                }
                if (_cursorIndexOfAlbumCount != -1) {
                    _item.setAlbumCount(_cursor.getInt(_cursorIndexOfAlbumCount));
                }
                if (_cursorIndexOfMediaCount != -1) {
                    _item.setMediaCount(_cursor.getInt(_cursorIndexOfMediaCount));
                }
                if (_cursorIndexOfMaxSourceType != -1) {
                    _item.setMaxSourceType(_cursor.getInt(_cursorIndexOfMaxSourceType));
                }
                _item.setGenre(_item_1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }
}
