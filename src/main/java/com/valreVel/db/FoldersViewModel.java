/*
 * Lists the subfolders and songs of one folder level as a single combined list, and gathers song
 * ids through the folder tree. The query arguments are switch-mapped separately into a folders
 * query and a songs query, and a MediatorLiveData merges them, folders first, once both hold a
 * value. Folder filters come from buildQuery and song filters from the songs view model's
 * builders, with the folder id in QueryArgs choosing the level. collectMediaIds walks subfolders
 * recursively by reusing buildQuery with a narrower SELECT.
 */
package com.valreVel.db;

import android.app.Application;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import java.util.ArrayList;
import java.util.List;

import unnamed.FolderDao;
import unnamed.FolderItem;
import unnamed.Identifiable;
import unnamed.QueryArgs;
import androidx.sqlite.db.SimpleSQLiteQuery;
import unnamed.SongDao;
import unnamed.Song;
import unnamed.SqlUtils;

public final class FoldersViewModel extends BaseViewModel<Identifiable> {

    private final FolderDao folderDao;
    private final SongDao songDao;
    private final LiveData<List<FolderItem>> folders;
    private final LiveData<List<Song>> songs;
    private final MediatorLiveData<List<Identifiable>> combined;

    public FoldersViewModel(Application app) {
        super(app);
        folderDao = MediaDatabase.getInstance(app).folderDao();
        songDao = MediaDatabase.getInstance(app).songDao();
        folders = Transformations
                .switchMap(getQueryArgsData(), queryArgs -> folderDao.observeFolders(buildQuery(baseQuery, queryArgs)));
        songs = Transformations
                .switchMap(getQueryArgsData(), queryArgs -> songDao.getMediaLiveByQuery(SongsViewModel.Companion.buildSongsQuery(queryArgs, true)));
        combined = new MediatorLiveData<>();
        // Each source re-emits only when the other already has a value, so nothing is published
        // until both queries have returned. The merged list always puts folders before songs.
        combined.addSource(folders, (folders) -> {
            if (folders == null || songs.getValue() == null)
                return;
            ArrayList<Identifiable> mediaItems = new ArrayList<>();
            mediaItems.addAll(folders);
            mediaItems.addAll(songs.getValue());
            combined.setValue(mediaItems);
        });
        combined.addSource(songs, (songs) -> {
            if (songs == null || folders.getValue() == null)
                return;
            ArrayList<Identifiable> mediaItems = new ArrayList<>();
            mediaItems.addAll(folders.getValue());
            mediaItems.addAll(songs);
            combined.setValue(mediaItems);
        });
    }

    /**
     * Conditions are collected apart from the base, which has no WHERE, and the base is put in
     * front only at the end. The IN list is opened through appendClause, and its placeholders and
     * closing parenthesis are then appended directly, so they stay part of that one condition. For
     * example, sources [4, 9] give "Media.SourceId IN (?,?)" bound to 4 and 9.
     */
    private SimpleSQLiteQuery buildQuery(String base, QueryArgs queryArgs) {
        ArrayList<Object> params = new ArrayList<>();
        StringBuilder conditions = new StringBuilder();
        if (Boolean.TRUE.equals(queryArgs.getOfflineOnly()))
            SqlUtils.appendClause(conditions, "Media.LocalPath IS NOT NULL");
        String search = queryArgs.getQuery();
        if (search != null) for (String term: search.split(" ", -1)) {
            SqlUtils.appendClause(conditions, "Folders.Name LIKE ?");
            params.add("%" + term + "%");
        }
        List<Long> sources = queryArgs.getSources();
        if (sources != null) {
            SqlUtils.appendClause(conditions, "Media.SourceId IN (");
            for (int index = 0, count = sources.size(); index < count; index++) {
                conditions.append((index == (sources.size() - 1)) ? "?" : "?,");
                params.add(sources.get(index));
            }
            conditions.append(")");
        }
        // A null folder id selects the top level, whose folders have no parent.
        Long parentId = queryArgs.getFolderId();
        if (parentId == null)
            SqlUtils.appendClause(conditions, "Folders.ParentId IS NULL");
        else {
            SqlUtils.appendClause(conditions, "Folders.ParentId=?");
            params.add(parentId);
        }
        conditions.append(" GROUP BY Folders._id");
        // Folders are always sorted by name, whatever sort QueryArgs holds. Only the suffix comes
        // from the shared collation.
        conditions.append(" ORDER BY Folders.Name "+BaseViewModel.Companion.getCollateClause());
        // Because the base is inserted last, the same conditions can follow either the full folder
        // SELECT or the id-only SELECT from collectMediaIds.
        conditions.insert(0, base);
        return new SimpleSQLiteQuery(conditions.toString(), params.toArray());
    }

