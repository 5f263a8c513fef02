/*
 * Serves composer lists: a live paged list rebuilt each time the base class's query arguments
 * change, plus one-shot loads of composer rows, ids and first-letter section headers. All of them
 * take their SQL from ComposerDao's builder and the current QueryArgs, so every view applies one
 * filter.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.valreVel.db.BaseViewModel;
import com.valreVel.db.MediaDatabase;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ComposerViewModel extends BaseViewModel<ComposerItem> {
    private final ComposerDao composerDao;
    private final LiveData<PagedList<ComposerItem>> composers;

    public ComposerViewModel(Application app) {
        super(app);
        composerDao = MediaDatabase.getInstance((Context) app).composerDao();
        // switchMap drops the list built for the old arguments and builds one for each new value.
        composers = Transformations.switchMap(getQueryArgsData(), new Function() {
            @Override
            public Object apply(Object input) {
                return buildPagedComposers((QueryArgs) input);
            }

            public final LiveData<PagedList<ComposerItem>> buildPagedComposers(QueryArgs queryArgs) {
                SimpleSQLiteQuery query = ComposerDao.BUILDER.composerQuery(queryArgs);
                // Pages of 50 with placeholders, so the full count is known before all rows
                // arrive.
                return new LivePagedListBuilder<>(composerDao.getComposerDataSourceFactory(query),
                        new PagedList.Config.Builder()
                                .setPageSize(50)
                                .setEnablePlaceholders(true)
                                .build()).build();
            }
        });
    }

    @Override
    public List<ComposerItem> loadItems() {
        return composerDao.queryComposers(ComposerDao.BUILDER.composerQuery(getQueryArgsData().getValue()));
    }

    @Override
    public List<Long> loadIds() {
        // Selects only Composers._id under the current filter, in the list's order.
        return composerDao.queryIds(ComposerDao.BUILDER.composerQueryForColumn("Composers._id", getQueryArgsData().getValue()));
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        return this.buildSectionIndex((Function1) (new Function1<String, List<String>>() {
            @Override
            public final List<String> invoke(String column) {
                // Returns the first character of the column buildSectionIndex supplies, for each
                // composer matching the current arguments.
                return composerDao.queryStrings(ComposerDao.BUILDER.composerQueryForColumn("substr(" + column + ",1,1)", getQueryArgsData().getValue()));
            }
        }));
    }

    public final LiveData<PagedList<ComposerItem>> getPagedComposers() {
        return composers;
    }
}
