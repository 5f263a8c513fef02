/*
 * Turns scanned media descriptions into rows for the NGMediaStore content provider and copies
 * device playlists into it. The companion's static helpers do the work. buildContentValues reads a
 * CachedMediaInfo's metadata, cleans tag text with cleanTagValue, picks a codec, derives a hashed
 * signature and packs it all into ContentValues. syncPlaylists reads existing playlist names with
 * loadPlaylistNames, fetches device playlists from MediaLookup and writes each playlist as one
 * batch of provider operations. Playlist members are stored by Signature, the same column that
 * buildContentValues fills with its hash.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcel
import android.os.Parcelable
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.text.TextUtils
import com.valreVel.providers.NGMediaStore
import java.nio.charset.Charset
import java.util.UUID
import unnamed.BuilderDelegate
import unnamed.ContentUtils
import unnamed.CryptoUtils
import unnamed.DefaultParcelable
import unnamed.FileSizeUtils
import unnamed.Logger
import unnamed.MediaLookup
import unnamed.SettingsUtils
import unnamed.TagTextUtils

/**
 * The service hands its own instance to bound clients through LocalBinder and also acts as a
 * Handler.Callback.
 */
class MediaLibraryService : Service(), Handler.Callback {

    /**
     * Binder that hands the service instance to its clients.
     */
    inner class LocalBinder : Binder() {

        val service: MediaLibraryService
            get() = this@MediaLibraryService
    }


    class ImportMarker {

    }


    private var wakeLock: PowerManager.WakeLock? = null
    private val builderDelegate: BuilderDelegate
    private var handlerThread: HandlerThread? = null

    /**
     * Bundles a source's id and type with the signatures and remote ids already stored for it.
     */
    private class ExistingSourceItems(
        val sourceId: Long,
        val sourceType: NGMediaStore.SourceType,
        val existingSignatures: List<String>,
        val existingRemoteIds: List<String>
    )

    /**
     * Wraps a single Long so it can travel in a Parcel; the read in the private constructor must
     * stay in step with writeToParcel, which writes only that one long.
     */
    class ParcelableId(val id: Long) : DefaultParcelable {

        private constructor(parcel: Parcel) : this(parcel.readLong())

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeLong(id)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a plain static field, which is where the Android
             * Parcelable machinery looks for it.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<ParcelableId> = object : Parcelable.Creator<ParcelableId> {
                override fun createFromParcel(source: Parcel): ParcelableId {
                    return ParcelableId(source)
                }

                override fun newArray(size: Int): Array<ParcelableId?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object MediaImporter {

        private var currentLabel: String? = null
        private var currentDetail: String? = null

        /**
         * Builds the provider row for one media item, or returns null when metadata cannot be
         * loaded or the signature cannot be hashed. Audio signatures depend only on tags, so two
         * copies of a track with identical tags get the same signature.
         */
        private fun buildContentValues(context: Context, info: CachedMediaInfo): ContentValues? {

            val autoPopulate: Boolean
            // When no metadata came with the item, loadMetadata must succeed and fill
            // info.metadata, which the !! below relies on; autoPopulate remembers this case for
            // the Flags column.
            if (info.metadata == null) {
                autoPopulate = true;
                if (!loadMetadata(context, info))
                    return null;
            } else {
                autoPopulate = false;
            }

            val metadata = info.metadata!!

            val title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            val artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            val album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            val albumArtist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
            val genre = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE)
            val composer = metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER)
            val trackNumber = metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
            val discNumber = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)
            val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            val rating = metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING)
            val year = metadata.getLong(MediaMetadataCompat.METADATA_KEY_YEAR)

