package app.listener2;

import android.view.View;

/**
 * A click listener that passes its index and the clicked view to a callback.
 */

public final class IndexedClickListener implements View.OnClickListener {
  final IndexedClickCallback listener;
  final int index;

  /**
   * The index is fixed when the listener is created, so one callback can serve many views and tell
   * them apart.
   */
  public IndexedClickListener(IndexedClickCallback listener, int index) {
    this.listener = listener;
    this.index = index;
  }

  @Override
  public void onClick(final View view) {
    listener.onItemClick(index, view);
  }

  public interface IndexedClickCallback {
    void onItemClick(int index, View view);
  }
}
