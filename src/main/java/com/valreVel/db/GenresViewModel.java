/*
 * Runs grouped, filtered queries over songs by genre and publishes them as a paged list that is
 * rebuilt for each new set of query arguments. Synchronous loaders for items, ids and first-letter
 * section data sit alongside it. All four paths go through buildQuery, which appends to a base
 * ending in a WHERE clause and then groups by genre.
 */
package com.valreVel.db;

import android.app.Application;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.GenreWithCounts;
import unnamed.GenreDao;
import unnamed.QueryArgs;
import androidx.sqlite.db.SimpleSQLiteQuery;

public final class GenresViewModel extends BaseViewModel<GenreWithCounts> {

    private final GenreDao genreDao;
    private final LiveData<PagedList<GenreWithCounts>> genres;

    public GenresViewModel(Application app) {
        super(app);
        genreDao = MediaDatabase.getInstance(app).genreDao();
        // switchMap drops the old paged list when the arguments change; pages hold 50 rows, with
        // placeholders enabled.
        genres = Transformations
                .switchMap(getQueryArgsData(), (queryArgs) ->
                        new LivePagedListBuilder<>(genreDao.createGenrePagingFactory(buildQuery(baseQuery, queryArgs)),
                                new PagedList.Config.Builder().setPageSize(50).setEnablePlaceholders(true).build()).build());
    }

    /**
     * Each filter begins with AND because the base already has a WHERE. Search terms are split on
     * single spaces and every term must match the genre name, so "jazz rock" needs both "%jazz%"
     * and "%rock%". Source ids become one placeholder each, the last without a comma, so [1, 2, 5]
     * yields "IN (?,?,?)".
     */
    private SimpleSQLiteQuery buildQuery(String baseQuery, QueryArgs queryArgs) {
        ArrayList<Object> params = new ArrayList<>();
        StringBuilder baseSQL = new StringBuilder(baseQuery);
        if (Boolean.TRUE.equals(queryArgs.getOfflineOnly()))
            baseSQL.append(" AND Media.LocalPath IS NOT NULL");
        String search = queryArgs.getQuery();
        if (search != null) for (String term: search.split(" ", -1))
        {
            baseSQL.append(" AND Genres.Name LIKE ?");
            params.add("%"+term+"%");
        }
        List<Long> sources = queryArgs.getSources();
        if (sources != null) {
            baseSQL.append(" AND Media.SourceId IN (");
            for (int index = 0, count = sources.size(); index < count; index++) {
                baseSQL.append((index == (sources.size() - 1)) ? "?" : "?,");
                params.add(sources.get(index));
            }
            baseSQL.append(")");
        }
        // Grouping comes after the filters, so the counts cover only matching songs, with one row
        // per genre.
        baseSQL.append(" GROUP BY Media.GenreId");
        String sort = queryArgs.getOrderBy();
        if (sort != null)
            baseSQL.append(" ORDER BY " + sort);
        return new SimpleSQLiteQuery(baseSQL.toString(), params.toArray());
    }

    @Override
    public List<GenreWithCounts> loadItems() {
        // Reads the current arguments synchronously, so they must already be set.
        return genreDao.queryGenres(buildQuery(baseQuery, getQueryArgsData().getValue()));
    }

    @Override
    public List<Long> loadIds() {
        // Replaces the full SELECT with the id plus the countQuery columns. countQuery has its own
        // FROM and WHERE, so the appended filters still fit.
        return genreDao.queryIds(buildQuery("SELECT Genres._id, "+countQuery, getQueryArgsData().getValue()));
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        return buildSectionIndex(column ->
                genreDao.queryStrings(buildQuery("SELECT substr("+column+",1,1), "+countQuery, getQueryArgsData().getValue())));
    }

    public final LiveData<PagedList<GenreWithCounts>> getGenres() {
        return genres;
    }

    /**
     * Songs without a matching genre row are excluded by the Genres._id IS NOT NULL test.
     * MaxSourceType is the highest source type among a genre's songs.
     */
    private static String baseQuery =
            "SELECT Genres.*, " +
                    "COUNT(DISTINCT ArtistId) AS ArtistCount, " +
                    "COUNT(DISTINCT AlbumId) AS AlbumCount, " +
                    "COUNT(*) AS MediaCount, " +
                    "MAX(Sources.Type) AS MaxSourceType " +
                    "FROM Media " +
                    "LEFT OUTER JOIN Genres ON Media.GenreId=Genres._id " +
                    "LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
                    "WHERE Media.Type=2 AND Genres._id IS NOT NULL";
    private static String countQuery = "COUNT(DISTINCT AlbumId) AS AlbumCount, COUNT(*) AS MediaCount FROM Media LEFT OUTER JOIN Genres ON Media.GenreId=Genres._id WHERE Media.Type=2 AND Genres._id IS NOT NULL";
}
