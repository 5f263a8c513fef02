/*
 * Implements CollectionDao on a RoomDatabase. The constructor builds one insertion adapter, two
 * delete/update adapters and two shared single-column UPDATE statements once, and every call
 * reuses them. Writes run between beginTransaction and endTransaction, so an exception before
 * setTransactionSuccessful rolls them back. Reads either acquire a RoomSQLiteQuery or take a
 * caller-built SupportSQLiteQuery, copy each Cursor row into an object and close the cursor in a
 * finally block. Dates are stored as Long timestamps through DateConverter, and the nullable
 * Pinned flag is stored as 1, 0 or NULL. observeName wraps its query in LiveData that recomputes
 * whenever the Collections or Artwork table changes.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Every field is final and set in the constructor, and the database passed in serves all queries,
 * transactions and invalidation tracking.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CollectionDaoImpl implements CollectionDao {
  private final RoomDatabase __db;

  // Used by insert to write a full row with INSERT OR REPLACE: a record whose _id already exists
  // replaces the old row instead of failing.
  private final EntityInsertionAdapter<CollectionRecord> __insertionAdapterOfCollectionRecord;

  // Deletes by _id only, so every other field of the record passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<CollectionRecord> __deletionAdapterOfCollectionRecord;

  // Rewrites every column of the row whose _id matches; with OR ABORT a constraint conflict stops
  // the statement instead of replacing rows.
  private final EntityDeletionOrUpdateAdapter<CollectionRecord> __updateAdapterOfCollectionRecord;

  // Shared statement behind updateArtworkId; each use must acquire it and release it afterwards,
  // which that method does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfUpdateArtworkId;

  // Shared statement behind updateFlags, acquired and released the same way.
  private final SharedSQLiteStatement __preparedStmtOfUpdateFlags;

  public CollectionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCollectionRecord = new EntityInsertionAdapter<CollectionRecord>(__db) {
      @Override
      public String createQuery() {
        // Placeholder order follows this column list: _id binds at 1, and the rest follow in order
        // up to Pinned at 9. bind below must keep exactly this order.
        return "INSERT OR REPLACE INTO `Collections`(`_id`,`RemoteId`,`Name`,`SortName`,`Type`,`ArtworkId`,`DateAdded`,`DateModified`,`Pinned`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionRecord value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRemoteId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getSortName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSortName());
        }
        // Type is a primitive int, so it is always bound and can never be stored as NULL from
        // here.
        stmt.bindLong(5, value.getType());
        if (value.getArtworkId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getArtworkId());
        }
        // DateConverter turns the Date into a Long timestamp, and a null result is stored as NULL.
        final Long _tmp = DateConverter.toTimestamp(value.getDateAdded());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        final Long _tmp_1 = DateConverter.toTimestamp(value.getDateModified());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        // Pinned is a nullable Boolean kept as an integer: true gives 1, false gives 0 and null
        // stays NULL. The readers below map any nonzero value back to true, so all three states
        // survive a save and load.
        final Integer _tmp_2;
        if (value.getPinned() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getPinned() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_2);
        }
      }
    };
    this.__deletionAdapterOfCollectionRecord = new EntityDeletionOrUpdateAdapter<CollectionRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Collections` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionRecord value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfCollectionRecord = new EntityDeletionOrUpdateAdapter<CollectionRecord>(__db) {
      @Override
      public String createQuery() {
        // The _id is bound twice: at index 1 it sets the column, and at index 10 it selects the
        // row in the WHERE clause.
        return "UPDATE OR ABORT `Collections` SET `_id` = ?,`RemoteId` = ?,`Name` = ?,`SortName` = ?,`Type` = ?,`ArtworkId` = ?,`DateAdded` = ?,`DateModified` = ?,`Pinned` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionRecord value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRemoteId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getSortName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSortName());
        }
        stmt.bindLong(5, value.getType());
        if (value.getArtworkId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getArtworkId());
        }
        final Long _tmp = DateConverter.toTimestamp(value.getDateAdded());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        final Long _tmp_1 = DateConverter.toTimestamp(value.getDateModified());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        final Integer _tmp_2;
        if (value.getPinned() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getPinned() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_2);
        }
        // Index 10 repeats the id for WHERE _id = ?. A null id binds NULL there, and since NULL
        // never compares equal in SQL, no row is updated.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getId());
        }
      }
    };
    this.__preparedStmtOfUpdateArtworkId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Collections SET ArtworkId=? WHERE _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFlags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Collections SET Pinned=? WHERE _id=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(CollectionRecord collection) {
    // insertAndReturnId yields the new row id. endTransaction in finally commits only if
    // setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfCollectionRecord.insertAndReturnId(collection);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateArtworkId(long collectionId, Long artworkId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateArtworkId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null artworkId binds NULL, which clears the collection's artwork link instead of
      // pointing it at a row.
      if (artworkId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, artworkId);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, collectionId);
      // Returns how many rows had a matching _id, so 0 means no collection had that id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, so later calls can acquire it again.
      __preparedStmtOfUpdateArtworkId.release(_stmt);
    }
  }

  @Override
  public void updateFlags(long collectionId, int flags) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFlags.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The flags value is bound into the Pinned column. The count of changed rows is discarded,
      // so the caller cannot tell whether the id existed.
      _stmt.bindLong(_argIndex, flags);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, collectionId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFlags.release(_stmt);
    }
  }

  @Override
  public List<CollectionWithArtwork> getByIds(long[] collectionIds) {
    // Builds the IN list at run time with one placeholder per id. For example, three ids give "IN
    // (?,?,?)", bound at indices 1 to 3 in array order.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // LEFT OUTER JOIN keeps collections without artwork; for them ArtworkLocalPath comes back
    // NULL. Ids with no matching collection simply produce no row, and with no ORDER BY the result
    // need not follow the array's order.
    _stringBuilder.append("SELECT Collections._id, Collections.ArtworkId, Artwork.LocalPath AS ArtworkLocalPath FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE Collections._id IN (");
    final int _inputSize = collectionIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (long _item : collectionIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow is used because this fixed query always selects these three aliases,
      // so a missing one would signal a broken query.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfArtworkId = _cursor.getColumnIndexOrThrow("ArtworkId");
      final int _cursorIndexOfArtworkLocalPath = _cursor.getColumnIndexOrThrow("ArtworkLocalPath");
      final List<CollectionWithArtwork> _result = new ArrayList<CollectionWithArtwork>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CollectionWithArtwork _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpArtworkId;
        // The isNull check keeps an unlinked collection's ArtworkId as null in the result.
        if (_cursor.isNull(_cursorIndexOfArtworkId)) {
          _tmpArtworkId = null;
        } else {
          _tmpArtworkId = _cursor.getLong(_cursorIndexOfArtworkId);
        }
        final String _tmpArtworkLocalPath;
        _tmpArtworkLocalPath = _cursor.getString(_cursorIndexOfArtworkLocalPath);
        _item_1 = new CollectionWithArtwork(_tmpId,_tmpArtworkId,_tmpArtworkLocalPath);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      // The pooled query goes back only after the cursor has been fully read and closed.
      _statement.release();
    }
  }

  @Override
  public LiveData<String> observeName(long collectionId) {
    final String _sql = "SELECT Artwork.LocalPath FROM Collections LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id WHERE Collections._id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    // compute runs on the database's query executor, so the query never runs on the thread that
    // asked for the LiveData.
    return new ComputableLiveData<String>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected String compute() {
        // The observer is created and registered on the first compute only. The tracker holds it
        // weakly, so the _observer field is what keeps it alive while this LiveData is alive.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Collections","Artwork") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any write to Collections or Artwork marks the value stale, and the next compute
              // reruns the same bound statement.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          // Only the first row is read; an empty result gives null rather than an exception.
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every recompute reuses the bound statement, so it can be released only when this object
        // is finalized, not after each query.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<String> getAllNames() {
    final String _sql = "SELECT Name FROM Collections";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getAllIds() {
    // Returns the id of every collection, with or without artwork.
    final String _sql = "SELECT _id FROM Collections";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        Long _item;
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
  public List<Long> queryIds(SupportSQLiteQuery query) {
    final Cursor _cursor = __db.query(query);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        Long _item;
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
  public List<String> queryStrings(SupportSQLiteQuery query) {
    final Cursor _cursor = __db.query(query);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
  public DataSource.Factory<Integer, CollectionItem> createCollectionItemsSource(
      final SupportSQLiteQuery query) {
    return new DataSource.Factory<Integer, CollectionItem>() {
      @Override
      public DataSource<Integer, CollectionItem> create() {
        // Only Collections is watched, so a data source is invalidated by writes to that table and
        // not by changes to other tables the query may join.
        return new LimitOffsetDataSource<CollectionItem>(__db, query, false, new String[]{"Collections"}) {
          @Override
          protected List<CollectionItem> convertRows(Cursor cursor) {
            // getColumnIndex returns -1 for an absent column, so the caller's query may select any
            // subset of columns. Missing columns become null, or 0 for the primitive Type.
            final int _cursorIndexOfArtworkLocalPath = cursor.getColumnIndex("ArtworkLocalPath");
            final int _cursorIndexOfArtworkDateModified = cursor.getColumnIndex("ArtworkDateModified");
            final int _cursorIndexOfId = cursor.getColumnIndex("_id");
            final int _cursorIndexOfRemoteId = cursor.getColumnIndex("RemoteId");
            final int _cursorIndexOfName = cursor.getColumnIndex("Name");
            final int _cursorIndexOfSortName = cursor.getColumnIndex("SortName");
            final int _cursorIndexOfType = cursor.getColumnIndex("Type");
            final int _cursorIndexOfArtworkId = cursor.getColumnIndex("ArtworkId");
            final int _cursorIndexOfDateAdded = cursor.getColumnIndex("DateAdded");
            final int _cursorIndexOfDateModified = cursor.getColumnIndex("DateModified");
            final int _cursorIndexOfPinned = cursor.getColumnIndex("Pinned");
            final List<CollectionItem> _result = new ArrayList<CollectionItem>(cursor.getCount());
            while(cursor.moveToNext()) {
              final CollectionRecord _item;
              final Long _tmpId;
              if (_cursorIndexOfId == -1 || cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getLong(_cursorIndexOfId);
              }
              final String _tmpRemoteId;
              // String columns need no isNull check: if the column is present, getString already
              // yields null for a NULL value.
              if (_cursorIndexOfRemoteId == -1) {
                _tmpRemoteId = null;
              } else {
                _tmpRemoteId = cursor.getString(_cursorIndexOfRemoteId);
              }
              final String _tmpName;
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
              final int _tmpType;
              if (_cursorIndexOfType == -1) {
                _tmpType = 0;
              } else {
                _tmpType = cursor.getInt(_cursorIndexOfType);
              }
              final Long _tmpArtworkId;
              if (_cursorIndexOfArtworkId == -1 || cursor.isNull(_cursorIndexOfArtworkId)) {
                _tmpArtworkId = null;
              } else {
                _tmpArtworkId = cursor.getLong(_cursorIndexOfArtworkId);
              }
              final Date _tmpDateAdded;
              // A present DateAdded column is read as a nullable Long and converted by
              // DateConverter.toDate, which receives null for a NULL cell.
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
              final Date _tmpDateModified;
              if (_cursorIndexOfDateModified == -1) {
                _tmpDateModified = null;
              } else {
                final Long _tmp_1;
                if (cursor.isNull(_cursorIndexOfDateModified)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = cursor.getLong(_cursorIndexOfDateModified);
                }
                _tmpDateModified = DateConverter.toDate(_tmp_1);
              }
              final Boolean _tmpPinned;
              // Pinned has three results: an absent column or a NULL cell gives null, 0 gives
              // false, and any other integer gives true.
              if (_cursorIndexOfPinned == -1) {
                _tmpPinned = null;
              } else {
                final Integer _tmp_2;
                if (cursor.isNull(_cursorIndexOfPinned)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = cursor.getInt(_cursorIndexOfPinned);
                }
                if (_tmp_2 == null) {
                  _tmpPinned = null;
                } else {
                  _tmpPinned = _tmp_2 != 0;
                }
              }
              // The record is built from the converted columns and then wrapped in a
              // CollectionItem, which also takes the two optional artwork-related columns read
              // next.
              _item = new CollectionRecord(_tmpId,_tmpRemoteId,_tmpName,_tmpSortName,_tmpType,_tmpArtworkId,_tmpDateAdded,_tmpDateModified,_tmpPinned);
              final CollectionItem _item_1;
              _item_1 = new CollectionItem();
              if (_cursorIndexOfArtworkLocalPath != -1) {
                final String _tmpRemoteId_1;
                _tmpRemoteId_1 = cursor.getString(_cursorIndexOfArtworkLocalPath);
                _item_1.setRemoteId(_tmpRemoteId_1);
              }
              if (_cursorIndexOfArtworkDateModified != -1) {
                final Long _tmpCollectionId;
                if (cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                  _tmpCollectionId = null;
                } else {
                  _tmpCollectionId = cursor.getLong(_cursorIndexOfArtworkDateModified);
                }
                _item_1.setCollectionId(_tmpCollectionId);
              }
              _item_1.setCollection(_item);
              _result.add(_item_1);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public List<CollectionItem> queryCollections(SupportSQLiteQuery query) {
    final Cursor _cursor = __db.query(query);
    try {
      final int _cursorIndexOfArtworkLocalPath = _cursor.getColumnIndex("ArtworkLocalPath");
      final int _cursorIndexOfArtworkDateModified = _cursor.getColumnIndex("ArtworkDateModified");
      final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
      final int _cursorIndexOfRemoteId = _cursor.getColumnIndex("RemoteId");
      final int _cursorIndexOfName = _cursor.getColumnIndex("Name");
      final int _cursorIndexOfSortName = _cursor.getColumnIndex("SortName");
      final int _cursorIndexOfType = _cursor.getColumnIndex("Type");
      final int _cursorIndexOfArtworkId = _cursor.getColumnIndex("ArtworkId");
      final int _cursorIndexOfDateAdded = _cursor.getColumnIndex("DateAdded");
      final int _cursorIndexOfDateModified = _cursor.getColumnIndex("DateModified");
      final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
      final List<CollectionItem> _result = new ArrayList<CollectionItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CollectionRecord _item;
        final Long _tmpId;
        // A missing _id column and a NULL _id both give a record with a null id.
        if (_cursorIndexOfId == -1 || _cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpRemoteId;
        if (_cursorIndexOfRemoteId == -1) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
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
        final int _tmpType;
        if (_cursorIndexOfType == -1) {
          _tmpType = 0;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        final Long _tmpArtworkId;
        if (_cursorIndexOfArtworkId == -1 || _cursor.isNull(_cursorIndexOfArtworkId)) {
          _tmpArtworkId = null;
        } else {
          _tmpArtworkId = _cursor.getLong(_cursorIndexOfArtworkId);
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
        final Date _tmpDateModified;
        if (_cursorIndexOfDateModified == -1) {
          _tmpDateModified = null;
        } else {
          final Long _tmp_1;
          if (_cursor.isNull(_cursorIndexOfDateModified)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getLong(_cursorIndexOfDateModified);
          }
          _tmpDateModified = DateConverter.toDate(_tmp_1);
        }
        final Boolean _tmpPinned;
        if (_cursorIndexOfPinned == -1) {
          _tmpPinned = null;
        } else {
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfPinned)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfPinned);
          }
          if (_tmp_2 == null) {
            _tmpPinned = null;
          } else {
            _tmpPinned = _tmp_2 != 0;
          }
        }
        _item = new CollectionRecord(_tmpId,_tmpRemoteId,_tmpName,_tmpSortName,_tmpType,_tmpArtworkId,_tmpDateAdded,_tmpDateModified,_tmpPinned);
        final CollectionItem _item_1;
        _item_1 = new CollectionItem();
        if (_cursorIndexOfArtworkLocalPath != -1) {
          final String _tmpRemoteId_1;
          _tmpRemoteId_1 = _cursor.getString(_cursorIndexOfArtworkLocalPath);
          _item_1.setRemoteId(_tmpRemoteId_1);
        }
        if (_cursorIndexOfArtworkDateModified != -1) {
          final Long _tmpCollectionId;
          if (_cursor.isNull(_cursorIndexOfArtworkDateModified)) {
            _tmpCollectionId = null;
          } else {
            _tmpCollectionId = _cursor.getLong(_cursorIndexOfArtworkDateModified);
          }
          _item_1.setCollectionId(_tmpCollectionId);
        }
        _item_1.setCollection(_item);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
