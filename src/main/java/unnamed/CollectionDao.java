/*
 * Declares collection queries on top of BaseDao, plus a companion that turns QueryArgs into a
 * SimpleSQLiteQuery. An optional search becomes LIKE clauses with bound arguments, and an optional
 * ordering is appended as text.
 */
package unnamed;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.collections.CollectionsKt;
import androidx.paging.DataSource;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

public interface CollectionDao extends BaseDao<CollectionRecord> {
  List<CollectionWithArtwork> getByIds(long[] list);

  void updateFlags(long id, int flags);

  int updateArtworkId(long id, Long artworkId);

  List<Long> getAllIds();

  List<String> getAllNames();

  LiveData<String> observeName(long id);

  List<CollectionItem> queryCollections(SupportSQLiteQuery query);

  DataSource.Factory<Integer, CollectionItem> createCollectionItemsSource(SupportSQLiteQuery query);

  Companion COMPANION = Companion.INSTANCE;

  public static final class Companion {
    static final Companion INSTANCE = new Companion();

    private Companion() {}

    // Every space-separated word of the search text must occur in Name.
    public final SimpleSQLiteQuery buildQuery(String sql, QueryArgs queryArgs) {
      Intrinsics.checkNotNullParameter(sql, "sql");
      Intrinsics.checkNotNullParameter(queryArgs, "queryArgs");
      // Values collect in args in the same order as the ? placeholders appended to builder.
      final List<Object> args = new ArrayList<Object>();
      final StringBuilder builder = new StringBuilder(sql);
      final String query = queryArgs.getQuery();
      if (query != null) {
        // Splitting on a single space keeps empty pieces. "rock  band" gives rock, an empty piece
        // and band, and the empty piece becomes %%, which matches any non-null Name.
        final List<String> searchList = new Regex(" ").split(query, 0);
        if (!searchList.isEmpty()) {
          builder.append(" WHERE ");
          for (Iterator iterator = CollectionsKt.withIndex(searchList).iterator(); iterator.hasNext();) {
            final IndexedValue indexedValue = (IndexedValue) iterator.next();
            // AND goes before every word after the first. "red sky" gives WHERE Name LIKE ? AND
            // Name LIKE ? with args %red% and %sky%.
            if (indexedValue.getIndex() > 0) {
              builder.append(" AND ");
            }

            builder.append("Name LIKE ?");
            args.add("%" + (String) indexedValue.getValue() + "%");
          }
        }
      }

      final String orderBy = queryArgs.getOrderBy();
      if (orderBy != null) {
        // The ordering text is added verbatim after any WHERE clause, not bound as an argument.
        builder.append(" ORDER BY " + orderBy);
      }

      return new SimpleSQLiteQuery(builder.toString(), args.toArray());
    }

    public final SimpleSQLiteQuery buildCollectionQuery(QueryArgs queryArgs) {
      Intrinsics.checkNotNullParameter(queryArgs, "queryArgs");
      // The LEFT OUTER JOIN keeps collections that have no matching artwork; for those rows
      // ArtworkLocalPath and ArtworkDateModified come back NULL.
      return buildQuery("SELECT Collections.*, Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified FROM Collections  LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id", queryArgs);
    }
  }
}
