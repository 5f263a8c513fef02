/*
 * Serves video rows, those Media entries whose Type is 1, joined with their source type and
 * artwork, both as a paged LiveData and as plain lists for loadItems and the section index.
 * buildFilteredQuery turns the current QueryArgs (offline-only flag, search words, source ids and
 * sort order) into AND clauses and bound arguments appended to a base query that already ends in a
 * WHERE clause. The paged list is rebuilt on every change of the inherited query-argument
 * LiveData. loadItems and the section index read that LiveData's current value, which must not be
 * null.
 */
package com.valreVel.db;

import android.app.Application;
import androidx.lifecycle.LiveData;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.lifecycle.Transformations;
import unnamed.Video;
import unnamed.SongDao;

public final class VideosViewModel extends BaseViewModel<Video> {
   private final LiveData<PagedList<Video>> videos;
   private final SongDao videoDao;

    public final LiveData<PagedList<Video>> getVideos() {
        return this.videos;
    }

    // Adds availability, title search, source and sort clauses to the base query.
    private final SimpleSQLiteQuery buildFilteredQuery(String baseQuery, QueryArgs queryArgs) {
        // Bound values, appended in the same order as their ? placeholders: search words first,
        // then source ids.
        ArrayList args = new ArrayList();
        StringBuilder builder = new StringBuilder(baseQuery);

        // Compared with Boolean true, so a null flag counts as false and adds no clause.
        if (Intrinsics.areEqual(queryArgs.getOfflineOnly(),Boolean.valueOf(true))) {
            // Every filter starts with AND because both base queries passed in already end in
            // "WHERE ... Type=1".
            builder.append(" AND Media.LocalPath IS NOT NULL");
        }

        if (queryArgs.getQuery() != null) {
            List<String> words = (new Regex(" ")).split(queryArgs.getQuery(), 0);
            int wordCount = words.size();

            for(int wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
                String word = words.get(wordIndex);
                // Each word narrows the result further; "big cat" needs both "%big%" and "%cat%"
                // in the title.
                builder.append(" AND Media.Title LIKE ?");
                args.add("%" + word + "%");
            }
        }

        if( queryArgs.getSources() != null) {
            builder.append(" AND Media.SourceId IN (");
            int sourceCount = queryArgs.getSources().size();

            for(int sourceIndex = 0; sourceIndex < sourceCount; ++sourceIndex) {
                String placeholder;
                // The last placeholder gets no comma; three sources give "IN (?,?,?)" with the
                // three ids bound in list order.
                if(sourceIndex == queryArgs.getSources().size()-1) {
                    placeholder = "?";
                } else {
                    placeholder = "?,";
                }

                builder.append(placeholder);
                args.add(queryArgs.getSources().get(sourceIndex));
            }

            builder.append(")");
        }

        // Appended last so it follows every WHERE condition; the text is inserted as written, not
        // bound.
        if(queryArgs.getOrderBy() != null){
            builder.append(" ORDER BY " +queryArgs.getOrderBy());
        }

        return new SimpleSQLiteQuery(builder.toString(), args.toArray());
    }


    @Override
    public List<Video> loadItems() {

        SongDao dao = this.videoDao;
        String query = baseQuery;
        Object queryArgs = this.getQueryArgsData().getValue();
        // Throws a NullPointerException when no query arguments have been posted yet.
        if (queryArgs == null) {
            Intrinsics.throwNpe();
        }

            return dao.getMediaItemsByQuery((SupportSQLiteQuery) buildFilteredQuery(query, (QueryArgs) queryArgs));
    }

    @Override
    public HashMap<Integer,String> loadSectionIndex() {
        // A fresh lambda per call, bound to this view model for access to its DAO and query
        // arguments.
        return this.buildSectionIndex(new VideoSectionIndex());
    }

    public static final Companion Companion = new VideosViewModel.Companion((DefaultConstructorMarker)null);
    /**
     * The concatenated 1 limits every result to Media rows whose Type is 1, and gives later AND
     * clauses a WHERE to attach to.
     */
    private static String baseQuery = "SELECT Media._id AS _id, Media.LocalPath AS LocalPath, Media.Title AS Title, Media.Duration AS Duration, Media.Pinned AS Pinned, Artwork.LocalPath AS ArtworkPath, Sources.Type AS SourceType FROM Media LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artwork ON Media.ArtworkId=Artwork._id WHERE Media.Type=" + 1;

    public VideosViewModel(Application app) {
        super(app);
        SongDao dao = MediaDatabase.getInstance((Context)app).songDao();
        this.videoDao = dao;

        // Each new QueryArgs value yields a new query and paged source; observers of the result
        // move to the newest one.
        final LiveData p = Transformations.switchMap(getQueryArgsData(),(Function<QueryArgs, LiveData<PagedList<Video>>>) new Function<QueryArgs,LiveData<PagedList<Video>>>()
        {
            public final LiveData<PagedList<Video>> apply(QueryArgs queryArgs) {
                SimpleSQLiteQuery query = VideosViewModel.this.buildFilteredQuery(VideosViewModel.baseQuery,queryArgs);
                LivePagedListBuilder pagedListBuilder = (new LivePagedListBuilder<>(VideosViewModel.this.videoDao.getMediaItemsPagedByQuery((SupportSQLiteQuery)query),
                    (new PagedList.Config.Builder()).setPageSize(50).setEnablePlaceholders(true).build()));
                return pagedListBuilder.build();
            }
        });
        this.videos =  p;
    }


    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Given a column name, returns the first character of that column for each video, filtered and
     * sorted like the visible list so section letters line up with rows.
     */
    final class VideoSectionIndex extends Lambda<List<String>> implements Function1<String, List<String>> {
        @Override
        public final List<String> invoke(String column) {
            SongDao dao = VideosViewModel.this.videoDao;
            // Reads Media alone, without the joins of the base query; the filter clauses refer
            // only to Media columns, so they still apply.
            String query = "SELECT substr(" + column + ",1,1) FROM Media WHERE Type=1";
            Object queryArgs = VideosViewModel.this.getQueryArgsData().getValue();
            if (queryArgs == null) {
                Intrinsics.throwNpe();
            }

            return dao.getStrings((SupportSQLiteQuery) buildFilteredQuery(query,(QueryArgs)queryArgs));
        }

        VideoSectionIndex() {
            // The 1 is the lambda's arity, one column-name argument.
            super(1);
        }
    }

}
