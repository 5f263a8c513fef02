/*
 * Implements SourceDao on a Room database. The constructor builds adapters for inserting, deleting
 * and updating Source rows and a shared delete-by-id statement. Writes run in a transaction that
 * commits only if the statement completes. The id lookups use pooled RoomSQLiteQuery objects and
 * return the first matching id or null, while queryIds and queryStrings map column 0 of any caller
 * query to a list.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.room.RoomDatabase;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class SourceDaoImpl implements SourceDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Source> __insertAdapterOfSource;

    private final EntityDeletionOrUpdateAdapter<Source> __deleteAdapterOfSource;

    private final EntityDeletionOrUpdateAdapter<Source> __updateAdapterOfSource;

    private final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public SourceDaoImpl(RoomDatabase db) {
        this.__db = db;
        this.__insertAdapterOfSource = new EntityInsertionAdapter<Source>(db) {
            @Override
            public String createQuery() {
                // A Source whose _id already exists replaces the stored row instead of failing.
                return "INSERT OR REPLACE INTO `Sources`(`_id`,`Type`,`Info`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Source entity) {
                if (entity.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, entity.getId());
                }
                // Type is bound with bindLong and no null check, unlike _id and Info.
                stmt.bindLong(2, entity.getType());
                if (entity.getInfo() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.getInfo());
                }
            }
        };
        this.__deleteAdapterOfSource = new EntityDeletionOrUpdateAdapter<Source>(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Sources` WHERE `_id` = ?";
            }
        @Override
        public void bind(final SupportSQLiteStatement stmt, final Source entity) {
          if (entity.getId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindLong(1, entity.getId());
          }
        }
        };
        this.__updateAdapterOfSource = new EntityDeletionOrUpdateAdapter<Source>(db) {
            @Override
            public String createQuery() {
                // Parameter 4 is the WHERE id, bound after the three SET values; a null id binds
                // NULL there, and _id = NULL never matches.
                return "UPDATE OR ABORT `Sources` SET `_id` = ?,`Type` = ?,`Info` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Source entity) {
                if (entity.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, entity.getId());
                }
                stmt.bindLong(2, entity.getType());
                if (entity.getInfo() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, entity.getInfo());
                }
          if (entity.getId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindLong(4, entity.getId());
          }
        }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // deleteById binds the id as parameter 1 of this reused statement.
                final String _query = "DELETE FROM Sources WHERE _id=?";
                return _query;
            }
        };
    }

    @Override
    public long insert(final Source item) {
        __db.beginTransaction();
        try {
            // Returns the row id of the written row; the transaction commits only if this call
            // returns normally.
            final long _result = __insertAdapterOfSource.insertAndReturnId(item);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteById(final long id) {
        int result;
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, id);
            // executeUpdateDelete returns the number of rows removed, which is 0 when no Source
            // has that id.
            result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released after endTransaction in finally, so the shared statement is free for the
            // next call even after a failure.
            __preparedStmtOfDeleteById.release(_stmt);
        }
        return result;
    }

    @Override
    public Long findIdByType(int type) {
        final String _sql = "SELECT _id FROM Sources WHERE Type=?";
        // Takes a pooled query sized for one argument; the finally block releases it back to the
        // pool after closing the cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        final Cursor _cursor = __db.query(_statement);
        try {
            final Long _result;
            // Only the first row is read, and no rows gives null. With several matching sources,
            // the id returned depends on the row order SQLite produces, because the query has no
            // ORDER BY.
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

    @Override
    public Long findIdByTypeAndInfo(int type, String info) {
        final String _sql = "SELECT _id FROM Sources WHERE Type=? AND Info=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        _argIndex = 2;
        // A null info binds NULL. Since Info = NULL is never true in SQL, no row matches and the
        // method returns null.
        if (info == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, info);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final Long _result;
            // As in findIdByType, only the first matching row's id is returned, and a NULL _id
            // value is returned as null.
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

    @Override
    public List<Long> queryIds(SupportSQLiteQuery query) {
        // Runs the caller's query exactly as given and reads only its first column; the cursor is
        // closed even if reading fails.
        final Cursor _cursor = __db.query(query);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Long _item;
                final Long _tmp;
                // NULL values in column 0 are added as null elements, so the list size always
                // equals the row count.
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
                // The value is read with getString(0) with no NULL check.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }
}