    // Collects the ids of all songs in the given folder and, recursively, in its subfolders
    public final List<Long> collectMediaIds(long id) {
        // Only the folder id is set, with the sources, offline and order of the current arguments
        QueryArgs queryArgs = new QueryArgs(getQueryArgsData().getValue().getSources(),
                                            getQueryArgsData().getValue().getOfflineOnly(),
                                            null,
                                            getQueryArgsData().getValue().getOrderBy(),
                                            null, null, null, null, null, null, id);
        // Songs directly in this folder come first, followed by each subfolder's ids, depth-first.
        // Recursion ends at folders with no children. The search text is null here, so every
        // subfolder is followed whatever its name.
        ArrayList<Long> mediaIds = new ArrayList<>();
        mediaIds.addAll(songDao.getIdsByQuery(SongsViewModel.Companion.buildIdsQuery(queryArgs, true)));
        // The id-only query still applies the offline and source filters and the ParentId=?
        // condition bound to this folder's id.
        for (long folderId: folderDao.queryFolderIds(buildQuery("SELECT Folders._id "+fromClause, queryArgs)))
            mediaIds.addAll(collectMediaIds(folderId));
        return mediaIds;
    }

    @Override
    public List<Identifiable> loadItems() {
        ArrayList<Identifiable> mediaItems = new ArrayList<>();
        // Both LiveData values are read directly, so this assumes both queries have already
        // emitted.
        mediaItems.addAll(folders.getValue());
        mediaItems.addAll(songs.getValue());
        return mediaItems;
    }

    @Override
    public List<Long> loadIds() {
        ArrayList<Long> mediaIds = new ArrayList<>();
        // Folder entries expand to every song beneath them, followed by songs at this level,
        // matching the order of the combined list.
        for (FolderItem folderItem: folders.getValue())
            mediaIds.addAll(collectMediaIds(folderItem.getId()));
        for (Song songItem: songs.getValue())
            mediaIds.add(songItem.getId());
        return mediaIds;
    }

    public final LiveData<List<Song>> getSongs() {
        return songs;
    }

    public final MediatorLiveData<List<Identifiable>> getCombined() {
        return combined;
    }

    /**
     * The self-join counts direct subfolders, and DISTINCT keeps the two joins from multiplying
     * each other's counts. A folder with 2 subfolders and 3 songs gives 6 joined rows, yet
     * FolderCount 2 and MediaCount 3.
     */
    private static String baseQuery =
            "SELECT Folders.*, " +
                    "COUNT(DISTINCT SubFolders._id) AS FolderCount, " +
                    "COUNT(DISTINCT Media._id) as MediaCount " +
                    "FROM Folders " +
                    "LEFT JOIN Folders AS SubFolders ON Folders._id=SubFolders.ParentId " +
                    "LEFT JOIN Media ON Folders._id=Media.FolderId AND Media.Type=2";
    /**
     * Leaves out the subfolder join, since only folder ids are selected.
     */
    private static String fromClause =
            "FROM Folders " +
                    "LEFT JOIN Media ON Folders._id=Media.FolderId AND Media.Type=2";
}
