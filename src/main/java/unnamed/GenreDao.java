/*
 * Declares the genre data-access operations and holds a singleton builder whose queries aggregate
 * Media rows per genre. genreQuery and genreQueryForColumn each supply a SELECT head that already
 * opens a WHERE clause. buildGenreQuery then appends further AND conditions, a GROUP BY on
 * Media.GenreId and an optional ORDER BY supplied by the caller.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import androidx.paging.DataSource;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

public interface GenreDao extends BaseDao<Genre> {

    GenreQueryBuilder QUERY_BUILDER = GenreQueryBuilder.INSTANCE;

    DataSource.Factory<Integer, GenreWithCounts> createGenrePagingFactory(SupportSQLiteQuery query);

    void updatePinned(long id, int pinned);

    List<GenreWithCounts> queryGenres(SupportSQLiteQuery query);

    final class GenreQueryBuilder {

        static final GenreQueryBuilder INSTANCE = new GenreQueryBuilder();

        private GenreQueryBuilder(){
        }

        /**
         * Each condition is appended with a leading AND, which only works because every selection
         * head ends inside a WHERE clause. Args are added in the same order as their ? marks.
         */
        private final SimpleSQLiteQuery buildGenreQuery(String selection, QueryArgs queryArgs) {
            final List<Object> args = new ArrayList<>();
            final StringBuilder sb = new StringBuilder(selection);

            if (Intrinsics.areEqual(queryArgs.getOfflineOnly(), true)) {
                sb.append(" AND Media.LocalPath IS NOT NULL");
            }

            if (queryArgs.getQuery() != null) {
                // Every space-separated word of the search must appear in the genre name, so "jazz
                // fusion" adds two LIKE clauses with args %jazz% and %fusion%.
                for (final String value : new Regex(" ").split((CharSequence)queryArgs.getQuery(), 0)) {
                    sb.append(" AND Genres.Name LIKE ?");
                    args.add("%" + value + "%");
                }
            }
            final List<Long> sourceIds = queryArgs.getSources();
            if (sourceIds != null) {
                sb.append(" AND Media.SourceId IN (");
                for (int i = 0, size = sourceIds.size(); i < size; i++) {
                    sb.append(i == sourceIds.size() - 1 ? "?" : "?,");
                    args.add(sourceIds.get(i));
                }
                sb.append(")");
            }

            sb.append(" GROUP BY Media.GenreId");

            // orderBy is inserted as raw SQL, not as a bound argument. When it is null, no ORDER
            // BY is added and the row order is left to SQLite.
            final String orderBy = queryArgs.getOrderBy();
            if (orderBy != null) {
                sb.append(" ORDER BY " + orderBy);
            }

            return new SimpleSQLiteQuery(sb.toString(), args.toArray());
        }

        public final SimpleSQLiteQuery genreQuery(QueryArgs queryArgs) {
            Intrinsics.checkParameterIsNotNull(queryArgs, "queryArgs");
            // Media is the driving table, so COUNT(*) counts the matching media rows per genre.
            // The Genres._id IS NOT NULL test drops media whose GenreId matches no genre, leaving
            // only rows the Genres join actually matched.
            return buildGenreQuery("SELECT Genres.*,"
                + " COUNT(DISTINCT ArtistId) AS ArtistCount,"
                + " COUNT(DISTINCT AlbumId) AS AlbumCount,"
                + " COUNT(*) AS MediaCount,"
                + " MAX(Sources.Type) AS MaxSourceType"
                + " FROM Media"
                + " LEFT OUTER JOIN Genres ON Media.GenreId=Genres._id"
                + " LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id"
                + " WHERE Media.Type=" + 2
                + " AND Genres._id IS NOT NULL", queryArgs);
        }

        public final SimpleSQLiteQuery genreQueryForColumn(String column, QueryArgs queryArgs) {
            Intrinsics.checkParameterIsNotNull(column, "column");
            Intrinsics.checkParameterIsNotNull(queryArgs, "queryArgs");

            // This head has no Sources join and so yields no MaxSourceType. The column text is
            // placed into the SELECT exactly as written.
            return buildGenreQuery("SELECT " + column + ", COUNT(DISTINCT AlbumId) AS AlbumCount,"
                + " COUNT(*) AS MediaCount"
                + " FROM Media"
                + " LEFT OUTER JOIN Genres ON Media.GenreId=Genres._id"
                + " WHERE Media.Type=" + 2
                + " AND Genres._id IS NOT NULL", queryArgs);
        }
    }
}