            var codec: NGMediaStore.AudioCodec? = null
            // A numeric codec in the metadata is used as an ordinal of NGMediaStore.AudioCodec, so
            // the enum order has to match whatever stored that number.
            if (metadata.containsKey("android.media.metadata.CODEC_AUDIO")) {
                val codecNum =
                    metadata.getLong("android.media.metadata.CODEC_AUDIO")
                codec = NGMediaStore.AudioCodec.values()[codecNum.toInt()]
            } else {
                // Without a numeric codec, the map is tried first with displayName, which is also
                // stored as MimeType below, and then with the file extension. Keys match only as
                // written: "audio/flac" or "flac" gives Flac, and anything else ends up as
                // Unknown.
                val codecMap = HashMap<String, NGMediaStore.AudioCodec>()
                codecMap["audio/mpeg"] = NGMediaStore.AudioCodec.Mp3
                codecMap["mp3"] = NGMediaStore.AudioCodec.Mp3
                codecMap["audio/aac"] = NGMediaStore.AudioCodec.Aac
                codecMap["audio/mp4"] = NGMediaStore.AudioCodec.Aac
                codecMap["m4a"] = NGMediaStore.AudioCodec.Aac
                codecMap["m4b"] = NGMediaStore.AudioCodec.Aac
                codecMap["audio/wav"] = NGMediaStore.AudioCodec.Pcm
                codecMap["wav"] = NGMediaStore.AudioCodec.Pcm
                codecMap["audio/aiff"] = NGMediaStore.AudioCodec.Pcm
                codecMap["aiff"] = NGMediaStore.AudioCodec.Pcm
                codecMap["aifc"] = NGMediaStore.AudioCodec.Pcm
                codecMap["aif"] = NGMediaStore.AudioCodec.Pcm
                codecMap["audio/ogg"] = NGMediaStore.AudioCodec.Vorbis
                codecMap["ogg"] = NGMediaStore.AudioCodec.Vorbis
                codecMap["opus"] = NGMediaStore.AudioCodec.Opus
                codecMap["audio/flac"] = NGMediaStore.AudioCodec.Flac
                codecMap["flac"] = NGMediaStore.AudioCodec.Flac
                codecMap["audio/x-ms-wma"] = NGMediaStore.AudioCodec.WmaV2
                codecMap["wma"] = NGMediaStore.AudioCodec.WmaV2

                codec = if (info.displayName == null) null else codecMap[info.displayName]
                if (codec == null && info.fileName != null) {
                    val extension =
                        FileSizeUtils.getFileExtension(info.fileName)
                    codec = if (extension != null) codecMap[extension] else null
                }
            }

            if (codec == null) {
                codec = NGMediaStore.AudioCodec.Unknown
            }

            // Each non-empty tag is trimmed, normalized and de-duplicated by cleanTagValue; null
            // or empty tags stay as they are.
            var replacedTitle = title
            if (!TextUtils.isEmpty(replacedTitle))
                replacedTitle = cleanTagValue(replacedTitle!!)

            var replacedArtist = artist
            if (!TextUtils.isEmpty(replacedArtist))
                replacedArtist = cleanTagValue(replacedArtist!!)

            var replacedAlbum = album
            if (!TextUtils.isEmpty(replacedAlbum))
                replacedAlbum = cleanTagValue(replacedAlbum!!)

            var replacedAlbumArtist = albumArtist
            if (!TextUtils.isEmpty(replacedAlbumArtist))
                replacedAlbumArtist = cleanTagValue(replacedAlbumArtist!!)

            var replacedGenre = genre
            if (!TextUtils.isEmpty(replacedGenre))
                replacedGenre = cleanTagValue(replacedGenre!!)

            var replacedComposer = composer
            if (!TextUtils.isEmpty(replacedComposer))
                replacedComposer = cleanTagValue(replacedComposer!!)

            // Both log messages append info.fileName with !!, so an item without an artist tag is
            // expected to have a file name.
            if (TextUtils.isEmpty(replacedArtist))
                Logger.debug(
                    getTag(),
                    if (TextUtils.isEmpty(replacedTitle))
                        "neither title nor artist tag found: " + info.fileName!!
                    else
                        "no artist tag found: " + info.fileName!!
                )

            // A missing title becomes the file name minus its last extension: "track01.mp3" gives
            // "track01", "a.b.ogg" gives "a.b", and a name without a dot is kept whole.
            if (TextUtils.isEmpty(replacedTitle)) {
                replacedTitle = info.fileName
                val i = replacedTitle!!.lastIndexOf('.')
                if (i != -1)
                    replacedTitle = replacedTitle.substring(0, i)
            }

            if (!TextUtils.isEmpty(replacedGenre))
                replacedGenre = MediaLookup.normalizeGenre(replacedGenre!!)

            // The "V|" or "A|" prefix makes a video item and an audio item hash different text
            // even when the rest matches.
            val sb = StringBuilder()

            if (info.isVideo)
                sb.append("V|")
            else
                sb.append("A|")

            // Video items are keyed by location: the URI first, then folder/file, then remote id.
            // With none of these a random UUID is used, so such a video gets a new signature every
            // time it is built.
            if (info.isVideo) {
                if (info.uriWithHeaders != null)
                    sb.append(info.uriWithHeaders!!.first.toString())
                else if (info.fileName != null && info.folderPath != null) {
                    sb.append(info.folderPath)
                    sb.append("/")
                    sb.append(info.fileName)
                } else if (info.remoteId != null) {
                    sb.append(info.remoteId)
                } else
                    sb.append(UUID.randomUUID().toString())

            } else {
                // Audio items are keyed by lowercased tags and the raw track number, e.g. title
                // "Song", no artist, album "Best", track 3 gives "A|song|<unknown>|best|3" before
                // hashing. Disc number is left out, so the same track number on two discs with the
                // same tags yields the same signature.
                sb.append(replacedTitle!!.toLowerCase())
                sb.append("|")

                sb.append(if (TextUtils.isEmpty(replacedArtist)) "<unknown>" else replacedArtist!!.toLowerCase())
                sb.append("|")

                sb.append(if (TextUtils.isEmpty(replacedAlbum)) "<unknown>" else replacedAlbum!!.toLowerCase())
                sb.append("|")

                sb.append(trackNumber)
            }

