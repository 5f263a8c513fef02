/*
 * Builds filtered, sorted SQL queries over the Media table grouped by composer, and exposes the
 * results as a paged list that reloads whenever the query arguments change. The constructor
 * switch-maps the arguments LiveData to a new LivePagedListBuilder, so each new QueryArgs replaces
 * the previous paged list. The paged list and the one-shot loaders for items, ids and section
 * letters all share buildQuery and differ only in their SELECT prefix.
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

import unnamed.ComposerItem;
import unnamed.ComposerDao;
import unnamed.QueryArgs;
import androidx.sqlite.db.SimpleSQLiteQuery;

public final class ComposersViewModel extends BaseViewModel<ComposerItem> {

    private final ComposerDao composerDao;
    private final LiveData<PagedList<ComposerItem>> composers;

    public ComposersViewModel(Application app) {
        super(app);
        composerDao = MediaDatabase.getInstance(app).composerDao();
        // Pages hold 50 rows, and placeholders are enabled so the list reports its full size
        // before every page has loaded.
        composers = Transformations
                .switchMap(getQueryArgsData(), (queryArgs) ->
                        new LivePagedListBuilder<>(composerDao.getComposerDataSourceFactory(buildQuery(baseQuery, queryArgs)),
                                new PagedList.Config.Builder().setPageSize(50).setEnablePlaceholders(true).build()).build());
    }

    /**
     * Filters are appended to a base that already ends in a WHERE clause, so each one starts with
     * AND. For the query "bach fugue" and sources [3, 7], it adds two Composers.Name LIKE ?
     * clauses bound to "%bach%" and "%fugue%", then " AND Media.SourceId IN (?,?)" bound to 3 and
     * 7. Splitting with limit -1 keeps empty terms, so a trailing space adds a "%%" term.
     */
    private SimpleSQLiteQuery buildQuery(String baseQuery, QueryArgs queryArgs) {
        ArrayList<Object> params = new ArrayList<>();
        StringBuilder baseSQL = new StringBuilder(baseQuery);
        if (Boolean.TRUE.equals(queryArgs.getOfflineOnly()))
            baseSQL.append(" AND Media.LocalPath IS NOT NULL");
        String search = queryArgs.getQuery();
        if (search != null) for (String term: search.split(" ", -1))
        {
            baseSQL.append(" AND Composers.Name LIKE ?");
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
        // Filters must come before GROUP BY, and grouping by composer turns the COUNT and MAX
        // columns into per-composer totals.
        baseSQL.append(" GROUP BY Media.ComposerId");
        String sort = queryArgs.getOrderBy();
        if (sort != null)
            baseSQL.append(" ORDER BY " + sort);
        return new SimpleSQLiteQuery(baseSQL.toString(), params.toArray());
    }

    @Override
    public List<ComposerItem> loadItems() {
        // The current arguments are read synchronously, so the arguments LiveData must already
        // hold a value.
        return composerDao.queryComposers(buildQuery(baseQuery, getQueryArgsData().getValue()));
    }

    @Override
    public List<Long> loadIds() {
        // The prefix reuses countQuery, which carries its own FROM and WHERE, so buildQuery's AND
        // filters still attach to a WHERE clause.
        return composerDao.queryIds(buildQuery("SELECT Composers._id, "+countQuery, getQueryArgsData().getValue()));
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        return buildSectionIndex(column ->
                composerDao.queryStrings(buildQuery("SELECT substr("+column+",1,1), "+countQuery, getQueryArgsData().getValue())));
    }

    public final LiveData<PagedList<ComposerItem>> getComposers() {
        return composers;
    }

    private static String baseQuery =
            "SELECT Composers.*, " +
                    "COUNT(DISTINCT ArtistId) AS ArtistCount, " +
                    "COUNT(DISTINCT AlbumId) AS AlbumCount, " +
                    "COUNT(*) AS MediaCount, " +
                    "MAX(Sources.Type) AS MaxSourceType " +
                    "FROM Media " +
                    "LEFT OUTER JOIN Composers ON Media.ComposerId=Composers._id " +
                    "LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
                    "WHERE Media.Type=2 AND Composers._id IS NOT NULL";
    private static String countQuery = "COUNT(DISTINCT AlbumId) AS AlbumCount, COUNT(*) AS MediaCount FROM Media LEFT OUTER JOIN Composers ON Media.ComposerId=Composers._id WHERE Media.Type=2 AND Composers._id IS NOT NULL";
}
