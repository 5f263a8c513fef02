package com.valreVel.providers;

import android.content.ContentValues;

import unnamed.TransactionalDatabase;

/**
 * Unlinks every collection from the cloud at once.
 */
class NGMediaProvider$28 extends NGMediaProvider.DatabaseTask {
    final NGMediaProvider provider;

    NGMediaProvider$28(NGMediaProvider provider, String name) {
        provider.super(name);
        this.provider = provider;
    }

    @Override
    public void execute(TransactionalDatabase tdb) {
        ContentValues contentValues = new ContentValues(1);
        contentValues.putNull("RemoteId");
        // A null where clause updates every row in Collections.
        tdb.update("Collections", 0, contentValues, null, null);
    }
}
