package unnamed;

import android.app.Application;
import android.content.Context;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import com.valreVel.db.MediaDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MixedListViewModel extends BaseViewModel<Identifiable> {
    private final LiveData<List<FolderItem>> folders;
    private final LiveData<List<Song>> songs;
    private final FolderDao folderDao;
    private final SongDao songDao;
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
    public List<Identifiable> getItems() {
        // Folders come first, then songs, the same order the mediator produces. This throws if
        // either list has not loaded yet.
        List data = (List) (new ArrayList());
        data.addAll((Collection) folders.getValue());
        data.addAll((Collection) songs.getValue());
        return data;
    }

    @Override
    public List<Long> getIds() {
        List<Long> ids = new ArrayList<>();
        // A folder adds the ids of all songs under it, recursively, so the list can hold more
        // entries than there are visible rows.
        for (FolderItem folder : folders.getValue()) {
            ids.addAll((Collection) this.collectSongIds(folder.getId()));
        }

        for (Song song : songs.getValue()) {
            ids.add(song.getId());
        }

        return ids;
    }

    public final List<Long> collectSongIds(long id) {
        // The folder's id and the value 1012 are passed in, with the source, offline and ordering
        // settings carried over from the current arguments.
        QueryArgs folderArgs = new QueryArgs(getQueryArgs().getValue().getSources(), getQueryArgs().getValue().getOfflineOnly(), null, getQueryArgs().getValue().getOrderBy(), null, null, null, null, null, null, id, 1012, null);
        List<Long> ids = new ArrayList<>();
        // songs directly inside the folder, then the songs of every subfolder
        ids.addAll((Collection) songDao.queryIds(SongDao.companion.songQuery(folderArgs, true, false)));
        // Recurses into each subfolder. A cycle in the folder data would never terminate.
        for (Number folderId : folderDao.queryFolderIds(FolderDao.QUERIES.folderQueryForColumn("Folders._id", folderArgs))) {
            ids.addAll((Collection) collectSongIds(folderId.longValue()));
        }

        return ids;
    }

    public MixedListViewModel(Application app) {
        super(app);
        MediaDatabase.Companion companion = MediaDatabase.Companion;
        Context context = (Context) app;
        this.folderDao = companion.getDatabase(context).getFolderDao();
        this.songDao = MediaDatabase.Companion.getDatabase(context).getSongDao();
        this.folders = Transformations.switchMap(this.getQueryArgs(), new Function() {
            @Override
            public Object apply(Object input) {
                return buildFolderList((QueryArgs) input);
            }

            // query folders
            public final LiveData<List<FolderItem>> buildFolderList(QueryArgs queryArgs) {
                return folderDao.observeFolders(FolderDao.QUERIES.folderQuery(queryArgs));
            }
        });
        this.songs = Transformations.switchMap(this.getQueryArgs(), new Function() {
            @Override
            public Object apply(Object input) {
                return buildSongList((QueryArgs) input);
            }

            // query songs
            public final LiveData<List<Song>> buildSongList(QueryArgs queryArgs) {
                return songDao.observeSongs(SongDao.companion.songQuery(queryArgs, true));
            }
        });

        // merge folders and songs into one list
        this.mediator = new MediatorLiveData<>();
        // Each source merges with the latest value of the other, so whichever list arrives second
        // produces the first combined value.
        this.mediator.addSource(this.folders, new FoldersObserver(this.mediator, this));
        this.mediator.addSource(this.songs, new SongsObserver(this.mediator, this));
    }
}
