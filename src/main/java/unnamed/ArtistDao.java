/*
 * Declares the artist DAO operations on top of BaseDao and carries a builder for the SQL used to
 * list artists. The builder's two public methods each start a SELECT over Media joined to the
 * artist tables, ending in a WHERE clause. The shared private method then appends the optional AND
 * filters, GROUP BY and ORDER BY. Positional arguments are collected in the same order as their
 * placeholders and packed into a SimpleSQLiteQuery, which is passed to getArtistsFactory or
 * getArtists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import androidx.paging.DataSource;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

public interface ArtistDao extends BaseDao<Artist> {
    /**
     * Interface fields are implicitly static and final, so every caller shares the one builder
     * instance.
     */
    ArtistQueryBuilder instance = ArtistQueryBuilder.INSTANCE;

    void setPinned(long artistId, int count);

    List<Long> getIdsWithFlags(long flags);

    String getArtistName(long artistId);

    DataSource.Factory<Integer, ArtistModel> getArtistsFactory(SupportSQLiteQuery query);

    List<ArtistModel> getArtists(SupportSQLiteQuery query);

    final class ArtistQueryBuilder {
        static final ArtistQueryBuilder INSTANCE = new ArtistQueryBuilder();

        private ArtistQueryBuilder() {
        }

        /**
         * The statement passed in must already end in a WHERE condition, because every filter here
         * is appended as " AND ...".
         */
        private final SimpleSQLiteQuery buildQuery(String statement, QueryArgs queryArgs) {
            final List<Object> args = new ArrayList<Object>();
            final StringBuilder query = new StringBuilder(statement);
            // Only Boolean true adds the filter, so a null or false value includes all media.
            if (Intrinsics.areEqual(queryArgs.getOfflineOnly(), true)) {query.append(" AND Media.LocalPath IS NOT NULL");}
            if (queryArgs.getQuery() != null) {
                String tokenizedQuery = queryArgs.getQuery();
                // Every space-separated word has to appear in the artist name.
                for (String str : new Regex(" ").split(tokenizedQuery, 0)) {
                    // For example, the query "red moon" adds two LIKE clauses with the arguments
                    // "%red%" and "%moon%". An empty query or a doubled space yields a "%%" token,
                    // which matches any non-null name.
                    query.append(" AND Artists.Name LIKE ?");
                    args.add("%" + str + "%");
                }

            }
            if (queryArgs.getSources() != null) {
                query.append(" AND Media.SourceId IN (");
                int index = 0;
                for (Object obj : queryArgs.getSources()) {
                    int 	i = index + 1;
                    int intValue = index;
                    // Every placeholder but the last gets a trailing comma, so three sources give
                    // "IN (?,?,?)".
                    query.append(intValue == queryArgs.getSources().size() + -1 ? "?" : "?,");
                    args.add(obj);
                    index = i;
                }
                query.append(")");
            }
            // The grouping column follows the same track-artist switch used for the joins, so each
            // result row aggregates one artist.
            query.append(" GROUP BY " + (Intrinsics.areEqual(queryArgs.getQueryTrackArtists(), true) ? "Media.ArtistId" : "Albums.ArtistId"));
            if (queryArgs.getOrderBy() != null) {
                // The order expression is appended as text, not bound as an argument, so it must
                // already be valid SQL.
                query.append(" ORDER BY " + queryArgs.getOrderBy());
            }
            return new SimpleSQLiteQuery(query.toString(), args.toArray());
        }

        /**
         * COUNT, COUNT DISTINCT and MAX(Sources.Type) are computed per artist group once
         * buildQuery adds GROUP BY.
         */
        public final SimpleSQLiteQuery buildArtistQuery(QueryArgs queryArgs) {
            Intrinsics.checkParameterIsNotNull(queryArgs, "queryArgs");
            return buildQuery(new StringBuilder()
                    .append("SELECT Artists.*, ")
                    .append("COUNT(*) AS MediaCount, ")
                    .append("COUNT(DISTINCT AlbumId) AS AlbumCount, ")
                    .append("Artwork.LocalPath AS ArtworkLocalPath, ")
                    .append("Artwork.VibrantColor AS ArtworkVibrantColor, ")
                    .append("Artwork.DateModified AS ArtworkDateModified, ")
                    .append("MAX(Sources.Type) AS MaxSourceType ").
                            append("FROM Media ")
                    .append("LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id")
                    .append(Intrinsics.areEqual(queryArgs.getQueryTrackArtists(), true) ?
                            " LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id" :
                            " LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id")
                    .append(" LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id")
                    .append(" WHERE Media.Type=2")
                    .append(" AND Artists._id IS NOT NULL")
                    .toString(), queryArgs);
        }

        /**
         * The column text goes straight into the SELECT list. Unlike buildArtistQuery, this
         * statement has no Sources or Artwork joins and adds only the two counts.
         */
        public final SimpleSQLiteQuery buildColumnQuery(String column, QueryArgs queryArgs) {
            Intrinsics.checkParameterIsNotNull(column, "column");
            Intrinsics.checkParameterIsNotNull(queryArgs, "queryArgs");
            return buildQuery(new StringBuilder()
                    .append("SELECT ")
                    .append(column)
                    .append(", COUNT(*) AS MediaCount, COUNT(DISTINCT AlbumId) AS AlbumCount")
                    .append(" FROM Media")
                    .append(Intrinsics.areEqual(queryArgs.getQueryTrackArtists(), true) ?
                            " LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id" :
                            " LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id")
                    .append(" WHERE Media.Type=2 AND Artists._id IS NOT NULL")
                    .toString(), queryArgs);
        }
    }

    int setFlags(long artistId, long flags);

    int updateBiography(long artistId, String biography);

    int clearFlags(long artistId, long flags);

    int updateArtworkId(long artistId, long artworkId);
}
