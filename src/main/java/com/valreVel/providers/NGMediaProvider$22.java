/*
 * Links an existing local collection row to a cloud folder. It writes the folder's remote id, name
 * and dates into the Collections row with the given _id.
 */
package com.valreVel.providers;

import android.content.ContentValues;

import unnamed.CloudFolder;
import unnamed.SqlDatabase;

class NGMediaProvider$22
  extends NGMediaProvider.DbTask
{
  final NGMediaProvider provider;
  final String remoteId;
  final CloudFolder cloudFolder;
  final long collectionId;

  NGMediaProvider$22(NGMediaProvider provider, String taskName, String remoteId, CloudFolder cloudFolder, long collectionId)
  {
    provider.super(taskName);
    this.provider = provider;
    this.remoteId = remoteId;
    this.cloudFolder = cloudFolder;
    this.collectionId = collectionId;
  }
  
  @Override
  public void execute(SqlDatabase db)
  {
    ContentValues values = new ContentValues();
    values.put("RemoteId", this.remoteId);
    values.put("Name", this.cloudFolder.name);
    // SortName receives the unmodified folder name; no sort-key normalization happens here.
    values.put("SortName", this.cloudFolder.name);
    values.put("DateAdded", this.cloudFolder.dateCreated);
    values.put("DateModified", this.cloudFolder.dateModified);
    // An update count of zero means no row had that _id. That case is logged as an error and
    // otherwise ignored; nothing is inserted.
    if (db.update("Collections", 0, values, "_id=?", new String[] { String.valueOf(this.collectionId) }) == 0)
    {
      NGMediaProvider.LOG.error("error linking local playlist: " + this.cloudFolder.name);
      return;
    }
  }
}
