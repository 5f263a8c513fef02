/*
 * Maps rows of the Artists table to and from Artist and ArtistModel objects through Room. The
 * constructor builds an insertion adapter and several shared statements over one database. Each
 * write method acquires its statement, binds arguments, and runs it inside a transaction that is
 * marked successful only after the statement executes, then ends the transaction and releases the
 * statement in finally. Read methods bind a pooled or caller-built query, walk the Cursor into a
 * list, and close it in finally. getArtistsFactory and getArtists use the same by-name column
 * mapping; the first loads in pages and the second loads everything at once.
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
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ArtistDaoImpl implements ArtistDao {
  // Every adapter and shared statement below is built on this database, and all transactions and
  // queries in this class run on it.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement used by insert; its bind method fills all ten columns of
  // one Artist per call.
  private final EntityInsertionAdapter<Artist> __insertAdapterOfArtist;

  private final EntityDeletionOrUpdateAdapter<Artist> __deleteAdapterOfArtist;

  private final EntityDeletionOrUpdateAdapter<Artist> __updateAdapterOfArtist;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Each shared statement is taken with acquire and handed back with release; the write methods
  // pair these in try/finally so later calls can reuse the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfUpdateArtworkId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBiography;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePinned;

  private final SharedSQLiteStatement __preparedStmtOfSetFlags;

  private final SharedSQLiteStatement __preparedStmtOfClearFlags;

  // Only builds objects here: each adapter and shared statement compiles its SQL when it is first
  // acquired, not in the constructor.
  public ArtistDaoImpl(RoomDatabase database) {
    this.__db = database;
    // Parameters 1 to 10 follow the column order of the INSERT. A null field binds SQL NULL, not a
    // default. OR REPLACE deletes any existing row that conflicts on a unique key, such as the
    // same _id, and writes the new row in its place.
    this.__insertAdapterOfArtist = new EntityInsertionAdapter<Artist>(database) {
        @Override
        public String createQuery() {
          return "INSERT OR REPLACE INTO `Artists`(`_id`,`Name`,`SortName`,`DateAdded`,`ArtworkId`,`ArtworkSearchDate`,`Biography`,`BiographySearchDate`,`Pinned`,`Flags`) VALUES (?,?,?,?,?,?,?,?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement statement, Artist entity) {
          if (entity.getId() == null) {
            statement.bindNull(1);
          } else {
            statement.bindLong(1, entity.getId());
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
          // Each Date field is stored as the Long from DateConverter.toTimestamp; a null result
          // binds NULL.
          final Long _tmp = DateConverter.toTimestamp(entity.getDateAdded());
          if (_tmp == null) {
            statement.bindNull(4);
          } else {
            statement.bindLong(4, _tmp);
          }
          if (entity.getArtworkId() == null) {
            statement.bindNull(5);
          } else {
            statement.bindLong(5, entity.getArtworkId());
          }
          final Long _tmp_1 = DateConverter.toTimestamp(entity.getArtworkSearchDate());
          if (_tmp_1 == null) {
            statement.bindNull(6);
          } else {
            statement.bindLong(6, _tmp_1);
          }
          if (entity.getBiography() == null) {
            statement.bindNull(7);
          } else {
            statement.bindString(7, entity.getBiography());
          }
          final Long _tmp_2 = DateConverter.toTimestamp(entity.getBiographySearchDate());
          if (_tmp_2 == null) {
            statement.bindNull(8);
          } else {
            statement.bindLong(8, _tmp_2);
          }
          // Pinned is a nullable Boolean stored as an integer: true binds 1, false binds 0 and
          // null binds NULL. On the read side any nonzero value reads back as true.
          final Integer _tmp_3;
          if (entity.getPinned() == null) {
            _tmp_3 = null;
          } else {
            _tmp_3 = entity.getPinned()?1:0;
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
      };
    this.__deleteAdapterOfArtist = new EntityDeletionOrUpdateAdapter<Artist>(database) {
        @Override
        public String createQuery() {
          return "DELETE FROM `Artists` WHERE `_id` = ?";
        }
        @Override
        public void bind(final SupportSQLiteStatement statement, final Artist entity) {
          if (entity.getId() == null) {
            statement.bindNull(1);
          } else {
            statement.bindLong(1, entity.getId());
          }
        }
      };
    this.__updateAdapterOfArtist = new EntityDeletionOrUpdateAdapter<Artist>(database) {
        @Override
        public String createQuery() {
          return "UPDATE OR ABORT `Artists` SET `_id` = ?,`Name` = ?,`SortName` = ?,`DateAdded` = ?,`ArtworkId` = ?,`ArtworkSearchDate` = ?,`Biography` = ?,`BiographySearchDate` = ?,`Pinned` = ?,`Flags` = ? WHERE `_id` = ?";
        }
        @Override
        public void bind(SupportSQLiteStatement statement, Artist entity) {
          if (entity.getId() == null) {
            statement.bindNull(1);
          } else {
            statement.bindLong(1, entity.getId());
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
          final Long _tmp = DateConverter.toTimestamp(entity.getDateAdded());
          if (_tmp == null) {
            statement.bindNull(4);
          } else {
            statement.bindLong(4, _tmp);
          }
          if (entity.getArtworkId() == null) {
            statement.bindNull(5);
          } else {
            statement.bindLong(5, entity.getArtworkId());
          }
          final Long _tmp_1 = DateConverter.toTimestamp(entity.getArtworkSearchDate());
          if (_tmp_1 == null) {
            statement.bindNull(6);
          } else {
            statement.bindLong(6, _tmp_1);
          }
          if (entity.getBiography() == null) {
            statement.bindNull(7);
          } else {
            statement.bindString(7, entity.getBiography());
          }
          final Long _tmp_2 = DateConverter.toTimestamp(entity.getBiographySearchDate());
          if (_tmp_2 == null) {
            statement.bindNull(8);
          } else {
            statement.bindLong(8, _tmp_2);
          }
          final Integer _tmp_3;
          if (entity.getPinned() == null) {
            _tmp_3 = null;
          } else {
            _tmp_3 = entity.getPinned()?1:0;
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
          if (entity.getId() == null) {
            statement.bindNull(11);
          } else {
            statement.bindLong(11, entity.getId());
          }
        }
      };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          final String _query = "DELETE FROM Artists WHERE _id=?";
          return _query;
        }
      };
    // Writes the new ArtworkId and, in the same statement, clears the bit with value 1 in Flags.
    // For example Flags 5 (binary 101) becomes 4, and Flags 4 stays 4.
    this.__preparedStmtOfUpdateArtworkId = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          final String _query = "UPDATE Artists SET ArtworkId=?, Flags = Flags & ~1 WHERE _id=?";
          return _query;
        }
      };
    this.__preparedStmtOfUpdateBiography = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          final String _query = "UPDATE Artists SET Biography=? WHERE _id=?";
          return _query;
        }
      };
    // Pinned takes the raw integer passed to setPinned; it is not normalised to 0 or 1.
    this.__preparedStmtOfUpdatePinned = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          final String _query = "UPDATE Artists SET Pinned=? WHERE _id=?";
          return _query;
        }
      };
    // ORs the bound mask into Flags. Flags 4 with mask 3 becomes 7, and setting bits that are
    // already set leaves the value unchanged. A NULL Flags stays NULL, because SQL bit operators
    // on NULL give NULL.
    this.__preparedStmtOfSetFlags = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          final String _query = "UPDATE Artists SET Flags = Flags | ? WHERE _id=?";
          return _query;
        }
      };
    // ANDs Flags with the complement of the mask, so Flags 7 with mask 2 becomes 5. As with
    // setting, a NULL Flags stays NULL.
    this.__preparedStmtOfClearFlags = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
          final String _query = "UPDATE Artists SET Flags = Flags & ~? WHERE _id=?";
          return _query;
        }
      };
  }

  @Override
  public long insert(Artist entity) {
    // The transaction makes the insert atomic. endTransaction in finally commits only if
    // setTransactionSuccessful was reached, so an exception from the insert rolls it back and
    // propagates to the caller. On success this returns the row id the insert produced.
    __db.beginTransaction();
    try {
      final long _result = __insertAdapterOfArtist.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateArtworkId(long artistId, long artworkId) {
    // The statement is acquired before the transaction begins and released in finally after the
    // transaction ends. The result is the number of rows the UPDATE changed, which is 0 when no
    // row has that _id.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateArtworkId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // artworkId binds first because ArtworkId comes before _id in the SQL. Swapping the two
      // arguments would write to the wrong row.
      _stmt.bindLong(_argIndex, artworkId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, artistId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateArtworkId.release(_stmt);
    }
  }

  @Override
  public int updateBiography(long artistId, String biography) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBiography.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null biography binds NULL, which clears the stored text.
      if (biography == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, biography);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, artistId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBiography.release(_stmt);
    }
  }

  @Override
  public void setPinned(long artistId, int pinned) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePinned.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The int is widened and stored unchanged. A value of 2 is written as 2 and later reads back
      // as true through the nonzero test in the row mapping.
      long _tmp = pinned;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, artistId);
      // The changed-row count is discarded, so an artistId with no row passes silently.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePinned.release(_stmt);
    }
  }

  @Override
  public int setFlags(long artistId, long flags) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetFlags.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The mask binds first and the id second, matching the order of the placeholders in the SQL.
      _stmt.bindLong(_argIndex, flags);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, artistId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetFlags.release(_stmt);
    }
  }

  @Override
  public int clearFlags(long artistId, long flags) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearFlags.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Same order as setFlags: mask to the first placeholder, artistId to the WHERE.
      _stmt.bindLong(_argIndex, flags);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, artistId);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearFlags.release(_stmt);
    }
  }

  @Override
  public String getArtistName(long artistId) {
    // RoomSQLiteQuery.acquire borrows a pooled query sized for one argument. release in finally
    // returns it to the pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT Name FROM Artists WHERE _id=?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, artistId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // Only the first row is read; when no row matches, the result is null.
      if(_cursor.moveToFirst()) {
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

  @Override
  public List<Long> getIdsWithFlags(long flags) {
    // Selects rows that share at least one bit with the mask, since & binds tighter than != in
    // SQLite. Mask 6 matches Flags 2, 4 or 12 but not 1 or 8. A mask of 0 matches nothing. Rows
    // with NULL Flags never match, because the test evaluates to NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT _id FROM Artists WHERE Flags & ? != 0", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, flags);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The list is presized to the cursor's row count. A NULL _id would become a null element
      // rather than being skipped.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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

  @Override
  public List<Long> queryIds(SupportSQLiteQuery query) {
    // Runs a caller-built query outside any transaction and reads column 0 of each row, whatever
    // its name; other columns are ignored. A NULL value becomes a null element, and an empty
    // result gives an empty list.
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
    // Same walk as queryIds, but column 0 is read with getString.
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

  @Override
  public DataSource.Factory<Integer, ArtistModel> getArtistsFactory(final SupportSQLiteQuery query) {
    // Each create call builds a fresh data source over the same query. When an earlier source is
    // invalidated, the paging library can therefore obtain a new one from this factory.
    return new DataSource.Factory<Integer, ArtistModel>() {
      @Override
      public DataSource create() {
        return this.createLoader();
      }

      public LimitOffsetDataSource<ArtistModel> createLoader() {
        // false runs the count and page queries outside a transaction. Naming Artists registers an
        // observer, so a change to that table invalidates the source. Pages come from appending
        // LIMIT and OFFSET to the query, so page contents follow the query's own ordering.
        return new LimitOffsetDataSource<ArtistModel>(__db, query, false, new String[] {"Artists"}) {
          @Override
          protected List<ArtistModel> convertRows(Cursor cursor) {
            // Columns are found by name, so the query may select any subset; getColumnIndex gives
            // -1 for a column that is absent. An absent Artist column becomes a null field, and an
            // absent extra column leaves its ArtistModel setter uncalled.
            final int _cursorIndexOfAlbumCount = cursor.getColumnIndex("AlbumCount");
            final int _cursorIndexOfMediaCount = cursor.getColumnIndex("MediaCount");
            final int _cursorIndexOfMaxSourceType = cursor.getColumnIndex("MaxSourceType");
            final int _cursorIndexOfArtworkLocalPath = cursor.getColumnIndex("ArtworkLocalPath");
            final int _cursorIndexOfArtworkVibrantColor = cursor.getColumnIndex("ArtworkVibrantColor");
            final int _cursorIndexOfArtworkDateModified = cursor.getColumnIndex("ArtworkDateModified");
            final int _cursorIndexOfId = cursor.getColumnIndex("_id");
            final int _cursorIndexOfName = cursor.getColumnIndex("Name");
            final int _cursorIndexOfSortName = cursor.getColumnIndex("SortName");
            final int _cursorIndexOfDateAdded = cursor.getColumnIndex("DateAdded");
            final int _cursorIndexOfArtworkId = cursor.getColumnIndex("ArtworkId");
            final int _cursorIndexOfArtworkSearchDate = cursor.getColumnIndex("ArtworkSearchDate");
            final int _cursorIndexOfBiography = cursor.getColumnIndex("Biography");
            final int _cursorIndexOfBiographySearchDate = cursor.getColumnIndex("BiographySearchDate");
            final int _cursorIndexOfPinned = cursor.getColumnIndex("Pinned");
            final int _cursorIndexOfFlags = cursor.getColumnIndex("Flags");
            final List<ArtistModel> _result = new ArrayList<ArtistModel>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Long _tmpId;
              // Numeric columns check both for absence and for SQL NULL, because getLong returns a
              // primitive and cannot give null.
              if (_cursorIndexOfId == -1 || cursor.isNull(_cursorIndexOfId)) {
                _tmpId = null;
              } else {
                _tmpId = cursor.getLong(_cursorIndexOfId);
              }
              final String _tmpName;
              // String columns check only for absence; the value is taken straight from getString.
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
              if (_cursorIndexOfDateAdded == -1) {
                _tmpDateAdded = null;
              } else {
                final Long _tmp;
                if (cursor.isNull(_cursorIndexOfDateAdded)) {
                  _tmp = null;
                } else {
                  _tmp = cursor.getLong(_cursorIndexOfDateAdded);
                }
                // The stored Long, or null, is turned back into a Date by DateConverter.toDate.
                _tmpDateAdded = DateConverter.toDate(_tmp);
              }
              final Long _tmpArtworkId;
              if (_cursorIndexOfArtworkId == -1 || cursor.isNull(_cursorIndexOfArtworkId)) {
                _tmpArtworkId = null;
              } else {
                _tmpArtworkId = cursor.getLong(_cursorIndexOfArtworkId);
              }
              final Date _tmpArtworkSearchDate;
              if (_cursorIndexOfArtworkSearchDate == -1) {
                _tmpArtworkSearchDate = null;
              } else {
                final Long _tmp_1;
                if (cursor.isNull(_cursorIndexOfArtworkSearchDate)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = cursor.getLong(_cursorIndexOfArtworkSearchDate);
                }
                _tmpArtworkSearchDate = DateConverter.toDate(_tmp_1);
              }
              final String _tmpBiography;
              if (_cursorIndexOfBiography == -1) {
                _tmpBiography = null;
              } else {
                _tmpBiography = cursor.getString(_cursorIndexOfBiography);
              }
              final Date _tmpBiographySearchDate;
              if (_cursorIndexOfBiographySearchDate == -1) {
                _tmpBiographySearchDate = null;
              } else {
                final Long _tmp_2;
                if (cursor.isNull(_cursorIndexOfBiographySearchDate)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = cursor.getLong(_cursorIndexOfBiographySearchDate);
                }
                _tmpBiographySearchDate = DateConverter.toDate(_tmp_2);
              }
              final Boolean _tmpPinned;
              if (_cursorIndexOfPinned == -1) {
                _tmpPinned = null;
              } else {
                final Integer _tmp_3;
                if (cursor.isNull(_cursorIndexOfPinned)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = cursor.getInt(_cursorIndexOfPinned);
                }
                // NULL stays null, 0 gives false, and any other value gives true, including 2
                // written by setPinned.
                _tmpPinned = _tmp_3 == null ? null : _tmp_3 != 0;
              }
              final Long _tmpFlags;
              if (_cursorIndexOfFlags == -1 || cursor.isNull(_cursorIndexOfFlags)) {
                _tmpFlags = null;
              } else {
                _tmpFlags = cursor.getLong(_cursorIndexOfFlags);
              }
              // The Artist is built from the ten table columns and attached to the model only
              // after the extra columns are applied.
              final Artist _tmpItem = new Artist(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpArtworkId,_tmpArtworkSearchDate,_tmpBiography,_tmpBiographySearchDate,_tmpPinned,_tmpFlags);
              final ArtistModel _item = new ArtistModel();
              // The aggregate and artwork columns are present only when the caller's query selects
              // them. AlbumCount and MediaCount keep SQL NULL as null.
              if (_cursorIndexOfAlbumCount != -1) {
                final Integer _tmp_4;
                if (cursor.isNull(_cursorIndexOfAlbumCount)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = cursor.getInt(_cursorIndexOfAlbumCount);
                }
                _item.setAlbumCount(_tmp_4);
              }
              if (_cursorIndexOfMediaCount != -1) {
                final Integer _tmp_5;
                if (cursor.isNull(_cursorIndexOfMediaCount)) {
                  _tmp_5 = null;
                } else {
                  _tmp_5 = cursor.getInt(_cursorIndexOfMediaCount);
                }
                _item.setMediaCount(_tmp_5);
              }
              // MaxSourceType and ArtworkLocalPath are read with no NULL check; MaxSourceType goes
              // into a primitive int.
              if (_cursorIndexOfMaxSourceType != -1) {
                final int _tmp_6;
                _tmp_6 = cursor.getInt(_cursorIndexOfMaxSourceType);
                _item.setMaxSourceType(_tmp_6);
              }
              if (_cursorIndexOfArtworkLocalPath != -1) {
                final String _tmp_7;
                _tmp_7 = cursor.getString(_cursorIndexOfArtworkLocalPath);
                _item.setArtworkLocalPath(_tmp_7);
              }
              if (_cursorIndexOfArtworkVibrantColor != -1) {
                final Integer _tmp_8;
                if (cursor.isNull(_cursorIndexOfArtworkVibrantColor)) {
                  _tmp_8 = null;
                } else {
                  _tmp_8 = cursor.getInt(_cursorIndexOfArtworkVibrantColor);
                }
                _item.setArtworkVibrantColor(_tmp_8);
              }
              if (_cursorIndexOfArtworkDateModified != -1) {
                final Long _tmp_9;
                if (cursor.isNull(_cursorIndexOfArtworkDateModified)) {
                  _tmp_9 = null;
                } else {
                  _tmp_9 = cursor.getLong(_cursorIndexOfArtworkDateModified);
                }
                _item.setArtworkDateModified(_tmp_9);
              }
              _item.setArtist(_tmpItem);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public List<ArtistModel> getArtists(SupportSQLiteQuery query) {
    // Eager counterpart of the paged loader. It uses the same column mapping, returns the whole
    // result in one list, and registers no table observer. The cursor is closed in finally even if
    // the mapping throws.
    final Cursor _cur = __db.query(query);
    try {
      final int _cursorIndexOfAlbumCount = _cur.getColumnIndex("AlbumCount");
      final int _cursorIndexOfMediaCount = _cur.getColumnIndex("MediaCount");
      final int _cursorIndexOfMaxSourceType = _cur.getColumnIndex("MaxSourceType");
      final int _cursorIndexOfArtworkLocalPath = _cur.getColumnIndex("ArtworkLocalPath");
      final int _cursorIndexOfArtworkVibrantColor = _cur.getColumnIndex("ArtworkVibrantColor");
      final int _cursorIndexOfArtworkDateModified = _cur.getColumnIndex("ArtworkDateModified");
      final int _cursorIndexOfId = _cur.getColumnIndex("_id");
      final int _cursorIndexOfName = _cur.getColumnIndex("Name");
      final int _cursorIndexOfSortName = _cur.getColumnIndex("SortName");
      final int _cursorIndexOfDateAdded = _cur.getColumnIndex("DateAdded");
      final int _cursorIndexOfArtworkId = _cur.getColumnIndex("ArtworkId");
      final int _cursorIndexOfArtworkSearchDate = _cur.getColumnIndex("ArtworkSearchDate");
      final int _cursorIndexOfBiography = _cur.getColumnIndex("Biography");
      final int _cursorIndexOfBiographySearchDate = _cur.getColumnIndex("BiographySearchDate");
      final int _cursorIndexOfPinned = _cur.getColumnIndex("Pinned");
      final int _cursorIndexOfFlags = _cur.getColumnIndex("Flags");
      final List<ArtistModel> _result = new ArrayList<ArtistModel>(_cur.getCount());
      while(_cur.moveToNext()) {
        final Long _tmpId;
        if (_cursorIndexOfId == -1 || _cur.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cur.getLong(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursorIndexOfName == -1) {
          _tmpName = null;
        } else {
          _tmpName = _cur.getString(_cursorIndexOfName);
        }
        final String _tmpSortName;
        if (_cursorIndexOfSortName == -1) {
          _tmpSortName = null;
        } else {
          _tmpSortName = _cur.getString(_cursorIndexOfSortName);
        }
        final Date _tmpDateAdded;
        if (_cursorIndexOfDateAdded == -1) {
          _tmpDateAdded = null;
        } else {
          final Long _tmp;
          if (_cur.isNull(_cursorIndexOfDateAdded)) {
            _tmp = null;
          } else {
            _tmp = _cur.getLong(_cursorIndexOfDateAdded);
          }
          _tmpDateAdded = DateConverter.toDate(_tmp);
        }
        final Long _tmpArtworkId;
        if (_cursorIndexOfArtworkId == -1 || _cur.isNull(_cursorIndexOfArtworkId)) {
          _tmpArtworkId = null;
        } else {
          _tmpArtworkId = _cur.getLong(_cursorIndexOfArtworkId);
        }
        final Date _tmpArtworkSearchDate;
        if (_cursorIndexOfArtworkSearchDate == -1) {
          _tmpArtworkSearchDate = null;
        } else {
          final Long _tmp_1;
          if (_cur.isNull(_cursorIndexOfArtworkSearchDate)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cur.getLong(_cursorIndexOfArtworkSearchDate);
          }
          _tmpArtworkSearchDate = DateConverter.toDate(_tmp_1);
        }
        final String _tmpBiography;
        if (_cursorIndexOfBiography == -1) {
          _tmpBiography = null;
        } else {
          _tmpBiography = _cur.getString(_cursorIndexOfBiography);
        }
        final Date _tmpBiographySearchDate;
        if (_cursorIndexOfBiographySearchDate == -1) {
          _tmpBiographySearchDate = null;
        } else {
          final Long _tmp_2;
          if (_cur.isNull(_cursorIndexOfBiographySearchDate)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cur.getLong(_cursorIndexOfBiographySearchDate);
          }
          _tmpBiographySearchDate = DateConverter.toDate(_tmp_2);
        }
        final Boolean _tmpPinned;
        if (_cursorIndexOfPinned == -1) {
          _tmpPinned = null;
        } else {
          final Integer _tmp_3;
          if (_cur.isNull(_cursorIndexOfPinned)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cur.getInt(_cursorIndexOfPinned);
          }
          _tmpPinned = _tmp_3 == null ? null : _tmp_3 != 0;
        }
        final Long _tmpFlags;
        if (_cursorIndexOfFlags == -1 || _cur.isNull(_cursorIndexOfFlags)) {
          _tmpFlags = null;
        } else {
          _tmpFlags = _cur.getLong(_cursorIndexOfFlags);
        }
        final Artist _tmpItem = new Artist(_tmpId,_tmpName,_tmpSortName,_tmpDateAdded,_tmpArtworkId,_tmpArtworkSearchDate,_tmpBiography,_tmpBiographySearchDate,_tmpPinned,_tmpFlags);
        final ArtistModel _item = new ArtistModel();
        if (_cursorIndexOfAlbumCount != -1) {
          final Integer _tmp_4;
          if (_cur.isNull(_cursorIndexOfAlbumCount)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cur.getInt(_cursorIndexOfAlbumCount);
          }
          _item.setAlbumCount(_tmp_4);
        }
        if (_cursorIndexOfMediaCount != -1) {
          final Integer _tmp_5;
          if (_cur.isNull(_cursorIndexOfMediaCount)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cur.getInt(_cursorIndexOfMediaCount);
          }
          _item.setMediaCount(_tmp_5);
        }
        if (_cursorIndexOfMaxSourceType != -1) {
          final int _tmp_6;
          _tmp_6 = _cur.getInt(_cursorIndexOfMaxSourceType);
          _item.setMaxSourceType(_tmp_6);
        }
        if (_cursorIndexOfArtworkLocalPath != -1) {
          final String _tmp_7;
          _tmp_7 = _cur.getString(_cursorIndexOfArtworkLocalPath);
          _item.setArtworkLocalPath(_tmp_7);
        }
        if (_cursorIndexOfArtworkVibrantColor != -1) {
          final Integer _tmp_8;
          if (_cur.isNull(_cursorIndexOfArtworkVibrantColor)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cur.getInt(_cursorIndexOfArtworkVibrantColor);
          }
          _item.setArtworkVibrantColor(_tmp_8);
        }
        if (_cursorIndexOfArtworkDateModified != -1) {
          final Long _tmp_9;
          if (_cur.isNull(_cursorIndexOfArtworkDateModified)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cur.getLong(_cursorIndexOfArtworkDateModified);
          }
          _item.setArtworkDateModified(_tmp_9);
        }
        _item.setArtist(_tmpItem);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cur.close();
    }
  }
}
