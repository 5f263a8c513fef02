/*
 * Clears RemoteId on every Collections row, detaching all collections from their remote
 * counterparts in a single update.
 */
package com.valreVel.providers;

import android.content.ContentValues;

import unnamed.SqlDatabase;

class NGMediaProvider$27
  extends NGMediaProvider.DbTask
{
  final NGMediaProvider provider;

  NGMediaProvider$27(NGMediaProvider provider, String taskName)
  {
    provider.super(taskName);
    this.provider = provider;
  }
  
  @Override
  public void execute(SqlDatabase db)
  {
    ContentValues values = new ContentValues(1);
    values.putNull("RemoteId");
    // Null selection and arguments make the update apply to every row.
    db.update("Collections", 0, values, null, null);
  }
}
