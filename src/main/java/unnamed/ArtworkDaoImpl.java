/*
 * Implements ArtworkDao over the Artwork table with Room. Inserts go through an INSERT OR REPLACE
 * adapter. Deletes and field updates go through shared statements that are acquired and released
 * around a transaction. Lookups use pooled single-argument queries whose cursor and query are
 * freed in finally. deleteByIds runs the interface's per-id loop inside one outer transaction, and
 * queryIds and queryStrings run caller-built queries.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArtworkDaoImpl implements ArtworkDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Artwork> __insertAdapterOfArtwork;

  private final EntityDeletionOrUpdateAdapter<Artwork> __deleteAdapterOfArtwork;

  private final EntityDeletionOrUpdateAdapter<Artwork> __updateAdapterOfArtwork;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  public ArtworkDaoImpl(RoomDatabase database) {
    this.__db = database;
    // Binds the five columns in INSERT order. DateModified goes through DateConverter.toTimestamp,
    // and any null field binds NULL. A conflicting row on a unique key such as _id is replaced.
    this.__insertAdapterOfArtwork = new EntityInsertionAdapter<Artwork>(database) {
        @Override
        public String createQuery() {
          return "INSERT OR REPLACE INTO `Artwork`(`_id`,`LocalPath`,`Signature`,`DateModified`,`VibrantColor`) VALUES (?,?,?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement statement, Artwork entity) {
          if (entity.getId() == null) {
            statement.bindNull(1);
          } else {
            statement.bindLong(1, entity.getId());
          }
          if (entity.getLocalPath() == null) {
            statement.bindNull(2);
          } else {
            statement.bindString(2, entity.getLocalPath());
          }
          if (entity.getSignature() == null) {
            statement.bindNull(3);
          } else {
            statement.bindString(3, entity.getSignature());
          }
          final Long _tmp = DateConverter.toTimestamp(entity.getDateModified());
          if (_tmp == null) {
            statement.bindNull(4);
          } else {
            statement.bindLong(4, _tmp);
          }
          if (entity.getVibrantColor() == null) {
            statement.bindNull(5);
          } else {
            statement.bindLong(5, entity.getVibrantColor());
          }
        }
      };
    this.__deleteAdapterOfArtwork = new EntityDeletionOrUpdateAdapter<Artwork>(database) {
        @Override
        public String createQuery() {
          return "DELETE FROM `Artwork` WHERE `_id` = ?";
        }
        @Override
        public void bind(final SupportSQLiteStatement statement, final Artwork entity) {
          if (entity.getId() == null) {
            statement.bindNull(1);
          } else {
            statement.bindLong(1, entity.getId());
          }
        }
      };
    this.__updateAdapterOfArtwork = new EntityDeletionOrUpdateAdapter<Artwork>(database) {
        @Override
        public String createQuery() {
          return "UPDATE OR ABORT `Artwork` SET `_id` = ?,`LocalPath` = ?,`Signature` = ?,`DateModified` = ?,`VibrantColor` = ? WHERE `_id` = ?";
        }

        @Override
        public void bind(SupportSQLiteStatement statement, Artwork entity) {
          if (entity.getId() == null) {
            statement.bindNull(1);
          } else {
            statement.bindLong(1, entity.getId());
          }
          if (entity.getLocalPath() == null) {
            statement.bindNull(2);
          } else {
            statement.bindString(2, entity.getLocalPath());
          }
          if (entity.getSignature() == null) {
            statement.bindNull(3);
          } else {
            statement.bindString(3, entity.getSignature());
          }
          final Long _tmp = DateConverter.toTimestamp(entity.getDateModified());
          if (_tmp == null) {
            statement.bindNull(4);
          } else {
            statement.bindLong(4, _tmp);
          }
          if (entity.getVibrantColor() == null) {
            statement.bindNull(5);
          } else {
            statement.bindLong(5, entity.getVibrantColor());
          }
          if (entity.getId() == null) {
            statement.bindNull(6);
          } else {
            statement.bindLong(6, entity.getId());
          }
        }
      };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          final String _query = "DELETE FROM Artwork WHERE _id=?";
          return _query;
        }
      };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          final String _query = "UPDATE Artwork SET DateModified=?, Signature=?, VibrantColor=? WHERE _id=?";
          return _query;
        }
      };
  }

  @Override
  public long insert(Artwork artwork) {
    // The insert is committed only if no exception occurs before setTransactionSuccessful. The
    // result is the row id of the new row.
    __db.beginTransaction();
    try {
      final long _result = __insertAdapterOfArtwork.insertAndReturnId(artwork);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByIds(List<Long> ids) {
    // Each deleteById opens its own transaction nested inside this one. Android nested
    // transactions commit only when every level is marked successful, so an exception on any id
    // rolls back the earlier deletes in the list. For example, ids [3, 3, 9] with rows 3 and 9
    // present returns 1 + 0 + 1 = 2, and an empty list returns 0. A null list is rejected by the
    // parameter check, and a null element fails when it is unboxed.
    __db.beginTransaction();
    try {
      final int _result = ArtworkDao.DefaultImpls.deleteByIds(ArtworkDaoImpl.this, ids);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteById(long id) {
    // The result is the number of rows removed, which is 0 when no row has that _id.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public int update(long artworkId, long dateModified, String signature, Integer vibrantColor) {
    // Placeholders bind in SQL order: dateModified, signature, vibrantColor, then artworkId for
    // the WHERE. A null signature or vibrantColor writes NULL and clears that column. LocalPath is
    // left untouched. The result is the number of rows changed, 0 for an unknown id.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, dateModified);
      _argIndex = 2;
      if (signature == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, signature);
      }
      _argIndex = 3;
      if (vibrantColor == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, vibrantColor);
      }
      _argIndex = 4;
      _stmt.bindLong(_argIndex, artworkId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public Long findIdByLocalPath(String localPath) {
    // A null localPath binds NULL, and LocalPath = NULL is never true in SQL, so null input always
    // returns null. With several matching rows, only the first one returned is used, in no defined
    // order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT _id FROM Artwork WHERE LocalPath=?", 1);
    int _argIndex = 1;
    if (localPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localPath);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final Long _result;
      if(_cursor.moveToFirst()) {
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
  public Long findIdBySignature(String signature) {
    // Same lookup keyed on Signature, with the same handling of null input and multiple matches.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT _id FROM Artwork WHERE Signature=?", 1);
    int _argIndex = 1;
    if (signature == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, signature);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final Long _result;
      if(_cursor.moveToFirst()) {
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
  public List<ArtworkPath> getAllLocalPaths() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT _id, LocalPath FROM Artwork", 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws if the column is absent, unlike the by-name lookups that
      // tolerate -1. _id is read into a primitive long with no NULL check.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("LocalPath");
      final List<ArtworkPath> _result = new ArrayList<ArtworkPath>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ArtworkPath _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        _item = new ArtworkPath(_tmpId,_tmpLocalPath);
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
    // Reads column 0 of each row of a caller-built query, outside any transaction. A NULL value
    // becomes a null element.
    final Cursor _cur = __db.query(query);
    try {
      final List<Long> _result = new ArrayList<Long>(_cur.getCount());
      while(_cur.moveToNext()) {
        final Long _item;
        if (_cur.isNull(0)) {
          _item = null;
        } else {
          _item = _cur.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cur.close();
    }
  }

  @Override
  public List<String> queryStrings(SupportSQLiteQuery query) {
    // Reads column 0 of each row with getString, in cursor order.
    final Cursor _cur = __db.query(query);
    try {
      final List<String> _result = new ArrayList<String>(_cur.getCount());
      while(_cur.moveToNext()) {
        final String _item;
        _item = _cur.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cur.close();
    }
  }
}
