/*
 * Reads tags, artwork and codec data from a media source through DTMediaMetadataRetriever, turns
 * them into a MediaMetadataCompat, and stores the result plus size, type, video flag and picture
 * bytes on a CachedMediaInfo. Raw tag strings are gathered while the retriever is open, and are
 * parsed and normalized only after it has been released. Any exception during retrieval, or an
 * audio codec that maps to Unknown, makes the load return false. A separate helper joins a base
 * directory and a path with exactly one separating slash.
 */
package com.valreVel.cloudPlayer

import android.app.Service
import android.content.Context
import android.os.Handler
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.text.TextUtils
import com.valreVel.media.DTMediaMetadataRetriever
import com.valreVel.providers.NGMediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern
import unnamed.BitmapRotator
import unnamed.Logger
import unnamed.putStringWithoutNulls

/**
 * The companion's helpers keep no state and act only on the Context and CachedMediaInfo passed to
 * them.
 */
class MediaLibraryService : Service(), Handler.Callback {
    companion object {
        /**
         * Requires info.uri to be non-null. Returns true only after writing every result field on
         * info. On a false return, info is left untouched, because those fields are assigned only
         * at the very end.
         */
        private fun loadMetadata(context: Context, info: CachedMediaInfo): Boolean {
            var retrieverPicture: ByteArray? = null
            var metadataBuilder = MediaMetadataCompat.Builder()

            // The pair's first element is the source Uri and its second is passed along to
            // setDataSource. Only the "file" scheme counts as local.
            val headersUri = info.uri!!.first
            val isLocalFile = headersUri.scheme == "file"
            // in case metadata fails, we will still have a path to provide
            val path = if (isLocalFile) File(headersUri.path).name else info.fileName

            // These locals are declared without values. Every one is assigned inside the try
            // before any later use, and any exception leaves through the catch's return, so the
            // code after the try sees them all set.
            var vbrFlag: String?
            var durationString: String?
            var dateString: String?
            var albumName: String?
            var trackString: String?
            var discString: String?
            var albumArtistUntrimmed: String?
            var combinedVideo: Boolean
            val embeddedAudioCodecId: String?
            var audioCodec = NGMediaStore.AudioCodec.Unknown
            val fileMimeType: String?

            val embeddedFileSize: Long

            // Released in the finally block, so the retriever is freed on success, on exception
            // and on the early return.
            var retriever = DTMediaMetadataRetriever()
            try {
                val setDataSourceStart = System.currentTimeMillis()
                retriever.setDataSource(context, info.uri!!.first, info.uri!!.second)
                Logger.debug(tag, "setDataSource took ${System.currentTimeMillis() - setDataSourceStart}ms for ${info.fileName}")

                // Only Errors from embeddedPicture are caught here, so a failed picture read still
                // lets the tag scan go on. Exceptions fall through to the outer catch.
                try {
                    retrieverPicture = retriever.embeddedPicture
                } catch (e: Error) {
                    Logger.error(tag, "getEmbeddedPicture error", e)
                }

                // Each text tag is put only when non-empty, so missing tags stay absent from the
                // built metadata rather than being stored as blanks.
                var string = retriever.extractMetadata("title")
                if (!TextUtils.isEmpty(string)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, string)
                }

                string = retriever.extractMetadata("artist")
                if (!TextUtils.isEmpty(string)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, string)
                }

                // Album and album artist are kept raw for normalization and disc extraction after
                // the retriever is closed.
                albumName = retriever.extractMetadata("album")
                albumArtistUntrimmed = retriever.extractMetadata("album_artist")

                string = retriever.extractMetadata("genre")
                if (!TextUtils.isEmpty(string)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_GENRE, string)
                }

