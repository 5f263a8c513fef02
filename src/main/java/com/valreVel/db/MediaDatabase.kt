/*
 * Defines the Room media database: its DAO accessors, a lazily built singleton, a create/open
 * callback and the schema migrations from version 20 to 27. The callback's created flag is set in
 * onCreate, which Room runs before onOpen on a fresh file, so onOpen can tell a new database from
 * an existing one. Only existing databases trigger the background rating upload and, with a linked
 * cloud, an offline-cache request. Any open with storage permission requests a scan. The
 * migrations add columns, recompute audio signatures, convert date columns to epoch milliseconds
 * and fill file names.
 */
package com.valreVel.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.text.TextUtils
import android.util.Log
import com.valreVel.cloudPlayer.App
import com.valreVel.cloudPlayer.DownloadService
import com.valreVel.cloudPlayer.MediaLibraryService
import com.valreVel.cloudPlayer.R
import com.valreVel.providers.NGMediaStore
import com.google.firebase.auth.FirebaseAuth
import java.nio.charset.Charset
import java.util.Locale
import unnamed.AlbumDao
import unnamed.ArtistDao
import unnamed.ArtworkDao
import unnamed.AsyncUtils
import unnamed.CollectionDao
import unnamed.CollectionMediaDao
import unnamed.ComposerDao
import unnamed.CryptoUtils
import com.google.firebase.firestore.FirebaseFirestore
import unnamed.FolderDao
import unnamed.GenreDao
import androidx.room.migration.Migration
import com.google.android.gms.tasks.OnCompleteListener
import unnamed.PermissionUtils
import unnamed.PremiumUtils
import unnamed.AppPrefs
import androidx.room.Room
import androidx.room.RoomDatabase
import unnamed.SettingsUtils
import com.google.firebase.firestore.SetOptions
import unnamed.SongDao
import unnamed.SourceDao
import unnamed.SqliteUtils
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteQueryBuilder

abstract class MediaDatabase : RoomDatabase() {
    abstract fun artistDao(): ArtistDao

    abstract fun albumDao(): AlbumDao

    abstract fun genreDao(): GenreDao

    abstract fun composerDao(): ComposerDao

    abstract fun songDao(): SongDao

    abstract fun artworkDao(): ArtworkDao

    abstract fun collectionDao(): CollectionDao

    abstract fun collectionMediaDao(): CollectionMediaDao

    abstract fun sourceDao(): SourceDao

    abstract fun folderDao(): FolderDao

    /**
     * Holds the application context and one created flag per built database, so the flag only
     * reflects whether this build of the database created the file.
     */
    private class CreateCallback(private val context: Context) : RoomDatabase.Callback() {
        /**
         * Stays false when an existing file is opened, because onCreate is not called then.
         */
        private var created = false

        override fun onCreate(db: SupportSQLiteDatabase) {
            created = true
            insertSmartCollections(context, db)
        }

        override fun onOpen(db: SupportSQLiteDatabase) {
            // Runs before the created check, so the asset's statements are executed on every open,
            // for new and existing databases alike.
            SqliteUtils.executeSqlAsset(context, db, "sql/media_v1.sql")
            // On a freshly created database there is nothing to upload or cache yet, so this work
            // runs only for databases that already existed.
            if (!created) {
                AsyncUtils.runAsync { uploadRatings(context) }
                if (SettingsUtils.isAnyCloudLinked(context)) {
                    DownloadService.requestOfflineCache(context)
                }
            }
            if (PermissionUtils.hasStoragePermission(context)) {
                // The created flag is passed on so the scan request can distinguish a first
                // library scan from a rescan.
                MediaLibraryService.requestScan(context, created)
            }
        }
    }

