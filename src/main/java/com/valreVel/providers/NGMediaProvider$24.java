package com.valreVel.providers;

import android.content.ContentValues;

import unnamed.CloudFile;
import unnamed.TransactionalDatabase;

/**
 * Links an existing local collection to a cloud playlist by storing its remote id and copying the
 * cloud name and dates onto it.
 */
class NGMediaProvider$24 extends NGMediaProvider.DatabaseTask {
    final NGMediaProvider provider;
    final String remoteId;
    final CloudFile playlist;
    final long collectionId;

    NGMediaProvider$24(NGMediaProvider provider, String name, String remoteId, CloudFile playlist,
            long collectionId) {
        provider.super(name);
        this.provider = provider;
        this.remoteId = remoteId;
        this.playlist = playlist;
        this.collectionId = collectionId;
    }

    @Override
    public void execute(TransactionalDatabase tdb) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("RemoteId", remoteId);
        contentValues.put("Name", playlist.name);
        // SortName is set to the raw name, so sorting uses the name as given.
        contentValues.put("SortName", playlist.name);
        contentValues.put("DateAdded", playlist.dateCreated);
        contentValues.put("DateModified", playlist.dateModified);
        // Zero updated rows means the collection id no longer exists, and the failure is only
        // logged.
        if (tdb.update("Collections", 0, contentValues, "_id=?", new String[]{String.valueOf(collectionId)}) == 0) {
            NGMediaProvider.LOG.error("error linking local playlist: " + playlist.name);
        }
    }
}