                string = retriever.extractMetadata("composer")
                if (!TextUtils.isEmpty(string)) {
                    metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_COMPOSER, string)
                }

                durationString = retriever.extractMetadata("duration")
                dateString = retriever.extractMetadata("date")

                trackString = retriever.extractMetadata("track")
                discString = retriever.extractMetadata("disc")
                vbrFlag = retriever.extractMetadata("compilation")
                fileMimeType = retriever.extractMetadata("mimetype")

                // Only the exact string "1" marks video. A null or any other value means
                // audio-only.
                combinedVideo = "1" == retriever.extractMetadata("has_video")
                embeddedAudioCodecId = retriever.extractMetadata("codec_audio")
                // A missing codec tag leaves the codec Unknown, which later rejects the file.
                if (embeddedAudioCodecId != null) {
                    audioCodec = NGMediaStore.AudioCodec.fromString(embeddedAudioCodecId)
                }

                // A null or unparseable size becomes -1. For example, "12ab" gives -1.
                val sizeString = retriever.extractMetadata("size")
                embeddedFileSize = sizeString?.let { sizeString ->
                    try {
                        java.lang.Long.parseLong(sizeString)
                    } catch (e: Exception) {
                        -1L
                    }
                } ?: -1L

                // Only whole numbers 1 to 5 become a 5-star user rating. "0", "6" or "4.5" are
                // dropped without logging.
                val starRatingString = retriever.extractMetadata("star_rating")
                starRatingString?.let { starRatingString ->
                    try {
                        val i = Integer.parseInt(starRatingString)
                        if (i in 1..5) {
                            val rating = i.toFloat()
                            // failures to store the rating are ignored
                            try {
                                metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, rating))
                            } catch (e: Exception) {
                            }

                        }
                    } catch (e: Exception) {
                    }
                }

                // .m4a files are treated as audio even when a video track is reported
                if (combinedVideo && info.fileName!!.endsWith(".m4a")) {
                    combinedVideo = false
                }

                // A frame is grabbed only for video with no embedded picture. The time passed is
                // -1 for local files and 0 for other schemes.
                if (retrieverPicture == null && combinedVideo) {
                    val timeUs = if (isLocalFile) -1L else 0L
                    try {
                        retrieverPicture = retriever.getFrameAtTime(timeUs)
                    } catch (e: Error) {
                        Logger.error(tag, "getFrameAtTime error", e)
                    }

                    if (retrieverPicture == null) {
                        Logger.debug(tag, "failed to get frame from video: ${path!!}")
                    } else {
                        // The rotate tag is applied only when it parses and the rotator returns
                        // non-null. Otherwise the unrotated frame is kept.
                        val degreesString = retriever.extractMetadata("rotate")
                        if (!TextUtils.isEmpty(degreesString)) {
                            try {
                                val degrees = Integer.valueOf(degreesString)
                                val rotatedPicture = BitmapRotator.rotateJpeg(retrieverPicture!!, degrees!!)
                                if (rotatedPicture != null) {
                                    retrieverPicture = rotatedPicture
                                }
                            } catch (e: Exception) {
                                Logger.error(tag, "error rotating embeddedPicture", e)
                            }

                        }
                    }
                }
            } catch (e: Exception) {
                // IllegalStateException is logged as a message only. Other exceptions are logged
                // with their stack trace.
                if (e is IllegalStateException) {
                    Logger.debug(tag, String.format("error getting metadata: %s (%s)", path, e))
                } else {
                    Logger.debug(tag, "error getting metadata: ${path!!}", e)
                }
                return false
            } finally {
                retriever.release()
            }

            // Files are rejected here even when every tag was read, including when no codec_audio
            // tag was present.
            if (audioCodec == NGMediaStore.AudioCodec.Unknown) {
                Logger.debug(tag, "ignoring file with unsupported codec=$embeddedAudioCodecId, fileName=$path")
                return false
            }

            // normalize the names and trim the numeric fields
            if (!TextUtils.isEmpty(albumName)) {
                albumName = normalizeName(albumName!!)
            }
            if (!TextUtils.isEmpty(albumArtistUntrimmed)) {
                albumArtistUntrimmed = normalizeName(albumArtistUntrimmed!!)
            }

            if (!TextUtils.isEmpty(durationString)) {
                // This trim drops leading and trailing characters at or below a space, which
                // covers control characters as well as spaces.
                durationString = durationString!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(dateString)) {
                dateString = dateString!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(trackString)) {
                trackString = trackString!!.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(discString)) {
                discString = discString!!.trim { it <= ' ' }
            }

            if (!TextUtils.isEmpty(durationString)) {
                try {
                    // A value such as "215.5" fails toLong. It is logged, and no duration is
                    // stored.
                    val duration = durationString!!.toLong()
                    metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                } catch (e: Exception) {
                    Logger.error(tag, "duration parse error: ${path!!}", e)
                }

            }

            if (!TextUtils.isEmpty(dateString)) {
                // Patterns are tried in order and the first successful parse wins. For example,
                // "2004-05-06" fails the first pattern, matches the second, and gives year 2004.
                val datePatterns = arrayOf("yyyy-MM-dd'T'hh:mm:ss'Z'", "yyyy-MM-dd")
                var year: Long = -1
                for (datePattern in datePatterns) {
                    try {
                        val dateFormat = SimpleDateFormat(datePattern)
                        val cal = Calendar.getInstance()
                        cal.time = dateFormat.parse(dateString)
                        year = cal.get(Calendar.YEAR).toLong()
                        break
                    } catch (e: Exception) {
                        // continue
                    }

                }
                // A bare year such as "1999" fails both patterns and is parsed directly. A value
                // like "n/a" is logged, and no year is stored.
                if (year == (-1).toLong()) {
                    try {
                        year = dateString!!.toInt().toLong()
                    } catch (e: Exception) {
                        Logger.error(tag, "year parse error: ${path!!}", e)
                    }

                }
                if (year != (-1).toLong()) {
                    metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year)
                }
            }

            // the disc number may be part of the album name, e.g. "(disc 2)"; pluck it out
            var albumDisc = -1L
            if (!TextUtils.isEmpty(albumName)) {
                val lowerCaseAlbum = albumName!!.toLowerCase()
                var firstIndex = lowerCaseAlbum.indexOf("(disc ")
                var endExtract = ')'
                if (firstIndex == -1) {
                    firstIndex = lowerCaseAlbum.indexOf("(disk ")
                }
                if (firstIndex != -1) {
                    val lastIndex = albumName!!.indexOf(endExtract, firstIndex)
                    if (lastIndex != -1) {
                        try {
                            val pattern = Pattern.compile("\\d+")
                            val discSection = albumName!!.substring(firstIndex, lastIndex)
                            val matcher = pattern.matcher(discSection)
                            if (matcher.find()) {
                                val discNum = Integer.parseInt(matcher.group()).toLong()
                                if (discNum > 0) {
                                    albumDisc = discNum
                                }
                            }
                        } catch (e: Exception) {
                            Logger.error(tag, "disc from albumName parse error: ${path!!}", e)
                        }

                        // The album name is cut at the marker whenever a closing parenthesis
                        // follows it, even if no positive number was found inside.
                        albumName = albumName!!.substring(0, firstIndex).trim { it <= ' ' }
                    }
                }
            }

            // only override disc number when it actually exists
            var discNum = albumDisc

            var trackNum: Long = -1

            // The disc tag is read only when a track tag is also present. Without a track tag,
            // only the album-name disc can be stored.
            if (!TextUtils.isEmpty(trackString)) {
                if (!TextUtils.isEmpty(discString)) {
                    try {
                        // "1/2" keeps the part before the slash, giving disc 1. A disc tag of "0"
                        // leaves the earlier value in place.
                        val slash = discString!!.indexOf("/")
                        if (slash != -1) {
                            discString = discString.substring(0, slash).trim { it <= ' ' }
                        }
                        val discDbl = Integer.parseInt(discString).toLong()
                        if (discDbl > 0) {
                            discNum = discDbl
                        }
                    } catch (e: Exception) {
                        Logger.error(tag, "disc parse error: ${path!!}", e)
                    }

                }

                try {
                    // "05/12" gives track 5. "A5" fails to parse, is logged, and leaves trackNum
                    // at -1.
                    val slash = trackString!!.indexOf("/")
                    if (slash != -1) {
                        trackString = trackString.substring(0, slash).trim { it <= ' ' }
                    }
                    trackNum = Integer.parseInt(trackString).toLong()
                } catch (e: Exception) {
                    Logger.error(tag, "track parse error: ${path!!}", e)
                }

            }

            // -1 means "not found", so the disc and track keys are set only for parsed values.
            if (discNum != -1L) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNum)
            }
            if (trackNum != -1L) {
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNum)
            }

            // When the compilation tag is exactly "1", the album artist is replaced by the
            // localized compilations string.
            val albumArtistTrimmed = if ("1" == vbrFlag) context.getString(R.string.library_unknown_value_compilations) else albumArtistUntrimmed

            if (!TextUtils.isEmpty(albumName)) {
                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
            }
            if (!TextUtils.isEmpty(albumArtistTrimmed)) {
                metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtistTrimmed)
            }
            // The codec's value goes under a custom metadata key so it travels with the rest of
            // the metadata.
            metadataBuilder.putStringWithoutNulls("android.media.metadata.CODEC_AUDIO", audioCodec.value)

            // The result fields are written only here, after all parsing. displayName receives the
            // mimetype tag, and size stays -1 when the tag was missing or invalid.
            info.size = embeddedFileSize
            info.displayName = fileMimeType
            info.video = combinedVideo
            info.metadata = metadataBuilder.build()
            info.artworkBytes = retrieverPicture

            return true
        }

        /**
         * Ensures the base starts and ends with "/", then appends the path. For example, (null,
         * "a.mp3") gives "/a.mp3", and both ("music", "a") and ("/music/", "a") give "/music/a".
         */
        private fun appendPath(base: String?, path: String): String {
            var tempBase = base;
            if (tempBase == null) {
                tempBase = "/"
            }

            if (!tempBase.startsWith("/")) {
                tempBase = "/$tempBase"
            }

            if (!tempBase.endsWith("/")) {
                tempBase += "/"
            }

            return tempBase + path
        }
    }
}
