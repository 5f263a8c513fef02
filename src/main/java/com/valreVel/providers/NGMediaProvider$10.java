package com.valreVel.providers;

import android.content.ContentValues;

import java.io.File;
import java.util.HashMap;

import unnamed.FileSizeUtils;
import unnamed.TransactionalDatabase;

/**
 * Moves each media row to its new file path and re-points its FolderId at the folder that now
 * holds that file.
 */
class NGMediaProvider$10 extends NGMediaProvider.DatabaseTask {
    final NGMediaProvider provider;
    final HashMap<Long, String> newPaths;

    NGMediaProvider$10(NGMediaProvider provider, String name, HashMap<Long, String> newPaths) {
        provider.super(name);
        this.provider = provider;
        this.newPaths = newPaths;
    }

    @Override
    public void execute(TransactionalDatabase tdb) {
        String path;
        for (Long mediaId : newPaths.keySet()) {
            path = (String) newPaths.get(mediaId);
            String parent = new File(path).getParent();
            String folderPath = FileSizeUtils.normalizeFolderPath(provider.getContext(), parent);
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("LocalPath", path);
            // A result of -1 means no folder row matched, so FolderId is set to NULL rather than
            // left pointing at the old folder.
            long resolveFolderId = provider.resolveFolderId(tdb, folderPath);
            if (resolveFolderId != -1L) {
                contentValues.put("FolderId", Long.valueOf(resolveFolderId));
            } else {
                contentValues.putNull("FolderId");
            }
            // Exactly one row should match the _id; any other count is only logged, and the loop
            // continues with the next entry.
            if (tdb.update("Media", 0, contentValues, "_id=?", new String[]{String.valueOf(mediaId)}) != 1) {
                NGMediaProvider.LOG.error("error updating newPath for mediaId=" + mediaId);
            }
        }
    }
}
