/*
 * Serves the artist list from Media grouped by artist. QueryArgs' queryTrackArtists flag chooses
 * between each track's own artist and the artist of its album. The constructor turns each new
 * QueryArgs value into a fresh paged list through switchMap, while loadItems, loadIds and the
 * section index loader run non-paged queries for the current value. The full query and the count
 * query both go through buildFilteredQuery, which appends the same filters, grouping and ordering,
 * so these results agree on which artists appear.
 */
package com.valreVel.db;

import android.app.Application;
import androidx.lifecycle.LiveData;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ArtistModel;
import unnamed.ArtistDao;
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

public final class ArtistsViewModel extends BaseViewModel<ArtistModel> {

    private final ArtistDao dao;
    private final LiveData<PagedList<ArtistModel>> artists;

    public final LiveData<PagedList<ArtistModel>> getArtists() {
        return artists;
    }

    public ArtistsViewModel(Application app) {
        super(app);
        Intrinsics.checkParameterIsNotNull(app, "app");
        dao = MediaDatabase.getInstance((Context) app).artistDao();
        // Pages hold 50 artists with placeholders enabled, and each new QueryArgs value replaces
        // the previous paged list.
        LiveData data = Transformations.switchMap((LiveData) getQueryArgsData(), (Function) new Function() {
            public final LiveData<PagedList<ArtistModel>> apply(QueryArgs queryArgs) {
                ArtistsViewModel model = ArtistsViewModel.this;
                SimpleSQLiteQuery sqlQuery = ArtistsViewModel.buildQueryFor(model, queryArgs);
                return new LivePagedListBuilder<>(ArtistsViewModel.getDao(ArtistsViewModel.this).getArtistsFactory(sqlQuery),
                        new PagedList.Config.Builder().setPageSize(50).setEnablePlaceholders(true).build()).build();
            }

            @Override
            public Object apply(Object object) {
                return apply((QueryArgs) object);
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(data, "Transformations\n        \u2026()).build()\n            }");
        artists = data;
    }

    /**
     * Static accessor that lets the anonymous Function and ArtistFirstLetterLoader reach the
     * private dao.
     */
    public static final ArtistDao getDao(ArtistsViewModel artistsViewModel){
        return artistsViewModel.dao;
    }
    private final SimpleSQLiteQuery buildArtistsQuery(QueryArgs queryArgs) {
        // When queryTrackArtists is true, Artists joins on Media.ArtistId, so Media rows count
        // toward the artist set on them. Otherwise the join goes through Albums.ArtistId, so rows
        // count toward their album's artist. Once grouped, COUNT(DISTINCT AlbumId) gives the
        // number of albums per artist.
        String str = "SELECT Artists.*, COUNT(*) AS MediaCount, COUNT(DISTINCT AlbumId) AS AlbumCount, Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified, MAX(Sources.Type) AS MaxSourceType FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id" + (Intrinsics.areEqual((Object) queryArgs.getQueryTrackArtists(), (Object) true) ? " LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id" : " LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id") + " LEFT OUTER JOIN Artwork ON Artists.ArtworkId=Artwork._id WHERE Media.Type=2 AND Artists._id IS NOT NULL";
        return buildFilteredQuery(str, queryArgs);
    }

    public static final SimpleSQLiteQuery buildQueryFor(ArtistsViewModel artistsViewModel, QueryArgs queryArgs) {
        SimpleSQLiteQuery sqlQuery = artistsViewModel.buildArtistsQuery(queryArgs);
        return sqlQuery;
    }
    public static final SimpleSQLiteQuery buildCountQueryFor(ArtistsViewModel artistsViewModel, String countColumn, QueryArgs queryArgs) {
        SimpleSQLiteQuery sqlQuery = artistsViewModel.buildCountQuery(countColumn, queryArgs);
        return sqlQuery;
    }
    /**
     * Only the offline, name and source filters apply here; the composer, artist and genre ids in
     * QueryArgs are not read. The base query must end inside a WHERE clause, because every filter
     * starts with AND.
     */
    private final SimpleSQLiteQuery buildFilteredQuery(String query_base, QueryArgs queryArgs) {
        List args = new ArrayList();
        StringBuilder query = new StringBuilder(query_base);
        if (Intrinsics.areEqual((Object) queryArgs.getOfflineOnly(), (Object) true)) {
            query.append(" AND Media.LocalPath IS NOT NULL");
        }
        String filter = queryArgs.getQuery();
        if (filter != null) {
            // Each space-separated word must occur in the artist name. For example, "the band"
            // requires both '%the%' and '%band%'.
            for (String token : new Regex(" ").split(filter, 0)) {
                query.append(" AND Artists.Name LIKE ?");
                args.add("%" + token + "%");
            }
        }
        List sources = queryArgs.getSources();
        if (sources != null) {
            query.append(" AND Media.SourceId IN (");
            int i = 0;
            for (int size = sources.size(); i < size; i++) {
                // Adds one placeholder per source id. An empty list gives IN (), which SQLite
                // accepts and which matches no rows.
                query.append(i == sources.size() - 1 ? "?" : "?,");
                args.add(sources.get(i));
            }
            query.append(")");
        }
        // The grouping reads the same flag as the joins in buildArtistsQuery and buildCountQuery,
        // so rows group on the column that Artists was joined through.
        query.append(" GROUP BY " + (Intrinsics.areEqual((Object) queryArgs.getQueryTrackArtists(), (Object) true) ? "Media.ArtistId" : "Albums.ArtistId"));
        String ordering = queryArgs.getOrderBy();
        if (ordering != null) {
            query.append(" ORDER BY " + ordering);
        }
        return new SimpleSQLiteQuery(query.toString(), args.toArray());
    }

    private final SimpleSQLiteQuery buildCountQuery(String countColumn, QueryArgs queryArgs) {
        // A leaner query for ids and section letters: the caller's column comes first, and the
        // Artwork and Sources joins are left out. The filters that buildFilteredQuery appends read
        // only Media and Artists columns.
        String str = "SELECT " + countColumn + ", COUNT(*) AS MediaCount, COUNT(DISTINCT AlbumId) AS AlbumCount FROM Media" + (Intrinsics.areEqual((Object) queryArgs.getQueryTrackArtists(), (Object) true) ? " LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id" : " LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id") + " WHERE Media.Type=2 AND Artists._id IS NOT NULL";
        return buildFilteredQuery(str, queryArgs);
    }

    @Override
    public List<ArtistModel> loadItems() {
        ArtistDao artistDao = this.dao;
        // Throws NullPointerException if no query args have been set yet.
        Object value = getQueryArgsData().getValue();
        if (value == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
        return artistDao.getArtists(buildArtistsQuery((QueryArgs) value));

    }

    @Override
    public List<Long> loadIds() {
        ArtistDao artistDao = this.dao;
        Object value = getQueryArgsData().getValue();
        if (value == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
        // With Artists._id as the first column, the result holds one id per artist group, filtered
        // and ordered like loadItems.
        return artistDao.queryIds(buildCountQuery("Artists._id", (QueryArgs) value));
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        return buildSectionIndex(new ArtistFirstLetterLoader(this));
    }

    private static final class ArtistFirstLetterLoader extends Lambda<List<String>> implements Function1<String, List<String>> {
        private final ArtistsViewModel model;

        ArtistFirstLetterLoader(ArtistsViewModel artistsViewModel) {
            super(1);
            this.model = artistsViewModel;
        }

        @Override
        public final List<String> invoke(String column) {
            Intrinsics.checkParameterIsNotNull(column, "column");
            ArtistDao artistDao = ArtistsViewModel.getDao(this.model);
            ArtistsViewModel artistsViewModel = this.model;
            // The column is wrapped unbound in substr(...,1,1) and becomes the count query's first
            // column, so the query returns one leading character per artist group.
            String countColumn = "substr(" + column + ",1,1)";
            Object value = this.model.getQueryArgsData().getValue();
            if (value == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
            return artistDao.queryStrings(ArtistsViewModel.buildCountQueryFor(artistsViewModel, countColumn, (QueryArgs) value));
        }
    }
}
