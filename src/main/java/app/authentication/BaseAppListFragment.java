/*
 * Base fragment for app grids that, once scrolling stops, schedules a background prefetch of icons
 * for positions just past the visible ones. Subclasses supply the actual prefetch through
 * prefetchIcons, which the scroll listener calls with a start and end position computed from the
 * visible range.
 */
package app.authentication;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.LogUtil;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

public abstract class BaseAppListFragment extends Fragment {
    private final static String TAG = "p";
    protected abstract void prefetchIcons(int start, int end);

    protected class PrefetchScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The cast means the recycler view must use a GridLayoutManager; any other manager
            // throws ClassCastException here.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
                final int start = layoutManager.findLastVisibleItemPosition();
                final int factor = 3;
                // The range reaches three visible spans past the last visible item: with items 10
                // to 16 visible, start is 16 and end is 16 + (16 - 10) * 3 = 34.
                final int end = start + (start - layoutManager.findFirstVisibleItemPosition()) * factor;

                LogUtil.debug(TAG, "Pre-fetch app icons, start=" + start + ", end=" + end);
                TaskExecutor.getInstance().submit(new Runnable() {
                    @BackgroundTask(delay = 500)
                    @Override
                    public void run() {
                        prefetchIcons(start, end);
                    }
                });
            }
        }
    }
}
