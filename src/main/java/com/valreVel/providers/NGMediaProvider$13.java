package com.valreVel.providers;

import unnamed.TransactionalDatabase;

/**
 * Deletes album rows matching the where clause and rebuilds both album lookup maps from what is
 * left.
 */
class NGMediaProvider$13 extends NGMediaProvider.DatabaseTask {
    final NGMediaProvider provider;
    final String where;

    NGMediaProvider$13(NGMediaProvider provider, String name, String where) {
        provider.super(name);
        this.provider = provider;
        this.where = where;
    }

    @Override
    public void execute(TransactionalDatabase tdb) {
        long deleted = tdb.delete("Albums", where, null);
        NGMediaProvider.LOG.info("deleted " + deleted + " album records");
        // Both maps are replaced while holding the old albumIdsByKey object as the lock, so
        // readers locking it see a consistent pair.
        synchronized (provider.albumIdsByKey) {
            provider.albumIdsByKey = provider.loadAlbumMap(tdb);
            provider.albumsByName = provider.loadNameMap(tdb, "Albums");
        }
        provider.notifyUriChanged(NGMediaStore.Album.contentUri);
    }
}
