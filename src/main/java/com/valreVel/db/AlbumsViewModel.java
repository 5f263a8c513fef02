package com.valreVel.db;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.Album;
import unnamed.AlbumDao;
import unnamed.DefaultConstructorMarker;
import unnamed.Function;
import unnamed.Function1;
import unnamed.Intrinsics;
import unnamed.Lambda;
import unnamed.LivePagedListBuilder;
import unnamed.PagedList;
import unnamed.QueryArgs;
import unnamed.Regex;
import unnamed.SimpleSQLiteQuery;
import unnamed.Transformations;

/**
 * Paged album list that can be filtered by local files, composer, artist, genre, name tokens and
 * sources; it also supplies ids and first-letter section data.
 */
public final class AlbumsViewModel extends BaseViewModel<Album> {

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
    private final LiveData<PagedList<Album>> albums;

    public final LiveData<PagedList<Album>> getAlbums() {
        return albums;
    }

    public AlbumsViewModel(Application app) {
        super(app);
        Intrinsics.checkParameterIsNotNull(app, "app");
        dao = MediaDatabase.companion.getInstance((Context) app).albumDao();
        // switchMap rebuilds the paged source each time the query arguments change, so the list
        // always reflects the latest filter.
        LiveData data = Transformations.switchMap((LiveData) getQueryArgsData(), (Function) new Function() {
            public final LiveData<PagedList<Album>> apply(QueryArgs queryArgs) {
                AlbumsViewModel model = AlbumsViewModel.this;
                String query = AlbumsViewModel.getAlbumsQuery();
                SimpleSQLiteQuery sqlQuery = AlbumsViewModel.buildQueryFor(model, query, queryArgs);
                return new LivePagedListBuilder<>(AlbumsViewModel.getDao(AlbumsViewModel.this).getPagedAlbums(sqlQuery),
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

    public static final AlbumDao getDao(AlbumsViewModel albumsViewModel) {
        return albumsViewModel.dao;
    }

    static {
        // Rows start from Media and are grouped by album later, so MediaCount counts the album's
        // tracks of type 2. Year and MaxSourceType take the maximum across those tracks.
        albumsQuery = "SELECT Albums.*, Artists.Name AS ArtistName, Artwork.LocalPath AS ArtworkLocalPath, Artwork.VibrantColor AS ArtworkVibrantColor, Artwork.DateModified AS ArtworkDateModified, COUNT(*) AS MediaCount, MAX(Year) AS Year, MAX(Sources.Type) AS MaxSourceType FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id LEFT OUTER JOIN Artwork ON Albums.ArtworkId=Artwork._id WHERE Media.Type=2 AND Albums._id IS NOT NULL";
        // This has no SELECT head; callers put their own first column in front, such as an id or a
        // first letter.
        albumCountQuery = "COUNT(*) AS MediaCount FROM Media LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id LEFT OUTER JOIN Artists ON Albums.ArtistId=Artists._id WHERE Media.Type=2 AND Albums._id IS NOT NULL";
    }

    /**
     * Appended clauses rely on the base query already ending in a WHERE, so each one starts with
     * AND. Placeholders and args are added in the same order so they line up.
     */
    private final SimpleSQLiteQuery buildQuery(String query_base, QueryArgs queryArgs) {
        List args = new ArrayList();
        StringBuilder query = new StringBuilder(query_base);
        if (Intrinsics.areEqual(queryArgs.getLocalOnly(), Boolean.valueOf(true))) {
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
        String filter = queryArgs.getFilter();
        if (filter != null) {
            // Each space-separated token must match on its own. For example, "abbey road" adds two
            // LIKE clauses, %abbey% and %road%. Consecutive spaces yield an empty token whose %%
            // pattern matches everything.
            for (String token : new Regex(" ").split(filter, 0)) {
                // Album and artist names are joined with no separator, so a token can match across
                // the boundary between them.
                query.append(" AND Albums.Name||Artists.Name LIKE ?");
                args.add("%" + token + "%");
            }
        }
        List sources = queryArgs.getSourceIds();
        if (sources != null) {
            // An empty source list gives "IN ()", which SQLite accepts and which matches no rows.
            query.append(" AND Media.SourceId IN (");
            int i = 0;
            for (int size = sources.size(); i < size; i++) {
                // Adds one placeholder per source, with commas between them. For example, 3
                // sources give "?,?,?".
                query.append(i == sources.size() - 1 ? "?" : "?,");
                args.add(sources.get(i));
            }
            query.append(")");
        }
        query.append(" GROUP BY AlbumId");
        String ordering = queryArgs.getOrdering();
        if (ordering != null) {
            // The ordering string is inserted as raw SQL, not bound as an argument, so it must be
            // a valid ORDER BY expression.
            query.append(" ORDER BY " + ordering);
        }
        return new SimpleSQLiteQuery(query.toString(), args.toArray());
    }

    public static final SimpleSQLiteQuery buildQueryFor(AlbumsViewModel albumsViewModel, String str, QueryArgs queryArgs) {
        SimpleSQLiteQuery sqlQuery = albumsViewModel.buildQuery(str, queryArgs);
        return sqlQuery;
    }

    @Override
    public List<Album> loadItems() {
        AlbumDao albumDao = this.dao;
        String query = albumsQuery;
        Object value = getQueryArgsData().getValue();
        if (value == null) {
            // These loaders need query arguments to have been set first; without them they throw a
            // NullPointerException.
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
        return albumDao.getAlbums(buildQuery(query, (QueryArgs) value));

    }

    @Override
    public List<Long> loadIds() {
        AlbumDao albumDao = this.dao;
        String query = "SELECT Albums._id, " + albumCountQuery;
        Object value = getQueryArgsData().getValue();
        if (value == null) {
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
        return albumDao.getAlbumIds(buildQuery(query, (QueryArgs) value));
    }

    @Override
    public HashMap<Integer, String> loadSectionIndex() throws Throwable {
        return buildSectionIndex(new AlbumFirstLetterLoader(this));
    }

    private static final class AlbumFirstLetterLoader extends Lambda implements Function1<String, List<? extends String>> {
        private final AlbumsViewModel model;

        AlbumFirstLetterLoader(AlbumsViewModel albumsViewModel) {
            super(1);
            this.model = albumsViewModel;
        }

        @Override
        public final List<String> invoke(String column) {
            Intrinsics.checkParameterIsNotNull(column, "column");
            AlbumDao albumDao = getDao(this.model);
            // The first letter of the given column is selected under the same filters and
            // grouping, giving one letter per album for the section index.
            String query = "SELECT substr(" + column + ",1,1), " + getAlbumCountQuery();
            Object value = this.model.getQueryArgsData().getValue();
            if (value == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(value, "_queryArgs.value!!");
            return albumDao.getSectionLetters(buildQueryFor(this.model, query, (QueryArgs) value));
        }
    }

    public static final String getAlbumCountQuery() {
        return albumCountQuery;
    }

    public static final String getAlbumsQuery() {
        return albumsQuery;
    }
}
