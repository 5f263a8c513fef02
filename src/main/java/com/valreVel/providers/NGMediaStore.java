/*
 * Defines the content-provider contract for the app's media library: a build-dependent authority,
 * URI builders for each table, ORDER BY fragments with a collation chosen by API level, and
 * integer enums that match values stored in the tables. Nested classes build their URIs from the
 * shared root URI, so they depend on the outer class's static fields being set first. Domain reads
 * one media row through the ContentResolver, turns it into MediaMetadataCompat, and wraps it in a
 * PlayableItem. Its write methods update play position, rating and play count through the SongDao
 * and also pass ratings and play counts to FirebaseHelper.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.cloudPlayer.App;
import com.valreVel.db.MediaDatabase;

import java.io.File;

import unnamed.MediaDomain;
import unnamed.FirebaseHelper;
import unnamed.MetadataUtils;
import unnamed.PlayableItem;
import unnamed.SongDao;

public final class NGMediaStore {

    /**
     * Each nested class calls this from its own static initializer when it is first used. That
     * first triggers initialization of NGMediaStore, so rootUri is already set even though it is
     * declared at the bottom of the file.
     */
    static String getRootUri() {
        return rootUri;
    }

    /**
     * getVal, getValue and value all return the same code. The codes follow declaration order,
     * starting at 0.
     */
    public enum MediaType {
        Unknown(0),
        Video(1),
        Audio(2),
        Image(3);

        private final int val;

        MediaType(int v) {
            val = v;
        }
        public final int getVal() {
            return val;
        }

        public final int getValue() {
            return val;
        }

        public final int value() {
            return val;
        }
    }

    /**
     * Each code equals the constant's ordinal, and getItem relies on that when it looks up
     * SourceType.values()[code]. Inserting a constant anywhere but the end would change which
     * source a stored code maps to.
     */
    public enum SourceType {
        Local(0),
        Dropbox(1),
        OneDrive(2),
        GoogleDrive(3),
        Web(4);

        private final int val;

        SourceType(int v) {
            val = v;
        }
        public final int getVal() {
            return val;
        }

        public final int getValue() {
            return val;
        }

        public final int value() {
            return val;
        }
    }

    /**
     * Domain.getItem copies the stored code into the metadata as a plain int, so changing an
     * existing number changes how previously stored rows are read.
     */
    public enum AudioCodec {
        Unknown(0),
        Mp3(1),
        Aac(2),
        Alac(3),
        Vorbis(4),
        Flac(5),
        Pcm(6),
        WmaV1(7),
        WmaV2(8),
        WmaPro(9),
        WmaLossless(10),
        Opus(11),
        Dts(12),
        Ac3(13),
        Dsd(14),
        ;

        private final int val;

        AudioCodec(int v) {
            val = v;
        }
        public final int getVal() {
            return val;
        }

        public final int getValue() {
            return val;
        }

        public final int value() {
            return val;
        }

        /**
         * Matching is exact and case-sensitive: "flac" gives Flac, but "FLAC" falls through, is
         * logged, and returns Unknown. A null name returns Unknown without logging.
         */
        public static AudioCodec fromCodecName(String codecName) {
            if (codecName == null)
                return Unknown;
            if ("mp3".equals(codecName))
                return Mp3;
            if ("aac".equals(codecName))
                return Aac;
            if ("alac".equals(codecName))
                return Alac;
            if ("vorbis".equals(codecName))
                return Vorbis;
            if ("flac".equals(codecName))
                return Flac;
            // Any name with this prefix counts, so "pcm_s16le" and "pcm_f32le" both become Pcm.
            // The dsd_ check below works the same way.
            if (codecName.startsWith("pcm_"))
                return Pcm;
            if ("wmav1".equals(codecName))
                return WmaV1;
            if ("wmav2".equals(codecName))
                return WmaV2;
            if ("wmapro".equals(codecName))
                return WmaPro;
            if ("wmalossless".equals(codecName))
                return WmaLossless;
            if ("opus".equals(codecName))
                return Opus;
            if ("dts".equals(codecName))
                return Dts;
            if ("ac3".equals(codecName))
                return Ac3;
            if (codecName.startsWith("dsd_"))
                return Dsd;
            // Logged at debug level only; the caller still gets Unknown.
            Log.d("NGMediaStore", "unhandled AudioCodec: " + codecName);
            return Unknown;
        }
    }

    /**
     * Every table class below follows this pattern: a URI builder on the root URI, cached Uri
     * constants, and ORDER BY fragments that end in the collation suffix.
     */
    public static final class Composer implements BaseColumns {
        public static Uri getContentUri() {
            return Uri.parse(getRootUri() + "composers");
        }

        /**
         * This must stay above CONTENT_URI. Static fields initialize in text order, so moving the
         * alias above it would make the alias null.
         */
        public static final Uri contentUri = getContentUri();

        public static final Uri CONTENT_URI = contentUri;

        /**
         * On API 21 and later this reads "SortComposerName COLLATE UNICODE". The suffix starts
         * with a space, so it can be appended directly to the column name.
         */
        public static final String sortOrder = "SortComposerName" + collateSuffix;
        public static final String defaultSortOrder = sortOrder;
        public static final String DEFAULT_SORT_ORDER = defaultSortOrder;
    }

    public static final class Genre implements BaseColumns {
        public static Uri getContentUri() {
            return Uri.parse(getRootUri() + "genres");
        }

        public static final Uri contentUri = getContentUri();

        public static final Uri CONTENT_URI = contentUri;

        public static final String sortOrder = "SortGenreName" + collateSuffix;
        public static final String defaultSortOrder = sortOrder;
        public static final String DEFAULT_SORT_ORDER = defaultSortOrder;
    }

    public static final class Artist implements BaseColumns {
        public static Uri getContentUri() {
            return Uri.parse(getRootUri() + "artists");
        }

        /**
         * Points at a separate "albumartists" path instead of a filter on "artists".
         */
        public static Uri getAlbumArtistsUri() {
            return Uri.parse(getRootUri() + "albumartists");
        }

        public static Uri getArtistUri(final long id) {
            return Uri.parse(getRootUri() + "artists/" + id);
        }

        public static final Uri contentUri = getContentUri();

        public static final Uri CONTENT_URI = contentUri;
        public static final Uri albumArtistsUri = getAlbumArtistsUri();

        public static final String sortOrder = "SortArtistName" + collateSuffix;
        public static final String defaultSortOrder = sortOrder;
        public static final String DEFAULT_SORT_ORDER = defaultSortOrder;
    }

    public static final class Album implements BaseColumns {
        public static Uri getContentUri() {
            return Uri.parse(getRootUri() + "albums");
        }

        public static Uri getAlbumUri(final long id) {
            return Uri.parse(getRootUri() + "albums/" + id);
        }

        public static Uri getArtworkUri(final long id) {
            return Uri.parse(getRootUri() + "albums/" + id + "/artwork");
        }

        public static final Uri contentUri = getContentUri();

        public static final Uri CONTENT_URI = contentUri;

        public static final String sortOrder = "SortAlbumName" + collateSuffix;
        public static final String artistSortOrder = "SortArtistName" + collateSuffix;
        public static final String defaultSortOrder = sortOrder;
        public static final String DEFAULT_SORT_ORDER = defaultSortOrder;
    }

    public static final class Folder implements BaseColumns {
        public static Uri getContentUri() {
            return Uri.parse(getRootUri() + "folder");
        }

        public static Uri getFolderUri(final long id) {
            return Uri.parse(getRootUri() + "folder/" + id);
        }

        public static final Uri contentUri = getContentUri();

        public static final Uri CONTENT_URI = contentUri;

        public static final String nameSortOrder = "Name" + collateSuffix;
        public static final String defaultSortOrder = nameSortOrder;
        public static final String DEFAULT_SORT_ORDER = defaultSortOrder;
    }

    public static final class Media implements BaseColumns {
        public static Uri getContentUri() {
            return Uri.parse(getRootUri() + "media");
        }

        public static Uri getMediaUri(final long id) {
            return Uri.parse(getRootUri() + "media/" + id);
        }

        public static Uri getArtworkUri(final long id) {
            return Uri.parse(getRootUri() + "media/" + id + "/artwork");
        }

        public static final Uri contentUri = getContentUri();

        public static final Uri CONTENT_URI = contentUri;

        public static final String sortOrder = "SortTitle" + collateSuffix;
        public static final String albumNameOrder = "AlbumName" + collateSuffix;
        public static final String artistSortOrder = "SortArtistName" + collateSuffix;
        public static final String defaultSortOrder = sortOrder;
        public static final String DEFAULT_SORT_ORDER = defaultSortOrder;
    }

    /**
     * Collection URIs sit under "collection". Member rows are nested one level deeper, either per
     * collection or across all collections.
     */
    public static final class Collection2 implements BaseColumns {
        public static Uri getCollectionsUri() {
            return Uri.parse(getRootUri() + "collection");
        }

        public static Uri getCollectionUri(final long id) {
            return Uri.parse(getRootUri() + "collection/" + id);
        }

        public static Uri getArtworkUri(final long id) {
            return Uri.parse(getRootUri() + "collection/" + id + "/artwork");
        }

        public static final Uri contentUri = getCollectionsUri();

        public static final Uri CONTENT_URI = contentUri;

        public static final String sortOrder = "SortName" + collateSuffix;
        public static final String defaultSortOrder = sortOrder;
        public static final String DEFAULT_SORT_ORDER = defaultSortOrder;

        public static final class CollectionMembers {
            public static final Uri getMembersUri(final long playlistId) {
                return Uri.parse(getRootUri() + "collection/" + playlistId + "/members");
            }

            public static final Uri getMembersUri() {
                return Uri.parse(getRootUri() + "collection/members");
            }

            public static final boolean isMembersUri(final Uri uri) {
                final String uriString = uri.toString();
                return (uriString.startsWith(getRootUri() + "collection/")
                        && uriString.endsWith("/members"));
            }

            /**
             * This is the all-collections members URI, without an id.
             */
            public static final Uri contentUri = getMembersUri();

            public static final Uri CONTENT_URI = contentUri;
        }
    }

    /**
     * Rows of the Artwork table: "artwork" and "artwork/#".
     */
    public static final class Artwork implements BaseColumns {
        public static Uri getContentUri() {
            return Uri.parse(getRootUri() + "artwork");
        }

        public static Uri getArtworkUri(final long id) {
            return Uri.parse(getRootUri() + "artwork/" + id);
        }

        public static final Uri contentUri = getContentUri();
        public static final Uri CONTENT_URI = contentUri;
    }

    /**
     * Unlike the other table classes, this one does not implement BaseColumns and has no sort
     * order.
     */
    public static final class Video {
        public static Uri getContentUri() {
            return Uri.parse(getRootUri() + "video");
        }

        public static final Uri contentUri = getContentUri();

        public static final Uri CONTENT_URI = contentUri;
    }

    /**
     * The check matches whole names only, so "Podcasts" and "Books & Spoken" return true, but
     * "Spoken Word" returns false. A null name returns false.
     */
    public static boolean isSpokenWordGenre(final String genreName) {
        if (genreName == null) {
            return false;
        }
        // toLowerCase() uses the default locale, so the comparison depends on the device's locale
        // rules.
        String nameLower = genreName.toLowerCase();
        return (nameLower.equals("podcast") ||
                nameLower.equals("podcasts") ||
                nameLower.equals("audiobook") ||
                nameLower.equals("audiobooks") ||
                nameLower.equals("book") ||
                nameLower.equals("books") ||
                nameLower.equals("spoken") ||
                nameLower.equals("book & spoken") ||
                nameLower.equals("books & spoken"));
    }

    /**
     * Maps a media id (a Long) to a PlayableItem built from one row of the media URI. Play
     * position, rating and play count are written through the SongDao rather than the provider.
     */
    public static final class Domain extends MediaDomain {
        /**
         * getItem reads columns by position, so this order must match the sequence of getString,
         * getInt and getLong calls. TrackNumber must stay last because it is read at the final
         * index without an increment.
         */
        private static final String[] projection = {
                "Signature", "SourceType", "RemoteId", "LocalPath", "MimeType",
                "AudioCodec", "Size", "Title", "ArtistName", "AlbumName",
                "AlbumArtistName", "GenreName", "Duration",
                "ArtworkLocalPath", "AlbumArtworkLocalPath", "UserRating",
                "TrackNumber",
        };

        public Domain(Context context) {
            super(context);
        }

        @Override
        public PlayableItem getItem(Object id) {
            ContentResolver resolver = context.getContentResolver();
            Cursor c = null;
            try {
                // Casting the Object id to long requires a boxed Long. Any other type throws
                // ClassCastException, which the catch below turns into a null result.
                c = resolver.query(Media.getMediaUri((long) id), projection, null, null, null);
                // A missing cursor, zero rows or more than one row all return null; the finally
                // block still closes the cursor.
                if (c == null || c.getCount() != 1 || !c.moveToNext()) {
                    return null;
                }
                // The index advances once per read, in the same order as the projection.
                int i = 0;
                String signature = c.getString(i++);
                int sourceType = c.getInt(i++);
                String remoteId = c.getString(i++);
                String localPath = c.getString(i++);
                String mimeType = c.getString(i++);

                int audioCodec = c.getInt(i++);
                long size = c.getLong(i++);

                String songName = c.getString(i++);
                String artistName = c.getString(i++);
                String albumName = c.getString(i++);
                String albumArtistName = c.getString(i++);
                String genreName = c.getString(i++);

                long duration = c.getLong(i++);
                String artworkLocalPath = c.getString(i++);
                String albumArtworkLocalPath = c.getString(i++);
                // A stored 0, or anything outside 1..5, is treated as unrated further down.
                int rating = c.getInt(i++);

                MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                // Because Domain is final, the id has the form
                // "com.valreVel.providers.NGMediaStore$Domain:42" for id 42.
                final String defaultMediaId = String.format("%s:%s", getClass().getName(), id);
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, defaultMediaId);
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songName);
                // A field holding MediaStore's unknown placeholder is left out of the metadata,
                // not shown as text.
                if (!MediaStore.UNKNOWN_STRING.equals(artistName)) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
                }
                if (!MediaStore.UNKNOWN_STRING.equals(albumName)) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName);
                }
                if (!MediaStore.UNKNOWN_STRING.equals(albumArtistName)) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtistName);
                }
                if (!MediaStore.UNKNOWN_STRING.equals(genreName)) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genreName);
                }

                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                // track numbers are stored as disc * 1000 + track
                if (!c.isNull(i)) {
                    int trackNumber = c.getInt(i);
                    metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber % 1000);
                    metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, trackNumber / 1000);
                }
                if (artworkLocalPath != null) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, fileUri + artworkLocalPath);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, fileUri + artworkLocalPath);
                }
                // This runs after the media artwork, so when both paths are present the display
                // icon ends up pointing at the album artwork.
                if (albumArtworkLocalPath != null) {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, fileUri + albumArtworkLocalPath);
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, fileUri + albumArtworkLocalPath);
                }
                // Always sets a 5-star user rating key. It is either the stored stars or an
                // unrated value, which matches setRating storing 0 for "unrated".
                if (rating >= 1 && rating <= 5) {
                    RatingCompat ratingObj = RatingCompat.newStarRating(RatingCompat.RATING_5_STARS, rating);
                    if (ratingObj != null) {
                        metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, ratingObj);
                    }
                } else {
                    RatingCompat ratingObj = RatingCompat.newUnratedRating(RatingCompat.RATING_5_STARS);
                    if (ratingObj != null) {
                        metadataBuilder.putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, ratingObj);
                    }
                }
                // Stores the raw AudioCodec code, not the enum, under a custom metadata key.
                MetadataUtils.putInt(metadataBuilder, "android.media.metadata.CODEC_AUDIO", audioCodec);

                Uri uri = null;
                // For a local file, the stored size is replaced by the file's current length.
                // File.length() returns 0 if the file does not exist.
                if (!TextUtils.isEmpty(localPath)) {
                    final File f = new File(localPath);
                    uri = Uri.fromFile(f);
                    size = f.length();
                }
                // An out-of-range stored source code throws ArrayIndexOutOfBoundsException, which
                // the catch turns into null.
                PlayableItem item = new PlayableItem(context, uri, SourceType.values()[sourceType], remoteId, size, signature, mimeType,
                        metadataBuilder.build());
                // Records the id and this domain on the item, so later calls on the item can pass
                // the same id back to the methods below.
                item.setDomain(id, this);
                return item;
            } catch (Exception e) {
                Log.e("NGMediaStore", "getItem error", e);
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        @Override
        public long getPlayPosition(Object o) {
            // The id must be a Long here, and there is no catch, so a wrong type throws to the
            // caller.
            return MediaDatabase.Companion.getInstance(context).songDao().getLastPlayPosition((Long) o);
        }

        @Override
        public boolean setPlayPosition(Object o, long p) {
            // Returns true only when the DAO reports exactly one updated row, for example false
            // for an id with no row.
            return MediaDatabase.Companion.getInstance(context).songDao().updateLastPlayPosition((long) o, p) == 1;
        }

        @Override
        public boolean setRating(Object id, RatingCompat newRating) {
            // Ratings in any other style are rejected before any database write.
            if (newRating.getRatingStyle() != RatingCompat.RATING_5_STARS) {
                return false;
            }
            int ratingInt = 0;
            if (newRating.isRated()) {
                // Fractional stars are truncated, so 3.5 is stored as 3. An unrated value is
                // stored as 0.
                ratingInt = (int) newRating.getStarRating();
            }
            long songId = (long) id;
            final SongDao songDao = MediaDatabase.Companion.getInstance(context).songDao();
            // success is captured first. onRatingChanged and saveRating run even when the update
            // did not report one row.
            boolean success = songDao.updateUserRating(songId, ratingInt) == 1;
            SongDao.onRatingChanged(songDao, songId, ratingInt);
            FirebaseHelper.Companion.saveRating(context, songDao, songId, ratingInt);
            return success;
        }

        @Override
        public boolean incrementPlayCount(Object o) {
            final SongDao songDao = MediaDatabase.Companion.getInstance(context).songDao();
            final long songId = (long) o;
            // The count is read and then written back plus one, so 4 becomes 5, stored together
            // with the current time in milliseconds. The same new count is passed to
            // FirebaseHelper.
            final long playCount = songDao.getPlayCount(songId) + 1;
            boolean success = songDao.updatePlayCount(songId, playCount, System.currentTimeMillis()) == 1;
            FirebaseHelper.Companion.savePlayCount(context, songDao, songId, playCount);
            return success;
        }
    }

    /**
     * Same accessor pattern as the other enums, with codes 0 and 1.
     */
    public static enum PlaylistType {
        Normal(0),
        Smart(1)
        ;

        private final int val;

        PlaylistType(int v) {
            val = v;
        }
        public final int getVal() {
            return val;
        }

        public final int getValue() {
            return val;
        }

        public final int value() {
            return val;
        }
    }

    /**
     * The two build flags choose one of four authorities. A classic free build uses "dtpmedia",
     * and a build that is neither uses "ngmedia".
     */
    public static final String authority = App.isClassicBuild ? (App.isFreeBuild ? "dtpmedia" : "dtmedia") : (App.isFreeBuild ? "ngpmedia" : "ngmedia");
    public static final String baseUri = "content://" + authority;
    private static final String rootUri = baseUri + "/";
    public static final String fileUri = rootUri + "file";
    public static final String AUTHORITY = authority;
    public static final String FILE_URI = fileUri;
    /**
     * Artwork URIs handed out for media and albums are this prefix followed by the artwork's local
     * path; the provider strips it again in openTypedAssetFile.
     */
    public static final String ARTWORK_URI_PREFIX = fileUri;
    /**
     * API 21 and later sort with COLLATE UNICODE; older versions fall back to COLLATE NOCASE. The
     * value is read at runtime, so every sortOrder string is built during class initialization,
     * not at compile time.
     */
    private static final String collateSuffix = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? " COLLATE UNICODE" : " COLLATE NOCASE");
}
