package com.valreVel.providers;

import java.util.ArrayList;

import unnamed.TransactionalDatabase;

/**
 * Removes every media row that belongs to one source and tells the rest of the app which ids went
 * away.
 */
class NGMediaProvider$15 extends NGMediaProvider.DatabaseTask {
    final NGMediaProvider provider;
    final long sourceId;
    final ArrayList deletedIds;

    NGMediaProvider$15(NGMediaProvider provider, String name, long sourceId, ArrayList deletedIds) {
        provider.super(name);
        this.provider = provider;
        this.sourceId = sourceId;
        this.deletedIds = deletedIds;
    }

    @Override
    public void execute(TransactionalDatabase tdb) {
        int removed = tdb.delete("Media", "SourceId=?", new String[]{String.valueOf(sourceId)});
        // The follow-up message and broadcast are sent only when at least one row was removed;
        // deletedIds is supplied by the caller, not read back from the database.
        if (removed > 0) {
            NGMediaProvider.LOG.info("removed " + removed + " local media items");
            provider.backgroundHandler.sendEmptyMessage(4);
            provider.broadcastIdsDeleted(deletedIds);
        }
    }
}
