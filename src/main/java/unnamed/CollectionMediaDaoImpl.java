/*
 * Implements CollectionMediaDao on a RoomDatabase. The constructor builds the adapters and one
 * shared UPDATE statement once. Writes run inside a transaction, and reads copy Cursor rows into
 * objects, closing the cursor in finally. moveMedia opens a transaction and then calls the
 * interface's default moveMedia. The getMediaIds read and every nested updatePlayOrder transaction
 * therefore commit or roll back together.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CollectionMediaDaoImpl implements CollectionMediaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CollectionMedia> __insertionAdapterOfCollectionMedia;

  private final EntityDeletionOrUpdateAdapter<CollectionMedia> __deletionAdapterOfCollectionMedia;

  private final EntityDeletionOrUpdateAdapter<CollectionMedia> __updateAdapterOfCollectionMedia;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePlayOrder;

  public CollectionMediaDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCollectionMedia = new EntityInsertionAdapter<CollectionMedia>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes an insert with an existing _id overwrite that link row instead
        // of failing.
        return "INSERT OR REPLACE INTO `Collection_Media`(`_id`,`CollectionId`,`Signature`,`PlayOrder`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionMedia value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // CollectionId and PlayOrder are primitives, so they are always bound and never NULL.
        stmt.bindLong(2, value.getCollectionId());
        if (value.getSignature() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSignature());
        }
        stmt.bindLong(4, value.getPlayOrder());
      }
    };
    this.__deletionAdapterOfCollectionMedia = new EntityDeletionOrUpdateAdapter<CollectionMedia>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Collection_Media` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionMedia value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfCollectionMedia = new EntityDeletionOrUpdateAdapter<CollectionMedia>(__db) {
      @Override
      public String createQuery() {
        // The _id is bound at 1 to set the column and again at 5 for the WHERE clause.
        return "UPDATE OR ABORT `Collection_Media` SET `_id` = ?,`CollectionId` = ?,`Signature` = ?,`PlayOrder` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionMedia value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        stmt.bindLong(2, value.getCollectionId());
        if (value.getSignature() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSignature());
        }
        stmt.bindLong(4, value.getPlayOrder());
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getId());
        }
      }
    };
    this.__preparedStmtOfUpdatePlayOrder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Collection_Media SET PlayOrder=? WHERE _id=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(CollectionMedia mediaItem) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfCollectionMedia.insertAndReturnId(mediaItem);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updatePlayOrder(long collectionMediaId, int playOrder) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePlayOrder.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, playOrder);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, collectionMediaId);
      // Returns the number of rows whose _id matched, so 0 means the link did not exist.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The shared statement is released after endTransaction so the next call can reuse it.
      __preparedStmtOfUpdatePlayOrder.release(_stmt);
    }
  }

  @Override
  public MediaStats getMediaSummary(long collectionId) {
    final String _sql = "SELECT COUNT(*) AS MediaCount, SUM(Media.Duration) AS Duration FROM Collection_Media LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature WHERE Collection_Media.CollectionId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfMediaCount = _cursor.getColumnIndexOrThrow("MediaCount");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("Duration");
      final MediaStats _result;
      if(_cursor.moveToFirst()) {
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result = new MediaStats(_tmpMediaCount,_tmpDuration);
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
  public List<String> getArtworkPaths(long collectionId) {
    // LIMIT 4 caps the list at four paths, and entries with no artwork path are filtered out
    // before the limit applies.
    final String _sql = "SELECT Artwork.LocalPath FROM Collection_Media LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature LEFT OUTER JOIN Artwork ON Media.ArtworkId=Artwork._id WHERE Collection_Media.CollectionId=? AND Artwork.LocalPath IS NOT NULL ORDER BY Collection_Media.PlayOrder LIMIT 4";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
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
  public void moveMedia(final long collectionId, final int fromPosition, final int toPosition) {
    __db.beginTransaction();
    try {
      // The interface default passes this object to Reorder.move, so every query it makes goes
      // through this class inside the open transaction.
      CollectionMediaDao.super.moveMedia(collectionId, fromPosition, toPosition);
      // This line is reached only if the move returned normally; otherwise endTransaction rolls
      // back every PlayOrder write made so far.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> getMediaIds(long collectionId) {
    final String _sql = "SELECT _id FROM Collection_Media WHERE Collection_Media.CollectionId=? ORDER BY PlayOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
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
}