    companion object {
        /**
         * Written and read only inside the synchronized getDatabase.
         */
        private var instance: MediaDatabase? = null

        private val TAG = "MediaDatabase"
        private val RATINGS_SAVED_KEY = "UserRatingsSaved2"

        /**
         * Parallel to SMART_COLLECTION_NAMES: index i pairs id -2, -3 or -4 with its name
         * resource, so both arrays must keep the same length and order.
         */
        private val SMART_COLLECTION_IDS = longArrayOf(-2L, -3L, -4L)
        private val SMART_COLLECTION_NAMES = intArrayOf(R.string.recently_added, R.string.play_history_name, R.string.top_rated_name)

        private val migration20To21 = MigrationAddRemotePath()

        private val migration21To22 = MigrationAddRemoteId()

        private val migration22To23 = MigrationInsertSmartCollections()

        private val migration23To24 = MigrationConvertDates()

        private val migration24To25 = MigrationAddFileName()

        private val migration25To26 = MigrationAddArtworkSignature()

        private val migration26To27 = MigrationAddFlags()

        @JvmStatic
        fun getInstance(context: Context): MediaDatabase = getDatabase(context)

        /**
         * Synchronized, so concurrent first calls build only one database. The application context
         * is used for the builder and callback so no shorter-lived context is retained by the
         * singleton.
         */
        @Synchronized
        fun getDatabase(context: Context): MediaDatabase {
            if (instance == null) {
                instance = Room.databaseBuilder(context.applicationContext, MediaDatabase::class.java, "MediaDatabase.sqlite")
                    .addCallback(CreateCallback(context.applicationContext))
                    .addMigrations(
                        migration20To21,
                        migration21To22,
                        migration22To23,
                        migration23To24,
                        migration24To25,
                        migration25To26,
                        migration26To27
                    )
                    .build()
            }
            return instance!!
        }

        /**
         * Inserts the three smart collection rows inside a transaction. If any step throws, the
         * error is logged and the transaction ends without being marked successful, so none of the
         * rows are kept.
         */
        fun insertSmartCollections(context: Context, db: SupportSQLiteDatabase) {
            db.beginTransaction()
            try {
                val now = System.currentTimeMillis()
                for (i in SMART_COLLECTION_IDS.indices) {
                    val id = SMART_COLLECTION_IDS[i]
                    val values = ContentValues()
                    values.put("_id", id)
                    values.put("Name", context.getString(SMART_COLLECTION_NAMES[i]))
                    // The sort name is a space followed by the id, for example " -2" for the first
                    // entry.
                    values.put("SortName", " $id")
                    values.put("Type", NGMediaStore.PlaylistType.Smart.`val`)
                    values.put("DateAdded", now)
                    values.put("DateModified", now)
                    db.insert("Collections", 0, values)
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.e(TAG, "error inserting smart collections", e)
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Runs on a background thread from onOpen. It returns early without the premium check
         * passing, when the saved flag is already set, or when no Firebase user is signed in.
         */
        private fun uploadRatings(context: Context) {
            if (!PremiumUtils.hasTwistPass(context)) {
                return
            }
            if (AppPrefs.getBoolean(context, RATINGS_SAVED_KEY, false)) {
                return
            }
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            if (user != null) {
                try {
                    val ratings = getDatabase(context).songDao().getSignatureStats()
                    val doc = FirebaseFirestore.getInstance().collection("users").document(user.uid).collection("media")
                    for (rating in ratings) {
                        // Rows with neither a rating nor plays are not written. For a row with
                        // rating 0 and play count 5, the document receives only {"pc": 5}.
                        if (rating.userRating != 0 || rating.playCount != 0L) {
                            val ratingData = LinkedHashMap<String, Any>()
                            if (rating.userRating > 0) {
                                ratingData["r"] = rating.userRating
                            }
                            if (rating.playCount > 0) {
                                ratingData["pc"] = rating.playCount
                            }
                            // Each write merges into users/{uid}/media/{signature}, so fields not
                            // in ratingData are left as they are on the server.
                            doc.document(rating.signature).set(ratingData, SetOptions.merge()).addOnCompleteListener(RatingSaveListener)
                        }
                    }
                    // The flag is set once every write has been issued, without waiting for
                    // completion. Write results are only logged by RatingSaveListener.
                    AppPrefs.putBoolean(context, RATINGS_SAVED_KEY, true)
                } catch (e: Exception) {
                    Log.e(TAG, "error uploading ratings", e)
                }

            }
        }

        /**
         * A single listener shared by every rating write; it only logs failures.
         */
        private val RatingSaveListener = OnCompleteListener<Void> { res ->
            if (!res.isSuccessful) {
                Log.e(TAG, "error saving rating", res.exception)
            }
        }

        /**
         * Recomputes the signature of each audio row as a hex hash of
         * "A|title|artist|album|track". Title, artist and album are lowercased with the default
         * locale. Empty artist or album becomes "<unknown>".
         */
        private fun updateSignatures(db: SupportSQLiteDatabase) {
            val cursor = db.query(
                SupportSQLiteQueryBuilder.builder("MediaInfo")
                    .columns(
                        arrayOf(
                            "_id",
                            "Signature",
                            "Title",
                        "ArtistName",
                        "AlbumName",
                        "TrackNumber"
                    )
                )
                .selection("Type=${NGMediaStore.MediaType.Audio.`val`}", null)
                .create()
            )
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val signature = cursor.getString(1)

                val title = cursor.getString(2)
                val artist = cursor.getString(3)
                val album = cursor.getString(4)
                val track: Long
                if (!cursor.isNull(5)) {
                    // Only the last three digits are kept, so a stored track number of 2005
                    // becomes 5.
                    track = cursor.getLong(5) % 1000
                } else {
                    track = 0
                }

                var key = "A|${title.lowercase(Locale.getDefault())}|${if (TextUtils.isEmpty(artist)) "<unknown>" else artist.lowercase(
                    Locale.getDefault())}|${if (TextUtils.isEmpty(album)) "<unknown>" else album.lowercase(
                    Locale.getDefault())}|$track"
                try {
                    val bytes = key.toByteArray(Charset.forName("UTF-8"))
                    key = CryptoUtils.hashToHex(bytes)
                } catch (e: Exception) {
                    Log.d(TAG, "encoding error", e)
                    // A row whose key cannot be encoded or hashed is skipped and keeps its old
                    // signature.
                    continue
                }
                if (key == signature) {
                    // Unchanged signatures need no write in either table.
                    continue
                }
                val values = ContentValues()
                values.put("Signature", key)
                try {
                    db.update("Media", 0, values, "_id=?", arrayOf(id))
                    // Collection_Media is matched on the old signature value read from the cursor,
                    // so collection entries follow the media row to its new signature. A
                    // constraint failure skips the row after logging.
                    db.update("Collection_Media", 0, values, "Signature=?", arrayOf(signature))
                } catch (e: SQLiteConstraintException) {
                    Log.e(TAG, "error updating signature", e)
                }

            }
            cursor.close()
        }
    }

