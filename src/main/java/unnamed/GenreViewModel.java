/*
 * Serves genre lists with their counts: a live paged list rebuilt each time the query arguments
 * change, plus one-shot loads of genre rows, ids and first-letter section headers. Every path
 * takes its SQL from GenreDao's query builder and the current QueryArgs, so all views share one
 * filter. The companion builds the ORDER BY text from a (sort key, reverse) pair.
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

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GenreViewModel extends BaseViewModel<GenreWithCounts> {
    private final GenreDao genreDao;
    private final LiveData<PagedList<GenreWithCounts>> genres;

    public GenreViewModel(Application app) {
        super(app);
        genreDao = MediaDatabase.getInstance((Context) app).genreDao();
        // switchMap builds a new paged list for every arguments value and stops delivering the one
        // built for the old value.
        genres = Transformations.switchMap(getQueryArgsData(), new Function() {
            @Override
            public Object apply(Object input) {
                return buildPagedGenres((QueryArgs) input);
            }

            public final LiveData<PagedList<GenreWithCounts>> buildPagedGenres(QueryArgs queryArgs) {
                SimpleSQLiteQuery query = GenreDao.QUERY_BUILDER.genreQuery(queryArgs);
                // Pages of 50 rows with placeholders enabled, so unloaded positions show as nulls
                // while the size is known.
                return new LivePagedListBuilder<>(genreDao.createGenrePagingFactory(query),
                        new PagedList.Config.Builder()
                                .setPageSize(50)
                                .setEnablePlaceholders(true)
                                .build()).build();
            }
        });
    }

    public static final GenreViewModel.Companion Companion = new GenreViewModel.Companion((DefaultConstructorMarker) null);

    @Override
    public List<GenreWithCounts> loadItems() {
        // Takes a snapshot of the current arguments; it does not react to later changes.
        return genreDao.queryGenres(GenreDao.QUERY_BUILDER.genreQuery(getQueryArgsData().getValue()));
    }

    @Override
    public List<Long> loadIds() {
        // Selects only Genres._id under the current filter, in the same order as the list.
        SimpleSQLiteQuery query = GenreDao.QUERY_BUILDER.genreQueryForColumn("Genres._id", getQueryArgsData().getValue());
        return genreDao.queryIds(query);
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        return this.buildSectionIndex((Function1) (new Function1<String, List<String>>() {
            @Override
            public final List<String> invoke(String column) {
                // Gives the first character of the requested column for each genre that matches
                // the current arguments.
                return genreDao.queryStrings(GenreDao.QUERY_BUILDER.genreQueryForColumn("substr(" + column + ",1,1)", getQueryArgsData().getValue()));
            }
        }));
    }

    public final LiveData<PagedList<GenreWithCounts>> getPagedGenres() {
        return genres;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A null pair or null key falls back to key 0, sorting by name; a null pair also means no
         * reversal. Keys 6, 7 and 8 select date added, album count and media count; any other
         * non-zero key throws IllegalStateException. Example: (8, false) yields "MediaCount DESC,
         * Genres.SortName" followed by the collate clause.
         */
        public static final String buildSortOrder(Pair<Integer, Boolean> sort) {
            Integer first = sort != null ? sort.getFirst() : null;
            int sortBy = first != null ? first : 0;
            boolean reverse = sort != null && sort.getSecond();
            String order;
            if (sortBy != 0) {
                switch (sortBy) {
                    case 6 :
                        order = "Genres.DateAdded DESC";
                        break;
                    case 7 :
                        order = "AlbumCount DESC";
                        break;
                    case 8 :
                        order = "MediaCount DESC";
                        break;
                    default:
                        throw new IllegalStateException("unhandled sorting value: " + sortBy);
                }
            } else {
                order = "Genres.SortName " + BaseViewModel.Companion.getCollateClause();
            }

            if (reverse) {
                // Reversal touches only the primary key; the name tie-breaker is added afterwards,
                // unreversed.
                order = ContentUtils.reverseSortOrder(order);
            }

            // Keeps genres that tie on date or count in name order; a name sort needs no second
            // key.
            return sortBy != 0 ? order + ", Genres.SortName " + BaseViewModel.Companion.getCollateClause() : order;
        }
    }
}
