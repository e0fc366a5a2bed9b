package app.swipe;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashSet;
import java.util.Set;

import app.listener.ItemEventListener;

/**
 * Keeps the open state of the swipe rows of a list: rows are bound by position, and in Single mode
 * opening one row closes the others.
 */
public class SwipeStateHelper {

    private final SwipeItemManager manager;
    private ItemEventListener mode = ItemEventListener.Single;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();

    public SwipeStateHelper(SwipeItemManager manager) {
        this.manager = manager;
    }

    public void setItemEventListener(ItemEventListener mode) {
        this.mode = mode;
        openPositions.clear();
    }

    public void bindView(View itemView, int position) {
        View view = itemView.findViewById(manager.getSwipeLayoutId(position));
        if (!(view instanceof SwipeLayout)) {
            return;
        }
        SwipeLayout layout = (SwipeLayout) view;
        Object tag = layout.getTag(manager.getSwipeLayoutId(position));
        RowListener listener;
        if (tag instanceof RowListener) {
            listener = (RowListener) tag;
        } else {
            listener = new RowListener();
            layout.addSwipeListener(listener);
            layout.setTag(manager.getSwipeLayoutId(position), listener);
            shownLayouts.add(layout);
        }
        listener.position = position;
        if (openPositions.contains(position)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    public void closeItem(SwipeLayout layout) {
        layout.close();
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts) {
            layout.close();
        }
    }

    private class RowListener implements SwipeLayout.SwipeListener {
        int position;

        @Override
        public void onStartOpen(SwipeLayout layout) {
            if (mode == ItemEventListener.Single) {
                for (SwipeLayout other : shownLayouts) {
                    if (other != layout && other.getOpenStatus() != SwipeLayout.Status.Close) {
                        other.close();
                    }
                }
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (mode == ItemEventListener.Single) {
                openPositions.clear();
            }
            openPositions.add(position);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openPositions.remove(position);
        }
    }
}
