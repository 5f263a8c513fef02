package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import com.valreVel.cloudPlayer.MetadataService
import com.valreVel.db.MediaDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Artwork files, records and lookups for the artwork service and the workers: a front over
 * MetadataService's file layout, scaling and online clients, plus the Artwork table records and
 * playlist collages.
 */
object ArtworkUtils {
    object ArtworkFetcher {
        /** Whether the files were written, and the dominant colour found while scaling. */
        class ArtworkSaveResult(private val saved: Boolean, private val color: Int) {
            fun isSaved(): Boolean = saved

            fun getSize(): Int = color

            internal constructor(result: MetadataService.ArtworkSaveResult?) : this(result?.saved == true, result?.dominantColor ?: 0)
        }

        @JvmStatic
        fun getLargeArtworkSize(context: Context): Int = MetadataService.getLargeArtworkSize(context)

        @JvmStatic
        fun getMediumArtworkSize(context: Context): Int = MetadataService.getMediumArtworkSize(context)

        @JvmStatic
        fun getArtworkSizes(context: Context): IntArray = MetadataService.getArtworkSizes(context)

        @JvmStatic
        fun getArtworkFile(context: Context, key: String): File = MetadataService.getArtworkFile(context, key)

        @JvmStatic
        fun saveEmbeddedPicture(context: Context, signature: String, data: ByteArray) =
            MetadataService.saveEmbeddedPicture(context, signature, data)

        /** The picture saved earlier for this key, read once. */
        @JvmStatic
        fun loadEmbeddedPicture(context: Context, key: String): ByteArray? = MetadataService.loadStoredArtwork(context, key)

        @JvmStatic
        fun extractEmbeddedPicture(context: Context, uri: Uri, headers: Map<String, String>?): ByteArray? =
            MetadataService.extractEmbeddedPicture(context, uri, headers)

        /** The full image plus the medium and large copies. */
        @JvmStatic
        fun saveArtwork(context: Context, data: ByteArray, file: File): ArtworkSaveResult =
            ArtworkSaveResult(MetadataService.saveArtwork(context, data, file))

        @JvmStatic
        fun decodeAndSaveArtwork(context: Context, data: ByteArray, file: File): ArtworkSaveResult = saveArtwork(context, data, file)

        /** The image and a medium-size copy only, as for artist pictures and video frames. */
        @JvmStatic
        fun saveArtworkMediumSize(context: Context, data: ByteArray, file: File): ArtworkSaveResult {
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return ArtworkSaveResult(false, 0)
            return saveBitmapAtSizes(bitmap, file, intArrayOf(getMediumArtworkSize(context)))
        }

        @JvmStatic
        fun saveBitmapAtSizes(bitmap: Bitmap, file: File, sizes: IntArray): ArtworkSaveResult {
            file.parentFile?.mkdirs()
            return ArtworkSaveResult(MetadataService.saveScaledBitmaps(bitmap, file, sizes))
        }

        /** Removes an artwork file and its scaled copies ("<path>-<size>"). */
        @JvmStatic
        fun deleteArtwork(context: Context, path: String) {
            val file = File(path)
            file.delete()
            file.parentFile?.listFiles()?.forEach {
                if (it.name.startsWith(file.name + "-")) it.delete()
            }
        }

        /** Adds an Artwork row for the file and returns its id, or null when the insert fails. */
        @JvmStatic
        @JvmOverloads
        fun insertArtworkRecord(context: Context, path: String, vibrantColor: Int, signature: String? = null): Long? {
            val dao = MediaDatabase.getInstance(context).artworkDao()
            val id = dao.insert(Artwork(null, path, signature, java.util.Date(), vibrantColor))
            return if (id > 0) id else null
        }

