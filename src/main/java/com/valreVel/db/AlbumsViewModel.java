/*
 * Serves the album list by building SQLite queries over Media joined to albums, artists, sources
 * and artwork, filtered by the current QueryArgs held in BaseViewModel. The constructor maps each
 * new QueryArgs value through switchMap to a fresh paged list. loadItems, loadIds and the section
 * index loader run non-paged variants of the same query against the current value. All of them
 * share buildQuery, which appends filters, grouping and ordering to a base SELECT; orderBy turns a
 * sort choice into ORDER BY text.
 */
package com.valreVel.db;

import android.app.Application;
import androidx.lifecycle.LiveData;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AlbumModel;
import unnamed.ContentUtils;
import unnamed.AlbumDao;
import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.arch.core.util.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import unnamed.QueryArgs;
import kotlin.text.Regex;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.lifecycle.Transformations;

public final class AlbumsViewModel extends BaseViewModel<AlbumModel> {

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion companion = new Companion(null);

    private static String albumCountQuery;

    private static String albumsQuery;
    private final AlbumDao dao;
    private final LiveData<PagedList<AlbumModel>> albums;

    public final LiveData<PagedList<AlbumModel>> getAlbums() {
        return albums;
    }

    public AlbumsViewModel(Application app) {
        super(app);
        Intrinsics.checkParameterIsNotNull(app, "app");
        dao = MediaDatabase.getInstance((Context) app).albumDao();
        // switchMap drops the previous paged list and builds a new one each time the query args
        // change. Pages hold 50 albums with placeholders enabled, so the list reports its full
        // size before every page has loaded.
        LiveData data = Transformations.switchMap((LiveData) getQueryArgsData(), (Function) new Function() {
            public final LiveData<PagedList<AlbumModel>> apply(QueryArgs queryArgs) {
                AlbumsViewModel model = AlbumsViewModel.this;
                String query = AlbumsViewModel.getAlbumsQuery();
                SimpleSQLiteQuery sqlQuery = AlbumsViewModel.buildQueryFor(model, query, queryArgs);
                return new LivePagedListBuilder<>(AlbumsViewModel.getDao(AlbumsViewModel.this).getAlbumsPaged(sqlQuery),
                        new PagedList.Config.Builder().setPageSize(50).setEnablePlaceholders(true).build()).build();
            }

            @Override
            public Object apply(Object object) {
                return apply((QueryArgs) object);
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(data, "Transformations\n        \u2026()).build()\n            }");
        albums = data;
    }

    /**
     * Static accessor that lets the anonymous Function and AlbumFirstLetterLoader reach the
     * private dao.
     */
    public static final AlbumDao getDao(AlbumsViewModel albumsViewModel) {
        return albumsViewModel.dao;
    }

    static {
        // Once buildQuery adds GROUP BY AlbumId, COUNT(*) counts the Media rows of type 2 in each
        // album. The left joins keep rows whose album has no artist, source or artwork, while the
        // IS NOT NULL test drops rows with no album. MAX(Year) and MAX(Sources.Type) collapse each
        // group to one value.
        albumsQuery = "SELECT Albums.*, Artists.Name AS ArtistName, Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified, COUNT(*) AS MediaCount, MAX(Year) AS Year, MAX(Sources.Type) AS MaxSourceType FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Albums.ArtworkId=Artwork._id WHERE Media.Type=2 AND Albums._id IS NOT NULL";
        // Starts after the SELECT column list, so loadIds and the section loader can prepend their
        // own first column. It leaves out the Artwork and Sources joins because the filters
        // buildQuery appends, and the clauses orderBy returns, read only Media, Albums and Artists
        // columns.
        albumCountQuery = "COUNT(*) AS MediaCount FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Media.Type=2 AND Albums._id IS NOT NULL";
    }

    /**
     * Conditions are appended in a fixed order, and each ? gets its argument at the same moment,
     * so args stays aligned with the placeholders. Every filter starts with AND, so a base query
     * must end inside a WHERE clause.
     */
    private final SimpleSQLiteQuery buildQuery(String query_base, QueryArgs queryArgs) {
        List args = new ArrayList();
        StringBuilder query = new StringBuilder(query_base);
        // Only an explicit true restricts results to local files; null or false leaves this filter
        // off.
        if (Intrinsics.areEqual(queryArgs.getOfflineOnly(), Boolean.valueOf(true))) {
            query.append(" AND Media.LocalPath IS NOT NULL");
        }
        Long composerID = queryArgs.getComposerId();
        if (composerID != null) {
            query.append(" AND Media.ComposerId=?");
            Object obj = Long.valueOf(((Number) composerID).longValue());
            args.add(obj);
        }
        Long artistID = queryArgs.getArtistId();
        if (artistID != null) {
            query.append(" AND Albums.ArtistId=?");
            Object obj = Long.valueOf(((Number) artistID).longValue());
            args.add(obj);
        }
        Long genreID = queryArgs.getGenreId();
        if (genreID != null) {
            query.append(" AND Media.GenreId=?");
            Object obj = Long.valueOf(((Number) genreID).longValue());
            args.add(obj);
        }
        String filter = queryArgs.getQuery();
        if (filter != null) {
            // Each space-separated word must appear in the album name followed by the artist name.
            // For example, "abbey road" adds two LIKE tests, with '%abbey%' and '%road%'.
            for (String token : new Regex(" ").split(filter, 0)) {
                query.append(" AND Albums.Name||IFNULL(Artists.Name,'') LIKE ?");
                args.add("%" + token + "%");
            }
        }
        List sources = queryArgs.getSources();
        if (sources != null) {
            // Adds one placeholder per source id, so [3, 7] gives IN (?,?). An empty list gives IN
            // (), which SQLite accepts and which matches no rows.
            query.append(" AND Media.SourceId IN (");
            int i = 0;
            for (int size = sources.size(); i < size; i++) {
                query.append(i == sources.size() - 1 ? "?" : "?,");
                args.add(sources.get(i));
            }
            query.append(")");
        }
        // Grouping by album gives one result row per album and makes COUNT(*), MAX(Year) and
        // MAX(Sources.Type) per-album values.
        query.append(" GROUP BY AlbumId");
        String ordering = queryArgs.getOrderBy();
        if (ordering != null) {
            // The ordering text goes into the SQL as is, because ORDER BY terms cannot be bound.
            // It must be a valid clause, such as one returned by orderBy.
            query.append(" ORDER BY " + ordering);
        }
        return new SimpleSQLiteQuery(query.toString(), args.toArray());
    }

    /**
     * Static entry point that the anonymous paging Function and AlbumFirstLetterLoader use to
     * reach the private buildQuery.
     */
    public static final SimpleSQLiteQuery buildQueryFor(AlbumsViewModel albumsViewModel, String str, QueryArgs queryArgs) {
        SimpleSQLiteQuery sqlQuery = albumsViewModel.buildQuery(str, queryArgs);
        return sqlQuery;
    }

    @Override
    public List<AlbumModel> loadItems() {
        AlbumDao albumDao = this.dao;
        String query = albumsQuery;
        // Requires the query args to have been set; with no value yet, this throws
        // NullPointerException.
        Object value = getQueryArgsData().getValue();
        if (value == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
        return albumDao.getAlbumsForQuery(buildQuery(query, (QueryArgs) value));

    }

    @Override
    public List<Long> loadIds() {
        AlbumDao albumDao = this.dao;
        // Selects album ids with the same filters, grouping and ordering as loadItems, so the id
        // list follows the order of the item list.
        String query = "SELECT Albums._id, " + albumCountQuery;
        Object value = getQueryArgsData().getValue();
        if (value == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
        return albumDao.queryIds(buildQuery(query, (QueryArgs) value));
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        // The loader maps a column name to the first character of that column for each album
        // group, in the current filtered order.
        return buildSectionIndex(new AlbumFirstLetterLoader(this));
    }

    private static final class AlbumFirstLetterLoader extends Lambda<List<String>> implements Function1<String, List<String>> {
        private final AlbumsViewModel model;

        AlbumFirstLetterLoader(AlbumsViewModel albumsViewModel) {
            super(1);
            this.model = albumsViewModel;
        }

        @Override
        public final List<String> invoke(String column) {
            Intrinsics.checkParameterIsNotNull(column, "column");
            AlbumDao albumDao = getDao(this.model);
            // The column name is spliced into the SQL unbound, so it must be an expression valid
            // for these joins. For example, "Albums.SortName" gives SELECT
            // substr(Albums.SortName,1,1), COUNT(*) ..., which returns one string per album group.
            String query = "SELECT substr(" + column + ",1,1), " + getAlbumCountQuery();
            Object value = this.model.getQueryArgsData().getValue();
            if (value == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
            return albumDao.queryStrings(buildQueryFor(this.model, query, (QueryArgs) value));
        }
    }

    /**
     * Sort clause for a sorting value of the album list: 0 album name, 1 artist, 2 year, 6 date
     * added. Reversing flips only the first key; every order but the name gets the album name as
     * second key, so albums with the same artist, year or date stay in name order.
     */
    public static final String orderBy(kotlin.Pair<Integer, Boolean> sort) {
        // A null sort key falls back to sorting by album name.
        int sortBy = sort.getFirst() != null ? sort.getFirst() : 0;
        String collate = BaseViewModel.Companion.getCollateClause();
        String order;
        switch (sortBy) {
            case 0:
                order = "Albums.SortName" + collate;
                break;
            case 1:
                order = "Artists.SortName" + collate;
                break;
            case 2:
                order = "Year DESC";
                break;
            case 6:
                order = "Albums.DateAdded DESC";
                break;
            default:
                // Values 3, 4, 5 and any other number not listed throw instead of returning a
                // clause.
                throw new IllegalStateException("unhandled sorting value: " + sortBy);
        }
        if (Boolean.TRUE.equals(sort.getSecond())) {
            order = ContentUtils.reverseSortOrder(order);
        }
        // Example: (1, true) gives the reversed artist clause, then ", Albums.SortName" with the
        // collate clause, so ties within one artist stay in ascending name order.
        return sortBy == 0 ? order : order + ", Albums.SortName" + collate;
    }

    public static final String getAlbumCountQuery() {
        return albumCountQuery;
    }

    public static final String getAlbumsQuery() {
        return albumsQuery;
    }
}