    private class MigrationAddRemotePath : Migration(20, 21) {
        override fun migrate(db: SupportSQLiteDatabase) {
            SqliteUtils.addColumnIfMissing(db, "Media", "RemotePath", "TEXT")
        }
    }

    private class MigrationAddRemoteId : Migration(21, 22) {
        override fun migrate(db: SupportSQLiteDatabase) {
            SqliteUtils.addColumnIfMissing(db, "Collections", "RemoteId", "TEXT")
        }
    }

    /**
     * Recomputes signatures with updateSignatures only when App.isClassicBuild is false; otherwise
     * this step changes nothing.
     */
    private class MigrationInsertSmartCollections : Migration(22, 23) {
        override fun migrate(db: SupportSQLiteDatabase) {
            if (!App.isClassicBuild) {
                updateSignatures(db)
            }
        }
    }

    /**
     * Lists, per table, the date columns to convert.
     */
    private class MigrationConvertDates : Migration(23, 24) {
        override fun migrate(db: SupportSQLiteDatabase) {
            val tables = HashMap<String, Array<String>>()
            tables["Media"] = arrayOf("DateAdded", "LastPlayDate")
            tables["Albums"] = arrayOf("DateAdded", "ArtworkLocalSearchDate", "ArtworkOnlineSearchDate")
            tables["Artists"] = arrayOf("DateAdded", "ArtworkSearchDate", "BiographySearchDate")
            tables["Composers"] = arrayOf("DateAdded")
            tables["Genres"] = arrayOf("DateAdded")
            tables["Artwork"] = arrayOf("DateModified")

            val now = System.currentTimeMillis()
            for (tableName in tables.keys) {
                for (columnName in tables[tableName]!!) {
                    // strftime('%s') turns a parseable date into Unix seconds, which is multiplied
                    // by 1000. If the value cannot be parsed, strftime yields NULL and IFNULL
                    // stores the migration's current time instead. NULL columns are left as they
                    // are.
                    db.execSQL("UPDATE $tableName SET $columnName=IFNULL(strftime('%s',$columnName)*1000,$now) WHERE $columnName IS NOT NULL;")
                }
            }
            // With writable_schema on, the stored CREATE TABLE text is edited in place without
            // rebuilding any tables. DATETIME declarations become INTEGER, and
            // Collections.RemoteId is declared TEXT.
            db.execSQL("PRAGMA writable_schema = 1;")
            db.execSQL("UPDATE sqlite_master SET sql = replace(sql, 'DATETIME', 'INTEGER') WHERE type = 'table' AND sql LIKE '%DATETIME%';")
            db.execSQL("UPDATE sqlite_master SET sql = replace(sql, 'RemoteId INTEGER', 'RemoteId TEXT') WHERE type = 'table' AND name = 'Collections' AND sql LIKE '%RemoteId INTEGER%';")
            db.execSQL("PRAGMA writable_schema = 0;")
            // VACUUM cannot run inside a transaction, so the migration transaction is closed and reopened around it
            db.setTransactionSuccessful()
            db.endTransaction()
            try {
                db.execSQL("VACUUM;")
            }finally {
                // Reopened in finally so Room's own endTransaction still has an open transaction
                // to close, even if VACUUM throws.
                db.beginTransaction()
            }
        }
    }

