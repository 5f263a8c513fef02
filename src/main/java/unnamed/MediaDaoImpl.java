/*
 * Gives Room-style access to a `Media` table of songs and videos through the SongDao interface,
 * with a few statements that also touch `Collections`, `Sources`, `Albums`, `Artists` and
 * `Artwork`. The constructor builds every insert, update and delete statement once from the shared
 * RoomDatabase, and the write methods reuse those statements, each inside its own transaction. The
 * fixed-SQL readers take a pooled RoomSQLiteQuery, bind arguments by position, walk the cursor
 * into small value objects, and close and release everything in `finally`. The readers that take a
 * caller-built SupportSQLiteQuery look columns up by name, so a missing column falls back to 0 or
 * null. The paged and LiveData variants re-run their query when Room reports a change to the
 * tables they name.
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
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MediaDaoImpl implements SongDao {
  /**
   * The single database every statement, adapter and query in this class is bound to;
   * transactions, queries and invalidation tracking all go through it.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole MediaEntity with INSERT OR REPLACE and hands back the row id; used by insert().
   */
  private final EntityInsertionAdapter __insertionAdapterOfMediaEntity;

  /**
   * Deletes one MediaEntity matched only by its `_id`; no other field of the entity is read.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMediaEntity;

  /**
   * Rewrites every column of one MediaEntity, matched by its `_id`, with UPDATE OR ABORT.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMediaEntity;

  /**
   * Each SharedSQLiteStatement field below holds one reusable compiled statement. A method must
   * acquire() it before binding and release() it afterwards, so that later calls can reuse the
   * same compiled SQL.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySourceId;

  /**
   * Unlike its neighbours, this statement writes to the `Collections` table rather than `Media`.
   */
  private final SharedSQLiteStatement __preparedStmtOfTouchCollection;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLocalPath;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLastPlayPosition;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserRating;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePlayCount;

  private final SharedSQLiteStatement __preparedStmtOfUpdateArtwork;

  /**
   * Same SQL shape as the per-track artwork statement, but keyed on AlbumId, so one call can
   * change many rows.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateArtworkByAlbum;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePinned;

  private final SharedSQLiteStatement __preparedStmtOfSetFlags;

  private final SharedSQLiteStatement __preparedStmtOfClearFlags;

  /**
   * Takes no arguments; its filter is fixed in the SQL, so it runs over the whole `Media` table.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkArtworkless;

  /**
   * Only builds the adapters and statement holders and runs no SQL. Each createQuery string is
   * compiled on first use, so a typo in one shows up only when its method is first called.
   */
  public MediaDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // The binder must fill placeholders 1 to 29 in exactly the column order of the INSERT list;
    // shifting one index would silently store values in the wrong columns.
    this.__insertionAdapterOfMediaEntity = new EntityInsertionAdapter<MediaEntity>(__db) {
        @Override
        public String createQuery() {
          // With OR REPLACE, a row whose key or a unique column conflicts is removed and the new
          // one takes its place, so inserting an entity with an existing `_id` overwrites that row
          // instead of failing.
          return "INSERT OR REPLACE INTO `Media`(`_id`,`Signature`,`DateAdded`,`SourceId`,`RemoteId`,`Pinned`,`LocalPath`,`RemotePath`,`FileName`,`FolderId`,`Size`,`Type`,`MimeType`,`AudioCodec`,`Title`,`SortTitle`,`ArtistId`,`ComposerId`,`AlbumId`,`GenreId`,`TrackNumber`,`Duration`,`Year`,`PlayCount`,`UserRating`,`LastPlayPosition`,`LastPlayDate`,`ArtworkId`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }

        @Override
        public void bind(final SupportSQLiteStatement stmt, final MediaEntity entity) {
          // A null id binds NULL to `_id`, which leaves the choice of id to the database;
          // insertAndReturnId then reports the id that was used.
          if (entity.getId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindLong(1, entity.getId());
          }
          if (entity.getSignature() == null) {
            stmt.bindNull(2);
          } else {
            stmt.bindString(2, entity.getSignature());
          }
          final Long _tmp;
          // Dates go through DateConverter first; a null date comes back as a null timestamp and
          // is stored as NULL.
          _tmp = DateConverter.toTimestamp(entity.getDateAdded());
          if (_tmp == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindLong(3, _tmp);
          }
          if (entity.getSourceId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindLong(4, entity.getSourceId());
          }
          if (entity.getRemoteId() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, entity.getRemoteId());
          }
          final Integer _tmp_1;
          // Pinned is three-state: true is stored as 1, false as 0 and null as NULL, and the
          // readers below map it back the same way.
          if (entity.getPinned() == null) {
            _tmp_1 = null;
          } else {
            _tmp_1 = entity.getPinned() ? 1 : 0;
          }
          if (_tmp_1 == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindLong(6, _tmp_1);
          }
          if (entity.getLocalPath() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, entity.getLocalPath());
          }
          if (entity.getRemotePath() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, entity.getRemotePath());
          }
          if (entity.getFileName() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, entity.getFileName());
          }
          if (entity.getFolderId() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, entity.getFolderId());
          }
          // Size and Type are bound with no null check, so these two columns always receive a
          // value from the entity.
          stmt.bindLong(11, entity.getSize());
          stmt.bindLong(12, entity.getType());
          if (entity.getMimeType() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, entity.getMimeType());
          }
          if (entity.getAudioCodec() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindLong(14, entity.getAudioCodec());
          }
          if (entity.getTitle() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, entity.getTitle());
          }
          if (entity.getSortTitle() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, entity.getSortTitle());
          }
          // The four foreign-key style ids are also bound without a null branch, so each insert
          // always writes a number into ArtistId, ComposerId, AlbumId and GenreId.
          stmt.bindLong(17, entity.getArtistId());
          stmt.bindLong(18, entity.getComposerId());
          stmt.bindLong(19, entity.getAlbumId());
          stmt.bindLong(20, entity.getGenreId());
          if (entity.getTrackNumber() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindLong(21, entity.getTrackNumber());
          }
          if (entity.getDuration() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindLong(22, entity.getDuration());
          }
          if (entity.getYear() == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindLong(23, entity.getYear());
          }
          if (entity.getPlayCount() == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindLong(24, entity.getPlayCount());
          }
          if (entity.getUserRating() == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindLong(25, entity.getUserRating());
          }
          if (entity.getLastPlayPosition() == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindLong(26, entity.getLastPlayPosition());
          }
          final Long _tmp_2;
          // LastPlayDate uses the same DateConverter path as DateAdded, so both columns hold the
          // same timestamp form.
          _tmp_2 = DateConverter.toTimestamp(entity.getLastPlayDate());
          if (_tmp_2 == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindLong(27, _tmp_2);
          }
          if (entity.getArtworkId() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindLong(28, entity.getArtworkId());
          }
          if (entity.getFlags() == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindLong(29, entity.getFlags());
          }
        }
      };
    this.__deletionAdapterOfMediaEntity = new EntityDeletionOrUpdateAdapter<MediaEntity>(__db) {
        @Override
        public String createQuery() {
          // Matches on `_id` only. An entity whose id is null binds NULL, and `_id = NULL` is
          // never true in SQL, so such a delete removes nothing.
          return "DELETE FROM `Media` WHERE `_id` = ?";
        }

        @Override
        public void bind(final SupportSQLiteStatement stmt, final MediaEntity entity) {
          if (entity.getId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindLong(1, entity.getId());
          }
        }
      };
    this.__updateAdapterOfMediaEntity = new EntityDeletionOrUpdateAdapter<MediaEntity>(__db) {
        @Override
        public String createQuery() {
          // Thirty placeholders: 1 to 29 set the columns in the same order as the insert, and 30
          // is the `_id` in the WHERE clause. OR ABORT stops this statement on a constraint clash
          // and leaves the row unchanged.
          return "UPDATE OR ABORT `Media` SET `_id` = ?,`Signature` = ?,`DateAdded` = ?,`SourceId` = ?,`RemoteId` = ?,`Pinned` = ?,`LocalPath` = ?,`RemotePath` = ?,`FileName` = ?,`FolderId` = ?,`Size` = ?,`Type` = ?,`MimeType` = ?,`AudioCodec` = ?,`Title` = ?,`SortTitle` = ?,`ArtistId` = ?,`ComposerId` = ?,`AlbumId` = ?,`GenreId` = ?,`TrackNumber` = ?,`Duration` = ?,`Year` = ?,`PlayCount` = ?,`UserRating` = ?,`LastPlayPosition` = ?,`LastPlayDate` = ?,`ArtworkId` = ?,`Flags` = ? WHERE `_id` = ?";
        }

        @Override
        public void bind(final SupportSQLiteStatement stmt, final MediaEntity entity) {
          // Placeholder 1 writes `_id` back to the same value it is matched by in placeholder 30,
          // so the row keeps its key.
          if (entity.getId() == null) {
            stmt.bindNull(1);
          } else {
            stmt.bindLong(1, entity.getId());
          }
          if (entity.getSignature() == null) {
            stmt.bindNull(2);
          } else {
            stmt.bindString(2, entity.getSignature());
          }
          final Long _tmp;
          _tmp = DateConverter.toTimestamp(entity.getDateAdded());
          if (_tmp == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindLong(3, _tmp);
          }
          if (entity.getSourceId() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindLong(4, entity.getSourceId());
          }
          if (entity.getRemoteId() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, entity.getRemoteId());
          }
          final Integer _tmp_1;
          if (entity.getPinned() == null) {
            _tmp_1 = null;
          } else {
            _tmp_1 = entity.getPinned() ? 1 : 0;
          }
          if (_tmp_1 == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindLong(6, _tmp_1);
          }
          if (entity.getLocalPath() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, entity.getLocalPath());
          }
          if (entity.getRemotePath() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, entity.getRemotePath());
          }
          if (entity.getFileName() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, entity.getFileName());
          }
          if (entity.getFolderId() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindLong(10, entity.getFolderId());
          }
          stmt.bindLong(11, entity.getSize());
          stmt.bindLong(12, entity.getType());
          if (entity.getMimeType() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, entity.getMimeType());
          }
          if (entity.getAudioCodec() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindLong(14, entity.getAudioCodec());
          }
          if (entity.getTitle() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, entity.getTitle());
          }
          if (entity.getSortTitle() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, entity.getSortTitle());
          }
          stmt.bindLong(17, entity.getArtistId());
          stmt.bindLong(18, entity.getComposerId());
          stmt.bindLong(19, entity.getAlbumId());
          stmt.bindLong(20, entity.getGenreId());
          if (entity.getTrackNumber() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindLong(21, entity.getTrackNumber());
          }
          if (entity.getDuration() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindLong(22, entity.getDuration());
          }
          if (entity.getYear() == null) {
            stmt.bindNull(23);
          } else {
            stmt.bindLong(23, entity.getYear());
          }
          if (entity.getPlayCount() == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindLong(24, entity.getPlayCount());
          }
          if (entity.getUserRating() == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindLong(25, entity.getUserRating());
          }
          if (entity.getLastPlayPosition() == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindLong(26, entity.getLastPlayPosition());
          }
          final Long _tmp_2;
          _tmp_2 = DateConverter.toTimestamp(entity.getLastPlayDate());
          if (_tmp_2 == null) {
            stmt.bindNull(27);
          } else {
            stmt.bindLong(27, _tmp_2);
          }
          if (entity.getArtworkId() == null) {
            stmt.bindNull(28);
          } else {
            stmt.bindLong(28, entity.getArtworkId());
          }
          if (entity.getFlags() == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindLong(29, entity.getFlags());
          }
          // The 30th binding picks the row to update; with a null id nothing matches and no row
          // changes.
          if (entity.getId() == null) {
            stmt.bindNull(30);
          } else {
            stmt.bindLong(30, entity.getId());
          }
        }
      };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Plain-SQL counterpart of the entity deletion adapter; it needs only an id, not a full
          // entity.
          return "DELETE FROM Media WHERE _id = ?";
        }
      };
    this.__preparedStmtOfDeleteBySourceId = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Removes every media row of one source in a single statement; the count of removed rows
          // is what deleteBySourceId returns.
          return "DELETE FROM Media WHERE SourceId = ?";
        }
      };
    this.__preparedStmtOfTouchCollection = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Sets a collection's DateModified; the first placeholder is the date and the second the
          // collection id.
          return "UPDATE Collections SET DateModified=? WHERE _id=?";
        }
      };
    this.__preparedStmtOfUpdateLocalPath = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // The path is placeholder 1 and may be NULL; the id is placeholder 2.
          return "UPDATE Media SET LocalPath=? WHERE _id=?";
        }
      };
    this.__preparedStmtOfUpdateLastPlayPosition = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          return "UPDATE Media SET LastPlayPosition=? WHERE _id=?";
        }
      };
    this.__preparedStmtOfUpdateUserRating = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          return "UPDATE Media SET UserRating=? WHERE _id=?";
        }
      };
    this.__preparedStmtOfUpdatePlayCount = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Writes the play count and last-played time together, so the two columns change as one
          // step.
          return "UPDATE Media SET PlayCount=?, LastPlayDate=? WHERE _id=?";
        }
      };
    this.__preparedStmtOfUpdateArtwork = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Sets the artwork and clears bit 1 of Flags in one step; for example Flags 5 becomes 5
          // & ~1 = 4. If Flags is NULL, the bit operation yields NULL and the column stays NULL.
          return "UPDATE Media SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?";
        }
      };
    this.__preparedStmtOfUpdateArtworkByAlbum = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Same change as the per-track artwork statement, applied to every row whose AlbumId
          // matches.
          return "UPDATE Media SET ArtworkId=?, Flags = Flags & ~1 WHERE AlbumId=?";
        }
      };
    this.__preparedStmtOfUpdatePinned = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Pinned is bound as an integer here, not a Boolean, so a caller's 0 and 1 map onto the
          // same stored form the entity binder uses.
          return "UPDATE Media SET Pinned=? WHERE _id=?";
        }
      };
    this.__preparedStmtOfSetFlags = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // ORs the given bits into Flags; for example Flags 4 with flags 1 gives 5. Bits already
          // set stay set, and a NULL Flags stays NULL because NULL | x is NULL in SQL.
          return "UPDATE Media SET Flags = Flags | ? WHERE _id=?";
        }
      };
    this.__preparedStmtOfClearFlags = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Clears the given bits; for example Flags 7 with flags 2 gives 7 & ~2 = 5. Clearing a
          // bit that is not set leaves the value unchanged.
          return "UPDATE Media SET Flags = Flags & ~? WHERE _id=?";
        }
      };
    this.__preparedStmtOfMarkArtworkless = new SharedSQLiteStatement(__db) {
        @Override
        public String createQuery() {
          // Sets bit 1 on rows with no ArtworkId whose bit 4 is clear. For example, Flags 0
          // becomes 1, while Flags 4 is skipped. Rows with NULL Flags fail the `Flags & 4 = 0`
          // test and are not touched.
          return "UPDATE Media SET Flags = Flags | 1 WHERE ArtworkId IS NULL AND Flags & 4 = 0";
        }
      };
  }

  /**
   * Runs the adapter inside a transaction: setTransactionSuccessful commits only if the insert
   * returned, and endTransaction in `finally` rolls back if it threw.
   */
  @Override
  public long insert(final MediaEntity media) {
    this.__db.beginTransaction();
    try {
      final long _result = this.__insertionAdapterOfMediaEntity.insertAndReturnId(media);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  /**
   * Returns the number of deleted rows: 0 when no row has that id, and never more than 1 for a
   * unique `_id`.
   */
  @Override
  public int deleteById(final long id) {
    // The statement is acquired before the transaction begins and released after it ends. Skipping
    // release() would stop the shared compiled statement from being handed out again.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      // Release comes after endTransaction, so the statement is not reused by another call while
      // this transaction is still open.
      this.__preparedStmtOfDeleteById.release(_stmt);
    }
  }

  /**
   * Writes to `Collections`, not `Media`; the return value is how many collection rows were
   * updated, 0 if the id is unknown.
   */
  @Override
  public int touchCollection(final long collectionId, final long dateModified) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfTouchCollection.acquire();
    this.__db.beginTransaction();
    try {
      // The parameter order is swapped relative to the method signature: the SQL wants the date
      // first and the id second.
      _stmt.bindLong(1, dateModified);
      _stmt.bindLong(2, collectionId);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfTouchCollection.release(_stmt);
    }
  }

  /**
   * Returns how many media rows the source had; 0 means the source had none or does not exist.
   */
  @Override
  public int deleteBySourceId(final long sourceId) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBySourceId.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.bindLong(1, sourceId);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteBySourceId.release(_stmt);
    }
  }

  /**
   * A null path is bound as NULL, which clears the stored local path rather than failing.
   */
  @Override
  public int updateLocalPath(final long id, final String path) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateLocalPath.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      if (path == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, path);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateLocalPath.release(_stmt);
    }
  }

  /**
   * Returns 1 when the row exists and 0 otherwise; the position is stored exactly as passed.
   */
  @Override
  public int updateLastPlayPosition(final long id, final long position) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateLastPlayPosition.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, position);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateLastPlayPosition.release(_stmt);
    }
  }

  /**
   * Stores the rating as given, with no range check here; getHighRatedDurationStats and
   * getTopRatedArtworkPaths later treat values above 3 as high.
   */
  @Override
  public int updateUserRating(final long id, final int rate) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateUserRating.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, rate);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateUserRating.release(_stmt);
    }
  }

  /**
   * Sets the count as passed rather than adding to it, so a caller wanting an increment must read
   * getPlayCount first and pass count + 1.
   */
  @Override
  public int updatePlayCount(final long id, final long count, final long lastPlayed) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdatePlayCount.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, count);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, lastPlayed);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdatePlayCount.release(_stmt);
    }
  }

  /**
   * Besides storing the artwork id, the statement clears bit 1 of Flags, the bit markArtworkless
   * sets.
   */
  @Override
  public int updateArtwork(final long id, final long artworkId) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateArtwork.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, artworkId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateArtwork.release(_stmt);
    }
  }

  /**
   * Returns how many tracks of the album were changed; every track on that album gets the same
   * artwork id and has bit 1 cleared.
   */
  @Override
  public int updateArtworkByAlbum(final long albumId, final long artworkId) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateArtworkByAlbum.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, artworkId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, albumId);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateArtworkByAlbum.release(_stmt);
    }
  }

  /**
   * The only write method that returns nothing; the changed-row count from executeUpdateDelete is
   * dropped, so callers cannot tell whether the id existed.
   */
  @Override
  public void updatePinned(final long id, final int pinned) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdatePinned.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, pinned);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdatePinned.release(_stmt);
    }
  }

  /**
   * Adds bits without reading the row first; the bitwise OR happens inside SQLite in one
   * statement.
   */
  @Override
  public int setFlags(final long id, final long flags) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfSetFlags.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, flags);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfSetFlags.release(_stmt);
    }
  }

  /**
   * Removes the given bits in one statement; passing 0 changes no bits but still counts the row as
   * updated.
   */
  @Override
  public int clearFlags(final long id, final long flags) {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClearFlags.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, flags);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfClearFlags.release(_stmt);
    }
  }

  /**
   * Runs over the whole table and returns how many rows received bit 1.
   */
  @Override
  public int markArtworkless() {
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfMarkArtworkless.acquire();
    this.__db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfMarkArtworkless.release(_stmt);
    }
  }

  /**
   * Reads every Type 2 row that has a rating or a play count. One of the two may still be NULL in
   * a returned row, and both are read with plain getInt and getLong without an isNull check.
   */
  @Override
  public List<SongRating> getSignatureStats() {
    final String _sql = "SELECT Signature, UserRating, PlayCount FROM Media WHERE Type=2 AND (UserRating IS NOT NULL OR PlayCount IS NOT NULL)";
    // The 0 is the number of placeholders; the pooled query object goes back to the pool through
    // release() in `finally`.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfSignature = _cursor.getColumnIndexOrThrow("Signature");
      final int _cursorIndexOfUserRating = _cursor.getColumnIndexOrThrow("UserRating");
      final int _cursorIndexOfPlayCount = _cursor.getColumnIndexOrThrow("PlayCount");
      // The list is sized from the cursor count up front; an empty result gives an empty list, not
      // null.
      final List<SongRating> _result = new ArrayList<SongRating>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SongRating _item;
        final String _tmpSignature;
        _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
        final int _tmpRating;
        _tmpRating = _cursor.getInt(_cursorIndexOfUserRating);
        final long _tmpPlayCount;
        _tmpPlayCount = _cursor.getLong(_cursorIndexOfPlayCount);
        _item = new SongRating(_tmpSignature,_tmpRating,_tmpPlayCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, and both happen even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts Type 2 rows added after `since` and sums their Duration. An aggregate without GROUP BY
   * returns one row even when nothing matches, so moveToFirst succeeds and the count then reads 0.
   */
  @Override
  public MediaStats getDurationStatsSince(final long since) {
    final String _sql = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND DateAdded > ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The bound value is compared with DateAdded, which the insert stores through DateConverter,
    // so `since` must be in that same timestamp form.
    _statement.bindLong(_argIndex, since);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfMediaCount = _cursor.getColumnIndexOrThrow("MediaCount");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("Duration");
      final MediaStats _result;
      if (_cursor.moveToFirst()) {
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

  /**
   * Counts and sums the duration of Type 2 rows that have been played at least once; a NULL
   * PlayCount fails `> 0` and is left out.
   */
  @Override
  public MediaStats getPlayedDurationStats() {
    final String _sql = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND PlayCount > 0 LIMIT 25";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfMediaCount = _cursor.getColumnIndexOrThrow("MediaCount");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("Duration");
      final MediaStats _result;
      if (_cursor.moveToFirst()) {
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

  /**
   * Only ratings above 3 count: a rating of 4 is included, 3 is not, and a NULL rating is
   * excluded.
   */
  @Override
  public MediaStats getHighRatedDurationStats() {
    final String _sql = "SELECT COUNT(*) AS MediaCount, SUM(Duration) AS Duration FROM Media WHERE Type=2 AND UserRating > 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfMediaCount = _cursor.getColumnIndexOrThrow("MediaCount");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("Duration");
      final MediaStats _result;
      if (_cursor.moveToFirst()) {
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

  /**
   * For each Type 2 row, takes the track's own artwork path and falls back to its album's artwork
   * path. For example, a track with no ArtworkId on an album with artwork yields the album's path.
   * Only rows with some path, added after the bound date, are used, newest first, at most 4.
   */
  @Override
  public List<String> getRecentArtworkPaths(final long minDateAdded) {
    // SQLite allows the column alias ArtworkLocalPath in the WHERE clause, which is what lets the
    // IFNULL result be filtered without repeating the expression.
    final String _sql = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.DateAdded > ? ORDER BY Media.DateAdded DESC LIMIT 4";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, minDateAdded);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      // The result has 0 to 4 entries. Several tracks of one album can each contribute the same
      // album path, so duplicates are possible.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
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

  /**
   * Same artwork lookup as the recent list, but ordered by PlayCount descending with a
   * case-insensitive SortTitle as the tie-break, so two tracks with 7 plays come out in title
   * order.
   */
  @Override
  public List<String> getMostPlayedArtworkPaths() {
    final String _sql = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.PlayCount > 0 ORDER BY Media.PlayCount DESC, Media.SortTitle COLLATE NOCASE LIMIT 4";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = this.__db.query(_statement);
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
      _statement.release();
    }
  }

  /**
   * Same lookup again, limited to ratings above 3 and ordered by rating, then case-insensitive
   * title.
   */
  @Override
  public List<String> getTopRatedArtworkPaths() {
    final String _sql = "SELECT IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkLocalPath FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id WHERE Media.Type=2 AND ArtworkLocalPath IS NOT NULL AND Media.UserRating > 3 ORDER BY Media.UserRating DESC, Media.SortTitle COLLATE NOCASE LIMIT 4";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = this.__db.query(_statement);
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
      _statement.release();
    }
  }

  /**
   * Returns null both when no row has the id and when the row's LocalPath is NULL; callers cannot
   * tell the two apart from the result.
   */
  @Override
  public String getLocalPath(final long id) {
    final String _sql = "SELECT LocalPath FROM Media WHERE _id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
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
   * One entry per media row of the source, in the order SQLite returns them; rows with a NULL
   * LocalPath contribute null entries.
   */
  @Override
  public List<String> getLocalPathsBySource(final long sourceId) {
    final String _sql = "SELECT LocalPath FROM Media WHERE SourceId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sourceId);
    final Cursor _cursor = this.__db.query(_statement);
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
      _statement.release();
    }
  }

  /**
   * Same shape as getLocalPathsBySource but returns the RemoteId column; entries may be null for
   * rows without a remote id.
   */
  @Override
  public List<String> getRemoteIdsBySource(final long sourceId) {
    final String _sql = "SELECT RemoteId FROM Media WHERE SourceId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sourceId);
    final Cursor _cursor = this.__db.query(_statement);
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
      _statement.release();
    }
  }

  /**
   * Returns id and local path for media whose source Type is not 0 and that have a local file.
   * Although the join is LEFT OUTER, a media row with no matching source has a NULL Type, and
   * `NULL != 0` is not true, so such rows are dropped.
   */
  @Override
  public List<ArtworkPath> getLocalMediaOfRemoteSources() {
    final String _sql = "SELECT Media._id, Media.LocalPath FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id WHERE Sources.Type != 0 AND Media.LocalPath IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("LocalPath");
      final List<ArtworkPath> _result = new ArrayList<ArtworkPath>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ArtworkPath _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        // Each row is wrapped in an ArtworkPath holding the media id and its local path.
        _item = new ArtworkPath(_tmpId,_tmpLocalPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns null when the id is unknown or the stored Signature is NULL.
   */
  @Override
  public String getSignature(final long id) {
    final String _sql = "SELECT Signature FROM Media WHERE _id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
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
   * The type is matched exactly; an unknown type gives an empty list.
   */
  @Override
  public List<String> getSignaturesByType(final int mediaType) {
    final String _sql = "SELECT Signature FROM Media WHERE Type=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, mediaType);
    final Cursor _cursor = this.__db.query(_statement);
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
      _statement.release();
    }
  }

  /**
   * Builds a MediaInfo from one row, or returns null when the id is unknown.
   */
  @Override
  public MediaInfo getMediaById(final long id) {
    final String _sql = "SELECT _id, Type, Signature, LocalPath, AlbumId, Flags FROM Media WHERE _id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      final int _cursorIndexOfSignature = _cursor.getColumnIndexOrThrow("Signature");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("LocalPath");
      final int _cursorIndexOfAlbumId = _cursor.getColumnIndexOrThrow("AlbumId");
      final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("Flags");
      final MediaInfo _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpSignature;
        _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final long _tmpAlbumId;
        // AlbumId is read as a primitive long, while Flags goes through isNull so that a NULL
        // Flags reaches MediaInfo as null rather than as a number.
        _tmpAlbumId = _cursor.getLong(_cursorIndexOfAlbumId);
        final Long _tmpFlags;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null;
        } else {
          _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
        }
        _result = new MediaInfo(_tmpId,_tmpType,_tmpSignature,_tmpLocalPath,_tmpAlbumId,_tmpFlags);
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
   * A null signature binds NULL, and `Signature = NULL` matches nothing, so the result is null. If
   * several rows share a signature, only the first the cursor returns is used.
   */
  @Override
  public MediaInfo getMediaBySignature(final String signature) {
    final String _sql = "SELECT _id, Type, Signature, LocalPath, AlbumId, Flags FROM Media WHERE Signature=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (signature == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, signature);
    }
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("Type");
      final int _cursorIndexOfSignature = _cursor.getColumnIndexOrThrow("Signature");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndexOrThrow("LocalPath");
      final int _cursorIndexOfAlbumId = _cursor.getColumnIndexOrThrow("AlbumId");
      final int _cursorIndexOfFlags = _cursor.getColumnIndexOrThrow("Flags");
      final MediaInfo _result;
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpSignature;
        _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final long _tmpAlbumId;
        _tmpAlbumId = _cursor.getLong(_cursorIndexOfAlbumId);
        final Long _tmpFlags;
        if (_cursor.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null;
        } else {
          _tmpFlags = _cursor.getLong(_cursorIndexOfFlags);
        }
        _result = new MediaInfo(_tmpId,_tmpType,_tmpSignature,_tmpLocalPath,_tmpAlbumId,_tmpFlags);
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
   * With a null remoteId the comparison `RemoteId = NULL` is never true, so the lookup returns
   * null.
   */
  @Override
  public Long findIdBySourceAndRemoteId(final long sourceId, final String remoteId) {
    // RemoteId must match exactly, including case; only the first match is returned.
    final String _sql = "SELECT _id FROM Media WHERE SourceId=? AND RemoteId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sourceId);
    _argIndex = 2;
    if (remoteId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, remoteId);
    }
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final Long _result;
      // The isNull check keeps a NULL `_id` from being read as a number; both no row and a NULL
      // value give null.
      if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
        _result = _cursor.getLong(0);
      }else {
        _result=null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns 0 when the id is unknown, which callers cannot tell apart from a stored position of 0.
   */
  @Override
  public long getLastPlayPosition(final long id) {
    final String _sql = "SELECT LastPlayPosition FROM Media WHERE _id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same rule as getLastPlayPosition: an unknown id returns 0, the same as a track never played.
   */
  @Override
  public long getPlayCount(final long id) {
    final String _sql = "SELECT PlayCount FROM Media WHERE _id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The LEFT OUTER JOIN keeps the media row even when its ArtistId matches no artist; ArtistName
   * is then null. The whole result is null only when the media id is unknown.
   */
  @Override
  public MediaTitle getTitleAndArtist(final long id) {
    final String _sql = "SELECT Media.Title, Artists.Name AS ArtistName FROM Media LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id WHERE Media._id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("Title");
      final int _cursorIndexOfArtistName = _cursor.getColumnIndexOrThrow("ArtistName");
      final MediaTitle _result;
      if (_cursor.moveToFirst()) {
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpArtistName;
        _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        _result = new MediaTitle(_tmpTitle,_tmpArtistName);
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
   * LIKE makes the name match case-insensitive for ASCII letters, and `%` or `_` inside the
   * filename act as wildcards. For example, "song.mp3" also matches "SONG.MP3" of the same size.
   * The Size must match exactly.
   */
  @Override
  public Long findIdByFilenameAndSize(final String filename, final long size) {
    // The SQL names the column Filename while the insert uses FileName; SQLite column names are
    // case-insensitive, so both refer to the same column.
    final String _sql = "SELECT _id FROM Media WHERE Filename LIKE ? AND Size=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (filename == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filename);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, size);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final Long _result;
      if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
        _result = _cursor.getLong(0);
      }else {
        _result=null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns ids of rows that have any of the given bits set. Bitwise `&` binds tighter than `!=`
   * in SQLite, so for flags 3 a row with Flags 2 matches and one with Flags 4 does not.
   */
  @Override
  public List<Long> getIdsWithFlags(final long flags) {
    final String _sql = "SELECT _id FROM Media WHERE Flags & ? != 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, flags);
    final Cursor _cursor = this.__db.query(_statement);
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
      _statement.release();
    }
  }

  /**
   * Runs a query the caller built and reads column 0 of each row as a nullable id. The caller owns
   * the query object, so only the cursor is closed here.
   */
  @Override
  public List<Long> getIdsByQuery(final SupportSQLiteQuery query) {
    // No transaction is opened for this read; it sees whatever the database holds when the query
    // runs.
    final Cursor _cursor = this.__db.query(query);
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

  /**
   * Reads column 0 as a string, whatever that column is; the caller's query decides what the paths
   * are.
   */
  @Override
  public List<String> getLocalPathsByQuery(final SupportSQLiteQuery query) {
    final Cursor _cursor = this.__db.query(query);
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

  /**
   * Returns a factory rather than data; each create() builds a fresh paged source over the same
   * caller query, which happens whenever the previous source is invalidated.
   */
  @Override
  public DataSource.Factory<Integer, Song> getMediaPagedByQuery(final SupportSQLiteQuery query) {
    return new DataSource.Factory<Integer, Song>() {
      @Override
      public DataSource create() {
        return createDataSource();
      }

      public LimitOffsetDataSource<Song> createDataSource() {
        // The table names passed here are the ones watched for changes; a write to `Media` or
        // `Collection_Media` invalidates the current source so the pager rebuilds it. The false
        // flag means the page queries are not wrapped in a transaction.
        return new LimitOffsetDataSource<Song>(__db, query, false, new String[]{"Media", "Collection_Media"}) {
          @Override
          protected List<Song> convertRows(Cursor _cursor) {
            final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
            final int _cursorIndexOfLocalPath = _cursor.getColumnIndex("LocalPath");
            final int _cursorIndexOfFileName = _cursor.getColumnIndex("FileName");
            final int _cursorIndexOfSize = _cursor.getColumnIndex("Size");
            final int _cursorIndexOfTitle = _cursor.getColumnIndex("Title");
            final int _cursorIndexOfArtistName = _cursor.getColumnIndex("ArtistName");
            final int _cursorIndexOfArtworkPath = _cursor.getColumnIndex("ArtworkPath");
            final int _cursorIndexOfArtworkDateModified = _cursor.getColumnIndex("ArtworkDateModified");
            final int _cursorIndexOfSourceType = _cursor.getColumnIndex("SourceType");
            final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
            final int _cursorIndexOfMediaId = _cursor.getColumnIndex("MediaId");
            final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Song _item;
              final long _tmpId;
              // A missing `_id` column gives 0, not null, because the Song id is a primitive.
              if (_cursorIndexOfId == -1) {
                _tmpId = 0;
              } else {
                _tmpId = _cursor.getLong(_cursorIndexOfId);
              }
              final String _tmpLocalPath;
              if (_cursorIndexOfLocalPath == -1) {
                _tmpLocalPath = null;
              } else {
                _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
              }
              final String _tmpFileName;
              if (_cursorIndexOfFileName == -1) {
                _tmpFileName = null;
              } else {
                _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
              }
              final Long _tmpSize;
              // Size is nullable two ways: the column may be missing, or present but NULL; both
              // give null.
              if (_cursorIndexOfSize == -1) {
                _tmpSize = null;
              } else {
                if (_cursor.isNull(_cursorIndexOfSize)) {
                  _tmpSize = null;
                } else {
                  _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                }
              }
              final String _tmpTitle;
              if (_cursorIndexOfTitle == -1) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              final String _tmpArtistName;
              if (_cursorIndexOfArtistName == -1) {
                _tmpArtistName = null;
              } else {
                _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
              }
              final String _tmpArtworkPath;
              if (_cursorIndexOfArtworkPath == -1) {
                _tmpArtworkPath = null;
              } else {
                _tmpArtworkPath = _cursor.getString(_cursorIndexOfArtworkPath);
              }
              final Long _tmpArtworkDateModified;
              if (_cursorIndexOfArtworkDateModified == -1) {
                _tmpArtworkDateModified = null;
              } else {
                if (_cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                  _tmpArtworkDateModified = null;
                } else {
                  _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOfArtworkDateModified);
                }
              }
              final int _tmpSourceType;
              // A missing SourceType column gives 0, so it reads the same as a stored 0.
              if (_cursorIndexOfSourceType == -1) {
                _tmpSourceType = 0;
              } else {
                _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
              }
              final Boolean _tmpPinned;
              // Pinned maps three ways: a missing column or a NULL gives null, 0 gives false, and
              // any other number gives true.
              if (_cursorIndexOfPinned == -1) {
                _tmpPinned = null;
              } else {
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfPinned)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getInt(_cursorIndexOfPinned);
                }
                if (_tmp == null) {
                  _tmpPinned = null;
                } else {
                  _tmpPinned = _tmp != 0;
                }
              }
              final Long _tmpMediaId;
              // MediaId is only present when the caller's query selects it, such as a query over
              // `Collection_Media`; otherwise it stays null.
              if (_cursorIndexOfMediaId == -1) {
                _tmpMediaId = null;
              } else {
                if (_cursor.isNull(_cursorIndexOfMediaId)) {
                  _tmpMediaId = null;
                } else {
                  _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
                }
              }
              _item = new Song(_tmpId,_tmpLocalPath,_tmpFileName,_tmpSize,_tmpTitle,_tmpArtistName,_tmpArtworkPath,_tmpArtworkDateModified,_tmpSourceType,_tmpPinned,_tmpMediaId);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Non-paged form of the Song mapping: the whole result is read at once, with the same defaults
   * for missing columns and NULLs as the paged converter.
   */
  @Override
  public List<Song> getMediaByQuery(final SupportSQLiteQuery query) {
    final Cursor _cursor = this.__db.query(query);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndex("LocalPath");
      final int _cursorIndexOfFileName = _cursor.getColumnIndex("FileName");
      final int _cursorIndexOfSize = _cursor.getColumnIndex("Size");
      final int _cursorIndexOfTitle = _cursor.getColumnIndex("Title");
      final int _cursorIndexOfArtistName = _cursor.getColumnIndex("ArtistName");
      final int _cursorIndexOfArtworkPath = _cursor.getColumnIndex("ArtworkPath");
      final int _cursorIndexOfArtworkDateModified = _cursor.getColumnIndex("ArtworkDateModified");
      final int _cursorIndexOfSourceType = _cursor.getColumnIndex("SourceType");
      final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
      final int _cursorIndexOfMediaId = _cursor.getColumnIndex("MediaId");
      // Columns are found by name, so the caller's SELECT must use these exact aliases, such as
      // ArtistName and ArtworkPath, for them to be filled.
      final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Song _item;
        final long _tmpId;
        if (_cursorIndexOfId == -1) {
          _tmpId = 0;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpLocalPath;
        if (_cursorIndexOfLocalPath == -1) {
          _tmpLocalPath = null;
        } else {
          _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        final String _tmpFileName;
        if (_cursorIndexOfFileName == -1) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        final Long _tmpSize;
        if (_cursorIndexOfSize == -1) {
          _tmpSize = null;
        } else {
          if (_cursor.isNull(_cursorIndexOfSize)) {
            _tmpSize = null;
          } else {
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          }
        }
        final String _tmpTitle;
        if (_cursorIndexOfTitle == -1) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpArtistName;
        if (_cursorIndexOfArtistName == -1) {
          _tmpArtistName = null;
        } else {
          _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
        }
        final String _tmpArtworkPath;
        if (_cursorIndexOfArtworkPath == -1) {
          _tmpArtworkPath = null;
        } else {
          _tmpArtworkPath = _cursor.getString(_cursorIndexOfArtworkPath);
        }
        final Long _tmpArtworkDateModified;
        if (_cursorIndexOfArtworkDateModified == -1) {
          _tmpArtworkDateModified = null;
        } else {
          if (_cursor.isNull(_cursorIndexOfArtworkDateModified)) {
            _tmpArtworkDateModified = null;
          } else {
            _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOfArtworkDateModified);
          }
        }
        final int _tmpSourceType;
        if (_cursorIndexOfSourceType == -1) {
          _tmpSourceType = 0;
        } else {
          _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
        }
        final Boolean _tmpPinned;
        if (_cursorIndexOfPinned == -1) {
          _tmpPinned = null;
        } else {
          final Integer _tmp;
          if (_cursor.isNull(_cursorIndexOfPinned)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
          }
          if (_tmp == null) {
            _tmpPinned = null;
          } else {
            _tmpPinned = _tmp != 0;
          }
        }
        final Long _tmpMediaId;
        if (_cursorIndexOfMediaId == -1) {
          _tmpMediaId = null;
        } else {
          if (_cursor.isNull(_cursorIndexOfMediaId)) {
            _tmpMediaId = null;
          } else {
            _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          }
        }
        _item = new Song(_tmpId,_tmpLocalPath,_tmpFileName,_tmpSize,_tmpTitle,_tmpArtistName,_tmpArtworkPath,_tmpArtworkDateModified,_tmpSourceType,_tmpPinned,_tmpMediaId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  /**
   * Same behaviour as getIdsByQuery: column 0 of each row read as a nullable id, and only the
   * cursor closed.
   */
  @Override
  public List<Long> getIdsByRawQuery(final SupportSQLiteQuery query) {
    final Cursor _cursor = this.__db.query(query);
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

  /**
   * Wraps the caller's query in LiveData that computes on Room's query executor, not on the
   * calling thread, and re-computes after the `Media` table changes.
   */
  @Override
  public LiveData<List<Song>> getMediaLiveByQuery(final SupportSQLiteQuery query) {
    return new ComputableLiveData(__db.getQueryExecutor()) {
      // Held as a field because the tracker keeps only a weak reference to it; this field keeps
      // the observer reachable for as long as the LiveData object is.
      private InvalidationTracker.Observer _observer;

      @Override
      protected Object compute() {
        // compute() is what ComputableLiveData runs on its executor, and it simply delegates to
        // queryItems.
        return queryItems();
      }

      protected List<Song> queryItems() {
        // Register once so that changes to the Media table re-run the query
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Media") {
            @Override
            public void onInvalidated(final Set<String> tables) {
              // invalidate() marks the current value stale so ComputableLiveData runs compute
              // again. Only `Media` is watched, so a change to a joined table such as `Artists`
              // alone does not refresh the list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The query is re-run in full on each recompute; the Song mapping below matches the paged
        // and one-shot versions field for field.
        final Cursor _cursor = __db.query(query);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
          final int _cursorIndexOfLocalPath = _cursor.getColumnIndex("LocalPath");
          final int _cursorIndexOfFileName = _cursor.getColumnIndex("FileName");
          final int _cursorIndexOfSize = _cursor.getColumnIndex("Size");
          final int _cursorIndexOfTitle = _cursor.getColumnIndex("Title");
          final int _cursorIndexOfArtistName = _cursor.getColumnIndex("ArtistName");
          final int _cursorIndexOfArtworkPath = _cursor.getColumnIndex("ArtworkPath");
          final int _cursorIndexOfArtworkDateModified = _cursor.getColumnIndex("ArtworkDateModified");
          final int _cursorIndexOfSourceType = _cursor.getColumnIndex("SourceType");
          final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
          final int _cursorIndexOfMediaId = _cursor.getColumnIndex("MediaId");
          final List<Song> _result = new ArrayList<Song>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Song _item;
            final long _tmpId;
            if (_cursorIndexOfId == -1) {
              _tmpId = 0;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpLocalPath;
            if (_cursorIndexOfLocalPath == -1) {
              _tmpLocalPath = null;
            } else {
              _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            }
            final String _tmpFileName;
            if (_cursorIndexOfFileName == -1) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpSize;
            if (_cursorIndexOfSize == -1) {
              _tmpSize = null;
            } else {
              if (_cursor.isNull(_cursorIndexOfSize)) {
                _tmpSize = null;
              } else {
                _tmpSize = _cursor.getLong(_cursorIndexOfSize);
              }
            }
            final String _tmpTitle;
            if (_cursorIndexOfTitle == -1) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpArtistName;
            if (_cursorIndexOfArtistName == -1) {
              _tmpArtistName = null;
            } else {
              _tmpArtistName = _cursor.getString(_cursorIndexOfArtistName);
            }
            final String _tmpArtworkPath;
            if (_cursorIndexOfArtworkPath == -1) {
              _tmpArtworkPath = null;
            } else {
              _tmpArtworkPath = _cursor.getString(_cursorIndexOfArtworkPath);
            }
            final Long _tmpArtworkDateModified;
            if (_cursorIndexOfArtworkDateModified == -1) {
              _tmpArtworkDateModified = null;
            } else {
              if (_cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                _tmpArtworkDateModified = null;
              } else {
                _tmpArtworkDateModified = _cursor.getLong(_cursorIndexOfArtworkDateModified);
              }
            }
            final int _tmpSourceType;
            if (_cursorIndexOfSourceType == -1) {
              _tmpSourceType = 0;
            } else {
              _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
            }
            final Boolean _tmpPinned;
            if (_cursorIndexOfPinned == -1) {
              _tmpPinned = null;
            } else {
              final Integer _tmp;
              if (_cursor.isNull(_cursorIndexOfPinned)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getInt(_cursorIndexOfPinned);
              }
              // Same three-way Pinned mapping as the other readers, written as one conditional:
              // NULL gives null, 0 gives false, anything else gives true.
              _tmpPinned = _tmp == null ? null : _tmp != 0;
            }
            final Long _tmpMediaId;
            if (_cursorIndexOfMediaId == -1) {
              _tmpMediaId = null;
            } else {
              if (_cursor.isNull(_cursorIndexOfMediaId)) {
                _tmpMediaId = null;
              } else {
                _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
              }
            }
            _item = new Song(_tmpId,_tmpLocalPath,_tmpFileName,_tmpSize,_tmpTitle,_tmpArtistName,_tmpArtworkPath,_tmpArtworkDateModified,_tmpSourceType,_tmpPinned,_tmpMediaId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }.getLiveData();
  }

  /**
   * Video counterpart of the paged Song factory. It watches only `Media` for invalidation, so
   * changes to other tables in the caller's query do not rebuild the pages.
   */
  @Override
  public DataSource.Factory<Integer, Video> getMediaItemsPagedByQuery(final SupportSQLiteQuery query) {
    return new DataSource.Factory<Integer, Video>() {
      @Override
      public DataSource create() {
        return createDataSource();
      }

      public LimitOffsetDataSource<Video> createDataSource() {
        return new LimitOffsetDataSource<Video>(__db, query, false, new String[]{"Media"}) {
          @Override
          protected List<Video> convertRows(Cursor _cursor) {
            final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
            final int _cursorIndexOfLocalPath = _cursor.getColumnIndex("LocalPath");
            final int _cursorIndexOfTitle = _cursor.getColumnIndex("Title");
            final int _cursorIndexOfDuration = _cursor.getColumnIndex("Duration");
            final int _cursorIndexOfArtworkPath = _cursor.getColumnIndex("ArtworkPath");
            final int _cursorIndexOfSourceType = _cursor.getColumnIndex("SourceType");
            final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
            final List<Video> _result = new ArrayList<Video>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Video _item;
              final long _tmpId;
              if (_cursorIndexOfId == -1) {
                _tmpId = 0;
              } else {
                _tmpId = _cursor.getLong(_cursorIndexOfId);
              }
              final String _tmpLocalPath;
              if (_cursorIndexOfLocalPath == -1) {
                _tmpLocalPath = null;
              } else {
                _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
              }
              final String _tmpTitle;
              if (_cursorIndexOfTitle == -1) {
                _tmpTitle = null;
              } else {
                _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
              }
              final Long _tmpDuration;
              // Duration stays null when the column is missing or NULL, so an unknown length is
              // kept distinct from 0.
              if (_cursorIndexOfDuration == -1) {
                _tmpDuration = null;
              } else {
                if (_cursor.isNull(_cursorIndexOfDuration)) {
                  _tmpDuration = null;
                } else {
                  _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                }
              }
              final String _tmpArtworkPath;
              if (_cursorIndexOfArtworkPath == -1) {
                _tmpArtworkPath = null;
              } else {
                _tmpArtworkPath = _cursor.getString(_cursorIndexOfArtworkPath);
              }
              final int _tmpSourceType;
              if (_cursorIndexOfSourceType == -1) {
                _tmpSourceType = 0;
              } else {
                _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
              }
              final Boolean _tmpPinned;
              if (_cursorIndexOfPinned == -1) {
                _tmpPinned = null;
              } else {
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfPinned)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getInt(_cursorIndexOfPinned);
                }
                if (_tmp == null) {
                  _tmpPinned = null;
                } else {
                  _tmpPinned = _tmp != 0;
                }
              }
              _item = new Video(_tmpId,_tmpLocalPath,_tmpTitle,_tmpDuration,_tmpArtworkPath,_tmpSourceType,_tmpPinned);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * One-shot form of the paged Video mapping, with the same column defaults; the caller's query is
   * not released here, only its cursor is closed.
   */
  @Override
  public List<Video> getMediaItemsByQuery(final SupportSQLiteQuery query) {
    final Cursor _cursor = this.__db.query(query);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndex("_id");
      final int _cursorIndexOfLocalPath = _cursor.getColumnIndex("LocalPath");
      final int _cursorIndexOfTitle = _cursor.getColumnIndex("Title");
      final int _cursorIndexOfDuration = _cursor.getColumnIndex("Duration");
      final int _cursorIndexOfArtworkPath = _cursor.getColumnIndex("ArtworkPath");
      final int _cursorIndexOfSourceType = _cursor.getColumnIndex("SourceType");
      final int _cursorIndexOfPinned = _cursor.getColumnIndex("Pinned");
      // An empty result gives an empty list; each row becomes one Video in cursor order.
      final List<Video> _result = new ArrayList<Video>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Video _item;
        final long _tmpId;
        if (_cursorIndexOfId == -1) {
          _tmpId = 0;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpLocalPath;
        if (_cursorIndexOfLocalPath == -1) {
          _tmpLocalPath = null;
        } else {
          _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        }
        final String _tmpTitle;
        if (_cursorIndexOfTitle == -1) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final Long _tmpDuration;
        if (_cursorIndexOfDuration == -1) {
          _tmpDuration = null;
        } else {
          if (_cursor.isNull(_cursorIndexOfDuration)) {
            _tmpDuration = null;
          } else {
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
          }
        }
        final String _tmpArtworkPath;
        if (_cursorIndexOfArtworkPath == -1) {
          _tmpArtworkPath = null;
        } else {
          _tmpArtworkPath = _cursor.getString(_cursorIndexOfArtworkPath);
        }
        final int _tmpSourceType;
        if (_cursorIndexOfSourceType == -1) {
          _tmpSourceType = 0;
        } else {
          _tmpSourceType = _cursor.getInt(_cursorIndexOfSourceType);
        }
        final Boolean _tmpPinned;
        if (_cursorIndexOfPinned == -1) {
          _tmpPinned = null;
        } else {
          final Integer _tmp;
          if (_cursor.isNull(_cursorIndexOfPinned)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
          }
          if (_tmp == null) {
            _tmpPinned = null;
          } else {
            _tmpPinned = _tmp != 0;
          }
        }
        _item = new Video(_tmpId,_tmpLocalPath,_tmpTitle,_tmpDuration,_tmpArtworkPath,_tmpSourceType,_tmpPinned);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
