/*
 * Adapts a database Cursor to a RecyclerView. Subclasses bind each row in bindCursor, while this
 * class moves the cursor to the row and supplies the row count and stable ids from the "_id"
 * column. swapCursor installs a cursor and registers an observer on it, and that observer sets or
 * clears dataValid as the cursor reports changes or invalidation. Binding and id lookups share the
 * one cursor and move it to the requested row each time, so both throw while no valid cursor is
 * held.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
  private Cursor cursor = null;
  private boolean dataValid = false;

  protected Context context = null;
  protected int idColumn = -1;

  private final DataSetObserver observer = new CursorDataObserver();
  private final DataSetObservable observable = new DataSetObservable();

  public CursorRecyclerAdapter (Context context) {
    this.context = context;
    // Stable ids make RecyclerView call getItemId, which reads the "_id" column.
    setHasStableIds(true);
  }

  public abstract void bindCursor (T holder, Cursor cursor);

  @Override
  public void onBindViewHolder (T holder, int position) {
    if (!dataValid)
      throw new IllegalStateException("no cursor");

    if (!cursor.moveToPosition(position))
      throw new IllegalStateException("failed to move cursor to position " + position);

    bindCursor(holder, cursor);
  }

  @Override
  public int getItemCount () {
    return (dataValid && cursor != null ? cursor.getCount() : 0);
  }

  @Override
  public long getItemId (int position) {
    if (!dataValid)
      throw new IllegalStateException("no cursor");

    if (!cursor.moveToPosition(position))
      throw new IllegalStateException("failed to move cursor to position " + position);

    return cursor.getLong(idColumn);
  }

  /**
   * Returns null rather than an empty array when there are no rows; otherwise returns the ids in
   * row order, each read by moving the cursor.
   */
  public long[] getItemIds () {
    final int num = getItemCount();

    if (num == 0)
      return null;

    long[] ids = new long[num];

    for (int i = 0; i < ids.length; i++)
      ids[i] = getItemId(i);

    return ids;
  }

  public Cursor getCursor () {
    return cursor;
  }

  public Cursor swapCursor (Cursor newCursor) {
    // Passing the current cursor again does nothing and returns null; otherwise the previous
    // cursor is returned and is not closed here.
    if (newCursor == cursor)
      return null;

    final Cursor oldCursor = cursor;

    // The old cursor is unregistered before the field changes, so its later changes no longer
    // toggle dataValid.
    if (cursor != null)
      oldCursor.unregisterDataSetObserver(observer);

    cursor = newCursor;

    if (cursor != null) {
      cursor.registerDataSetObserver(observer);
      // Throws IllegalArgumentException if the cursor has no "_id" column.
      idColumn = cursor.getColumnIndexOrThrow("_id");
      dataValid = true;

      notifyDataSetChanged();
    } else {
      idColumn = -1;
      dataValid = false;

      notifyDataInvalidated();
      notifyDataSetChanged();
    }

    return oldCursor;
  }

  public void notifyDataInvalidated () {
    observable.notifyInvalidated();
  }

  class CursorDataObserver extends DataSetObserver {
    private CursorDataObserver() {}

    @Override
    public void onChanged() {
      dataValid = true;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      dataValid = false;
      notifyDataInvalidated();
    }
  }
}
