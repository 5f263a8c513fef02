/*
 * Serves playlist rows from the Collections table, joined with their artwork, both as a paged
 * LiveData and as plain lists for loadItems and the section index. All three paths pass the
 * current QueryArgs through buildFilteredQuery, which turns search words and a sort order into SQL
 * appended to a fixed base query. The paged list is rebuilt each time the inherited query-argument
 * LiveData changes. The other two paths read that LiveData's current value directly, so it must
 * hold a value first or a NullPointerException is thrown.
 */
package com.valreVel.db;

import android.app.Application;
import androidx.lifecycle.LiveData;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.arch.core.util.Function;
import kotlin.jvm.functions.Function1;
import unnamed.IndexedValue;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import unnamed.Playlist;
import unnamed.PlaylistDao;
import unnamed.QueryArgs;
import kotlin.text.Regex;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.lifecycle.Transformations;

public final class PlaylistsViewModel extends BaseViewModel<Playlist> {


    public static final PlaylistsViewModel.Companion Companion = new PlaylistsViewModel.Companion((DefaultConstructorMarker)null);
    /**
     * Assigned once in the static block at the end of the class; it has no WHERE clause, so
     * buildFilteredQuery opens one itself.
     */
    private static String baseQuery;
    private final LiveData<PagedList<Playlist>> playlists;
    private final PlaylistDao playlistDao;

    public final LiveData<PagedList<Playlist>> getPlaylists() {
        return this.playlists;
    }

    // Adds a name filter for each search word and the sort order to the base query.
    private final SimpleSQLiteQuery buildFilteredQuery(String baseQuery, QueryArgs queryArgs) {
        // Bound values, kept in the same order as the ? placeholders written into the builder.
        ArrayList args = new ArrayList();
        StringBuilder builder = new StringBuilder(baseQuery);
        if(queryArgs.getQuery() != null){
            // Splits on each single space, so two spaces in a row give an empty word whose pattern
            // "%%" matches every name.
            List<String> words = (new Regex(" ")).split(queryArgs.getQuery(), 0);
            if(words.size() > 0) {
                builder.append(" WHERE ");
                for (Iterator iterator = CollectionsKt.withIndex(words).iterator(); iterator.hasNext();) {
                    IndexedValue indexed = (IndexedValue) iterator.next();
                    // Only words after the first are joined with AND; "red car" gives "WHERE Name
                    // LIKE ? AND Name LIKE ?" with args "%red%" and "%car%".
                    if(indexed.getIndex() > 0) {
                        builder.append(" AND ");
                    }

                    builder.append("Name LIKE ?");
                    args.add("%" + (String) indexed.getValue() + "%");
                }
            }
        }

        // Must come after the WHERE clause for valid SQL; the sort text is inserted as written,
        // not bound as an argument.
        if(queryArgs.getOrderBy() != null){
            builder.append(" ORDER BY " + queryArgs.getOrderBy());
        }

        return new SimpleSQLiteQuery(builder.toString(), args.toArray());
    }

    @Override
    public List<Playlist> loadItems() {
        PlaylistDao dao = this.playlistDao;
        String query = baseQuery;
        Object queryArgs = this.getQueryArgsData().getValue();
        // Throws a NullPointerException when no query arguments have been posted yet.
        if(queryArgs == null) {
            Intrinsics.throwNpe();
        }

        return dao.queryPlaylists((SupportSQLiteQuery)buildFilteredQuery(query, (QueryArgs)queryArgs));

    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() {
        // A fresh lambda per call, bound to this view model so it can reach the DAO and the
        // current query arguments.
        return this.buildSectionIndex( new PlaylistsViewModel.PlaylistSectionIndex());
    }


    public PlaylistsViewModel(Application app) {

        super(app);
        PlaylistDao dao = MediaDatabase.getInstance( (Context)app).playlistDao();
        this.playlistDao = dao;

        // For every new QueryArgs value a new query and paged source are built, and observers of
        // the result switch to the newest one.
        final LiveData p = Transformations.switchMap(getQueryArgsData(),(Function<QueryArgs, LiveData<PagedList<Playlist>>>) new Function<QueryArgs,LiveData<PagedList<Playlist>>>()
        {
            public final LiveData<PagedList<Playlist>> apply(QueryArgs queryArgs) {
                SimpleSQLiteQuery query = PlaylistsViewModel.this.buildFilteredQuery(PlaylistsViewModel.baseQuery,queryArgs);
                LivePagedListBuilder pagedListBuilder = (new LivePagedListBuilder<>(PlaylistsViewModel.this.playlistDao.getPlaylistsFactory((SupportSQLiteQuery)query),
                        (new PagedList.Config.Builder()).setPageSize(50).setEnablePlaceholders(true).build()));
                return pagedListBuilder.build();
            }
        });

        this.playlists =  p;
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Given a column name, selects that column's first character for every playlist under the same
     * name filter and sort, so the letters line up with the rows shown.
     */
    final class PlaylistSectionIndex extends Lambda<List<String>> implements Function1<String, List<String>> {
        @Override
        public final List<String> invoke(String column) {

                PlaylistDao dao = PlaylistsViewModel.this.playlistDao;
                // This query has no WHERE, so the "WHERE Name LIKE ?" added by buildFilteredQuery
                // fits directly after it.
                String query = "SELECT substr(" + column + ",1,1) FROM Collections";
                Object queryArgs = PlaylistsViewModel.this.getQueryArgsData().getValue();
                if(queryArgs == null) {
                    Intrinsics.throwNpe();
                }

                return dao.querySectionLetters((SupportSQLiteQuery)buildFilteredQuery(query, (QueryArgs)queryArgs));

        }



        PlaylistSectionIndex() {
            // The 1 is the lambda's arity, matching the one column-name argument of invoke.
            super(1);
        }
    }

        static {
            baseQuery = "SELECT Collections.*, Artwork.LocalPath AS ArtworkLocalPath, Artwork.DateModified AS ArtworkDateModified FROM Collections  LEFT OUTER JOIN Artwork ON Collections.ArtworkId=Artwork._id";
        }
    }