    /**
     * Adds FileName and fills it from RemotePath, or from LocalPath when RemotePath is NULL.
     */
    private class MigrationAddFileName : Migration(24, 25) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE Media ADD COLUMN FileName TEXT")
            var cursor = db.query("SELECT _id,IFNULL(RemotePath,LocalPath) FROM Media")
            try {
            while (cursor.moveToNext()) {
                // Rows with neither path are skipped and keep a NULL FileName.
                val path: String = cursor.getString(1) ?: continue
                var pos = path.lastIndexOf('/')
                val values = ContentValues()
                if (pos == -1) {
                    pos = 0
                }
                else {
                    pos += 1 // skip separator
                }
                // "music/a/b.mp3" gives "b.mp3"; a path with no '/' is used whole.
                val fileName = path.substring(pos)
                values.put("FileName", fileName)
                db.update("Media", 0, values, "_id=?", arrayOf(cursor.getLong(0)))
            }
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * Adds a nullable Signature column to Artwork with an index on it; existing rows start with
     * NULL.
     */
    private class MigrationAddArtworkSignature : Migration(25, 26) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE Artwork ADD COLUMN Signature TEXT")
            db.execSQL("CREATE INDEX ArtworkSignatureIndex ON Artwork(Signature)")
        }
    }

    /**
     * Adds a nullable Flags column to three tables; existing rows get NULL.
     */
    private class MigrationAddFlags : Migration(26, 27) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE Media ADD COLUMN Flags INTEGER")
            db.execSQL("ALTER TABLE Albums ADD COLUMN Flags INTEGER")
            db.execSQL("ALTER TABLE Artists ADD COLUMN Flags INTEGER")
        }
    }
}
