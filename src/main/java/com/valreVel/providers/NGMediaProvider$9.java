/*
 * Applies new file paths to Media rows. For each media id in the captured map it stores the new
 * LocalPath and, when the new parent directory resolves to a known folder, that FolderId.
 */
package com.valreVel.providers;

import android.content.ContentValues;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.FileSizes;
import unnamed.SqlDatabase;

class NGMediaProvider$9
  extends NGMediaProvider.DbTask
{
  final NGMediaProvider provider;
  final HashMap pathsByMediaId;

  NGMediaProvider$9(NGMediaProvider provider, String taskName, HashMap pathsByMediaId)
  {
    provider.super(taskName);
    this.provider = provider;
    this.pathsByMediaId = pathsByMediaId;
  }
  
  @Override
  public void execute(SqlDatabase db)
  {
    Iterator iterator = this.pathsByMediaId.keySet().iterator();
    while (iterator.hasNext())
    {
      Long mediaId = (Long)iterator.next();
      String newPath = (String)this.pathsByMediaId.get(mediaId);
      String folderPath = FileSizes.resolveFolderPath(this.provider.getContext(), new File(newPath).getParent());
      ContentValues values = new ContentValues(1);
      values.put("LocalPath", newPath);
      long folderId = NGMediaProvider.access$2400(this.provider, db, folderPath);
      // A folder id of -1 leaves FolderId out of the update, so the row keeps its previous folder
      // link.
      if (folderId != -1L) {
        values.put("FolderId", Long.valueOf(folderId));
      }
      // Each row is updated on its own. A count other than one is logged, and the loop carries on
      // with the next id.
      if (db.update("Media", 0, values, "_id=?", new String[] { String.valueOf(mediaId) }) != 1) {
        NGMediaProvider.LOG.error("error updating newPath for mediaId=" + mediaId);
      }
    }
  }
}
