/*
 * Bound service that does library upkeep for the player's media provider. Its companion object
 * holds the work: exporting normal playlists to M3U files, preparing the sync folders and the
 * AirSync SQLite database on external storage, and building a snapshot of non-local media in a
 * fresh SQLite file that is then uploaded to Firebase Storage under the signed-in user's id.
 * Clients in the same process reach the service through LocalBinder, and IdParcel carries one
 * collection id across a Parcel. prepareSyncDatabase holds syncLock for its whole run, so
 * concurrent callers take turns on the shared sync files.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import com.valreVel.providers.NGMediaStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import unnamed.ShapeParcelable
import unnamed.FileUtils
import unnamed.ContentUtils
import unnamed.IoUtils
import unnamed.Logger
import unnamed.MediaLookup
import unnamed.AppPrefs
import unnamed.PremiumUtils
import unnamed.SqliteUtils
import unnamed.ijb
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.ArrayList

class MediaLibraryService : Service(), Handler.Callback {

	private lateinit var builderDelegate: ijb

	/**
	 * Hands the outer service instance to whoever receives this binder, which only works when that
	 * client runs in the same process.
	 */
	inner class LocalBinder : Binder() {
		fun getService(): MediaLibraryService {
			return this@MediaLibraryService
		}
	}

	class IdParcel(val collectionId: Long) : ShapeParcelable {
		/**
		 * Reads the single long in the same order writeToParcel writes it; any added field must be
		 * written and read in matching order.
		 */
		private constructor(parcel: Parcel) : this(parcel.readLong())

		override fun writeToParcel(out: Parcel, flags: Int) {
			out.writeLong(collectionId)
		}

		companion object {
			@JvmField
			val CREATOR: Parcelable.Creator<IdParcel> = object : Parcelable.Creator<IdParcel> {
				override fun createFromParcel(source: Parcel): IdParcel {
					return IdParcel(source)
				}

				override fun newArray(size: Int): Array<IdParcel?> {
					return arrayOfNulls(size)
				}
			}
		}
	}

	companion object MediaImporter {
		private var sInitialized = false
		private var instance: MediaLibraryService? = null
		private var pendingIntents: List<Intent>? = null

		/**
		 * Writes each normal playlist as <name>.m3u in the export directory: a header, a #name
		 * line, then a #filesig line and a path line per track in PlayOrder. collectionId -1
		 * exports every normal playlist, and any other value limits the query to that id. Errors
		 * are caught per playlist, so one failing playlist does not stop the rest.
		 */
		private fun exportPlaylists(context: Context, collectionId: Long) {
			val exportPath = MediaLookup.exportDirectory(context)
			val where = mutableListOf(NGMediaStore.PlaylistType.Normal.ordinal.toString())
			var selection = "Type=?"
			// The type argument stays first, so the argument order still matches the placeholders
			// in the widened selection.
			if (collectionId != -1L) {
				selection = "Type=? AND _id=?"
				where.add(collectionId.toString())
			}
			val cursor = context.contentResolver.query(NGMediaStore.Collection2.contentUri, arrayOf("_id", "Name"), selection, where.toTypedArray(), null)
			if (cursor == null) {
				Logger.error(MediaLibraryService.tag, "exportPlaylists null cursor")
				return
			}
			try {
				while (cursor.moveToNext()) {
					val id = cursor.getLong(0)
					val name = cursor.getString(1)
					val playlistCursor = context.contentResolver.query(NGMediaStore.Collection2.Collection2BaseColumns.getCollectionItemsUri(id), arrayOf("MediaInfo.Signature", "LocalPath"), null, null, "PlayOrder")
					if (playlistCursor == null) {
						Logger.error(MediaLibraryService.tag, "exportPlaylists error getting items for collection $id")
						continue
					}
					var playlistWriter : BufferedWriter? = null
					try {
						val count = playlistCursor.count
						// Empty playlists produce no file; the finally block still closes the item
						// cursor.
						if (count == 0) {
							continue
						}
						// Control characters are stripped from the name and an existing file is
						// replaced, so two playlists with the same cleaned name write one file and
						// the later one remains.
						val playlistFile = File(exportPath, FileUtils.stripControlChars(name)+".m3u")
						if (playlistFile.exists()) playlistFile.delete()
						val fileWriter = FileWriter(playlistFile)
						playlistWriter = BufferedWriter(fileWriter)
						playlistWriter.write("#EXTM3U")
						playlistWriter.newLine()
						playlistWriter.write("#name=" + name)
						playlistWriter.newLine()
						while (playlistCursor.moveToNext()) {
							val signature = playlistCursor.getString(0)
							// A missing local path is written as an empty line, which keeps
							// signature and path lines paired.
							val path = playlistCursor.getString(1) ?: ""
							playlistWriter.write("#filesig=" + signature)
							playlistWriter.newLine()
							playlistWriter.write(path)
							playlistWriter.newLine()
						}
						Logger.debug(MediaLibraryService.tag, "exportPlaylists exported $count items to: " + playlistFile.path)
					} catch (e: Exception) {
						Logger.error(MediaLibraryService.tag, "exportPlaylists error processing items for collection $id", e)
					} finally {
						IoUtils.closeQuietly(playlistCursor)
						IoUtils.closeQuietly(playlistWriter)
					}
				}
			} catch (e: Exception) {
				Logger.error(MediaLibraryService.tag, "exportPlaylists error", e)
			} finally {
				IoUtils.closeQuietly(cursor)
			}
			Logger.debug(MediaLibraryService.tag, "exportPlaylists completed")
		}

		/**
		 * Returns the LocalPath of media row id, or null when the cursor is null, no row matches,
		 * or the query throws.
		 */
		private fun findLocalPath(context: Context, id: Long) : String? {
			var cursor: Cursor? = null
			try {
				cursor = context.contentResolver.query(NGMediaStore.Media.contentUri, arrayOf("LocalPath"), "_id=?", arrayOf(id.toString()), null)
				if (cursor == null || !cursor.moveToNext()) {
					return null
				}
				return cursor.getString(0)
			} catch (e: Exception) {
				Logger.error(MediaLibraryService.tag, "error looking up local media path", e)
			} finally {
				IoUtils.closeQuietly(cursor)
			}
			return null
		}

		private fun findIdByLocalPath(context: Context, filename: String) : Long {
			var cursor: Cursor? = null
			try {
				// A bare filename becomes a suffix pattern, e.g. song.mp3 becomes %/song.mp3 and
				// matches that file in any folder; a value ending in / is used unchanged.
				val realFilename = if (!filename.endsWith("/")) ("%/"+filename) else filename
				cursor = context.contentResolver.query(NGMediaStore.Media.contentUri, arrayOf("_id"), "LocalPath LIKE ?", arrayOf(realFilename), null, null)
				// Only the first match is used and -1 means none; query exceptions are not caught
				// here and reach the caller.
				if (cursor != null && cursor.moveToNext()) {
					return cursor.getLong(0)
				}
			} finally { IoUtils.closeQuietly(cursor) }
			return -1L
		}

		/**
		 * Sets up the sync area in a fixed order: promote a pending database, seed one if none
		 * exists, prune old MediaStore entries once, touch the sync folders, refresh the
		 * androidPlayer file, and touch the valreVel folder last.
		 */
		fun prepareSyncDatabase(context: Context) {
			synchronized(syncLock) {
				val externalDir = FileUtils.getAppStorageDir(context)
				Logger.debug(tag, "sync dir: " + externalDir.path)
				val externalValreVelDir = File(externalDir, "valreVel")
				val airSyncDatabaseFile = File(externalValreVelDir, "MediaDatabase.sqlite3")
				val airSyncNewDatabase = File(externalValreVelDir, "MediaDatabase.sqlite3.new")
				val airSyncValidMarker = File(externalValreVelDir, "MediaDatabase.sqlite3.valid")
				// A new database is promoted only when the .valid marker sits beside it, and the
				// marker is deleted only after a successful rename, so a failed rename is retried
				// on the next call.
				if (airSyncNewDatabase.exists() && airSyncValidMarker.exists()) {
					if (airSyncDatabaseFile.exists()) {
						airSyncDatabaseFile.delete()
					}
					if (airSyncNewDatabase.renameTo(airSyncDatabaseFile)) {
						Logger.debug(tag, "prepAirSyncDatabase: renamed .new database file")
						airSyncValidMarker.delete()
					} else {
						Logger.error(tag, "prepAirSyncDatabase: error renaming .new database file")
					}
				}
				// With no database present it is seeded from the bundled asset; a failed mkdir is
				// only logged, which leaves the copy to fail and log too.
				if (!airSyncDatabaseFile.exists()) {
					if (!externalValreVelDir.exists()) {
						if (!externalValreVelDir.mkdir()) {
							Logger.error(tag, "prepAirSyncDatabase: cannot create dir: " + externalValreVelDir.path)
						}
					}
					var `is`: InputStream? = null
					try {
						`is` = context.assets.open("sql/AirSync.sqlite3")
						if (!FileUtils.copyStreamToFile(`is`, airSyncDatabaseFile)) {
							Logger.error(tag, "prepAirSyncDatabase: error seeding " + airSyncDatabaseFile.path)
						}
					} catch (e: Exception) {
						Logger.error(tag, "prepAirSyncDatabase: error seeding AirSync db file", e)
					} finally {
						IoUtils.closeQuietly(`is`)
					}
				}
				if (Build.VERSION.SDK_INT >= 11) {
					// Removes MediaStore file rows whose path starts with <root>/valreVel on
					// each storage root. The flag is set after the loop even if some deletes
					// threw, so this runs once and failures are not retried.
					if (!AppPrefs.getBoolean(context, MediaLibraryService.prunedEntriesKey, false)) {
						for (storageDir in FileUtils.getExternalStorageRoots(context)) {
							try {
								context.contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + " LIKE ?", arrayOf(storageDir.path + File.separator + "valreVel%"))
							} catch (e: Exception) {
								Logger.error(tag, "prepAirSyncDatabase: error pruning MTP entries", e)
							}
						}
						AppPrefs.putBoolean(context, MediaLibraryService.prunedEntriesKey, true)
					}
				}
				val importDirs = MediaLibraryService.findSyncDirectories(context)
				for (importDir in importDirs) {
					MediaLookup.touch(context, importDir)
				}
				try {
					val androidFile = File(externalValreVelDir, "androidPlayer")
					if (!androidFile.exists()) {
						androidFile.createNewFile()
					} else {
						// grow and restore the length so the file counts as modified
						val af = RandomAccessFile(androidFile, "rw")
						val flen = af.length()
						af.setLength(flen + 1)
						af.setLength(flen)
						af.close()
					}
				} catch (e: Exception) {
					Logger.error(tag, "prepAirSyncDatabase: error creating androidPlayer file", e)
				}
				// The folder itself is touched after its contents have changed.
				MediaLookup.touch(context, externalValreVelDir)
			}
		}

		/**
		 * Builds at most one valreVel folder per external files dir, skipping any entry whose
		 * volume or dir is the app storage dir itself. It tries the volume root first and then the
		 * dir, and makes sure the folder exists before adding it.
		 */
		private fun findSyncDirectories(context: Context): Array<File> {
			val dirs = ArrayList<File>()
			val externalFilesDirs = FileUtils.getExternalFilesDirs(context)
			val androidDir = FileUtils.getAppStorageDir(context)
			val androidPath = androidDir.path
			for (dir in externalFilesDirs) {
				val volume = FileUtils.getStorageRootFor(context, dir)
				var addNonAndroid = true
				if (androidPath == volume.path || androidPath == dir.path) {
					// this is the sync directory itself
					// delete any hidden volume marker
					val androidOldVolume = File(androidDir, "valreVel/hiddenVolume")
					if (androidOldVolume.exists()) {
						androidOldVolume.delete()
					}
					addNonAndroid = false
				}
				if (addNonAndroid) {
					// add the first volume/dir other than the sync directory that has a usable valreVel dir
					for (d in arrayOf(volume, dir)) {
						val valreVelDir = File(d, "valreVel")
						if (!valreVelDir.exists()) {
							// A candidate whose valreVel folder cannot be created is skipped;
							// if both candidates fail, that entry contributes nothing.
							if (!valreVelDir.mkdir()) {
								continue
							}
						}
						val dtVolume = File(valreVelDir, "hiddenVolume")
						// Below API 11 a candidate also needs a hiddenVolume marker, and if
						// creating it throws the candidate is skipped; on newer systems that
						// marker and any androidPlayer file are removed instead.
						if (Build.VERSION.SDK_INT < 11) {
							if (!dtVolume.exists()) {
								try {
									dtVolume.createNewFile()
								} catch (e: Exception) {
									continue
								}
							}
						} else {
							if (dtVolume.exists()) dtVolume.delete()
							val dtAndroid = File(valreVelDir, "androidPlayer")
							// remove any "androidPlayer" marker file
							if (dtAndroid.exists()) dtAndroid.delete()
						}
						dirs.add(valreVelDir)
						// Stops at the first usable candidate, so the volume root wins over the
						// app dir.
						break
					}
				}
			}
			return dirs.toTypedArray()
		}

		/**
		 * Shares its value with the preference key read below as alreadySynced, the item count
		 * from an earlier sync.
		 */
		val syncName : String
			get() = lastMetadataCountKey

		/**
		 * Runs only for Twist Pass holders with a signed-in Firebase user. It copies every
		 * non-local media row into a new SQLite file, closes it, then uploads the file and passes
		 * the item count to the completion listener.
		 */
		private fun uploadPlaylistMetadata(applicationContext: Context) {
			if (!PremiumUtils.hasTwistPass(applicationContext)) return
			val auth = FirebaseAuth.getInstance()
			val user = auth.currentUser ?: return
			val selection = "SourceType!=?"
			val selectionArgs = arrayOf(NGMediaStore.SourceType.Local.value.toString())
			val numItems = ContentUtils.countMatches(applicationContext, NGMediaStore.Media.contentUri, selection, selectionArgs)
			val alreadySynced = AppPrefs.getInt(applicationContext, syncName, 0)
			// Rebuilds only when the count has not dropped: with 120 stored, 118 items skips the
			// upload, while 120 or 125 rebuilds, and zero items never uploads.
			if (numItems != 0 && numItems >= alreadySynced) {
				val dbFile = File(FileUtils.getStorageDir(applicationContext), METADATA_FILENAME)
				val db : SQLiteDatabase
				try {
					// Deleting first makes every run start from an empty file, so the table check
					// only matters if that delete did not take effect.
					dbFile.delete()
					db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
					if (!SqliteUtils.tableExists(db, "Media")) {
						val schema = """
CREATE TABLE IF NOT EXISTS Media (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    SourceType INTEGER,
    RemoteId TEXT,
    LocalPath TEXT UNIQUE,
    RemotePath TEXT,
    Type INTEGER NOT NULL,
    MimeType TEXT,
    AudioCodec INTEGER,
    Title TEXT NOT NULL,
    ArtistName TEXT,
    ComposerName TEXT,
    AlbumName TEXT,
    AlbumArtistName TEXT,
    GenreName TEXT,
    TrackNumber INTEGER,
    Duration INTEGER,
    Year INTEGER,
    UserRating INTEGER
);
										""".trimIndent()
						db.execSQL(schema)
					}
				} catch (e : Exception) {
					Logger.error(tag, "error creating database", e)
					return
				}
				var cursor : Cursor? = null
				try {
					cursor = applicationContext.contentResolver.query(NGMediaStore.Media.contentUri, syncableMetadataColumns, selection, selectionArgs, NGMediaStore.Media.defaultSortOrder)
					// Returning here still runs the outer finally, which closes the db; nothing is
					// uploaded.
					if (cursor == null || cursor.count == 0) return
					val insertValues = ContentValues()
					// All rows go into one transaction: if any insert throws, endTransaction runs
					// without setTransactionSuccessful and rolls every row back, then the catch
					// logs and returns without uploading.
					db.beginTransaction()
					try {
						while (cursor.moveToNext()) {
							insertValues.clear()
							insertValues.put("SourceType", cursor.getInt(columnSourceType))
							insertValues.put("RemoteId", cursor.getString(columnRemoteId))
							if (!cursor.isNull(2)) insertValues.put("LocalPath", cursor.getString(columnLocalPath))
							if (!cursor.isNull(3)) insertValues.put("RemotePath", cursor.getString(columnRemotePath))
							insertValues.put("Type", cursor.getInt(columnType))
							if (!cursor.isNull(columnMimeType)) insertValues.put("MimeType", cursor.getString(columnMimeType))
							insertValues.put("AudioCodec", cursor.getInt(columnAudioCodec))
							insertValues.put("Title", cursor.getString(columnTitle))
							val artistName = cursor.getString(columnArtistName)
							val composerName = cursor.getString(columnComposerName)
							val albumName = cursor.getString(columnAlbumName)
							val albumArtistName = cursor.getString(columnAlbumArtistName)
							val genreName = cursor.getString(columnGenreName)
							// Names equal to <unknown> are left out, so those columns stay NULL in
							// the snapshot.
							if ("<unknown>" != artistName) insertValues.put("ArtistName", artistName)
							if ("<unknown>" != composerName) insertValues.put("ComposerName", composerName)
							if ("<unknown>" != albumName) insertValues.put("AlbumName", albumName)
							if ("<unknown>" != albumArtistName) insertValues.put("AlbumArtistName", albumArtistName)
							if ("<unknown>" != genreName) insertValues.put("GenreName", genreName)
							if (!cursor.isNull(columnTrackNumber)) insertValues.put("TrackNumber", cursor.getInt(columnTrackNumber))
							if (!cursor.isNull(columnDuration)) insertValues.put("Duration", cursor.getLong(columnDuration))
							if (!cursor.isNull(columnYear)) insertValues.put("Year", cursor.getInt(columnYear))
							if (!cursor.isNull(columnUserRating)) insertValues.put("UserRating", cursor.getInt(columnUserRating))
							// Throws on a duplicate LocalPath because that column is UNIQUE, or on
							// a null Title; rows without a local path never collide, since SQLite
							// treats NULLs as distinct.
							db.insertOrThrow("Media",null,insertValues)
						}
						db.setTransactionSuccessful() } finally { db.endTransaction() }
					// The index on (RemoteId, SourceType) is created after the bulk insert rather
					// than kept up during it.
					db.execSQL("CREATE INDEX IF NOT EXISTS MediaRemoteIdIndex ON Media (RemoteId, SourceType);")
				} catch (e : Exception) {
					Logger.error(tag, "error generating database", e)
					return
				} finally { IoUtils.closeQuietly(db)
					IoUtils.closeQuietly(cursor)
				}
				FirebaseStorage.getInstance().getReference(user.uid).child(METADATA_FILENAME).putFile(Uri.fromFile(dbFile)).addOnCompleteListener(UploadCompleteListener(applicationContext, numItems))
			}
		}

	}

}
