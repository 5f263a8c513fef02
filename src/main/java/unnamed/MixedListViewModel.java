/*
 * Shows one list of folders followed by songs for the current query arguments. Folders and songs
 * are each queried live from the same arguments, and the FoldersObserver and SongsObserver merge
 * them into the mediator whenever either side changes, once both have loaded. loadIds expands each
 * folder into the ids of all songs beneath it by walking subfolders recursively.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import com.valreVel.db.BaseViewModel;
import com.valreVel.db.MediaDatabase;
import com.valreVel.db.SongsViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MixedListViewModel extends BaseViewModel<Identifiable> {
    private final LiveData<List<FolderItem>> folders;
    private final LiveData<List<Song>> songs;
    private final FolderDao folderDao;
    private final SongDao songDao;
    /**
     * Holds the merged list, with folders before songs, that the two observers set.
     */
    private final MediatorLiveData<List<Identifiable>> mediator;

    public static final LiveData<List<FolderItem>> getFolders(MixedListViewModel viewModel) {
        return viewModel.folders;
    }

    public final LiveData<List<Song>> getSongs() {
        return this.songs;
    }

    public final MediatorLiveData<List<Identifiable>> getMediator() {
        return this.mediator;
    }

    @Override
    public List<Identifiable> loadItems() {
        List data = (List) (new ArrayList());
        // Requires both folder and song values to be loaded already; unlike the observers, this
        // does not check for nulls.
        data.addAll((Collection) folders.getValue());
        data.addAll((Collection) songs.getValue());
        return data;
    }

    @Override
    public List<Long> loadIds() {
        List<Long> ids = new ArrayList<>();
        // Each folder is replaced by the ids of every song beneath it, and then the loose songs'
        // ids are appended in list order.
        for (FolderItem folder : folders.getValue()) {
            ids.addAll((Collection) this.collectSongIds(folder.getId()));
        }

        for (Song song : songs.getValue()) {
            ids.add(song.getId());
        }

        return ids;
    }

    public final List<Long> collectSongIds(long id) {
        // Only the folder's id is set, with the source, offline and ordering settings carried over
        // from the current arguments.
        QueryArgs folderArgs = new QueryArgs(getQueryArgsData().getValue().getSources(), getQueryArgsData().getValue().getOfflineOnly(), null, getQueryArgsData().getValue().getOrderBy(), null, null, null, null, null, null, id);
        List<Long> ids = new ArrayList<>();
        // songs directly inside the folder, then the songs of every subfolder
        ids.addAll((Collection) songDao.getIdsByQuery(SongsViewModel.Companion.buildIdsQuery(folderArgs, true)));
        // Each folder the builder returns for this folder id is walked the same way; recursion
        // ends at a folder for which the query returns none.
        for (Number folderId : folderDao.queryFolderIds(FolderDao.QUERY_BUILDER.folderQueryForColumn("Folders._id", folderArgs))) {
            ids.addAll((Collection) collectSongIds(folderId.longValue()));
        }

        return ids;
    }

    public MixedListViewModel(Application app) {
        super(app);
        Context context = (Context) app;
        this.folderDao = MediaDatabase.getInstance(context).folderDao();
        this.songDao = MediaDatabase.getInstance(context).songDao();
        // Both live queries below are keyed on the same arguments, so one change refreshes folders
        // and songs together.
        this.folders = Transformations.switchMap(this.getQueryArgsData(), new Function() {
            @Override
            public Object apply(Object input) {
                return buildFolderList((QueryArgs) input);
            }

            // query folders
            public final LiveData<List<FolderItem>> buildFolderList(QueryArgs queryArgs) {
                return folderDao.observeFolders(FolderDao.QUERY_BUILDER.folderQuery(queryArgs));
            }
        });
        this.songs = Transformations.switchMap(this.getQueryArgsData(), new Function() {
            @Override
            public Object apply(Object input) {
                return buildSongList((QueryArgs) input);
            }

            // query songs
            public final LiveData<List<Song>> buildSongList(QueryArgs queryArgs) {
                return songDao.getMediaLiveByQuery(SongsViewModel.Companion.buildSongsQuery(queryArgs, true));
            }
        });

        // merge folders and songs into one list
        this.mediator = new MediatorLiveData<>();
        // Each source gets its own observer because either list can arrive first; whichever
        // arrives second triggers the first merged emission.
        this.mediator.addSource(this.folders, new FoldersObserver(this.mediator, this));
        this.mediator.addSource(this.songs, new SongsObserver(this.mediator, this));
    }
}
