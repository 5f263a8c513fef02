/*
 * Serves artist lists to the UI: a live paged list that rebuilds whenever the base class's query
 * arguments change, plus one-shot loads of matching artist rows, their ids and first-letter
 * section headers. Every path builds its SQL through ArtistDao's query builder from the same
 * current QueryArgs, so all views of the data use the same filter. The companion turns a (sort
 * key, reverse) pair into an ORDER BY text.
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

public final class ArtistViewModel extends BaseViewModel<ArtistModel> {
    private final ArtistDao artistDao;
    private final LiveData<PagedList<ArtistModel>> artists;

    public ArtistViewModel(Application app) {
        super(app);
        artistDao = MediaDatabase.getInstance((Context) app).artistDao();
        // switchMap discards the paged list built for the previous arguments and builds a fresh
        // one on each emission, so observers always page through results for the latest filter.
        artists = Transformations.switchMap(getQueryArgsData(), new Function() {
            @Override
            public Object apply(Object input) {
                return buildPagedList((QueryArgs) input);
            }

            public final LiveData<PagedList<ArtistModel>> buildPagedList(QueryArgs queryArgs) {
                SimpleSQLiteQuery query = ArtistDao.ArtistQueryBuilder.INSTANCE.buildArtistQuery(queryArgs);
                // Pages of 50 rows with placeholders on, so the list reports its full size up
                // front and rows not yet loaded appear as nulls.
                return new LivePagedListBuilder<>(artistDao.getArtistsFactory(query),
                        new PagedList.Config.Builder()
                                .setPageSize(50)
                                .setEnablePlaceholders(true)
                                .build()).build();
            }
        });
    }

    public static final ArtistViewModel.Companion Companion = new ArtistViewModel.Companion((DefaultConstructorMarker) null);

    @Override
    public List<ArtistModel> loadItems() {
        // Reads the arguments' current value once instead of observing them, so the result
        // reflects the filter at the moment of the call.
        return artistDao.getArtists(ArtistDao.ArtistQueryBuilder.INSTANCE.buildArtistQuery(getQueryArgsData().getValue()));
    }

    @Override
    public List<Long> loadIds() {
        // Same filter as the list, but only the Artists._id column is selected, which keeps the
        // row order without loading whole rows.
        return artistDao.queryIds(ArtistDao.ArtistQueryBuilder.INSTANCE.buildColumnQuery("Artists._id", getQueryArgsData().getValue()));
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        return this.buildSectionIndex((Function1) (new Function1<String, List<String>>() {
            @Override
            public final List<String> invoke(String column) {
                // buildSectionIndex supplies the column name; this returns the first character of
                // that column for each artist matching the current arguments.
                return artistDao.queryStrings(ArtistDao.ArtistQueryBuilder.INSTANCE.buildColumnQuery("substr(" + column + ",1,1)", getQueryArgsData().getValue()));
            }
        }));
    }

    public final LiveData<PagedList<ArtistModel>> getPagedArtists() {
        return artists;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A missing pair or missing key means key 0, name order, and a missing pair means no
         * reversal. Keys 6, 7 and 8 pick date added, album count and media count; any other
         * non-zero key throws. Example: (7, true) gives the reversed form of "AlbumCount DESC"
         * followed by ", Artists.SortName" and the collate clause.
         */
        public static final String buildSortOrder(Pair<Integer, Boolean> sort) {
            Integer first = sort != null ? sort.getFirst() : null;
            int sortBy = first != null ? first : 0;
            boolean reverse = sort != null && sort.getSecond();
            String order;
            if (sortBy != 0) {
                switch (sortBy) {
                    case 6 :
                        order = "Artists.DateAdded DESC";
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
                // Name sort uses the shared collation of the list queries.
                order = "Artists.SortName " + BaseViewModel.Companion.getCollateClause();
            }

            if (reverse) {
                // Only the primary key is reversed, before the tie-breaker is appended, so the
                // name tie-breaker keeps its normal direction.
                order = ContentUtils.reverseSortOrder(order);
            }

            // Non-name sorts get the name as a secondary key, so artists with equal dates or
            // counts come out in name order.
            return sortBy != 0 ? order + ", Artists.SortName " + BaseViewModel.Companion.getCollateClause() : order;
        }
    }
}
