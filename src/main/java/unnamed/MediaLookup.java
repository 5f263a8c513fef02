package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.providers.NGMediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Library lookups used by the scan and the playlist import/export: m3u parsing into media
 * signatures, saving playlists through the provider, the playlists export folder, banned folders,
 * device (MediaStore) playlists and genre clean-up.
 */
public final class MediaLookup {
    private static final String TAG = "MediaLookup";
    private static final String BANNED_FOLDERS_KEY = "BannedFolders";
    private static final String PLAYLISTS_FOLDER = "Playlists";
    private static final Pattern GENRE_REFERENCE = Pattern.compile("^\\((\\d+)\\)\\s*(.*)$");

    private MediaLookup() {
    }

    // region folders

    /** The folder playlists are exported to as m3u files, created when missing. */
    public static File exportDirectory(Context context) {
        File dir = new File(FileUtils.getStorageRoot(context), PLAYLISTS_FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        return dir;
    }

    /**
     * After the system media scanner has indexed an audio file (a file synced over Wi-Fi), marks
     * its row in the system media database as music, so that the file is listed as a song.
     */
    public static void processAudioFile(Context context, String path) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        try {
            context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            Log.e(TAG, "processAudioFile: " + path, e);
        }
    }

    /** Creates the folder if needed and has the media scanner index it, so it shows over USB. */
    public static void touch(Context context, File dir) {
        if (dir == null) {
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        MediaScannerConnection.scanFile(context, new String[]{dir.getPath()}, null, null);
    }

    public static String[] getBannedFolders(Context context) {
        Set<String> set = AppPrefs.getStringSet(context, BANNED_FOLDERS_KEY, null);
        if (set == null) {
            return new String[0];
        }
        String[] folders = set.toArray(new String[0]);
        Arrays.sort(folders);
        return folders;
    }

    public static void setBannedFolders(Context context, String[] folders) {
        AppPrefs.putStringSet(context, BANNED_FOLDERS_KEY, new HashSet<>(Arrays.asList(folders)));
    }

    public static boolean hasBannedFolders(Context context) {
        return getBannedFolders(context).length > 0;
    }

    /**
     * True when the folder path is a banned folder or lies inside one; paths are compared without
     * case and without leading or trailing slashes.
     */
    public static boolean isBannedFolder(Context context, String folderPath) {
        if (TextUtils.isEmpty(folderPath)) {
            return false;
        }
        String path = trimSlashes(folderPath).toLowerCase();
        for (String banned : getBannedFolders(context)) {
            String b = trimSlashes(banned).toLowerCase();
            if (b.length() > 0 && (path.equals(b) || path.startsWith(b + "/"))) {
                return true;
            }
        }
        return false;
    }

    private static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') start++;
        while (end > start && path.charAt(end - 1) == '/') end--;
        return path.substring(start, end);
    }

    // endregion

    /**
     * Trims the genre and resolves an ID3 reference such as "(17)Rock" to the text after it; a
     * bare reference is kept as it is.
     */
    public static String normalizeGenre(String genre) {
        if (genre == null) {
            return null;
        }
        String g = genre.trim();
        Matcher m = GENRE_REFERENCE.matcher(g);
        if (m.matches() && m.group(2).length() > 0) {
            g = m.group(2).trim();
        }
        return g;
    }

    // region m3u

