/*
 * Supplies song lists for the QueryArgs filter held by the base view model, reading everything
 * through the song DAO. Whenever the filter LiveData emits, a fresh paged list is built from
 * buildSongsQuery, while loadItems, loadIds and the section index run the same filter as one-off
 * queries. Each one-off method reads the current filter value, so that value must be set before
 * they are called.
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
import com.valreVel.db.SongsViewModel;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AlbumViewModel extends BaseViewModel<Song> {
    public static final Companion Companion = new Companion(null);
    private final SongDao dao;
    private final LiveData<PagedList<Song>> pagedList;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public final LiveData<PagedList<Song>> getPagedList() {
        return this.pagedList;
    }

    @Override
    public List<Song> loadItems() {
        SongDao songDao = this.dao;
        SimpleSQLiteQuery query = SongsViewModel.Companion.buildSongsQuery(getQueryArgsData().getValue(), false);
        return songDao.getMediaByQuery(query);
    }

    @Override
    public List<Long> loadIds() {
        SongDao songDao = this.dao;
        SimpleSQLiteQuery query = SongsViewModel.Companion.buildIdsQuery(getQueryArgsData().getValue(), false);
        return songDao.getIdsByQuery(query);
    }

    /**
     * A non-negative collection id runs the id query directly; a null or negative id goes through
     * loadIds instead. The filter value must be non-null, or the getCollectionId() call throws.
     */
    public final List<Long> getCollectionMediaIds() {
        Long collectionId = getQueryArgsData().getValue().getCollectionId();
        return collectionId != null && collectionId.longValue() >= 0L ? this.dao.getIdsByQuery(SongsViewModel.Companion.buildIdsQuery(getQueryArgsData().getValue(), false)) : loadIds();
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        // Maps a column name to the first character of that column for every row matching the
        // current filter, by wrapping it in substr(column,1,1); buildSectionIndex consumes these
        // strings.
        final class AlbumSubstrMapper extends Lambda<List<String>> implements Function1<String, List<String>> {
            AlbumSubstrMapper() {
                super(1);
            }

            @Override
            public final List<String> invoke(String column) {
                Intrinsics.checkParameterIsNotNull(column, "column");
                SongDao songDao = AlbumViewModel.this.dao;
                SimpleSQLiteQuery query = SongsViewModel.Companion.buildColumnQuery("substr(" + column + ",1,1)", AlbumViewModel.this.getQueryArgsData().getValue());
                return songDao.getStrings(query);
            }
        }
        return buildSectionIndex(new AlbumSubstrMapper());
    }

    public AlbumViewModel(Application app) {
        super(app);
        this.dao = MediaDatabase.getInstance(app).songDao();
        // switchMap drops the previous paged list and builds a new one from the latest filter each
        // time it changes, and the mapping runs only while the result is observed.
        LiveData<PagedList<Song>> switchMap = Transformations.switchMap(getQueryArgsData(), new Function<QueryArgs, LiveData<PagedList<Song>>>() {
            @Override
            public final LiveData<PagedList<Song>> apply(QueryArgs queryArgs) {
                SongDao songDao;
                songDao = AlbumViewModel.this.dao;
                Intrinsics.checkExpressionValueIsNotNull(queryArgs, "queryArgs");
                DataSource.Factory<Integer, Song> querySongsPaged = songDao.getMediaPagedByQuery(SongsViewModel.Companion.buildSongsQuery(queryArgs, false));
                // Pages hold 50 rows and placeholders are on, so the list reports the full row
                // count before every page has loaded.
                PagedList.Config build = new PagedList.Config.Builder().setPageSize(50).setEnablePlaceholders(true).build();
                return new LivePagedListBuilder(querySongsPaged, build).build();
            }
        });
        // The message string is only the label reported if switchMap returned null.
        Intrinsics.checkExpressionValueIsNotNull(switchMap, "Transformations\n        …()).build()\n            }");
        this.pagedList = switchMap;
    }
}
