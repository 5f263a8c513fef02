package com.valreVel.providers;

import unnamed.TransactionalDatabase;

/**
 * Each null where clause skips that table entirely, so callers can prune artists, genres and
 * composers in any combination.
 */
class NGMediaProvider$14 extends NGMediaProvider.DatabaseTask {
    final NGMediaProvider provider;
    final String artistWhere;
    final String genreWhere;
    final String composerWhere;

    NGMediaProvider$14(NGMediaProvider provider, String name, String artistWhere, String genreWhere,
            String composerWhere) {
        provider.super(name);
        this.provider = provider;
        this.artistWhere = artistWhere;
        this.genreWhere = genreWhere;
        this.composerWhere = composerWhere;
    }

    @Override
    public void execute(TransactionalDatabase tdb) {
        if (artistWhere != null) {
            long deletedArtists = tdb.delete("Artists", artistWhere, null);
            NGMediaProvider.LOG.info("deleted " + deletedArtists + " artist records");
            // The lock is the old map object; the field is replaced inside it, and later lockers
            // then synchronize on the new map.
            synchronized (provider.artistsByName) {
                provider.artistsByName = provider.loadNameMap(tdb, "Artists");
            }
            // Observers are notified even when zero rows were deleted.
            provider.notifyUriChanged(NGMediaStore.Artist.contentUri);
        }
        if (genreWhere != null) {
            long deletedGenres = tdb.delete("Genres", genreWhere, null);
            NGMediaProvider.LOG.info("deleted " + deletedGenres + " genre records");
            synchronized (provider.genresByName) {
                provider.genresByName = provider.loadNameMap(tdb, "Genres");
            }
            provider.notifyUriChanged(NGMediaStore.Genre.contentUri);
        }
        if (composerWhere != null) {
            long deletedComposers = tdb.delete("Composers", composerWhere, null);
            NGMediaProvider.LOG.info("deleted " + deletedComposers + " composer records");
            synchronized (provider.composersByName) {
                provider.composersByName = provider.loadNameMap(tdb, "Composers");
            }
            provider.notifyUriChanged(NGMediaStore.Composer.contentUri);
        }
    }
}