    /** The signatures of the library tracks an m3u file lists, or null when it cannot be read. */
    public static List<String> parseM3uFile(Context context, File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return parseM3u(context, reader, file.getParentFile());
        } catch (Exception e) {
            Log.e(TAG, "error reading " + file, e);
            return null;
        }
    }

    /** The signatures of the library tracks an m3u text lists, or null when it cannot be parsed. */
    public static List<String> parseM3uText(Context context, String text) {
        if (text == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            return parseM3u(context, reader, null);
        } catch (Exception e) {
            Log.e(TAG, "error parsing m3u text", e);
            return null;
        }
    }

    private static List<String> parseM3u(Context context, BufferedReader reader, File baseDir) throws java.io.IOException {
        ArrayList<String> signatures = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String signature = findSignature(context, line, baseDir);
            if (signature != null) {
                signatures.add(signature);
            }
        }
        return signatures;
    }

    /**
     * Resolves one m3u entry to a library track: by local path (relative entries against the
     * playlist's folder, "file://" URIs decoded), then by file name.
     */
    private static String findSignature(Context context, String entry, File baseDir) {
        String path = entry.replace('\\', '/');
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/") && baseDir != null && !path.contains("://")) {
            path = new File(baseDir, path).getPath();
        }
        String signature = querySignature(context, "LocalPath=? COLLATE NOCASE", path);
        if (signature == null) {
            signature = querySignature(context, "RemotePath=?", entry);
        }
        if (signature == null) {
            int slash = path.lastIndexOf('/');
            String fileName = slash >= 0 ? path.substring(slash + 1) : path;
            if (fileName.length() > 0) {
                signature = querySignature(context, "FileName=? COLLATE NOCASE", fileName);
            }
        }
        return signature;
    }

    private static String querySignature(Context context, String selection, String arg) {
        return ContentUtils.getString(context, NGMediaStore.Media.contentUri, "Signature", selection, new String[]{arg}, null, null);
    }

    /**
     * Saves a playlist of signatures under the name: a new playlist is created, an existing
     * normal playlist of that name has its members replaced. Returns the playlist id or -1.
     */
    public static long savePlaylist(Context context, String name, List<String> signatures, long dateModified) {
        long id = ContentUtils.getLong(context, NGMediaStore.Collection2.contentUri, "_id", "Name=? AND Type=?",
                new String[]{name, String.valueOf(NGMediaStore.PlaylistType.Normal.getVal())}, null, -1L);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        try {
            if (id == -1L) {
                ContentValues values = new ContentValues();
                values.put("Name", name);
                values.put("SortName", name);
                values.put("Type", NGMediaStore.PlaylistType.Normal.getVal());
                values.put("DateAdded", dateModified);
                values.put("DateModified", dateModified);
                Uri uri = context.getContentResolver().insert(NGMediaStore.Collection2.contentUri, values);
                if (uri == null) {
                    return -1L;
                }
                id = Long.parseLong(uri.getPathSegments().get(1));
            } else {
                ContentValues values = new ContentValues();
                values.put("DateModified", dateModified);
                ops.add(ContentProviderOperation.newDelete(NGMediaStore.Collection2.CollectionMembers.getMembersUri(id)).build());
                ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection2.getCollectionUri(id)).withValues(values).build());
            }
            Uri membersUri = NGMediaStore.Collection2.CollectionMembers.getMembersUri(id);
            int playOrder = 0;
            for (String signature : signatures) {
                ContentValues cv = new ContentValues();
                cv.put("Signature", signature);
                cv.put("PlayOrder", playOrder++);
                ops.add(ContentProviderOperation.newInsert(membersUri).withValues(cv).build());
            }
            if (!ops.isEmpty()) {
                context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
            }
            return id;
        } catch (Exception e) {
            Log.e(TAG, "error saving playlist " + name, e);
            return -1L;
        }
    }

    // endregion

    // region device playlists

    /** The MediaStore volume whose playlists belong to this device. */
    public static String getLookupKey(Context context) {
        return MediaStore.VOLUME_EXTERNAL;
    }

    /**
     * Device (MediaStore) playlists of the given volumes, all volumes when null, as playlist name
     * to the signatures of their tracks that are in the library, in play order. Null on error.
     */
    public static HashMap<String, List<String>> loadPlaylistEntries(Context context, List<String> lookupKeys) {
        List<String> volumes = lookupKeys != null ? lookupKeys : java.util.Collections.singletonList(MediaStore.VOLUME_EXTERNAL);
        HashMap<String, List<String>> result = new HashMap<>();
        for (String volume : volumes) {
            Cursor playlists = null;
            try {
                playlists = context.getContentResolver().query(MediaStore.Audio.Playlists.getContentUri(volume),
                        new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);
                if (playlists == null) {
                    continue;
                }
                while (playlists.moveToNext()) {
                    long playlistId = playlists.getLong(0);
                    String name = playlists.getString(1);
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    List<String> signatures = new ArrayList<>();
                    Cursor members = null;
                    try {
                        members = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri(volume, playlistId),
                                new String[]{MediaStore.Audio.Playlists.Members.DATA}, null, null,
                                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                        while (members != null && members.moveToNext()) {
                            String path = members.getString(0);
                            if (path == null) {
                                continue;
                            }
                            String signature = querySignature(context, "LocalPath=? COLLATE NOCASE", path);
                            if (signature != null) {
                                signatures.add(signature);
                            }
                        }
                    } finally {
                        IoUtils.closeQuietly(members);
                    }
                    result.put(name, signatures);
                }
            } catch (Exception e) {
                Log.e(TAG, "error loading device playlists", e);
                return null;
            } finally {
                IoUtils.closeQuietly(playlists);
            }
        }
        return result;
    }

    // endregion

    // ---- song id lookups of play-from-media-id and play-from-search (AudioPlayerService) ----

    /** The songs of a playlist, smart playlists (negative ids) included, in play order. */
    public static ArrayList<Long> getPlaylistSongIds(Context context, Long playlistId) {
        return ContentUtils.queryIds(context, NGMediaStore.Collection2.CollectionMembers.getMembersUri(playlistId),
                "MediaId", null, null, null);
    }

    public static ArrayList<Long> getGenreSongIds(Context context, Long genreId) {
        return ContentUtils.queryIds(context, NGMediaStore.Media.contentUri, "_id", "GenreId=?",
                new String[]{String.valueOf(genreId)}, NGMediaStore.Media.defaultSortOrder);
    }

    /**
     * The songs under one library container (album, artist, album artist, genre, composer,
     * playlist or folder), the container given by its content URI (NGMediaStore.X.contentUri).
     */
    public static ArrayList<Long> getMediaIds(Context context, long id, Uri containerUri) {
        if (NGMediaStore.Album.contentUri.equals(containerUri)) return getAlbumSongIds(context, id);
        if (NGMediaStore.Artist.contentUri.equals(containerUri)) return getArtistSongIds(context, id);
        if (NGMediaStore.Genre.contentUri.equals(containerUri)) return getGenreSongIds(context, id);
        if (NGMediaStore.Collection2.contentUri.equals(containerUri)) return getPlaylistSongIds(context, id);
        if (NGMediaStore.Collection2.CollectionMembers.isMembersUri(containerUri)) return ContentUtils.queryIds(context, containerUri, "MediaId", "_id=?",
                new String[]{String.valueOf(id)}, null);
        String selection;
        if (NGMediaStore.Artist.albumArtistsUri.equals(containerUri)) {
            selection = "AlbumId IN (SELECT _id FROM Albums WHERE AlbumArtistId=?)";
        } else if (NGMediaStore.Composer.contentUri.equals(containerUri)) {
            selection = "ComposerId=?";
        } else if (NGMediaStore.Folder.contentUri.equals(containerUri)) {
            // the folder's songs and those of its folders, as the folder list counts and plays them
            selection = "FolderId IN (WITH RECURSIVE Tree(_id) AS (SELECT ? UNION SELECT Folders._id FROM Folders, Tree WHERE Folders.ParentId=Tree._id) SELECT _id FROM Tree)";
        } else {
            return null;
        }
        return ContentUtils.queryIds(context, NGMediaStore.Media.contentUri, "_id", selection,
                new String[]{String.valueOf(id)}, NGMediaStore.Media.defaultSortOrder);
    }

    /** An album's songs in disc and track order. */
    public static ArrayList<Long> getAlbumSongIds(Context context, long albumId) {
        return ContentUtils.queryIds(context, NGMediaStore.Media.contentUri, "_id", "AlbumId=?",
                new String[]{String.valueOf(albumId)}, "TrackNumber");
    }

    /** An artist's songs, album by album in track order. */
    public static ArrayList<Long> getArtistSongIds(Context context, long artistId) {
        return ContentUtils.queryIds(context, NGMediaStore.Media.contentUri, "_id", "ArtistId=?",
                new String[]{String.valueOf(artistId)}, NGMediaStore.Media.albumNameOrder + ", TrackNumber");
    }

    /**
     * The songs a voice or text search asks for: everything for an empty query, else the songs
     * whose fields named by the search focus (or title, artist and album when it has none) contain
     * the words given.
     */
    public static ArrayList<Long> search(Context context, VoiceSearchParams params) {
        StringBuilder selection = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        if (!params.isAny) {
            if (params.isUnstructured) {
                appendLike(selection, args, "(Title LIKE ? OR ArtistName LIKE ? OR AlbumName LIKE ?)", params.query, 3);
            } else {
                appendLike(selection, args, "GenreName LIKE ?", params.genre, 1);
                appendLike(selection, args, "ArtistName LIKE ?", params.artist, 1);
                appendLike(selection, args, "AlbumName LIKE ?", params.album, 1);
                appendLike(selection, args, "Title LIKE ?", params.song, 1);
                if (selection.length() == 0) {
                    appendLike(selection, args, "(Title LIKE ? OR ArtistName LIKE ? OR AlbumName LIKE ?)", params.query, 3);
                }
            }
        }
        return ContentUtils.queryIds(context, NGMediaStore.Media.contentUri, "_id",
                selection.length() == 0 ? null : selection.toString(),
                args.isEmpty() ? null : args.toArray(new String[0]), NGMediaStore.Media.defaultSortOrder);
    }

    private static void appendLike(StringBuilder selection, ArrayList<String> args, String clause, String value, int count) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append(clause);
        for (int i = 0; i < count; i++) {
            args.add("%" + value + "%");
        }
    }

    // For the artwork picker (part B): an album's name and the name of its artist.
    public static final class LookupResult {
        public final String albumName;
        public final String artistName;

        LookupResult(String albumName, String artistName) {
            this.albumName = albumName;
            this.artistName = artistName;
        }
    }

    /** True while the library holds no media at all (for the lists' empty text, part B). */
    public static boolean isLibraryEmpty(Context context) {
        return ContentUtils.getCount(context, NGMediaStore.Media.contentUri) == 0;
    }

    /** The album's name and artist; null when there is no such album. */
    public static LookupResult getAlbumInfo(Context context, long albumId) {
        AlbumWithArtist album = com.valreVel.db.MediaDatabase.getInstance(context).albumDao().getAlbumById(albumId);
        return album != null ? new LookupResult(album.getName(), album.getArtist()) : null;
    }

    // region playlist edits, ringtone, renaming (BasePlayerActivity)

    /**
     * Adds songs to the normal playlist of that name, creating it when there is none. Returns the
     * number of songs added; 0 when ids is null (an empty playlist was created) or nothing was
     * added; -1 when the playlist could not be created.
     */
    public static int addToPlaylistByName(Context context, String name, Object[] ids) {
        long playlistId = ContentUtils.getLong(context, NGMediaStore.Collection2.contentUri, "_id", "Name=? AND Type=?",
                new String[]{name, String.valueOf(NGMediaStore.PlaylistType.Normal.getVal())}, null, -1L);
        if (playlistId == -1L) {
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", name);
            values.put("Type", NGMediaStore.PlaylistType.Normal.getVal());
            values.put("DateAdded", now);
            values.put("DateModified", now);
            try {
                Uri uri = context.getContentResolver().insert(NGMediaStore.Collection2.contentUri, values);
                if (uri == null) {
                    return -1;
                }
                playlistId = Long.parseLong(uri.getPathSegments().get(1));
            } catch (Exception e) {
                Log.e(TAG, "error creating playlist " + name, e);
                return -1;
            }
        }
        if (ids == null) {
            return 0;
        }
        Long[] mediaIds = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mediaIds[i] = (Long) ids[i];
        }
        return addItemsToPlaylist(context, playlistId, mediaIds);
    }

    /** Appends songs (library media ids) to a playlist, after its last entry; returns how many were added. */
    public static int addItemsToPlaylist(Context context, Long playlistId, Long[] mediaIds) {
        if (playlistId == null || mediaIds == null || mediaIds.length == 0) {
            return 0;
        }
        Uri membersUri = NGMediaStore.Collection2.CollectionMembers.getMembersUri(playlistId);
        int playOrder = ContentUtils.getInt(context, membersUri, "MAX(PlayOrder)", null, null, null, -1) + 1;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Long mediaId : mediaIds) {
            String signature = mediaId == null ? null : ContentUtils.getString(context, NGMediaStore.Media.contentUri,
                    "Signature", "_id=?", new String[]{String.valueOf(mediaId)}, null, null);
            if (signature == null) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("Signature", signature);
            cv.put("PlayOrder", playOrder++);
            ops.add(ContentProviderOperation.newInsert(membersUri).withValues(cv).build());
        }
        if (ops.isEmpty()) {
            return 0;
        }
        ContentValues touched = new ContentValues();
        touched.put("DateModified", System.currentTimeMillis());
        ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection2.getCollectionUri(playlistId)).withValues(touched).build());
        try {
            context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
            return ops.size() - 1;
        } catch (Exception e) {
            Log.e(TAG, "error adding to playlist " + playlistId, e);
            return 0;
        }
    }

    public static boolean setRingtoneFromId(Context context, long mediaId) {
        return setRingtoneFromItem(context, new NGMediaStore.Domain(context).getItem(mediaId));
    }

    /**
     * Makes the item's local file the phone's ringtone through MediaStore; false when the item has
     * no local file or the system refuses (no WRITE_SETTINGS grant).
     */
    public static boolean setRingtoneFromItem(Context context, PlayableItem item) {
        String path = item != null ? item.getFilePath() : null;
        if (path == null || !new File(path).exists()) {
            return false;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri volume = MediaStore.Audio.Media.getContentUriForPath(path);
            long id = ContentUtils.getLong(context, volume, MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null, -1L);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            Uri uri;
            if (id == -1L) {
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
                values.put(MediaStore.MediaColumns.MIME_TYPE, item.getMimeType());
                uri = resolver.insert(volume, values);
                if (uri == null) {
                    return false;
                }
            } else {
                uri = ContentUris.withAppendedId(volume, id);
                resolver.update(uri, values, null, null);
            }
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error setting ringtone " + path, e);
            return false;
        }
    }

    /**
     * Removes the given rows (ids under the content URI) from the library (case 18, posted by
     * BasePlayerActivity.scheduleDeletion; the flag is the caller's API-level hint and does not change what is removed).
     */
    public static void applyMediaSelection(Context context, Uri uri, Long[] ids, boolean flag) {
        if (uri == null || ids == null || ids.length == 0) {
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (Long id : ids) {
            if (id != null) {
                ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri, id)).build());
            }
        }
        try {
            context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
        } catch (Exception e) {
            Log.e(TAG, "error removing items of " + uri, e);
        }
    }

    /**
     * Bans a library folder: its path (folder names from the top folder down, as PathUtil.getFolderPath
     * gives them) joins the banned folders, so later scans leave it out. BasePlayerActivity then
     * deletes the folder row and its media.
     */
    public static void clearFolderMedia(Context context, long folderId) {
        StringBuilder path = new StringBuilder();
        Long id = folderId;
        // Parent links are followed up to the top folder; the bound guards against a cycle.
        for (int depth = 0; id != null && id >= 0 && depth < 256; depth++) {
            String name = ContentUtils.getString(context, NGMediaStore.Folder.getFolderUri(id), "Name", null, null, null, null);
            if (name == null) {
                break;
            }
            path.insert(0, path.length() > 0 ? name + "/" : name);
            long parent = ContentUtils.getLong(context, NGMediaStore.Folder.getFolderUri(id), "ParentId", null, null, null, -1L);
            id = parent == -1L ? null : parent;
        }
        if (path.length() == 0) {
            return;
        }
        HashSet<String> banned = new HashSet<>(Arrays.asList(getBannedFolders(context)));
        banned.add(path.toString());
        setBannedFolders(context, banned.toArray(new String[0]));
    }

    /** Renames a row (a playlist) of the content URI: its Name and SortName. */
    public static void renameItem(Context context, Uri uri, long itemId, String name) {
        if (uri == null || TextUtils.isEmpty(name)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("SortName", name);
        ContentUtils.update(context, ContentUris.withAppendedId(uri, itemId), values, null, null);
    }

    /** The library id of the song at a local path (case ignored, like the playlist import), or -1. */
    public static long findIdByPath(Context context, String path) {
        if (path == null) {
            return -1L;
        }
        return ContentUtils.getLong(context, NGMediaStore.Media.contentUri, "_id", "LocalPath=? COLLATE NOCASE",
                new String[]{path}, null, -1L);
    }

    // endregion
}
