package com.valreVel.providers;

import unnamed.TransactionalDatabase;

/**
 * Deletes folder rows matching the given where clause, then drops every cached folder id so stale
 * ids are not handed out.
 */
class NGMediaProvider$11 extends NGMediaProvider.DatabaseTask {
    final NGMediaProvider provider;
    final String where;

    NGMediaProvider$11(NGMediaProvider provider, String name, String where) {
        provider.super(name);
        this.provider = provider;
        this.where = where;
    }

    @Override
    public void execute(TransactionalDatabase tdb) {
        tdb.delete("Folders", where, null);
        // The whole cache is cleared, not just the deleted entries, because the where clause does
        // not say which ids went away.
        synchronized (provider.folderIdCache) {
            provider.folderIdCache.clear();
        }
    }
}