        /**
         * Downloads the picture, stores it under the key at every size and returns the id of its
         * Artwork row; an existing row with the same content is reused.
         */
        @JvmStatic
        fun fetchArtworkRecordId(context: Context, url: String?, key: String): Long? {
            if (url == null) return null
            val data = downloadImageBytes(context, url) ?: return null
            val signature = CryptoUtils.hashToHex(data) ?: return null
            val dao = MediaDatabase.getInstance(context).artworkDao()
            dao.findIdBySignature(signature)?.let { return it }
            val file = getArtworkFile(context, key)
            file.parentFile?.mkdirs()
            val result = saveArtwork(context, data, file)
            if (!result.isSaved()) return null
            return insertArtworkRecord(context, file.path, result.getSize(), signature)
        }

        @JvmStatic
        fun downloadImageBytes(context: Context, url: String): ByteArray? {
            var connection: HttpURLConnection? = null
            return try {
                // a picture on the device (a folder image, an extracted one, one the user opened) is read, not downloaded
                if (!url.startsWith("http")) return context.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                connection.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    input.copyTo(out)
                    out.toByteArray()
                }
            } catch (e: Exception) {
                Logger.error("ArtworkUtils", "download error: $url", e)
                null
            } finally {
                connection?.disconnect()
            }
        }

        @JvmStatic
        fun buildAlbumKey(artist: String, album: String): String? = MetadataService.buildAlbumKey(artist, album)

        @JvmStatic
        fun buildArtistKey(artist: String): String? = MetadataService.buildArtistKey(artist)

        @JvmStatic
        fun buildCollectionKey(collectionId: Long): String? = MetadataService.buildCollectionKey(collectionId, "")

        /**
         * A square collage of up to four pictures (two by two), or the single picture scaled to the
         * size; null when none of the files can be read.
         */
        @JvmStatic
        fun buildCollage(paths: List<String>, size: Int): Bitmap? {
            val bitmaps = paths.asSequence().mapNotNull { BitmapFactory.decodeFile(it) }.take(4).toList()
            if (bitmaps.isEmpty()) return null
            val collage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(collage)
            if (bitmaps.size < 4) {
                canvas.drawBitmap(bitmaps[0], null, Rect(0, 0, size, size), null)
            } else {
                val half = size / 2
                for ((i, bitmap) in bitmaps.withIndex()) {
                    val left = (i % 2) * half
                    val top = (i / 2) * half
                    canvas.drawBitmap(bitmap, null, Rect(left, top, left + half, top + half), null)
                }
            }
            bitmaps.forEach { it.recycle() }
            return collage
        }

        @JvmStatic
        fun normalizeAlbumName(name: String): String = MetadataService.stripAlbumSuffix(name)

        @JvmStatic
        fun searchAlbums(context: Context, query: String): ArrayList<MetadataService.AlbumSearchResult>? =
            MetadataService.ITunesClient.searchItunesAlbums(context, query)

        @JvmStatic
        fun searchAlbumByName(context: Context, query: String): ArrayList<MetadataService.AlbumSearchResult>? =
            MetadataService.LastFmClient.searchAlbums(context, query)

        @JvmStatic
        fun pickBestAlbumMatch(results: ArrayList<MetadataService.AlbumSearchResult>, albumName: String, query: String, artist: String): MetadataService.AlbumSearchResult? =
            MetadataService.selectBestAlbumMatch(results, albumName, query, artist)

        @JvmStatic
        fun parseArtistInfo(context: Context, name: String): MetadataService.ArtistInfo? = MetadataService.LastFmClient.getArtistInfo(context, name)

        @JvmStatic
        fun isKnownPlaceholder(data: ByteArray): Boolean = MetadataService.LastFmClient.isPlaceholderImage(data)

        // For the artwork picker (part B): the album results that match the album and artist, and
        // an artist's image URLs.
        @JvmStatic
        fun filterAlbumResults(results: ArrayList<MetadataService.AlbumSearchResult>, albumName: String, artistName: String): ArrayList<MetadataService.AlbumSearchResult> =
            MetadataService.filterAlbumMatches(results, albumName, artistName)

        @JvmStatic
        fun fetchArtistImageUrls(context: Context, artistName: String): ArrayList<String>? =
            MetadataService.DiscogsClient.getArtistImageUrls(context, artistName)
    }
}