            var sig: String? = null
            try {
                // The text is UTF-8 encoded and hashed to hex by CryptoUtils; any exception drops
                // the whole item by returning null.
                val sbStr = sb.toString()
                val sigBytes = sbStr.toByteArray(Charset.forName("UTF-8"))
                sig = CryptoUtils.hashToHex(sigBytes)
            } catch (ex: Exception) {
                Logger.error(getTag(), "encoding error", ex)
                return null
            }

            val values = ContentValues()
            values.put("Signature", sig)
            // DateAdded is the time of this call.
            values.put("DateAdded", System.currentTimeMillis())
            if (info.fileName != null)
                values.put("FileName", info.fileName)
            // Size is stored only when positive, so the column stays unset for unknown sizes.
            if (info.size > 0L)
                values.put("Size", info.size)

            values.put(
                "Type",
                if (info.isVideo)
                    NGMediaStore.MediaType.Video.getVal()
                else
                    NGMediaStore.MediaType.Audio.getVal()
            )
            values.put("MimeType", info.displayName)
            values.put("AudioCodec", codec.getVal())

            values.put("Title", replacedTitle)
            values.put(
                "SortTitle",
                TagTextUtils.toSortName(replacedTitle)
            )

            values.put("ArtistName", replacedArtist)

            values.put("ComposerName", replacedComposer)

            values.put("AlbumName", replacedAlbum)
            values.put("AlbumArtistName", replacedAlbumArtist)

            values.put("GenreName", replacedGenre)

            // Disc and track share one column as disc * 1000 + track, e.g. disc 2 track 5 is
            // stored as 2005; nothing is written when the track number is 0 or missing.
            if (trackNumber > 0)
                values.put(
                    "TrackNumber",
                    trackNumber + (discNumber * 1000)
                )
            if (duration > 0)
                values.put("Duration", duration)

            if (year > 0)
                values.put("Year", year)

            // Only five-star ratings are kept, truncated to whole stars, so 3.5 becomes 3.
            if (rating != null && rating.ratingStyle == RatingCompat.RATING_5_STARS)
                values.put("UserRating", rating.starRating.toInt())

            // Bit 0 is always set. Bit 1 is added when artwork bytes came with the item; otherwise
            // bit 2 marks metadata that was loaded here.
            var flags: Long = 1
            if (info.artworkBytes != null) {
                flags = flags or (1L shl 1)
            } else if (autoPopulate) {
                flags = flags or (1L shl 2)
            }

