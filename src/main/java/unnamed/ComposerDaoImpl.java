/*
 * Room data access for the Composers table. Adapters built once in the constructor bind Composer
 * fields into INSERT, UPDATE and DELETE statements, and each write method runs them inside an
 * explicit begin, setTransactionSuccessful and endTransaction sequence. The read methods run
 * whatever SupportSQLiteQuery the caller builds, then map rows back into Composer and ComposerItem
 * objects by looking columns up by name, so any column may be absent. Dates pass through
 * DateConverter as longs, and the Boolean Pinned field is stored as a 1/0 integer.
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
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ComposerDaoImpl implements ComposerDao {
  // Every adapter, shared statement and query in this class is bound to this database, so all of
  // them share its transactions and its invalidation tracking.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfComposer;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfComposer;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfComposer;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePinned;

  public ComposerDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE deletes any row that conflicts on a unique key, such as an existing _id,
    // before writing the new values, so insert also works as an upsert.
    this.__insertionAdapterOfComposer = new EntityInsertionAdapter<Composer>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Composers`(`_id`,`Name`,`SortName`,`DateAdded`,`Pinned`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Composer value) {
        // Each nullable getter binds SQL NULL in place of a value. Placeholders are 1-based and
        // follow the column order in the INSERT text, so reordering the columns there means
        // reordering these binds too.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getSortName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSortName());
        }
        // The Date becomes a long through DateConverter.toTimestamp, and a null result from the
        // converter is stored as NULL.
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getDateAdded());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // True is stored as 1 and false as 0. A null Boolean stays NULL rather than falling back
        // to 0.
        final Integer _tmp_1;
        if (value.getPinned() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getPinned() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
      }
    };
    // Only the key is bound, so the delete matches on _id alone and ignores every other field of
    // the Composer passed in.
    this.__deletionAdapterOfComposer = new EntityDeletionOrUpdateAdapter<Composer>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Composers` WHERE `_id` = ?";
      }
        @Override
        public void bind(final SupportSQLiteStatement stmt, final Composer value) {
          if (value.getId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindLong(1, value.getId());
          }
        }
    };
    // OR ABORT makes a constraint conflict fail this statement instead of replacing the other row.
    this.__updateAdapterOfComposer = new EntityDeletionOrUpdateAdapter<Composer>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Composers` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`Pinned` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Composer value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getSortName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSortName());
        }
        final Long _tmp;
        _tmp = DateConverter.toTimestamp(value.getDateAdded());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        final Integer _tmp_1;
        if (value.getPinned() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getPinned() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_1);
        }
          // Placeholder 6 is the WHERE key and is read from the same getId as the SET _id, so the
          // matched row keeps its own id. A null id binds NULL, and _id = NULL matches no row.
          if (value.getId() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindLong(6, value.getId());
          }
        }
    };
    // SharedSQLiteStatement compiles its query once and hands the same statement to each acquire,
    // so every acquire must be paired with a release.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Composers WHERE _id=?";
        return _query;
      }
    };
    // Changes only the Pinned column of one row and leaves name, sort name and date as they are.
    this.__preparedStmtOfUpdatePinned = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Composers SET Pinned=? WHERE _id=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(Composer composer) {
    // setTransactionSuccessful has to run before endTransaction. If insertAndReturnId throws, the
    // finally block ends the transaction without it and the insert is rolled back.
    __db.beginTransaction();
    try {
      // The returned value is the row id SQLite reports for the inserted row.
      long _result = __insertionAdapterOfComposer.insertAndReturnId(composer);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The int argument is bound into the Pinned placeholder of the shared UPDATE and the id into its
  // WHERE placeholder, so a call with (5, 1) sets Pinned to 1 on row 5.
  @Override
  public void setPlayOrder(long id, int pinned) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePinned.acquire();
    __db.beginTransaction();
    try {
      long _argInt = pinned;
      _stmt.bindLong(1, _argInt);
      _stmt.bindLong(2, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release sits in the finally block after endTransaction, so the shared statement goes
      // back for reuse even when executeUpdateDelete throws.
      __preparedStmtOfUpdatePinned.release(_stmt);
    }
  }

  // Reads only column 0 of each row as a long, so the query must select the id first. A NULL value
  // is kept as a null entry, which gives exactly one entry per row.
  @Override
  public List<Long> queryIds(SupportSQLiteQuery query) {
    final Cursor _cursor = __db.query(query);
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

  // Reads column 0 of each row as text and returns one entry per row, in cursor order.
  @Override
  public List<String> queryStrings(SupportSQLiteQuery query) {
    final Cursor _cursor = __db.query(query);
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

  // Each create call builds a fresh LimitOffsetDataSource over the same query, which the paging
  // library needs after an invalidation. Passing Composers as the observed table makes changes to
  // that table invalidate the source, and false loads pages outside a transaction.
  @Override
  public DataSource.Factory<Integer, ComposerItem> getComposerDataSourceFactory(
      final SupportSQLiteQuery query) {
    return new DataSource.Factory<Integer, ComposerItem>() {
      @Override
      public LimitOffsetDataSource<ComposerItem> create() {
        return new LimitOffsetDataSource<ComposerItem>(__db, query, false, new String[]{"Composers"}) {
          @Override
          protected List<ComposerItem> convertRows(final Cursor _cursor) {
            // getColumnIndex returns -1 for a column the query did not select. Each -1 check below
            // then leaves the field null or skips its setter, so a narrower SELECT still maps
            // without throwing.
            final int _cursorIndexOfAlbumCount = _cursor.getColumnIndex("AlbumCount");
            final int _cursorIndexOfMediaCount = _cursor.getColumnIndex("MediaCount");
            final int _cursorIndexOfMaxSourceType = _cursor.getColumnIndex("MaxSourceType");
            final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
            final int _cursorIndexOfName = _cursor.getColumnIndex("Name");
            final int _cursorIndexOfSortName = _cursor.getColumnIndex("SortName");
            final int _cursorIndexOfDateAdded = _cursor.getColumnIndex("DateAdded");
            final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
            final List<ComposerItem> _result = new ArrayList<ComposerItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Composer _pojo;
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
                // Any nonzero integer reads back as true, so both 1 and 2 give true, while NULL
                // gives null.
                _tmpPinned = _tmp_1 == null ? null : _tmp_1 != 0;
              } else {
                _tmpPinned = null;
              }
              _pojo = new Composer(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpPinned);
              final ComposerItem _item;
              _item = new ComposerItem();
              // The AlbumCount value goes into setPlayOrder, MediaCount into setPosition and
              // MaxSourceType into setType. These are aggregates, so the caller's query must
              // compute them under exactly these aliases for them to be filled.
              if (_cursorIndexOfAlbumCount != -1) {
                final int _tmpPlayOrder;
                _tmpPlayOrder = _cursor.getInt(_cursorIndexOfAlbumCount);
                _item.setPlayOrder(_tmpPlayOrder);
              }
              if (_cursorIndexOfMediaCount != -1) {
                final int _tmpPosition;
                _tmpPosition = _cursor.getInt(_cursorIndexOfMediaCount);
                _item.setPosition(_tmpPosition);
              }
              if (_cursorIndexOfMaxSourceType != -1) {
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfMaxSourceType);
                _item.setType(_tmpType);
              }
              _item.setComposer(_pojo);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  // Runs the caller's query synchronously on the calling thread and builds a ComposerItem wrapping
  // a Composer for each row, with the same name-based lookup as the paging source. The cursor is
  // closed in finally even if the mapping throws.
  @Override
  public List<ComposerItem> queryComposers(SupportSQLiteQuery query) {
    final Cursor _cursor = __db.query(query);
    try {
      final int _cursorIndexOfAlbumCount = _cursor.getColumnIndex("AlbumCount");
      final int _cursorIndexOfMediaCount = _cursor.getColumnIndex("MediaCount");
      final int _cursorIndexOfMaxSourceType = _cursor.getColumnIndex("MaxSourceType");
      final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
      final int _cursorIndexOfName = _cursor.getColumnIndex("Name");
      final int _cursorIndexOfSortName = _cursor.getColumnIndex("SortName");
      final int _cursorIndexOfDateAdded = _cursor.getColumnIndex("DateAdded");
      final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
      final List<ComposerItem> _result = new ArrayList<ComposerItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Composer _pojo;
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
        // The Composer is built from the entity columns first, and it is attached to the item only
        // after the aggregate setters have run.
        _pojo = new Composer(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpPinned);
        final ComposerItem _item;
        _item = new ComposerItem();
        if (_cursorIndexOfAlbumCount != -1) {
          final int _tmpPlayOrder;
          _tmpPlayOrder = _cursor.getInt(_cursorIndexOfAlbumCount);
          _item.setPlayOrder(_tmpPlayOrder);
        }
        if (_cursorIndexOfMediaCount != -1) {
          final int _tmpPosition;
          _tmpPosition = _cursor.getInt(_cursorIndexOfMediaCount);
          _item.setPosition(_tmpPosition);
        }
        if (_cursorIndexOfMaxSourceType != -1) {
          final int _tmpType;
          _tmpType = _cursor.getInt(_cursorIndexOfMaxSourceType);
          _item.setType(_tmpType);
        }
        _item.setComposer(_pojo);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
