package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the last visible item plus the threshold passes the item count;
 * resetLoading must be called after each load.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
  private int threshold = 0;
  /**
   * Starts as loading, so nothing fires until resetLoading is called the first time.
   */
  private boolean loading = true;

  public abstract void onLoadMore ();

  @Override
  public void onScrolled (RecyclerView view, int dx, int dy) {
    final RecyclerView.LayoutManager manager = view.getLayoutManager();
    final int itemCount = manager.getItemCount();

    int position = 0;

    if (manager instanceof LinearLayoutManager) {
      // Other layout managers keep position 0, so they trigger only when the threshold alone
      // exceeds the item count.
      position = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
    }

    if (!loading && position + threshold > itemCount) {
      loading = true;
      onLoadMore();
    }
  }

  public EndlessScrollListener(int threshold) {
    this.threshold = threshold;
  }

  public void resetLoading () {
    loading = false;
  }

}
