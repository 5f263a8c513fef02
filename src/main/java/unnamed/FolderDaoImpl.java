/*
 * Room data access for the Folders table. Adapters built in the constructor bind Folder fields for
 * insert, update and delete, and writes run inside explicit transactions that hand shared
 * statements back after use. The read methods map cursors from caller-built queries into Folder
 * and FolderItem objects. observeFolders wraps that mapping in a ComputableLiveData that reruns on
 * the query executor whenever the Folders or Media table is invalidated. queryFolders runs the
 * same mapping once on the calling thread.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import androidx.lifecycle.ComputableLiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FolderDaoImpl implements FolderDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFolder;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFolder;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfFolder;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePinned;

  public FolderDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE turns a conflicting _id into a replacement of the stored row, so insert
    // also serves as an upsert.
    this.__insertionAdapterOfFolder = new EntityInsertionAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Folders`(`_id`,`Name`,`ParentId`,`Pinned`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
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
        // A null ParentId is stored as NULL, and the folder query builder treats NULL as marking a
        // top-level folder.
        if (value.getParentId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getParentId());
        }
        // Pinned maps true to 1, false to 0 and null to NULL.
        final Integer _tmp;
        if (value.getPinned() == null) {
          _tmp = null;
        } else {
          _tmp = value.getPinned() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
      }
    };
    // Only the key is bound, so the delete matches by _id alone.
    this.__deletionAdapterOfFolder = new EntityDeletionOrUpdateAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Folders` WHERE `_id` = ?";
      }
        @Override
        public void bind(final SupportSQLiteStatement stmt, final Folder value) {
          if (value.getId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindLong(1, value.getId());
          }
        }
    };
    this.__updateAdapterOfFolder = new EntityDeletionOrUpdateAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Folders` SET `_id` = ?,`Name` = ?,`ParentId` = ?,`Pinned` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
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
        if (value.getParentId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getParentId());
        }
        final Integer _tmp;
        if (value.getPinned() == null) {
          _tmp = null;
        } else {
          _tmp = value.getPinned() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
          // Placeholder 5 is the WHERE key, bound from the same id as SET _id so the updated row
          // keeps its identity.
          if (value.getId() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindLong(5, value.getId());
          }
        }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Folders WHERE _id=?";
        return _query;
      }
    };
    // Compiled once and shared. updatePinned acquires it, binds Pinned and then _id, and releases
    // it.
    this.__preparedStmtOfUpdatePinned = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Folders SET Pinned=? WHERE _id=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(Folder folder) {
    // The insert rolls back unless setTransactionSuccessful runs before endTransaction, which is
    // what happens when insertAndReturnId throws.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFolder.insertAndReturnId(folder);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePinned(long id, int pinned) {
    // The acquire happens before the transaction starts, and the release follows its end inside
    // finally, so a failed update still returns the statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePinned.acquire();
    __db.beginTransaction();
    try {
      // The int is widened to long for binding and written as given, so pinned 1 binds 1 and 0
      // binds 0.
      long _argInt = pinned;
      _stmt.bindLong(1, _argInt);
      _stmt.bindLong(2, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePinned.release(_stmt);
    }
  }

  @Override
  public List<Long> queryIds(SupportSQLiteQuery query) {
    // Column 0 must hold the id. NULL ids show up as null entries, keeping one entry per row.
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

  @Override
  public List<String> queryStrings(SupportSQLiteQuery query) {
    // Column 0 is read as text, one entry per row.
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

  @Override
  public LiveData<List<FolderItem>> observeFolders(final SupportSQLiteQuery query) {
    // compute runs on the database's query executor rather than the caller's thread, and the
    // returned LiveData emits each computed list.
    return new ComputableLiveData<List<FolderItem>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<FolderItem> compute() {
        // The observer is created only on the first compute, so later recomputes never register it
        // twice. The _observer field keeps the strong reference that holds the weakly registered
        // observer alive for as long as this instance exists.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Folders", "Media") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any change to the Folders or Media table marks the data stale and reruns compute on the
              // query executor.
              invalidate();
            }
          };
          // Folders and Media are watched, so changes to Media also refresh the MediaCount shown.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(query);
        try {
          // FolderCount goes into setPlayOrder and MediaCount into setPosition. A query without
          // those aliases leaves both unset, because getColumnIndex returns -1.
          final int _cursorIndexOfAlbumCount = _cursor.getColumnIndex("FolderCount");
          final int _cursorIndexOfMediaCount = _cursor.getColumnIndex("MediaCount");
          final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
          final int _cursorIndexOfName = _cursor.getColumnIndex("Name");
          final int _cursorIndexOfParentId = _cursor.getColumnIndex("ParentId");
          final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
          final List<FolderItem> _result = new ArrayList<FolderItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Folder _pojo;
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
            final Long _tmpParentId;
            // ParentId is nullable, so a missing column and a NULL value both give null, the same
            // value the builder uses for top-level folders.
            if (_cursorIndexOfParentId == -1 || _cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
            }
            final Boolean _tmpPinned;
            if (_cursorIndexOfPinned != -1) {
              final Integer _tmp;
              if (_cursor.isNull(_cursorIndexOfPinned)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getInt(_cursorIndexOfPinned);
              }
              // Any nonzero value reads as true, and NULL stays null rather than becoming false.
              _tmpPinned = _tmp == null ? null : _tmp != 0;
            } else {
              _tmpPinned = null;
            }
            _pojo = new Folder(_tmpId,_tmpName,_tmpParentId,_tmpPinned);
            final FolderItem _item;
            _item = new FolderItem();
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
            // The Folder is attached only after the count setters have run.
            _item.setFolder(_pojo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }.getLiveData();
  }

  // Uses the same mapping as observeFolders but runs once, synchronously, on the calling thread.
  // The cursor is closed in finally even if the mapping throws.
  @Override
  public List<FolderItem> queryFolders(SupportSQLiteQuery query) {
    final Cursor _cursor = __db.query(query);
    try {
      final int _cursorIndexOfAlbumCount = _cursor.getColumnIndex("FolderCount");
      final int _cursorIndexOfMediaCount = _cursor.getColumnIndex("MediaCount");
      final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
      final int _cursorIndexOfName = _cursor.getColumnIndex("Name");
      final int _cursorIndexOfParentId = _cursor.getColumnIndex("ParentId");
      final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
      final List<FolderItem> _result = new ArrayList<FolderItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Folder _pojo;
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
        final Long _tmpParentId;
        if (_cursorIndexOfParentId == -1 || _cursor.isNull(_cursorIndexOfParentId)) {
          _tmpParentId = null;
        } else {
          _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
        }
        final Boolean _tmpPinned;
        if (_cursorIndexOfPinned != -1) {
          final Integer _tmp;
          if (_cursor.isNull(_cursorIndexOfPinned)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
          }
          _tmpPinned = _tmp == null ? null : _tmp != 0;
        } else {
          _tmpPinned = null;
        }
        _pojo = new Folder(_tmpId,_tmpName,_tmpParentId,_tmpPinned);
        final FolderItem _item;
        _item = new FolderItem();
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
        _item.setFolder(_pojo);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // Behaves like queryIds, giving one nullable long per row from column 0, so the query has to
  // select Folders._id first, for example through folderQueryForColumn.
  @Override
  public List<Long> queryFolderIds(SupportSQLiteQuery query) {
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
}
