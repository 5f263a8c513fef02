/*
 * Serves collection lists: a live paged list rebuilt whenever the query arguments change, plus
 * one-shot loads of the matching rows and of first-letter section headers. Both paths build their
 * SQL through CollectionDao's companion from the current QueryArgs. The companion exposes one
 * fixed name order, so collections have no alternative sort keys.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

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
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CollectionViewModel extends BaseViewModel<CollectionItem> {
    public static final CollectionViewModel.Companion Companion = new CollectionViewModel.Companion((DefaultConstructorMarker) null);
    private final CollectionDao collectionDao;
    private final LiveData<PagedList<CollectionItem>> collections;
    /**
     * Built once when the class loads, using the shared collate clause from BaseViewModel.
     */
    private static final String sortOrder = "SortName " + BaseViewModel.Companion.getCollateClause();

    public CollectionViewModel(Application app) {
        super(app);

        collectionDao = MediaDatabase.getInstance((Context) app).collectionDao();

        // Each new arguments value replaces the previous paged list with one built from the new
        // query.
        collections = Transformations.switchMap(getQueryArgsData(), input -> {
            QueryArgs queryArgs = input;
            SimpleSQLiteQuery query = CollectionDao.COMPANION.buildCollectionQuery(queryArgs);
            // Pages of 50 with placeholders, so the list size is known before every row is loaded.
            return new LivePagedListBuilder<>(collectionDao.createCollectionItemsSource(query),
                    new PagedList.Config.Builder()
                            .setPageSize(50)
                            .setEnablePlaceholders(true)
                            .build()).build();
        });
    }

    @Override
    public List<CollectionItem> loadItems() {
        // Uses whatever arguments are current at the call, without subscribing to later changes.
        return collectionDao.queryCollections(CollectionDao.COMPANION.buildCollectionQuery(getQueryArgsData().getValue()));
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        return this.buildSectionIndex((Function1) (new Function1<String, List<String>>() {
            @Override
            public final List<String> invoke(String column) {
                // Unlike the other list models, this passes a full SELECT over Collections to
                // buildQuery, which applies the current arguments to it; the result is the first
                // character of the given column per row.
                return collectionDao.queryStrings(CollectionDao.COMPANION.buildQuery("SELECT substr(" + column + ",1,1) FROM Collections", getQueryArgsData().getValue()));
            }
        }));
    }

    public final LiveData<PagedList<CollectionItem>> getPagedCollections() {
        return collections;
    }

    public static final class Companion {

        /**
         * Gives callers the same name order, with collation, that the static field fixes.
         */
        public static final String getSortOrder() {
            return CollectionViewModel.sortOrder;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker callbackInvoke) {
            this();
        }
    }
}
