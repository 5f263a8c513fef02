/*
 * Defines album data access plus a stateless builder that turns a QueryArgs filter into a
 * parameterised SQLite query. albumsQuery and albumsQueryForColumn supply the base text, and
 * buildQuery appends filters, grouping and order; the result fits the SupportSQLiteQuery parameter
 * of getAlbumsPaged and getAlbumsForQuery. Both bases end in a WHERE condition, so each appended
 * filter starts with AND.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import androidx.paging.DataSource;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

public interface AlbumDao extends BaseDao<Album> {
    /**
     * Interface fields are implicitly static and final, so every implementer and caller shares
     * this one builder instance.
     */
    AlbumQueries queries = AlbumQueries.$$INSTANCE;

    int clearFlags(long albumId, long flags);

    int setFlags(long albumId, long flags);

    Long getAlbumIdByName(String name);

    DataSource.Factory<Integer, AlbumModel> getAlbumsPaged(SupportSQLiteQuery query);

    AlbumWithArtist getAlbumById(long albumId);

    List<Long> getIdsWithFlags(long flags);

    void setArtworkIdIfNull(long albumId, long artworkId);

    void updateAlbumArtwork(long albumId, long artworkId);

    void setPinned(long albumId, int pinned);

    public final class AlbumQueries {
        static final AlbumQueries $$INSTANCE = new AlbumQueries();

        private AlbumQueries() {
        }

        /**
         * Clause text and the args list grow in step, so the nth ? binds the nth argument. GROUP
         * BY and ORDER BY go last because SQL requires them after every WHERE condition.
         */
        private final SimpleSQLiteQuery buildQuery(String queryStart, QueryArgs queryArgs) {
            List<Object> args = new ArrayList<>();
            StringBuilder query = new StringBuilder(queryStart);
            // Only an explicit true applies this filter; false and null both leave it off, and it
            // binds no argument.
            if (Intrinsics.areEqual(queryArgs.getOfflineOnly(), true)) {
                query.append(" AND Media.LocalPath IS NOT NULL");
            }
            Long composerId = queryArgs.getComposerId();
            if (composerId != null) {
                long composerId2 = composerId.longValue();
                query.append(" AND Media.ComposerId=?");
                args.add(Long.valueOf(composerId2));
            }
            Long artistId = queryArgs.getArtistId();
            if (artistId != null) {
                long artistId2 = artistId.longValue();
                query.append(" AND Albums.ArtistId=?");
                args.add(Long.valueOf(artistId2));
            }
            Long genreId = queryArgs.getGenreId();
            if (genreId != null) {
                long genreId2 = genreId.longValue();
                query.append(" AND Media.GenreId=?");
                args.add(Long.valueOf(genreId2));
            }
            String str = queryArgs.getQuery();
            if (str != null) {
                // Every space-separated word of the search text must match
                for (String singleQuery : new Regex(" ").split(str, 0)) {
                    query.append(" AND Albums.Name||IFNULL(Artists.Name,'') LIKE ?");
                    args.add("%" + singleQuery + "%");
                }
            }
            List<Long> sources = queryArgs.getSources();
            if (sources != null) {
                query.append(" AND Media.SourceId IN (");
                int size = sources.size();
                for (int i = 0; i < size; i = i + 1) {
                    // The last placeholder drops the comma, so three sources give IN (?,?,?),
                    // while an empty list gives IN () with no arguments.
                    query.append(i == sources.size() - 1 ? "?" : "?,");
                    args.add(sources.get(i));
                }
                query.append(")");
            }
            query.append(" GROUP BY AlbumId");
            String orderBy = queryArgs.getOrderBy();
            if (orderBy != null) {
                // orderBy goes in as SQL text, not as a bound argument, so it must name selected
                // columns or expressions.
                query.append(" ORDER BY " + orderBy);
            }
            return new SimpleSQLiteQuery(query.toString(), args.toArray());
        }

        /**
         * Starting from Media means an album appears only with at least one Media row of Type 2;
         * COUNT(*) counts those rows per album, and MAX takes the largest Year and source type
         * among them.
         */
        public final SimpleSQLiteQuery albumsQuery(QueryArgs queryArgs) {
            Intrinsics.checkParameterIsNotNull(queryArgs, "queryArgs");
            return buildQuery("SELECT Albums.*, Artists.Name AS ArtistName, Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified, COUNT(*) AS MediaCount, MAX(Year) AS Year, MAX(Sources.Type) AS MaxSourceType FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Albums.ArtworkId=Artwork._id WHERE Media.Type=2 AND Albums._id IS NOT NULL", queryArgs);
        }

        /**
         * column becomes the whole select expression ahead of MediaCount; this base skips the
         * Sources and Artwork joins, which none of the appended filters reference.
         */
        public final SimpleSQLiteQuery albumsQueryForColumn(String column, QueryArgs queryArgs) {
            Intrinsics.checkParameterIsNotNull(column, "column");
            Intrinsics.checkParameterIsNotNull(queryArgs, "queryArgs");
            return buildQuery("SELECT " + column + ", COUNT(*) AS MediaCount FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Media.Type=2 AND Albums._id IS NOT NULL", queryArgs);
        }
    }

    public final class DefaultImpls {
        /**
         * Setting bit 1 of mask substitutes "<unknown>" for name before the lookup; a non-null obj
         * throws instead of looking anything up.
         */
        public static Long getUnknownAlbumId$default(AlbumDao albumDao, String name, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getUnknownAlbumId");
            }
            if ((mask & 1) != 0) {
                name = "<unknown>";
            }
            return albumDao.getAlbumIdByName(name);
        }
    }

    List<AlbumModel> getAlbumsForQuery(SupportSQLiteQuery query);
}