            values.put("Flags", flags)
            return values
        }

        /**
         * Touches DateModified of collection -2 and refreshes playlist artwork, but only when at
         * least one item was added.
         */
        private fun updatePlaylistTimestamp(context: Context, itemCount: Int) {
            if (itemCount > 0) {
                val values = ContentValues()
                values.put(
                    "DateModified",
                    System.currentTimeMillis()
                )
                val updateUri = NGMediaStore.Collection2.getCollectionUri(-2L)
                context.contentResolver.update(updateUri, values, null, null)

                ArtworkService.updatePlaylistArtwork(context)
            }
        }

        /**
         * Maps id to name for every Normal playlist already in the provider; a null result makes
         * syncPlaylists stop.
         */
        private fun loadPlaylistNames(context: Context): HashMap<Long, String>? {
            return ContentUtils.getIdToStringMap(
                context, NGMediaStore.Collection2.CONTENT_URI,
                "Name",
                "Type=?",
                arrayOf<String>(NGMediaStore.PlaylistType.Normal.getVal().toString()),
                null
            )
        }

        /**
         * Copies device playlists into the provider when local media import is enabled. With
         * bDeviceOnly set, only entries for this device's lookup key are loaded; otherwise null
         * keys are passed to MediaLookup. With auto import off, playlists whose names already
         * exist are skipped; with it on, a same-named playlist has all its members replaced. Each
         * playlist goes in its own batch, so one failure does not stop the others.
         */
        fun syncPlaylists(context: Context, bDeviceOnly: Boolean) {
            if (!SettingsUtils.getLocalMediaImport(context))
                return;

            // Blocks the calling thread for one second before any playlist is read.
            SystemClock.sleep(1000);
            val ignoredPlaylists = loadPlaylistNames(context) ?: return

            var lookupKeys: ArrayList<String>? = null
            if (bDeviceOnly) {
                lookupKeys = ArrayList()
                lookupKeys.add(MediaLookup.getLookupKey(context))
            }

            val newPlaylists = MediaLookup.loadPlaylistEntries(context, lookupKeys) ?: return

            val autoPlaylistImport =
                SettingsUtils.getPlaylistAutoImport(context)

            if (!autoPlaylistImport) {
                // Removing by name drops playlists the provider already has, so only new names are
                // created below.
                for (name in ignoredPlaylists.values) {
                    newPlaylists.remove(name)
                }

            }

            if (newPlaylists.size == 0)
                return

            val resolver = context.contentResolver
            for (key in newPlaylists.keys) {

                var playlistItemsUri: Uri? = null
                var playlistUri: Uri? = null

                if (autoPlaylistImport) {
                    // Looks for an existing playlist with the same name; the first match wins, and
                    // among duplicate names the HashMap order decides which one.
                    for (ignoreId in ignoredPlaylists.keys) {
                        val ignoreName = ignoredPlaylists[ignoreId] ?: continue
                        if (key == ignoreName) {
                            playlistItemsUri =
                                    NGMediaStore.Collection2.CollectionMembers.getMembersUri(ignoreId)
                            playlistUri = NGMediaStore.Collection2.getCollectionUri(ignoreId)
                            break
                        }
                    }
                }

                val dateTime = System.currentTimeMillis()
                val values = ContentValues()
                values.put("DateModified", dateTime)

                val operations = ArrayList<ContentProviderOperation>()
                // For a new playlist the row is inserted first, and its id is read from the second
                // path segment of the returned URI to address its members.
                if (null == playlistUri) {
                    values.put("Name", key)
                    values.put("SortName", key)
                    values.put(
                        "Type",
                        NGMediaStore.PlaylistType.Normal.getVal()
                    )
                    values.put("DateAdded", dateTime)

                    val newPlaylistUri = resolver.insert(
                        NGMediaStore.Collection2.CONTENT_URI,
                        values
                    )
                    if (newPlaylistUri == null) {
                        Logger.error(getTag(), "error inserting playlist: " + key)
                        continue
                    }

                    Logger.debug(getTag(), "created new playlist: " + key)

                    playlistItemsUri = NGMediaStore.Collection2.CollectionMembers.
                        getMembersUri(newPlaylistUri.pathSegments[1].toLong())
                } else {
                    Logger.debug(
                        getTag(),
                        "updating datetime on existing playlist: " + key
                    )

                    // For an existing playlist the delete of all old members is queued before the
                    // inserts, so the batch clears the playlist before refilling it.
                    operations.add(
                            ContentProviderOperation.newDelete(playlistItemsUri!!)
                                    .build()
                    )

                    operations.add(
                            ContentProviderOperation.newUpdate(playlistUri)
                                    .withValues(values)
                                    .build()
                    )

                }

                // PlayOrder counts from 0 in the order MediaLookup returned the signatures.
                var playOrder = 0
                for (i in newPlaylists[key]!!.indices) {
                    val cvs = ContentValues()
                    val sig = newPlaylists[key]!![i]
                    cvs.put("Signature", sig)
                    cvs.put("PlayOrder", playOrder++)

                    operations.add(
                            ContentProviderOperation.newInsert(playlistItemsUri!!)
                                    .withValues(cvs)
                                    .build()
                    )
                }

                // A new playlist with no entries leaves the list empty, so no batch is sent; a
                // failing batch is logged and the loop moves on to the next playlist.
                if (operations.size > 0) {
                    try {
                        resolver.applyBatch(NGMediaStore.authority, operations)
                    } catch (ex: Exception) {
                        Logger.error(getTag(), "error importing playlist: " + key, ex);
                    }

                }

            }
        }

        /**
         * Trims leading and trailing characters up to the space code, normalizes with
         * TagTextUtils, then collapses a repeated ';' value to its first part.
         */
        private fun cleanTagValue(input: String): String {
            var output = input.trim { it <= ' ' }
            output = TagTextUtils.normalize(output)!!

            // keep only the first part when a ';'-separated value repeats itself
            var divIdx = output.indexOf(';')
            if (divIdx > 0) {
                // "Abba;Abba" becomes "Abba", and so does "Abba;Abba;Queen", while "Abba;Queen",
                // ";Abba" and "Abba;" stay unchanged because a trailing empty part is dropped
                // before the comparison.
                val artists = output.split(";".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (artists.size > 1 && artists[0] == artists[1])
                    output = output.substring(0, divIdx)
            }
            return output

        }

    }

}
