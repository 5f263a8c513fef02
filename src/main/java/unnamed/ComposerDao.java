/*
 * Declares composer queries and a singleton builder that assembles their SQL. The builder starts
 * from a fixed SELECT whose WHERE clause already holds conditions, so each optional filter from
 * QueryArgs is appended with AND. It then groups by composer and applies the requested ordering.
 * Bind values are collected in the same order as their placeholders are written.
 */
package unnamed;

import androidx.paging.DataSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public interface ComposerDao extends BaseDao<Composer>  {
    void setPlayOrder(long composerId, int playOrder);

    List<ComposerItem> queryComposers(SupportSQLiteQuery query);

    DataSource.Factory<Integer, ComposerItem> getComposerDataSourceFactory(SupportSQLiteQuery query);

    ComposerQueryBuilder BUILDER = ComposerQueryBuilder.INSTANCE;

    final class ComposerQueryBuilder {
        static final ComposerQueryBuilder INSTANCE = new ComposerQueryBuilder();
        private ComposerQueryBuilder() {
        }

        // Appends the filters, grouping and ordering of the query arguments to the base statement.
        private SimpleSQLiteQuery buildQuery(String sql, QueryArgs args) {
            List<Object> bindArgs = new ArrayList();
            StringBuilder builder = new StringBuilder(sql);
            // areEqual accepts a null offlineOnly, which counts as false, so the local-path filter
            // is added only for an explicit true.
            if (Intrinsics.areEqual(args.getOfflineOnly(), true)) {
                builder.append(" AND Media.LocalPath IS NOT NULL");
            }
            String query = args.getQuery();
            if (query != null) {
                // Each space-separated word adds its own LIKE, so the name must contain every
                // word. For example, "a b" gives two clauses bound to "%a%" and "%b%". Limit 0
                // means no limit, and doubled spaces give empty words bound as "%%".
                for (String s : new Regex(" ").split(query, 0)) {
                    builder.append(" AND Composers.Name LIKE ?");
                    bindArgs.add("%" + s + "%");
                }
            }
            List sources = args.getSources();
            if (sources != null) {
                builder.append(" AND Media.SourceId IN (");
                int i = 0;
                int size = sources.size();
                while (i < size) {
                    // Writes a comma after every placeholder but the last, so three sources give
                    // "?,?,?", each bound in list order.
                    builder.append(i == sources.size() - 1 ? "?" : "?,");
                    bindArgs.add(sources.get(i));
                    i = i + 1;
                }
                builder.append(")");
            }
            // GROUP BY comes after all WHERE conditions and before ORDER BY, as SQL requires.
            builder.append(" GROUP BY Media.ComposerId");
            String orderBy = args.getOrderBy();
            if (orderBy != null) {
                builder.append(" ORDER BY " + orderBy);
            }
            return new SimpleSQLiteQuery(builder.toString(), bindArgs.toArray());
        }

        public final SimpleSQLiteQuery composerQuery(QueryArgs queryArgs) {
            // Per composer, counts distinct artists, distinct albums and all media, and takes the
            // highest Sources.Type. The Composers._id IS NOT NULL condition drops media without a
            // composer.
            return buildQuery("SELECT Composers.*, COUNT(DISTINCT ArtistId) AS ArtistCount, COUNT(DISTINCT AlbumId) AS AlbumCount, COUNT(*) AS MediaCount, MAX(Sources.Type) AS MaxSourceType FROM Media LEFT OUTER JOIN Composers ON Media.ComposerId=Composers._id LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id WHERE Media.Type=2 AND Composers._id IS NOT NULL", queryArgs);
        }

        public final SimpleSQLiteQuery composerQueryForColumn(String column, QueryArgs queryArgs) {
            // Selects the caller's column expression in place of Composers.* and counts only
            // albums and media, with the same filters and grouping.
            return buildQuery("SELECT " + column + ", COUNT(DISTINCT AlbumId) AS AlbumCount, COUNT(*) AS MediaCount FROM Media LEFT OUTER JOIN Composers ON Media.ComposerId=Composers._id WHERE Media.Type=2 AND Composers._id IS NOT NULL", queryArgs);
        }
    }
}
