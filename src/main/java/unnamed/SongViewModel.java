/*
 * Supplies video lists for the current QueryArgs filter through the song DAO, using its videos
 * query helpers. Each new filter value produces a fresh paged list, while loadItems and the
 * section index run the current filter once as plain queries and need that value to be set.
 */
package unnamed;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.valreVel.db.BaseViewModel;
import com.valreVel.db.MediaDatabase;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SongViewModel extends BaseViewModel<Video> {
    private final SongDao dao;
    private final LiveData<PagedList<Video>> pagedList;

    public final LiveData<PagedList<Video>> getPagedList() {
        return this.pagedList;
    }

    @Override
    public List<Video> loadItems() {
        SongDao songDao = this.dao;
        // Returns every matching video at once, unlike the paged list built in the constructor.
        SimpleSQLiteQuery query = SongDao.Companion.videosQuery((QueryArgs) getQueryArgsData().getValue());
        return songDao.getMediaItemsByQuery(query);
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        final class SongSubstrMapper extends Lambda<List<String>> implements Function1<String, List<String>> {
            SongSubstrMapper() {
                super(1);
            }

            @Override
            public final List<String> invoke(String column) {
                Intrinsics.checkParameterIsNotNull(column, "column");
                SongDao songDao = SongViewModel.this.dao;
                // The base text selects the first character of column from Media rows with Type=1
                // and goes with the current filter to buildVideosQuery; the resulting strings feed
                // buildSectionIndex.
                SimpleSQLiteQuery query = SongDao.Companion.buildVideosQuery("SELECT substr(" + column + ",1,1) FROM Media WHERE Type=1", (QueryArgs) SongViewModel.this.getQueryArgsData().getValue());
                return songDao.getStrings(query);
            }
        }
        return buildSectionIndex(new SongSubstrMapper());
    }

    public SongViewModel(Application app) {
        super(app);
        this.dao = MediaDatabase.getInstance(app).songDao();
        // Each filter emission replaces the previous paged list with one built from videosQuery
        // for that filter, and the mapping runs only while the result is observed.
        LiveData<PagedList<Video>> switchMap = Transformations.switchMap(getQueryArgsData(), new Function<QueryArgs, LiveData<PagedList<Video>>>() {
            @Override
            public final LiveData<PagedList<Video>> apply(QueryArgs queryArgs) {
                SongDao songDao;
                SongDao.Companion companion = SongDao.Companion;
                Intrinsics.checkExpressionValueIsNotNull(queryArgs, "queryArgs");
                SimpleSQLiteQuery query = companion.videosQuery(queryArgs);
                // Uses 50-row pages with placeholders on, the same settings as AlbumViewModel.
                PagedList.Config build = new PagedList.Config.Builder().setPageSize(50).setEnablePlaceholders(true).build();
                songDao = SongViewModel.this.dao;
                return new LivePagedListBuilder(songDao.getMediaItemsPagedByQuery(query), build).build();
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(switchMap, "Transformations\n        …()).build()\n            }");
        this.pagedList = switchMap;
    }
}
